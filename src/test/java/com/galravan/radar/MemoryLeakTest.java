/*
 * Robolectric tests across the leak pipeline: detecting a destroyed activity that is still
 * reachable, and LeakAnalyzerService analysing a real HotSpot heap dump through its binder
 * interface. They also cover the service's error results and the foreground path that stores an
 * analysis and shows it in the leak list and detail screens. Static fields keep test objects
 * reachable from a GC root, so they count as leaks and appear in reference chains. The After
 * method clears them, so each test starts with nothing held.
 */
package com.galravan.radar;

import apm.sdk.impl.core.ILeakAnalyzer;
import apm.sdk.impl.memory.heap.RetainedResult;
import apm.sdk.impl.memory.leak.AnalysisResult;
import apm.sdk.impl.memory.leak.LeakDetectorImpl;
import apm.sdk.impl.memory.leak.ResultSerializer;
import apm.sdk.impl.memory.leak.dump.HeapDump;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galravan.radar.core.Radar;
import com.galravan.radar.memory.leak.LeakAnalyzerService;
import com.galravan.radar.memory.leak.MemoryLeakKit;
import com.galravan.radar.memory.leak.view.LeakDetailActivity;
import com.galravan.radar.memory.leak.view.LeakListActivity;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.ReferenceQueue;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemoryLeakTest extends RadarTestBase {
    /**
     * Two separate activity classes let the leak log be checked by class name: only the held one
     * may appear.
     */
    public static class HeldActivity extends Activity {
    }

    public static class FreedActivity extends Activity {
    }

    public static class Held {
    }

    /**
     * Static fields are GC roots; the expected leak traces name the field as MemoryLeakTest.held.
     */
    static Activity heldActivity;
    static Held held;

    @After
    public void letGo() {
        // Releasing the objects keeps one test's objects out of the next test's heap dumps and
        // leak checks.
        heldActivity = null;
        held = null;
    }

    private static String dumpHeap() throws Exception {
        // A random name in the JVM temp directory keeps dumps from clashing within one run.
        File file = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID() + ".hprof");
        // The true argument dumps only live objects, so anything unreachable is absent and the
        // held object is present through its static field.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.getPath(), true);
        return file.getPath();
    }

    private static IBinder serviceBinder() {
        // Creates the service directly and takes its binder without a real bind, so analyze is
        // called in-process.
        return Robolectric.buildService(LeakAnalyzerService.class).create().get().onBind(null);
    }

    /**
     * Keeps a watched reference to a held object in the heap and returns it.
     */
    private static LeakDetectorImpl.KeyedReference holdWatched() {
        // The strong static reference keeps held alive, and the KeyedReference under "held-key" is
        // the object the analyzer looks for in the dump.
        held = new Held();
        return new LeakDetectorImpl.KeyedReference(held, "held-key", new ReferenceQueue<>());
    }

    @Test
    public void destroyedButHeldActivityGivesOneLeakLog() throws Exception {
        MemoryLeakKit kit = new MemoryLeakKit();
        Radar.with(builder().forceTurnOn(true).kits(kit).build());
        // The destroyed HeldActivity stays reachable through the static field, while FreedActivity
        // is destroyed and dropped at once.
        heldActivity = Robolectric.buildActivity(HeldActivity.class).setup().pause().stop().destroy().get();
        Robolectric.buildActivity(FreedActivity.class).setup().pause().stop().destroy();

        // WATCH_DELAY of fake time lets the detector's delayed work start; draining the detector's
        // own looper lets the check and the dump finish before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LeakDetectorImpl.WATCH_DELAY));
        shadowOf(((LeakDetectorImpl) kit.detector).thread.getLooper()).idle();
        List<JSONObject> leaks = ofType(flushAndReadLog(), "memory_leak");
        assertEquals(1, leaks.size());
        // A one-element array holding only HeldActivity's name shows that FreedActivity was not
        // reported.
        assertEquals("[\"" + HeldActivity.class.getName() + "\"]", leaks.get(0).getJSONArray("classNames").toString());
        assertEquals(1, leaks.get(0).getJSONArray("retainedKeys").length());
        // The dump is expected to be written under the app's files directory.
        assertTrue(leaks.get(0).getString("heapFilePath").startsWith(app.getFilesDir().getPath()));
    }

    @Test
    public void serviceFindsTheHeldObjectInARealHeapDumpAndDeletesTheDump() throws Exception {
        // The reference is created before dumping, so the dump contains it together with its key.
        LeakDetectorImpl.KeyedReference reference = holdWatched();
        String heapPath = dumpHeap();
        ILeakAnalyzer analyzer = ILeakAnalyzer.Stub.asInterface(serviceBinder());

        // analyze returns the results in serialized form, and ResultSerializer turns them back
        // into AnalysisResult objects.
        AnalysisResult[] results = ResultSerializer.deserialize(analyzer.analyze(Collections.singletonList("held-key"), heapPath));
        assertEquals(1, results.length);
        assertTrue(results[0].leakFound);
        assertEquals(Held.class.getName(), results[0].className);
        // The trace itself is the assertion message, shown on failure; the chain must run through
        // the static field.
        assertTrue(results[0].leakTrace, results[0].leakTrace.contains("MemoryLeakTest.held"));
        // The service deletes the dump once it has analysed it.
        assertFalse(new File(heapPath).exists());
        // Using the reference after the dump keeps it reachable for the whole test and checks that
        // held was not cleared.
        assertNotNull(reference.get());
    }

    @Test
    public void serviceGivesTheErrorResultForNoKeysOrAMissingFile() throws Exception {
        ILeakAnalyzer analyzer = ILeakAnalyzer.Stub.asInterface(serviceBinder());
        // A real but empty file, which shows that the dump is deleted even when no keys are given.
        File heapFile = File.createTempFile("empty", ".hprof");

        // An empty key list gives one result with failure text instead of throwing.
        AnalysisResult noKeys = ResultSerializer.deserialize(analyzer.analyze(Collections.<String>emptyList(), heapFile.getPath()))[0];
        assertFalse(noKeys.leakFound);
        assertTrue(noKeys.failure.contains("keys isEmpty"));
        assertFalse(heapFile.exists());
        // The second call passes the path of the file just deleted and expects the failure text
        // that mentions heapFilePath.
        AnalysisResult missing = ResultSerializer.deserialize(analyzer.analyze(Collections.singletonList("k"), heapFile.getPath()))[0];
        assertTrue(missing.failure.contains("heapFilePath isEmpty"));
    }

    @Test
    public void foregroundAnalysisIsStoredListedAndShownInDetail() throws Exception {
        // Robolectric answers bindService for this component with the service's binder, so the
        // kit's foreground analysis reaches a real service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LeakAnalyzerService.class), serviceBinder());
        MemoryLeakKit kit = new MemoryLeakKit();
        // analyzeLeakForeground also enables the leak screens, as RadarTest checks.
        Radar.with(builder().forceTurnOn(true).analyzeLeakForeground(true).kits(kit).build());
        LeakDetectorImpl.KeyedReference reference = holdWatched();
        // Calls the kit's leak callback directly with one retained key, its class name and a fresh
        // heap dump, which skips detection.
        kit.leakCallback.onLeak(new RetainedResult(Collections.singletonList(reference.key),
                Collections.singletonList(Held.class.getName())), new HeapDump(dumpHeap(), 12L));
        // Idling the main looper delivers the bind, and the background work is then awaited so the
        // stored result exists before the list screen reads it.
        shadowOf(Looper.getMainLooper()).idle();
        awaitWorker();

        LeakListActivity list = Robolectric.buildActivity(LeakListActivity.class).setup().get();
        // The first child of the list screen's content view is the ListView, with one row per
        // stored result.
        ListView listView = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, listView.getAdapter().getCount());
        // Clicking row 0 should start the detail screen; its recorded intent is used to build a
        // real LeakDetailActivity.
        listView.performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        LeakDetailActivity detail = Robolectric.buildActivity(LeakDetailActivity.class, detailIntent).setup().get();
        // The detail screen's content is a scroll container whose first child is the text with the
        // class name and the reference chain.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        String text = ((TextView) scroll.getChildAt(0)).getText().toString();
        assertTrue(text, text.contains(Held.class.getName()));
        assertTrue(text, text.contains("MemoryLeakTest.held"));
    }
}
