/*
 * Two parallel lists, as LeakDetectorImpl builds them: classNames.get(i) is the class of the
 * object watched under retainedKeys.get(i). The lists are kept exactly as given.
 */
package apm.sdk.impl.memory.heap;

import java.util.List;

/**
 * The keys of the watched objects still reachable after a GC, and their class names.
 */
public class RetainedResult {
    public final List<String> retainedKeys;
    public final List<String> classNames;

    public RetainedResult(List<String> retainedKeys, List<String> classNames) {
        this.retainedKeys = retainedKeys;
        this.classNames = classNames;
    }
}
