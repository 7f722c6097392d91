/*
 * Drives MemoryAlertKit from app state changes: going to the foreground restarts the periodic
 * detection loop, and going to the background stamps the time and posts a PeakLogExporter that
 * flushes the held peaks.
 */
package com.galravan.radar.memory.alert;

import radar.sdk.internal.base.lifecycle.AppStateCallback;
import radar.sdk.internal.base.util.LogUtil;

/**
 * 前后台回调
 */
public class ForegroundListener implements AppStateCallback {

    public final MemoryAlertKit kit;

    public ForegroundListener(MemoryAlertKit kit) {
        this.kit = kit;
    }

    @Override
    public void onForeground() {
        LogUtil.debug("MemAlert \u8fdb\u5165\u524d\u53f0\u5f00\u59cb\u7edf\u8ba1\u5185\u5b58");
        kit.isGotoBackground = false;
        // Removing any pending detect message first keeps a single detection cycle queued after
        // repeated foreground events.
        kit.handler.removeMessages(MemoryAlertKit.MSG_DETECT);
        kit.sendToDetect();
    }

    @Override
    public void onBackground() {
        LogUtil.debug("MemAlert \u8fdb\u5165\u540e\u53f0");
        kit.isGotoBackground = true;
        kit.gotoBackgroundTimeMills = System.currentTimeMillis();
        kit.handler.post(new PeakLogExporter(this));
    }
}
