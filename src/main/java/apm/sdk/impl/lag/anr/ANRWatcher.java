/*
 * The watcher thread and the main looper share only the answered flag. Each round clears the flag,
 * queues ticker on the main thread, and sleeps. If the flag is still clear afterwards, the
 * listener gets an ANRLog. setListener should come before start, because listener is read on the
 * watcher thread without locking. start and stop are synchronized, so at most one watcher thread
 * exists at a time.
 */
package apm.sdk.impl.lag.anr;

import radar.sdk.internal.base.util.LogUtil;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galravan.radar.core.Radar;

/**
 * Posts a tick to the main looper from its own thread. A tick that has not run after ANR_TIME is
 * reported once, and watching goes on when the main thread answers again.
 */
public class ANRWatcher implements Runnable {
    public static final long ANR_TIME = 5000L;
    public static final long ANSWER_CHECK_INTERVAL = 500L;

    public interface Listener {
        void onANR(ANRLog log);
    }

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Listener listener;
    /**
     * Written by ticker on the main thread and read by the watcher thread, so it must be volatile
     * for each thread to see the other's writes.
     */
    public volatile boolean answered;
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            answered = true;
        }
    };

    public Thread thread;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // A second start while a thread is running is ignored.
        if (thread == null) {
            thread = new Thread(this, "radar-anr-watcher");
            // Daemon, so this thread alone does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Ends the watching thread.
     */
    public synchronized void stop() {
        if (thread != null) {
            // The interrupt wakes any sleep in run with InterruptedException, which ends the loop.
            // Clearing the field lets a later start create a new thread.
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Cleared before posting, so only this round's ticker can set it.
                answered = false;
                mainHandler.post(ticker);
                Thread.sleep(ANR_TIME);
                if (answered) {
                    continue;
                }
                Throwable mainStack = new Throwable("ANR: main thread blocked for " + ANR_TIME + " ms");
                // The stack is captured at detection time, ANR_TIME after the post, so it shows
                // where the main thread is at that moment.
                mainStack.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                LogUtil.info("ANR detected");
                if (listener != null) {
                    listener.onANR(new ANRLog(Log.getStackTraceString(mainStack), Radar.getLastActivityName()));
                }
                // Waits for this round's ticker before starting a new round. Without the wait, one
                // long block would be reported again every ANR_TIME.
                while (!answered) {
                    Thread.sleep(ANSWER_CHECK_INTERVAL);
                }
            }
        } catch (InterruptedException e) {
            LogUtil.debug("ANR watcher stopped");
        }
    }
}
