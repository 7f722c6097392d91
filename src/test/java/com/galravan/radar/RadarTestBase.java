/*
 * Resets the static state that Radar, ConfigFetcher, MemoryAlertKit and LogManager keep before
 * each test, and stops every kit of the active config after it. Subclasses get a config builder
 * bound to the Robolectric application. They read back what the SDK wrote by flushing the log,
 * waiting for the background worker and parsing the log file as one JSON object per line,
 * optionally filtered by logType.
 */
package com.galravan.radar;

import radar.sdk.internal.base.fetch.ConfigFetcher;
import radar.sdk.internal.base.log.LogManager;
import radar.sdk.internal.base.util.ThreadUtils;

import android.app.Application;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;
import com.galravan.radar.memory.alert.MemoryAlertKit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Radar keeps its state in statics, which outlive a Robolectric test: each test starts clean.
 */
public abstract class RadarTestBase {
    protected Application app;

    @Before
    public void resetRadar() {
        app = RuntimeEnvironment.getApplication();
        Radar.initialized = false;
        Radar.config = null;
        Radar.pagePathKit = null;
        Radar.foreground = false;
        Radar.callbacks.clear();
        Radar.userKeyValues = new JSONObject();
        ConfigFetcher.serverUrl = null;
        MemoryAlertKit.MAX_NATIVE_MEMORY = 0L;
        LogManager.getInstance().pending.clear();
    }

    @After
    public void stopKits() {
        // Both checks matter: config is null after resetRadar when a test never started Radar, and
        // the kit list may be null or hold null entries.
        if (Radar.config != null && Radar.config.getKits() != null) {
            for (Kit kit : Radar.config.getKits()) {
                if (kit != null) {
                    kit.stop();
                }
            }
        }
    }

    protected RadarConfig.Builder builder() {
        return new RadarConfig.Builder(app, "test-app");
    }

    /**
     * Waits for the tasks already given to the SDK's background thread.
     */
    protected static void awaitWorker() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.execute(done::countDown);
        // The boolean from await is ignored, so a stuck worker does not fail the test after 30
        // seconds; callers just read whatever exists by then.
        done.await(30, TimeUnit.SECONDS);
    }

    protected static List<JSONObject> flushAndReadLog() throws Exception {
        LogManager.getInstance().flush();
        awaitWorker();
        return readLog();
    }

    protected static List<JSONObject> readLog() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        File file = LogManager.getLogFile();
        // A missing file yields an empty list; a line that is not a complete JSON object makes the
        // JSONObject constructor throw.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                lines.add(new JSONObject(line));
            }
        }
        return lines;
    }

    protected static List<JSONObject> ofType(List<JSONObject> lines, String logType) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject line : lines) {
            if (logType.equals(line.optString("logType"))) {
                found.add(line);
            }
        }
        return found;
    }
}
