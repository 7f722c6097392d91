/*
 * Robolectric tests for Radar's entry point and the base layer shown here. They cover init
 * refusals and the process check, and which kits start depending on forceTurnOn and the stored
 * config. They also cover page naming and path records, foreground and background callbacks,
 * records with their shared fields, config fetching from a local HTTP server, and routing SDK logs
 * to an app LogImpl. Most tests read radar.log only after a flush, so they depend on LogManager
 * keeping records in memory until then and on ThreadUtils' single thread doing the write.
 */
package com.galravan.radar;

import radar.sdk.internal.base.LogImpl;
import radar.sdk.internal.base.fetch.ConfigFetcher;
import radar.sdk.internal.base.lifecycle.AppStateCallback;
import radar.sdk.internal.base.store.ConfigStore;

import apm.sdk.impl.lag.block.LagLog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.galravan.radar.core.Radar;
import com.galravan.radar.lag.anr.ANRKit;
import com.galravan.radar.lag.lag.LagKit;
import com.galravan.radar.memory.leak.view.LeakDetailActivity;
import com.galravan.radar.memory.leak.view.LeakListActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarTest extends RadarTestBase {
    public static class HomeActivity extends Activity {
    }

    public static class LoginActivity extends Activity {
    }

    /**
     * Reads the package manager's current setting for the activity, which
     * AppUtils.setComponentEnabled changes.
     */
    private int enabledState(Class<?> activity) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, activity));
    }

    /**
     * Answers GET /config?appId=test-app with body, or 404 when body is null.
     */
    private HttpServer serveConfig(final String body) throws Exception {
        // Port 0 lets the system pick a free port; the actual port is read back for serverUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            // Only the exact query appId=test-app finds the body, so a missing or differently
            // encoded app id gets a 404, just as a null body does.
            boolean found = body != null && "appId=test-app".equals(exchange.getRequestURI().getQuery());
            byte[] data = found ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 announces no body, matching the empty array written next.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        // serverUrl is static, so this server stays the config source for the rest of the test.
        ConfigFetcher.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return server;
    }

    @Test
    public void withStartsPageTrackingAndOpenKitsAndSetsTheLeakScreens() {
        // Without forceTurnOn and with no stored config, the lag kit stays off and both leak
        // screens are explicitly disabled.
        LagKit closed = new LagKit();
        Radar.with(builder().kits(closed).build());
        assertFalse(closed.isRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(LeakListActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(LeakDetailActivity.class));

        // Clears the once-only guard so the second with call runs in full within the same process.
        Radar.initialized = false;
        LagKit forced = new LagKit();
        // A null entry among the kits is tolerated; forceTurnOn starts the lag kit regardless of
        // config, and analyzeLeakForeground enables both screens.
        Radar.with(builder().forceTurnOn(true).analyzeLeakForeground(true).kits(forced, null).build());
        assertTrue(Radar.initialized);
        assertTrue(Radar.pagePathKit.isRunning());
        assertTrue(forced.isRunning());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(LeakListActivity.class));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(LeakDetailActivity.class));
    }

    @Test
    public void withRefusesNullConfigNullKitsSecondInitAndOtherProcesses() {
        // Neither a null config nor a config without kits initializes anything, and no config is
        // kept.
        Radar.with(null);
        Radar.with(builder().build());
        assertFalse(Radar.initialized);
        assertNull(Radar.getConfig());

        // An empty kits list is enough to initialize; a second with call is ignored and the first
        // config object stays.
        Radar.with(builder().kits().build());
        Object first = Radar.getConfig();
        Radar.with(builder().kits().build());
        assertSame(first, Radar.getConfig());

        // After the reset, the only listed process is named package + ":remote", so the lookup no
        // longer yields the package name, isMainProcess is false, and with stops before creating
        // the page path kit.
        Radar.initialized = false;
        Radar.pagePathKit = null;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":remote", 0, null)));
        Radar.with(builder().kits().build());
        assertFalse(Radar.initialized);
        assertNull(Radar.pagePathKit);
    }

    @Test
    public void pagesGiveLastNamesRecentPathAndDrainedRecords() throws Exception {
        // The provider names only LoginActivity; returning null for HomeActivity makes the name
        // fall back to its simple class name.
        Radar.with(builder().kits().pageNameProvider(activity -> activity instanceof LoginActivity ? "login" : null).build());
        Robolectric.buildActivity(HomeActivity.class).setup();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

        // The last name comes from the provider, while the complete name is the fully qualified
        // class name.
        assertEquals("login", Radar.getLastActivityName());
        assertEquals(LoginActivity.class.getName(), Radar.getLastActivityCompleteName());
        // Each path entry is a one-key object: the key is the class name and the event, with the
        // provider's name in between when there is one, as in "LoginActivity_login_create".
        assertEquals("HomeActivity_create", Radar.getAllPaths().getJSONObject(0).keys().next());
        // getActivityRecords drains its records: the first call returns both classes in any order,
        // and the second returns none.
        assertEquals(new HashSet<>(Arrays.asList(HomeActivity.class.getName(), LoginActivity.class.getName())),
                new HashSet<>(Arrays.asList(Radar.getActivityRecords())));
        assertEquals(0, Radar.getActivityRecords().length);

        // Login's create and resume plus four pause/resume pairs make exactly 10 entries; the
        // expectation that the list starts at login's create means the path keeps only the most
        // recent 10.
        for (int i = 0; i < 4; i++) {
            login.pause().resume();
        }
        JSONArray paths = Radar.getAllPaths();
        assertEquals(10, paths.length());
        assertEquals("LoginActivity_login_create", paths.getJSONObject(0).keys().next());
        assertEquals("LoginActivity_login_resume", paths.getJSONObject(9).keys().next());
    }

    @Test
    public void foregroundFollowsActivitiesAndBackgroundFlushesLogs() throws Exception {
        final List<String> events = new ArrayList<>();
        Radar.with(builder().kits().build());
        // This outer callback registers a second one from inside onForeground; the expected events
        // show that the new one misses the foreground event being delivered and receives the next
        // background event.
        Radar.addCallback(new AppStateCallback() {
            @Override
            public void onForeground() {
                events.add("foreground");
                // registered while the foreground walk runs; it is called from the next event on
                Radar.addCallback(new AppStateCallback() {
                    @Override
                    public void onForeground() {
                        events.add("late foreground");
                    }

                    @Override
                    public void onBackground() {
                        events.add("late background");
                    }
                });
            }

            @Override
            public void onBackground() {
                events.add("background");
            }
        });
        // Starting an activity brings the app to the foreground.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Radar.isForeground());
        // A lag record left pending in memory, for the background flush to write.
        new LagKit().recordLog(new LagLog(1500L, "stack", "HomeActivity"));

        // Stopping the only started activity puts the app in the background, which also flushes
        // pending records.
        home.pause().stop();
        assertFalse(Radar.isForeground());
        assertEquals(Arrays.asList("foreground", "background", "late background"), events);
        // The flush writes on the background thread, so the file is read only after that thread's
        // work has finished.
        awaitWorker();
        assertEquals(1, readLog().size());
    }

    @Test
    public void kitRecordsAreWrittenOnFlushWithCommonFieldsAndTheUserDetailsOfTheirTime() throws Exception {
        // Values set before with are dropped: the user id comes from the builder and the early key
        // value is gone.
        Radar.setUserId("too-early");
        Radar.putUserKeyValue("early", "dropped");
        Radar.with(builder().userId("u0").channel("store").appVersionCode(42).appVersionName("4.2").kits().build());
        LagKit kit = new LagKit();
        // Recorded with user id u0 and no key values.
        kit.recordLog(new LagLog(1500L, "stack", "HomeActivity"));
        // A blank user id is expected to appear as "unknown" on later records.
        Radar.setUserId("  ");
        Radar.putUserKeyValue("plan", "pro");
        Radar.putUserKeyValue("level", 3);
        // Recorded with the new user details, while the first record keeps its own snapshot.
        kit.recordLog(new LagLog(1500L, "stack", "HomeActivity"));
        // Without a flush nothing reaches the file, even after all background work has finished.
        awaitWorker();
        assertTrue(readLog().isEmpty());

        List<JSONObject> lines = flushAndReadLog();
        JSONObject first = lines.get(0);
        assertEquals("lag", first.getString("logType"));
        assertEquals(1500L, first.getLong("costTime"));
        assertEquals("test-app", first.getString("appId"));
        assertEquals("store", first.getString("channel"));
        assertEquals(42L, first.getLong("appVersionCode"));
        assertEquals("4.2", first.getString("appVersionName"));
        assertTrue(first.getLong("time") > 0);
        assertEquals("u0", first.getString("userId"));
        assertEquals(0, first.getJSONObject("userKeyValues").length());
        assertEquals("unknown", lines.get(1).getString("userId"));
        JSONObject values = lines.get(1).getJSONObject("userKeyValues");
        assertEquals("pro", values.getString("plan"));
        assertEquals(3, values.getInt("level"));
        assertFalse(values.has("early"));
    }

    @Test
    public void fetchedConfigIsStoredAndDecidesTheKitsOfTheNextStart() throws Exception {
        // The server answers {"lag":true} for this app id.
        HttpServer server = serveConfig("{\"lag\":true}");
        try {
            LagKit lag = new LagKit();
            // Kits start from the stored config, which is empty here, so lag stays off; the
            // fetched answer is stored in the background.
            Radar.with(builder().kits(lag).build());
            assertFalse(lag.isRunning());
            awaitWorker();

            // A second start in the same process reads the stored config: lag is on, and anr,
            // which is absent from it, stays off.
            Radar.initialized = false;
            LagKit nextLag = new LagKit();
            ANRKit nextAnr = new ANRKit();
            Radar.with(builder().kits(nextLag, nextAnr).build());
            assertTrue(nextLag.isRunning());
            assertFalse(nextAnr.isRunning());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedFetchKeepsTheStoredConfig() throws Exception {
        SharedPreferences preferences = app.getSharedPreferences(ConfigStore.PREFS_NAME, Context.MODE_PRIVATE);
        // A stored config that turns lag on, while the server answers every request with a 404.
        preferences.edit().putString(ConfigStore.KEY_CONFIG, "{\"lag\":true}").commit();
        HttpServer server = serveConfig(null);
        try {
            LagKit lag = new LagKit();
            Radar.with(builder().kits(lag).build());
            awaitWorker();
            // A failed fetch changes neither the running kits nor the stored string.
            assertTrue(lag.isRunning());
            assertEquals("{\"lag\":true}", preferences.getString(ConfigStore.KEY_CONFIG, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sdkLogsGoToTheLogImplAndDebugLinesOnlyWithPrintDebugLog() {
        final List<String> logged = new ArrayList<>();
        LogImpl logImpl = new LogImpl() {
            @Override
            public void debug(String tag, String msg) {
                logged.add("D " + msg);
            }

            @Override
            public void info(String tag, String msg) {
                logged.add("I " + msg);
            }

            @Override
            public void error(String tag, Throwable throwable) {
                logged.add("E " + throwable);
            }
        };
        // Without kits the config is refused, and the only line is that info message, sent to the
        // LogImpl.
        Radar.with(builder().logImpl(logImpl).build());
        assertEquals(Collections.singletonList("I Radar config error!"), logged);

        Radar.with(builder().logImpl(logImpl).kits().build());
        // Initialization logs info lines, but no debug lines while debug printing is off.
        assertTrue(logged.contains("I Radar init start"));
        for (String line : logged) {
            assertFalse(line, line.startsWith("D "));
        }

        // A fresh init with printDebugLog makes the page path kit's start appear as a debug line.
        Radar.initialized = false;
        logged.clear();
        Radar.with(builder().logImpl(logImpl).printDebugLog(true).kits().build());
        assertTrue(logged.contains("D RadarPagePathKit 开启"));
    }
}
