/*
 * On each Activity destroy, watch stores a KeyedReference under a random UUID and schedules check
 * on the detector's HandlerThread. check drops references the GC has already queued, then forces a
 * GC and finalization. If any referents remain, it dumps the heap under files/radar_heap and
 * passes the keys, class names and dump to the listener. The reported keys are then forgotten, so
 * each object is reported at most once. start must run before any watch, because watch uses
 * handler.
 */
package apm.sdk.impl.memory.leak;

import radar.sdk.internal.base.ActivityLifecycleAdapter;
import radar.sdk.internal.base.util.LogUtil;

import apm.sdk.impl.memory.heap.RetainedResult;
import apm.sdk.impl.memory.leak.dump.HeapDump;

import android.app.Activity;
import android.app.Application;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;

import com.galravan.radar.core.Radar;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches each destroyed Activity. WATCH_DELAY later, after a GC, the ones still reachable are
 * reported with a heap dump.
 */
public class LeakDetectorImpl implements LeakDetector {
    public static final long WATCH_DELAY = 5000L;
    public static final String HEAP_DIR = "radar_heap";

    /**
     * A weak reference that the heap analysis finds by its key.
     */
    public static class KeyedReference extends WeakReference<Object> {
        public final String key;
        /**
         * Captured now because the referent may be gone by the time it is reported. A null
         * referent throws NullPointerException here.
         */
        public final String className;

        public KeyedReference(Object referent, String key, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.key = key;
            this.className = referent.getClass().getName();
        }
    }

    /**
     * Written from the main thread by watch and read on the handler thread, hence a concurrent
     * map.
     */
    public final Map<String, KeyedReference> watched = new ConcurrentHashMap<>();
    /**
     * The GC adds each KeyedReference to this queue once it clears the reference, which tells
     * removeCleared which keys to drop.
     */
    public final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    public Listener listener;
    public HandlerThread thread;
    public Handler handler;
    public final ActivityLifecycleAdapter lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            watch(activity);
        }
    };
    public final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkRetained();
        }
    };

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        thread = new HandlerThread("radar-leak-detector");
        thread.start();
        handler = new Handler(thread.getLooper());
        ((Application) Radar.getContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void stop() {
        ((Application) Radar.getContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        if (thread != null) {
            thread.quit();
        }
        // HandlerThread.quit discards any checks still pending, and clearing the map drops all
        // pending watches.
        watched.clear();
    }

    public void watch(Object object) {
        String key = UUID.randomUUID().toString();
        watched.put(key, new KeyedReference(object, key, queue));
        // Every watch posts the same Runnable, so several destroys within WATCH_DELAY schedule
        // several checks. A later check finds the reported keys gone and returns early unless new
        // ones were added.
        handler.postDelayed(check, WATCH_DELAY);
    }

    private void removeCleared() {
        Reference<?> reference;
        while ((reference = queue.poll()) != null) {
            // The cast holds because only KeyedReference instances are registered with this queue.
            watched.remove(((KeyedReference) reference).key);
        }
    }

    private void checkRetained() {
        removeCleared();
        // When nothing is pending, the forced GC and heap dump are skipped.
        if (watched.isEmpty()) {
            return;
        }
        // The pause and runFinalization give cleared references a chance to reach the queue before
        // it is drained a second time.
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // On interrupt nothing is reported, and the entries stay for a later check.
            return;
        }
        System.runFinalization();
        removeCleared();
        List<String> keys = new ArrayList<>();
        List<String> classNames = new ArrayList<>();
        for (KeyedReference reference : watched.values()) {
            // Testing get() directly also catches references that were cleared but not yet
            // enqueued.
            if (reference.get() != null) {
                keys.add(reference.key);
                classNames.add(reference.className);
            }
        }
        if (keys.isEmpty()) {
            return;
        }
        File dir = new File(Radar.getContext().getFilesDir(), HEAP_DIR);
        dir.mkdirs();
        // Naming by current milliseconds makes the dumps sort by creation time.
        File heapFile = new File(dir, System.currentTimeMillis() + ".hprof");
        long start = System.currentTimeMillis();
        try {
            // Blocks while the whole heap is written. On failure the keys stay watched for the
            // next check.
            Debug.dumpHprofData(heapFile.getAbsolutePath());
        } catch (Throwable e) {
            LogUtil.error(e);
            return;
        }
        // Covers only the dump itself, not the GC steps before it.
        long dumpCostTime = System.currentTimeMillis() - start;
        LogUtil.info("retained " + classNames + ", heap dumped to " + heapFile);
        if (listener != null) {
            listener.onLeak(new RetainedResult(keys, classNames), new HeapDump(heapFile.getAbsolutePath(), dumpCostTime));
        }
        // Removed even when no listener is set, so a retained object is never reported twice.
        for (String key : keys) {
            watched.remove(key);
        }
    }
}
