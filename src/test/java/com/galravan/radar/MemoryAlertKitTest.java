/*
 * Robolectric tests for how the memory alert kit holds a peak. A reading above the configured
 * ratio is kept as a pending alert, and only a fall below the ratio or the app going to the
 * background writes it to the log. Setup sizes the fake maximum so that the 512 MB array alone
 * crosses the ratio. Each check forces a GC, advances the main clock by one detection delay and
 * drains the kit's thread. The assertions read both the alert the kit holds and the flushed log.
 */
package com.galravan.radar;

import radar.sdk.internal.base.log.LogManager;
import radar.sdk.internal.base.store.ConfigStore;

import apm.sdk.impl.memory.alert.MemoryAlertLog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.galravan.radar.core.Radar;
import com.galravan.radar.memory.alert.MemoryAlertKit;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Under Robolectric the native reading is the JVM's used heap and the native max is the
 * ActivityManager's available memory, so the test moves the reading by holding large arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryAlertKitTest extends RadarTestBase {
    private static final long MB = 1024 * 1024;
    private final MemoryAlertKit kit = new MemoryAlertKit();
    /**
     * The arrays live in fields so they stay reachable between checks; nulling one lets the next
     * System.gc free it.
     */
    private byte[] above;
    private byte[] extra;

    @Before
    public void startAboveRatioOnlyWithTheArrays() {
        System.gc();
        // base is the used heap right after a GC, before any test array exists.
        long base = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The maximum is (base + 256 MB) / 0.3, which puts the 0.3 limit at base + 256 MB; with
        // base 40 MB the maximum is about 986.7 MB and the limit 296 MB, so holding 512 MB is
        // above it and holding nothing is below it.
        memoryInfo.availMem = (long) ((base + 256 * MB) / 0.3);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // commit writes the ratio synchronously before Radar.with, so the config loaded at start
        // already contains it.
        app.getSharedPreferences(ConfigStore.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigStore.KEY_CONFIG, "{\"nativeMemoryMaxRatio\":0.3}").commit();
        Radar.with(builder().forceTurnOn(true).kits(kit).build());
    }

    private void check() {
        // GC first, so arrays that were just released no longer count in the used heap.
        System.gc();
        // One DETECT_DELAY of fake time lets the kit's delayed detection fire on the main looper;
        // draining the kit's own looper then completes that pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MemoryAlertKit.DETECT_DELAY));
        shadowOf(kit.thread.getLooper()).idle();
    }

    private List<JSONObject> alerts() throws Exception {
        return ofType(flushAndReadLog(), "memory_alert");
    }

    @Test
    public void peakAboveRatioIsKeptAndWrittenOnceWhenUsageFalls() throws Exception {
        // A started activity puts the app in the foreground; with only the base heap the reading
        // is under the limit, so nothing is recorded.
        Robolectric.buildActivity(Activity.class).setup();
        check();
        assertTrue(LogManager.getInstance().pending.isEmpty());

        // Together with the next array, 640 MB is held, which gives the peak reading.
        above = new byte[(int) (512 * MB)];
        extra = new byte[(int) (128 * MB)];
        check();
        MemoryAlertLog peak = kit.mPreviousNativeAlertLog;
        assertNotNull(peak);
        // Dropping the 128 MB lowers usage, but it stays above the limit, so the held alert must
        // be the same object and still unwritten.
        extra = null;
        check();
        assertSame(peak, kit.mPreviousNativeAlertLog);
        assertTrue(alerts().isEmpty());

        // With both arrays gone, usage falls below the limit, and the single alert written carries
        // the peak's used memory, not the current reading.
        above = null;
        check();
        List<JSONObject> alerts = alerts();
        assertEquals(1, alerts.size());
        assertEquals(peak.getUsedMemory(), alerts.get(0).getLong("usedMemory"));
        assertEquals(2, alerts.get(0).getInt("type"));
    }

    @Test
    public void heldPeakIsExportedWhenTheAppGoesToTheBackground() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        above = new byte[(int) (512 * MB)];
        check();
        assertNotNull(kit.mPreviousNativeAlertLog);

        // Pausing and stopping the only activity moves the app to the background; draining the
        // kit's looper lets the export run before the log is read.
        activity.pause().stop();
        shadowOf(kit.thread.getLooper()).idle();
        // One alert is written even though usage never fell below the limit.
        assertEquals(1, alerts().size());
    }
}
