/*
 * Samples process memory on a background HandlerThread every five seconds, comparing Java PSS
 * against the runtime heap limit and native PSS against a cached available-memory figure. While a
 * ratio stays above its configured threshold only the highest reading is held, and the first
 * sample back under the threshold records that peak. ForegroundListener restarts the loop on
 * foreground and flushes peaks through PeakLogExporter on background. Detection and flushing are
 * both posted to the same handler, so the peak fields are handled on that one thread.
 */
package com.galravan.radar.memory.alert;

import apm.sdk.impl.core.config.KitConfig;
import apm.sdk.impl.core.util.DeviceUtil;
import radar.sdk.internal.base.util.LogUtil;
import apm.sdk.impl.memory.alert.MemoryAlertLog;
import apm.sdk.impl.memory.alert.MemorySnapshot;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

/**
 * 监控Java内存以及Native内存
 */
public class MemoryAlertKit extends Kit {

    /**
     * The only message the handler acts on; each one triggers a detection and schedules the next.
     */
    public static final int MSG_DETECT = 0x101;                    //内存检测消息
    public static final long DETECT_DELAY = 5000L;                 //延迟5s再检测
    /**
     * 1000 * 60 * 3 = 180000 ms, compared against the time since onBackground stamped
     * gotoBackgroundTimeMills.
     */
    public static final long MAX_BACKGROUND_DETECT_DURATION = 1000 * 60 * 3L;      //最大允许3min后台检测时间
    /**
     * Read once at class load and reported as the Java maximum in every snapshot.
     */
    public static final long MAX_JAVA_MEMORY = Runtime.getRuntime().maxMemory();
    /**
     * Zero means not yet measured; getMemoryInfo fills it on its first call and keeps that value
     * afterwards.
     */
    public static long MAX_NATIVE_MEMORY = 0L;
    /**
     * Holds only this process's pid and is built lazily for getProcessMemoryInfo.
     */
    public static int[] sPidArray;
    public HandlerThread thread;
    public Handler handler;

    public long gotoBackgroundTimeMills = 0L;
    public boolean isGotoBackground = false;

    /**
     * -1 marks a threshold not yet loaded; the getters read KitConfig on first use and cache the
     * value.
     */
    public double javaMemoryMaxRatio = -1;                 //Java内存占用比例阈值
    public double nativeMemoryMaxRatio = -1;               //Native内存占用比例阈值

    /**
     * Highest alert seen in the current over-threshold stretch; null when no peak is pending.
     */
    public MemoryAlertLog mPreviousJavaAlertLog;
    public MemoryAlertLog mPreviousNativeAlertLog;

    /**
     * Schedules the next detection 5 s out. In background it stops rescheduling once more than
     * three minutes have passed since backgrounding, ending the loop until onForeground calls it
     * again. It does nothing when innerStart failed to create the thread or the handler.
     */
    final void sendToDetect() {
        if (isGotoBackground) {
            if (System.currentTimeMillis() - gotoBackgroundTimeMills > MAX_BACKGROUND_DETECT_DURATION) {
                LogUtil.info("\u8fdb\u5165\u540e\u53f0\u8d85\u8fc73\u5206\u949f\uff0c\u505c\u6b62\u68c0\u6d4b\u5185\u5b58");
                return;
            }
        }
        if (handler != null && thread != null) {
            handler.sendEmptyMessageDelayed(MSG_DETECT, DETECT_DELAY);
        }
    }

    private double getJavaMemoryMaxRatio() {
        if (javaMemoryMaxRatio < 0.0) {
            javaMemoryMaxRatio = KitConfig.getJavaMemoryMaxRatio();
        }
        return javaMemoryMaxRatio;
    }

    private double getNativeMemoryMaxRatio() {
        if (nativeMemoryMaxRatio < 0) {
            nativeMemoryMaxRatio = KitConfig.getNativeMemoryMaxRatio();
        }
        return nativeMemoryMaxRatio;
    }

