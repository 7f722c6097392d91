/*
 * An immutable value. HeapAnalyzer fills the leak fields and leaves failure null, and
 * ResultSerializer carries all seven fields through JSON. toString prints the failure form
 * whenever failure is non-null.
 */
package apm.sdk.impl.memory.leak;

/**
 * One leak trace of a heap analysis, or the failure of one.
 */
public class AnalysisResult {
    public final boolean leakFound;
    public final String className;
    public final String leakTrace;
    public final String failure;
    /**
     * In bytes; -1 when the size was not computed.
     */
    public final long retainedHeapSize;
    /**
     * True for a library leak and for a failed analysis: not a leak of the app's own.
     */
    public final boolean excludedLeak;
    /**
     * Boxed, so it can be null; ResultSerializer yields null when the JSON lacks the key.
     */
    public final Long analysisDurationMs;

    public AnalysisResult(boolean leakFound, String className, String leakTrace, String failure, long retainedHeapSize, boolean excludedLeak, Long analysisDurationMs) {
        this.leakFound = leakFound;
        this.className = className;
        this.leakTrace = leakTrace;
        this.failure = failure;
        this.retainedHeapSize = retainedHeapSize;
        this.excludedLeak = excludedLeak;
        this.analysisDurationMs = analysisDurationMs;
    }

    @Override
    public String toString() {
        return failure != null ? "AnalysisResult{failure=" + failure + "}" : "AnalysisResult{className=" + className
                + ", retainedHeapSize=" + retainedHeapSize + ", excludedLeak=" + excludedLeak + "}";
    }
}
