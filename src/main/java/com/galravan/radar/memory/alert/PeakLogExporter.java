/*
 * Flushes MemoryAlertKit's pending Java and native peak logs when the app goes to background; it
 * is posted to the kit's handler, so it runs on the same thread as detectMemory.
 */
package com.galravan.radar.memory.alert;

import radar.sdk.internal.base.util.LogUtil;
import apm.sdk.impl.memory.alert.MemoryAlertLog;

/**
 * 导出峰值日志
 */
public class PeakLogExporter implements Runnable {

    public final ForegroundListener listener;

    public PeakLogExporter(ForegroundListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        MemoryAlertLog java = listener.kit.mPreviousJavaAlertLog;
        MemoryAlertLog jni = listener.kit.mPreviousNativeAlertLog;
        // Both fields are cleared before recording so the next detection starts a fresh peak
        // instead of recording these again.
        listener.kit.mPreviousJavaAlertLog = null;
        listener.kit.mPreviousNativeAlertLog = null;
        if (java != null) {
            LogUtil.debug("\u5207\u540e\u53f0\u5bfc\u51faJava\u5cf0\u503c");
            listener.kit.recordLog(java);
        }

        if (jni != null) {
            LogUtil.debug("\u5207\u540e\u53f0\u5bfc\u51faNative\u5cf0\u503c");
            listener.kit.recordLog(jni);
        }
    }
}
