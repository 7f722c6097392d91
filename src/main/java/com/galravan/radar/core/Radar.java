/*
 * Static entry point that starts the monitoring kits once, only in the main process, and holds the
 * global state they share: the config, the page path kit, start time, foreground flag, app state
 * callbacks and user key values. with() sets up logging, checks the config and the process, then
 * calls init(). init() starts the page path kit, whose lifecycle listener updates the foreground
 * flag and fans events out to the registered callbacks, then starts each configured kit, fetches
 * remote config in the background and toggles the leak activities. The page path getters return
 * null until that kit exists.
 */
package com.galravan.radar.core;

import radar.sdk.internal.base.fetch.ConfigFetcher;
import radar.sdk.internal.base.lifecycle.AppStateCallback;
import radar.sdk.internal.base.log.LogManager;
import radar.sdk.internal.base.store.ConfigStore;
import radar.sdk.internal.base.util.AppUtils;
import radar.sdk.internal.base.util.LogUtil;
import radar.sdk.internal.base.util.RadarBootstrap;
import radar.sdk.internal.base.util.ThreadUtils;

import android.content.Context;
import android.text.TextUtils;

import com.galravan.radar.core.pagepath.RadarPagePathKit;
import com.galravan.radar.memory.leak.view.LeakDetailActivity;
import com.galravan.radar.memory.leak.view.LeakListActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Radar {
    /**
     * Copy-on-write so the foreground and background loops can iterate while addCallback adds
     * entries from another thread.
     */
    public static List<AppStateCallback> callbacks = new CopyOnWriteArrayList<>();
    public static RadarConfig config;
    public static RadarPagePathKit pagePathKit;
    public static long startTime;
    public static JSONObject userKeyValues = new JSONObject();
    public static boolean foreground;
    /**
     * Volatile so a check on any thread sees the flag once with() finishes; it is set only after
     * init() returns.
     */
    public volatile static boolean initialized = false;

    
    /**
     * Logging is configured first, even for a null config, so the error messages below already use
     * the chosen LogImpl and debug setting. The config is stored before the process check, so
     * getConfig() and getContext() work in other processes, but init() does not run there and
     * initialized stays false.
     */
    public static void with(RadarConfig config) {
        LogUtil.logImpl = config == null ? null : config.getLogImpl();
        LogUtil.setDebugEnabled(config != null && config.isPrintDebugLog());

        if (config == null || config.getKits() == null) {
            LogUtil.info("Radar config error!");
            return;
        }
        // A second call returns here without replacing the stored config or restarting any kit.
        if (initialized) {
            LogUtil.info("Can not init Radar again");
            return;
        }
        String processName = AppUtils.getProcessName(config.getContext());
        LogUtil.info("当前进程名字 "+processName);

        Radar.config = config;
        if (!AppUtils.isMainProcess(config.getContext())) {
            // Radar only runs in the main process
            LogUtil.info("非主进程不能开启 Radar ");
            return;
        }
        long currTime = System.currentTimeMillis();
        LogUtil.info("Radar init start");
        init();
        initialized = true;
        LogUtil.info("Radar init finished time cost=" + (System.currentTimeMillis() - currTime));
    }

    /**
     * Requires config to be set, which with() guarantees. The page path kit starts first because
     * its lifecycle listener is what drives the foreground flag and the callbacks.
     */
    public static void init() {
        startTime = System.currentTimeMillis();
        
        //页面路径跟踪
        pagePathKit = new RadarPagePathKit(new AppStateCallback() {
            @Override
            public void onForeground() {
                LogUtil.debug("App goto foreground");
                setForeground(true);
                for (AppStateCallback callback : getCallbacks()) {
                    if (callback != null) {
                        callback.onForeground();
                    }
                }
            }
            
            @Override
            public void onBackground() {
                // Pending logs are flushed before the callbacks run.
                setForeground(false);
                LogUtil.debug("App goto background");
                //刷一下日志
                LogManager.getInstance().flush();
                for (AppStateCallback callback : getCallbacks()) {
                    if (callback != null) {
                        callback.onBackground();
                    }
                }
            }
        });
        pagePathKit.start();

        RadarBootstrap.init();

        // Null entries are skipped; each kit's own start() applies shouldOpen and the
        // duplicate-start check.
        for (Kit kit : config.getKits()) {
            if (kit != null) {
                kit.start();
            }
        }

        //拉取配置
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.debug("开始拉取配置");
                JSONObject rlt;
                if ((rlt = ConfigFetcher.fetch())!=null) {
                    ConfigStore.update(rlt.toString());
                }
            }
        });
        
        //根据配置开启内存泄漏 Activity UI
        if (config.isAnalyzeLeakForeground()) {
            AppUtils.setComponentEnabled(config.getContext(), LeakListActivity.class, true);
            AppUtils.setComponentEnabled(config.getContext(), LeakDetailActivity.class, true);
        }else {
            //禁掉Activity
            AppUtils.setComponentEnabled(config.getContext(), LeakListActivity.class, false);
            AppUtils.setComponentEnabled(config.getContext(), LeakDetailActivity.class, false);
        }
    }
    /**
     * @param userId 业务侧维护的用户Id,为空时记为 "unknown"
     */
    public static void setUserId(String userId) {
        // Ignored before initialization. Null, empty or whitespace-only ids become "unknown"; for
        // example "  " is stored as "unknown", while " a " is stored untrimmed.
        if (!initialized) {
            return;
        }
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }
        getConfig().setUserId(userId);
    }
    
   
    public static RadarConfig getConfig(){
        return config;
    }
    
    /**
     * 最后一次进入的 Activity
     * @return
     */
    public static String getLastActivityName() {
        if (pagePathKit != null) {
            return pagePathKit.getLastActivityName();
        }else {
            return null;
        }
        
    }

    public static String getLastActivityCompleteName(){
        if (pagePathKit != null) {
            return pagePathKit.getLastActivityCompleteName();
        }else {
            return null;
        }
    }

    /**
     * 获取所有页面跳转路径
     * @return
     */
    public static JSONArray getAllPaths() {
        if (pagePathKit != null) {
            return pagePathKit.getAllPaths();
        }else {
            return null;
        }
    }
    
    /**
     * 获取行为记录
     * @return
     */
    public static String[] getActivityRecords() {
        if (pagePathKit != null) {
            return pagePathKit.getActivityRecords();
        }else {
            return null;
        }
    }
    
    /**
     * 判断App当前是否是在前台
     * @return
     */
    public static boolean isForeground() {
        return foreground;
    }
 
    /**
     * get Radar init Time
     * @return
     */
    public static long getStartTime() {
        return startTime;
    }

    /**
     * Throws NullPointerException if with() never stored a config.
     */
    public static Context getContext() {
        return config.getContext();
    }

    public static String getAppId() {
        return config.getAppId();
    }

    /**
     * The synchronized check-then-add keeps one entry per callback by equals(), and null is
     * ignored. A callback added at any time receives the next foreground or background event.
     */
    public synchronized static void addCallback(AppStateCallback callback) {
        if (callback == null) {
            return;
        }
        if (callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    /**
     * Writes are dropped before initialization; putting an existing key replaces its earlier
     * value.
     */
    public static synchronized void putUserKeyValue(String key, String value) {
        if (!initialized) {
            LogUtil.debug("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        try {
            userKeyValues.put(key, value);
        }catch (JSONException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Same rules as the String overload; JSONObject rejects NaN and infinite numbers, and that
     * JSONException is only logged.
     */
    public static synchronized void putUserKeyValue(String key, Number value) {
        if (!initialized) {
            LogUtil.debug("putUserKeyValue error, crash collector do not initialized");
            return;
        }
        try {
            userKeyValues.put(key, value);
        }catch (JSONException e) {
            LogUtil.error(e);
        }
    }

    /**
     * Returns a copy made by serializing and reparsing, so callers cannot change the stored
     * values; a parse failure yields an empty object.
     */
    public static synchronized JSONObject getUserKeyValues() {
        try {
            return new JSONObject(userKeyValues.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
    /**
     * Returns the value it just stored.
     */
    public static boolean setForeground(boolean foreground) {
        return Radar.foreground = foreground;
    }

    public static List<AppStateCallback> getCallbacks() {
        return callbacks;
    }
}
