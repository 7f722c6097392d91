/*
 * Mutable holder whose setters return this, so a snapshot can be built in one chain, such as new
 * MemorySnapshot().setJavaUsed(a).setJavaMax(b). Fields start at 0, so a value that was never set
 * reads as 0.
 */
package apm.sdk.impl.memory.alert;

/**
 * Java and native memory in bytes.
 */
public class MemorySnapshot {
    public long javaUsed;
    public long javaMax;
    public long nativeUsed;
    public long nativeMax;

    public MemorySnapshot setJavaUsed(long javaUsed) {
        this.javaUsed = javaUsed;
        return this;
    }

    public MemorySnapshot setJavaMax(long javaMax) {
        this.javaMax = javaMax;
        return this;
    }

    public MemorySnapshot setNativeUsed(long nativeUsed) {
        this.nativeUsed = nativeUsed;
        return this;
    }

    public MemorySnapshot setNativeMax(long nativeMax) {
        this.nativeMax = nativeMax;
        return this;
    }

    public long getJavaUsed() {
        return javaUsed;
    }

    public long getJavaMax() {
        return javaMax;
    }

    public long getNativeUsed() {
        return nativeUsed;
    }

    public long getNativeMax() {
        return nativeMax;
    }
}
