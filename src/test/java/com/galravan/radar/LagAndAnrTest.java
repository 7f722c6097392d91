/*
 * Robolectric tests for the ANR and lag kits, checked only through the records they leave in
 * radar.log. The ANR test leaves the main looper unserviced for longer than ANRWatcher.ANR_TIME
 * and then services it for another such period. It expects exactly one anr record, whose stack
 * shows the test method. The lag test calls the main looper's message Printer by hand, once for a
 * fast message and once for a slow one. It expects one lag record carrying the slow message's
 * exact time and stack.
 */
package com.galravan.radar;

import apm.sdk.impl.lag.anr.ANRWatcher;
import apm.sdk.impl.lag.block.LagWatcher;

import android.os.Looper;
import android.util.Printer;

import com.galravan.radar.core.Radar;
import com.galravan.radar.lag.anr.ANRKit;
import com.galravan.radar.lag.lag.LagKit;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LagAndAnrTest extends RadarTestBase {

    @Test
    public void blockedMainThreadGivesOneAnrAndAnAnsweringOneNone() throws Exception {
        Radar.with(builder().forceTurnOn(true).kits(new ANRKit()).build());
        // The test runs on Robolectric's main thread, so nothing on the main looper runs while it
        // sleeps, and a stack taken from the main thread shows this test method.
        Thread.sleep(ANRWatcher.ANR_TIME + 2000);
        // For another ANR_TIME plus 1 s the main looper is idled every 50 ms, so anything posted
        // to it is answered and no second anr may be logged.
        long answerUntil = System.currentTimeMillis() + ANRWatcher.ANR_TIME + 1000;
        while (System.currentTimeMillis() < answerUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        List<JSONObject> anrs = ofType(flushAndReadLog(), "anr");
        assertEquals(1, anrs.size());
        assertTrue(anrs.get(0).getString("stackTrace").contains("blockedMainThreadGivesOneAnrAndAnAnsweringOneNone"));
    }

    @Test
    public void slowMessageGivesOneLagWithItsTimeAndStackAndAFastOneNone() throws Exception {
        LagKit kit = new LagKit();
        Radar.with(builder().forceTurnOn(true).kits(kit).build());
        // Reads the Printer set on the main looper, which the lag kit is expected to have
        // installed during Radar.with, and calls it directly to mark the start and end of each
        // message.
        Printer printer = ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging");

        // The fast pair spans 100 ms of fake clock, below the threshold, so it must log nothing.
        printer.println(">>>>> Dispatching to Handler (android.os.Handler) {1} fast: 0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        printer.println("<<<<< Finished to Handler (android.os.Handler) {1} fast");
        printer.println(">>>>> Dispatching to Handler (android.os.Handler) {1} slow: 0");
        // Advancing the fake clock by LAG_THRESHOLD + 500 ms between the two markers makes the
        // slow message cost exactly that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LagWatcher.LAG_THRESHOLD + 500));
        // Runs the tasks queued on the watcher's own looper, so any work it scheduled while the
        // message was running happens before the end marker arrives.
        shadowOf(kit.mLagWatcher.thread.getLooper()).idle();
        printer.println("<<<<< Finished to Handler (android.os.Handler) {1} slow");

        List<JSONObject> lags = ofType(flushAndReadLog(), "lag");
        assertEquals(1, lags.size());
        // Exact equality holds because the Robolectric clock advances only through idleFor.
        assertEquals(LagWatcher.LAG_THRESHOLD + 500, lags.get(0).getLong("costTime"));
        assertTrue(lags.get(0).getString("stackTrace").contains("slowMessageGivesOneLagWithItsTimeAndStackAndAFastOneNone"));
    }
}
