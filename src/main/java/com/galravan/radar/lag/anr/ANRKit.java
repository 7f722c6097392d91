/*
 * Plugs an ANR watcher into the Kit lifecycle: innerStart creates one watcher from the factory,
 * sends each reported ANRLog to recordLog and starts it, and stop tears it down.
 */
package com.galravan.radar.lag.anr;

import apm.sdk.impl.core.config.KitConfig;
import apm.sdk.impl.lag.anr.ANRLog;
import apm.sdk.impl.lag.anr.ANRWatcher;
import apm.sdk.impl.lag.anr.ANRWatcherFactory;

import com.galravan.radar.core.Kit;

/**
 * ANR 监控插件
 */
public class ANRKit extends Kit {

    public ANRWatcher mANRWatcher;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return ANRKit.class.getSimpleName();
    }

    @Override
    public boolean shouldOpen() {
        return KitConfig.isANREnabled();
    }

    @Override
    public void innerStart() {
        // The null check makes a repeated innerStart reuse the running watcher instead of creating
        // a second one.
        if (mANRWatcher == null) {
            mANRWatcher = ANRWatcherFactory.create();
            mANRWatcher.setListener(new ANRWatcher.Listener() {
                @Override
                public void onANR(ANRLog log) {
                    recordLog(log);
                }
            });
            mANRWatcher.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mANRWatcher != null) {
            mANRWatcher.stop();
            // Clearing the field lets a later innerStart build a fresh watcher.
            mANRWatcher = null;
        }
    }
}
