/*
 * Contract for leak watching: set a listener, then start and later stop. Each report gives the
 * retained keys and class names together with the heap dump that contains them.
 */
package apm.sdk.impl.memory.leak;

import apm.sdk.impl.memory.heap.RetainedResult;
import apm.sdk.impl.memory.leak.dump.HeapDump;

public interface LeakDetector {
    interface Listener {
        void onLeak(RetainedResult leakInfo, HeapDump heapDump);
    }

    void setListener(Listener listener);

    void start();

    void stop();
}