    /**
     * 检测Java与Native内存占用是否超过阈值，超过时保留峰值，回落后写入峰值
     */
    private void detectMemory() {
        MemorySnapshot info = getMemoryInfo();
        double javaMemoryMaxRatio = getJavaMemoryMaxRatio();
        double nativeMemoryMaxRatio = getNativeMemoryMaxRatio();
        // An alert needs a positive maximum (which also avoids dividing by zero), usage below that
        // maximum, and a ratio above the threshold. Example: 400 MB used of 512 MB gives 0.78, an
        // alert under a 0.7 threshold. A reading at or above the maximum takes the else branch and
        // flushes the held peak.
        if (info.getJavaMax() > 0 && info.getJavaUsed() < info.getJavaMax() && (info.getJavaUsed() * 1.0) / info.getJavaMax() > javaMemoryMaxRatio) {
            LogUtil.debug("java \u5185\u5b58\u62a5\u8b66\uff01\uff01\uff01" +  info.getJavaUsed() / (1024 * 1024) + "  percent: " + info.getJavaUsed() * 100 / info.getJavaMax());
            // Sizes are passed in MB by integer division; this branch passes 1 and the native
            // branch passes 2.
            MemoryAlertLog tmpJavaAlertLog = new MemoryAlertLog(Radar.getLastActivityName(), info.getJavaMax() / (1024 * 1024), info.getJavaUsed() / (1024 * 1024), 1, Radar.getAllPaths());
            tmpJavaAlertLog.setActivityCompleteName(Radar.getLastActivityCompleteName());
            if (mPreviousJavaAlertLog == null) {
                mPreviousJavaAlertLog = tmpJavaAlertLog;
            } else if (tmpJavaAlertLog.getUsedMemory() > mPreviousJavaAlertLog.getUsedMemory()) {
                mPreviousJavaAlertLog = tmpJavaAlertLog;
            }
        } else {
            //未超出阈值，写入已记录的Java峰值
            if (mPreviousJavaAlertLog != null) {
                // The peak is written once when the ratio drops back, then cleared so the next
                // stretch starts fresh.
                recordLog(mPreviousJavaAlertLog);
                mPreviousJavaAlertLog = null;
                LogUtil.debug("\u5199\u5165Java\u5cf0\u503c\u6570\u636e");
            }
        }
        if (info.getNativeMax() > 0 && info.getNativeUsed() < info.getNativeMax() && (info.getNativeUsed() * 1.0) / info.getNativeMax() > nativeMemoryMaxRatio) {
            LogUtil.debug("native \u5185\u5b58\u62a5\u8b66\uff01\uff01\uff01" + info.getNativeUsed() / (1024 * 1024) + "  percent: " + info.getNativeUsed() * 100 / info.getNativeMax());
            MemoryAlertLog tmpNativeAlertLog = new MemoryAlertLog(Radar.getLastActivityName(), info.getNativeMax() / (1024 * 1024), info.getNativeUsed() / (1024 * 1024), 2, Radar.getAllPaths());
            tmpNativeAlertLog.setActivityCompleteName(Radar.getLastActivityCompleteName());
            if (mPreviousNativeAlertLog == null) {
                mPreviousNativeAlertLog = tmpNativeAlertLog;
            } else if (tmpNativeAlertLog.getUsedMemory() > mPreviousNativeAlertLog.getUsedMemory()) {
                mPreviousNativeAlertLog = tmpNativeAlertLog;
            }
        } else {
            //未超出阈值，写入已记录的Native峰值
            if (mPreviousNativeAlertLog != null) {
                recordLog(mPreviousNativeAlertLog);
                mPreviousNativeAlertLog = null;
                LogUtil.debug("\u5199\u5165Native\u5cf0\u503c\u6570\u636e");
            }
        }
    }

    /**
     * Prefers ActivityManager's PSS for this pid, falls back to Debug.getMemoryInfo when the
     * service or its result is missing, and to the native heap's allocated size when native PSS is
     * not positive. PSS is in KB, so it is multiplied by 1024 to return bytes.
     */
    public static MemorySnapshot getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) Radar.getContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo systemInfo = new ActivityManager.MemoryInfo();
        Debug.MemoryInfo memInfo = null;
        Debug.MemoryInfo[] memInfoArray = null;
        // Computed only while the cache is zero; the system's available memory at that moment
        // becomes the fixed native limit.
        if (MAX_NATIVE_MEMORY == 0) {
            if (activityManager != null) {
                activityManager.getMemoryInfo(systemInfo);
            }

            if (systemInfo.availMem <= 0) {
                systemInfo.availMem = DeviceUtil.getAvailMemory();
            }
            MAX_NATIVE_MEMORY = systemInfo.availMem;
        }

        if (activityManager != null) {
            if (sPidArray == null) {
                sPidArray = new int[]{android.os.Process.myPid()};
            }
            memInfoArray = activityManager.getProcessMemoryInfo(sPidArray);
            if (memInfoArray != null && memInfoArray.length != 0) {
                memInfo = memInfoArray[0];
            }
        }

        if (memInfo == null) {
            memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
        }

        if (memInfo.nativePss <= 0) {
            // getNativeHeapAllocatedSize returns bytes, so dividing by 1024 matches the KB unit of
            // nativePss.
            memInfo.nativePss = (int) (Debug.getNativeHeapAllocatedSize() / 1024);
        }

        return new MemorySnapshot().setJavaUsed(memInfo.dalvikPss * 1024L).setJavaMax(MAX_JAVA_MEMORY).setNativeUsed(memInfo.nativePss * 1024L).setNativeMax(MAX_NATIVE_MEMORY);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "MemoryAlertKit";
    }

    @Override
    public boolean shouldOpen() {
        return KitConfig.isMemoryAlertEnabled();
    }

    @Override
    public void innerStart() {
        try {
            thread = new HandlerThread("radar-mem-alert-thread");
            thread.start();
            // Each MSG_DETECT runs one detection and queues the next, forming a loop that only the
            // background cutoff in sendToDetect or quitting the thread ends.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.what == MSG_DETECT) {
                        detectMemory();
                        sendToDetect();
                    }
                }
            };
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // innerStart itself queues no message; detection begins when ForegroundListener's
        // onForeground calls sendToDetect.
        Radar.addCallback(new ForegroundListener(this));
    }

    @Override
    public void stop() {
        super.stop();
        try {
            if (thread != null) {
                // Quitting the looper drops any queued detect message, which ends the loop.
                thread.quit();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
