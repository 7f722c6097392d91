/*
 * Reports which monitoring kits are on and the memory ratio limits. Every call reads
 * ConfigStore.getConfig() again, so each answer reflects the config stored at that moment.
 */
package apm.sdk.impl.core.config;

import radar.sdk.internal.base.store.ConfigStore;

import com.galravan.radar.core.Radar;

/**
 * Reads the current remote config, such as {"anr": true, "javaMemoryMaxRatio": 0.8}.
 */
public class KitConfig {
    /**
     * Used when the ratio key is missing or its value can't be read as a number, since optDouble
     * then returns this fallback.
     */
    public static final double DEFAULT_MEMORY_MAX_RATIO = 0.8;

    public static boolean isANREnabled() {
        return isEnabled("anr");
    }

    public static boolean isLagEnabled() {
        return isEnabled("lag");
    }

    public static boolean isMemoryAlertEnabled() {
        return isEnabled("memoryAlert");
    }

    public static boolean isMemoryLeakEnabled() {
        return isEnabled("memoryLeak");
    }

    public static double getJavaMemoryMaxRatio() {
        return ConfigStore.getConfig().optDouble("javaMemoryMaxRatio", DEFAULT_MEMORY_MAX_RATIO);
    }

    public static double getNativeMemoryMaxRatio() {
        return ConfigStore.getConfig().optDouble("nativeMemoryMaxRatio", DEFAULT_MEMORY_MAX_RATIO);
    }

    /**
     * forceTurnOn in the app's RadarConfig opens every kit.
     */
    private static boolean isEnabled(String kit) {
        // optBoolean without a fallback returns false for a missing key, so a kit stays off unless
        // the config turns it on. The || short-circuits, so the config store is not read when
        // forceTurnOn is set.
        return Radar.getConfig().isForceTurnOn() || ConfigStore.getConfig().optBoolean(kit);
    }
}
