/*
 * Installed as the main looper's message-logging Printer. The looper calls println with a ">>>>>
 * Dispatching" line before each message and a "<<<<< Finished" line after it. A start line records
 * the time and schedules sampler on a background HandlerThread. A finish line computes the
 * duration, cancels the sampler, and reports the message if it was slow. start must run before
 * messages arrive, because println uses sampleHandler.
 */
package apm.sdk.impl.lag.block;

import radar.sdk.internal.base.util.LogUtil;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Printer;

import com.galravan.radar.core.Radar;

/**
 * Times each message the main looper dispatches through its message logging. While one runs, the
 * main thread's stack is sampled at LAG_THRESHOLD; one that took longer is reported.
 */
public class LagWatcher implements Printer {
    public static final long LAG_THRESHOLD = 1000L;

    public interface Listener {
        void onLag(LagLog log);
    }

    public Listener listener;
    public HandlerThread thread;
    public Handler sampleHandler;
    /**
     * -1 means no dispatch is in progress, so a finish line without a recorded start is ignored.
     */
    public long dispatchStart = -1L;
    /**
     * Written on the sampler thread and read on the main thread, hence volatile.
     */
    public volatile String sampledStack;
    public final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            Throwable mainStack = new Throwable("Lag: main thread busy for " + LAG_THRESHOLD + " ms");
            mainStack.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
            sampledStack = Log.getStackTraceString(mainStack);
        }
    };

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        thread = new HandlerThread("radar-lag-sampler");
        thread.start();
        sampleHandler = new Handler(thread.getLooper());
        Looper.getMainLooper().setMessageLogging(this);
    }

    public void stop() {
        // The printer is removed before the sampler thread quits, so no further posts go to a
        // stopped looper.
        Looper.getMainLooper().setMessageLogging(null);
        if (thread != null) {
            thread.quit();
        }
    }

    @Override
    public void println(String x) {
        if (x.startsWith(">>>>> Dispatching")) {
            dispatchStart = SystemClock.uptimeMillis();
            // Cleared, so a stack sampled during an earlier message is never attached to this one.
            sampledStack = null;
            // For a dispatch starting at uptime 10000, the sampler runs at about 11000 if the
            // message is still running then.
            sampleHandler.postDelayed(sampler, LAG_THRESHOLD);
        } else if (x.startsWith("<<<<< Finished") && dispatchStart >= 0) {
            long costTime = SystemClock.uptimeMillis() - dispatchStart;
            dispatchStart = -1L;
            // For short messages this cancels a sampler that has not run yet; a longer message has
            // already been sampled.
            sampleHandler.removeCallbacks(sampler);
            // Only strictly longer messages are reported. For example, a start at 10000 and a
            // finish at 11250 give a cost of 1250, reported with the stack sampled near 11000. If
            // the sampler thread was late, that stack may still be null.
            if (costTime > LAG_THRESHOLD && listener != null) {
                LogUtil.info("Lag detected, cost " + costTime + " ms");
                listener.onLag(new LagLog(costTime, sampledStack, Radar.getLastActivityName()));
            }
        }
    }
}
