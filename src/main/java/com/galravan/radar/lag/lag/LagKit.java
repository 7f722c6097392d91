/*
 * Wraps a LagWatcher in the Kit lifecycle: innerStart creates and starts one watcher whose lag
 * reports go to recordLog, stop halts it, and shouldOpen ties the kit to the lag switch in
 * KitConfig.
 */
package com.galravan.radar.lag.lag;

import apm.sdk.impl.core.config.KitConfig;
import apm.sdk.impl.lag.block.LagLog;
import apm.sdk.impl.lag.block.LagWatcher;

import com.galravan.radar.core.Kit;

/**
 * 卡顿监控
 */
public class LagKit extends Kit {

    public LagWatcher mLagWatcher;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return LagKit.class.getSimpleName();
    }


    @Override
    public void innerStart() {
        // Guarded so a second innerStart leaves the existing watcher running.
        if (mLagWatcher == null) {
            mLagWatcher = new LagWatcher();
            mLagWatcher.setListener(new LagWatcher.Listener() {
                @Override
                public void onLag(LagLog log) {
                    recordLog(log);
                }
            });
            mLagWatcher.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        if (mLagWatcher != null) {
            mLagWatcher.stop();
            // Nulling the field allows a restart to create a new watcher.
            mLagWatcher = null;
        }
    }

    @Override
    public boolean shouldOpen() {
        return KitConfig.isLagEnabled();
    }
}
