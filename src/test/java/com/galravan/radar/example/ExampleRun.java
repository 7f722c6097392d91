/*
 * Drives the example app end to end under Robolectric. One activity stays alive while a second
 * goes through its whole lifecycle and is kept reachable through a static field. The main looper
 * is then advanced, and the main activity is paused and stopped. Once the background worker has
 * drained, the test prints the recorded page paths and the raw log file.
 */
package com.galravan.radar.example;

import radar.sdk.internal.base.log.LogManager;
import radar.sdk.internal.base.util.ThreadUtils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.galravan.radar.core.Radar;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: runs ExampleApplication, takes two activities through their lifecycle, sends
 * the app to the background and prints the log file. mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    public static class MainActivity extends Activity {
    }

    public static class DetailActivity extends Activity {
        static DetailActivity last;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            last = this; // a leak for the leak kit to find
        }
    }

    @Test
    public void run() throws Exception {
        Radar.putUserKeyValue("plan", "free");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(DetailActivity.class).setup().pause().stop().destroy();
        // idleFor advances the main looper's clock by six seconds and runs any delayed main-thread
        // tasks that fall due in that time; the sleep then gives real threads a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        main.pause().stop();

        // Same latch trick as awaitWorker in RadarTestBase, but with no timeout, so a worker that
        // never reaches this task blocks the test.
        CountDownLatch flushed = new CountDownLatch(1);
        ThreadUtils.execute(flushed::countDown);
        flushed.await();
        System.out.println("Pages: " + Radar.getAllPaths());
        System.out.println("Log file " + LogManager.getLogFile() + ":");
        if (LogManager.getLogFile().exists()) {
            Files.readAllLines(LogManager.getLogFile().toPath()).forEach(System.out::println);
        }
    }
}
