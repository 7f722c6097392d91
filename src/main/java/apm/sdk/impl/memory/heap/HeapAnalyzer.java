/*
 * Opens the hprof file once and scans it for KeyedReference instances whose key was requested,
 * collecting the ids of the objects they point at. Those ids are handed to shark's analyzer as the
 * leaking objects, and shark computes their paths from GC roots. Each leak trace becomes one
 * AnalysisResult: application leaks first, then library leaks marked excluded, all carrying the
 * same total elapsed time. The graph is closed by try-with-resources whether analysis succeeds or
 * throws.
 */
package apm.sdk.impl.memory.heap;

import apm.sdk.impl.memory.leak.AnalysisResult;
import apm.sdk.impl.memory.leak.LeakDetectorImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shark.AndroidObjectInspectors;
import shark.AndroidReferenceMatchers;
import shark.CloseableHeapGraph;
import shark.HeapAnalysis;
import shark.HeapAnalysisFailure;
import shark.HeapAnalysisSuccess;
import shark.HeapField;
import shark.HeapGraph;
import shark.HeapObject;
import shark.HprofHeapGraph;
import shark.HprofIndex;
import shark.Leak;
import shark.LeakTrace;
import shark.LeakingObjectFinder;
import shark.MetadataExtractor;
import shark.OnAnalysisProgressListener;

/**
 * Finds the paths from GC roots to the objects that the watched references with the given keys
 * still point at.
 */
public class HeapAnalyzer {
    /**
     * getName returns the binary name with "$" for a nested class, which is the form compared
     * against class names read from the dump.
     */
    public static final String KEYED_REFERENCE = LeakDetectorImpl.KeyedReference.class.getName();

    public AnalysisResult[] analyze(File heapFile, String[] keys) throws Exception {
        long start = System.currentTimeMillis();
        // The null mapping argument means class names are used as they appear in the dump. Only
        // the default GC root kinds are indexed.
        try (CloseableHeapGraph graph = HprofHeapGraph.Companion.openHeapGraph(heapFile, null, HprofIndex.Companion.defaultIndexedGcRootTags())) {
            // The keys are copied into a set so each instance's key is checked with one hash
            // lookup.
            final Set<Long> leakingIds = findReferents(graph, new HashSet<>(Arrays.asList(keys)));
            // The finder ignores the graph it is given and returns the precomputed ids. If no
            // watched referent is found, shark reports no leaks and the method returns an empty
            // array. The true argument asks shark to compute retained sizes.
            HeapAnalysis analysis = new shark.HeapAnalyzer(OnAnalysisProgressListener.Companion.getNO_OP()).analyze(heapFile, graph,
                    new LeakingObjectFinder() {
                        @Override
                        public Set<Long> findLeakingObjectIds(HeapGraph graph) {
                            return leakingIds;
                        }
                    }, AndroidReferenceMatchers.Companion.getIgnoredReferencesOnly(), true,
                    AndroidObjectInspectors.Companion.getAppDefaults(), MetadataExtractor.Companion.getNO_OP());
            if (analysis instanceof HeapAnalysisFailure) {
                // A failed analysis is rethrown to the caller instead of becoming a result.
                throw ((HeapAnalysisFailure) analysis).getException();
            }
            // Measured from before the file was opened, so it includes indexing and the referent
            // scan as well as path finding.
            Long duration = System.currentTimeMillis() - start;
            HeapAnalysisSuccess success = (HeapAnalysisSuccess) analysis;
            List<AnalysisResult> results = new ArrayList<>();
            addResults(results, success.getApplicationLeaks(), false, duration);
            addResults(results, success.getLibraryLeaks(), true, duration);
            return results.toArray(new AnalysisResult[0]);
        }
    }

    /**
     * Several class loaders may define the reference class, so every class of that name is read.
     */
    private Set<Long> findReferents(HeapGraph graph, Set<String> keys) {
        Set<Long> ids = new HashSet<>();
        Iterator<HeapObject.HeapClass> classes = graph.getClasses().iterator();
        while (classes.hasNext()) {
            HeapObject.HeapClass heapClass = classes.next();
            if (!KEYED_REFERENCE.equals(heapClass.getName())) {
                continue;
            }
            Iterator<HeapObject.HeapInstance> instances = heapClass.getInstances().iterator();
            while (instances.hasNext()) {
                HeapObject.HeapInstance instance = instances.next();
                // Returns null for an instance that lacks this field, and such an instance is
                // skipped.
                HeapField key = instance.get(KEYED_REFERENCE, "key");
                if (key != null && keys.contains(key.getValue().readAsJavaString())) {
                    // referent is declared on java.lang.ref.Reference, so it is looked up under
                    // that class. An id of 0 is a null referent, meaning the reference was already
                    // cleared, and it is skipped.
                    Long referent = instance.get("java.lang.ref.Reference", "referent").getValue().getAsObjectId();
                    if (referent != null && referent != 0L) {
                        ids.add(referent);
                    }
                }
            }
        }
        return ids;
    }

    private void addResults(List<AnalysisResult> results, List<? extends Leak> leaks, boolean excluded, Long duration) {
        for (Leak leak : leaks) {
            for (LeakTrace trace : leak.getLeakTraces()) {
                // Null when shark has no retained size for the trace. It is stored as -1.
                Integer retained = trace.getRetainedHeapByteSize();
                // Every result built here has leakFound true and failure null. The trace text is
                // shark's own rendering of the path.
                results.add(new AnalysisResult(true, trace.getLeakingObject().getClassName(), trace.toString(), null,
                        retained == null ? -1L : retained, excluded, duration));
            }
        }
    }
}
