/*
 * Loads the last stored config into ConfigStore.current, so that kits starting afterwards read it.
 */
package radar.sdk.internal.base.util;

import radar.sdk.internal.base.store.ConfigStore;

/**
 * Runs before the configured kits start, so that they decide on the stored config.
 */
public class RadarBootstrap {
    public static void init() {
        ConfigStore.load();
    }
}
