/*
 * On creation, points the config fetcher at the server named by a system property, then starts
 * Radar once with a fixed identity and all four kits.
 */
package com.galravan.radar.example;

import radar.sdk.internal.base.fetch.ConfigFetcher;

import android.app.Application;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.lag.anr.ANRKit;
import com.galravan.radar.lag.lag.LagKit;
import com.galravan.radar.memory.alert.MemoryAlertKit;
import com.galravan.radar.memory.leak.MemoryLeakKit;

/**
 * An app that starts Radar. Its config server comes from -Dradar.configServer, such as
 * http://127.0.0.1:8080 for stubs/ConfigServer.java.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // System.getProperty gives null when the property is unset, so serverUrl stays null, the
        // same value RadarTestBase resets it to.
        ConfigFetcher.serverUrl = System.getProperty("radar.configServer");
        Radar.with(new RadarConfig.Builder(this, "example")
                .userId("demo-user")
                .channel("example")
                .appVersionCode(1)
                .appVersionName("1.0")
                .forceTurnOn(true)
                .printDebugLog(true)
                .kits(new ANRKit(), new LagKit(), new MemoryAlertKit(), new MemoryLeakKit())
                .build());
    }
}
