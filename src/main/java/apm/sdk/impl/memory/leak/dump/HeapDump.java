/*
 * An immutable pair, as LeakDetectorImpl creates it: the dump file's absolute path and the
 * milliseconds Debug.dumpHprofData took to write it.
 */
package apm.sdk.impl.memory.leak.dump;

public class HeapDump {
    public final String heapFilePath;
    public final long dumpCostTime;

    public HeapDump(String heapFilePath, long dumpCostTime) {
        this.heapFilePath = heapFilePath;
        this.dumpCostTime = dumpCostTime;
    }

    public String getHeapFilePath() {
        return heapFilePath;
    }

    public long getDumpCostTime() {
        return dumpCostTime;
    }
}
