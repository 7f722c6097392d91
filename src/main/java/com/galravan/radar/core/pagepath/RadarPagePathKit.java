/*
 * Follows the activity lifecycle to keep a rolling history of the last ten page events, the names
 * of the last resumed activity, the set of created activity names, and a count of started
 * activities that signals foreground and background. innerStart registers one listener on the
 * Application. Create, pause, resume and destroy go through recordPage, while start and stop
 * change the count and call the callback Radar passed in. The getters expose the collected data,
 * and getActivityRecords empties its set as it reads it.
 */
package com.galravan.radar.core.pagepath;

import radar.sdk.internal.base.ActivityLifecycleAdapter;
import radar.sdk.internal.base.lifecycle.AppStateCallback;
import radar.sdk.internal.base.util.AppUtils;
import radar.sdk.internal.base.util.LogUtil;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarPagePathKit extends Kit {
    public static final int MAX_COUNT = 10;
    public static final String PAGE_ACTION_CREATE = "create";
    public static final String PAGE_ACTION_PAUSE = "pause";
    public static final String PAGE_ACTION_RESUME = "resume";
    public static final String PAGE_ACTION_DESTROY = "destroy";
    public static final String TAG = "RadarPagePathKit";
    /**
     * Bounded to MAX_COUNT; recordPage removes the oldest entry before adding, so the queue is
     * never full when offer is called.
     */
    public ArrayBlockingQueue<JSONObject> pagePaths = new ArrayBlockingQueue<>(MAX_COUNT);
    public String lastActivityName = null;
    public String lastActivityCompleteName = null;
    /**
     * Full names of activities created since the last getActivityRecords call; duplicates collapse
     * into one entry.
     */
    public Set<String> pageRecords = new HashSet<>();
    public AppStateCallback callback;
    /**
     * Count of started but not yet stopped activities: going from 0 to 1 reports foreground, and
     * reaching 0 or below reports background.
     */
    public int activityCount = 0;

    public RadarPagePathKit(AppStateCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return TAG;
    }
    
    @Override
    public boolean shouldOpen() {
        return true;
    }
    
    @Override
    public void innerStart() {
        // Needs Radar's config to be stored, since Radar.getContext reads it; Radar.init starts
        // this kit only after with() has stored it.
        Context context = Radar.getContext();
        //页面路径跟踪
        Application app = (Application)context.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                recordPage(activity, PAGE_ACTION_CREATE);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counting keeps a switch between activities from looking like a background trip,
                // because the new activity starts before the old one stops: the count goes 1, 2,
                // 1.
                activityCount++;
                if (callback != null && activityCount == 1) {
                    callback.onForeground();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                recordPage(activity, PAGE_ACTION_PAUSE);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                recordPage(activity, PAGE_ACTION_RESUME);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                recordPage(activity, PAGE_ACTION_DESTROY);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogUtil.debug("onActivityStopped " + activityCount);
                activityCount--;
                if (activityCount <= 0 && callback != null) {
                    callback.onBackground();
                }
            }
        });
    }

    /**
     * Resume updates the last-activity names and create adds to pageRecords, but every action,
     * pause and destroy included, appends a path entry.
     */
    private void recordPage(Activity activity, String action) {
        if (activity == null) {
            return;
        }
        String simpleActivityName = AppUtils.getActivityName(activity);
        String completeName = AppUtils.getActivityFullName(activity, true);
        if (TextUtils.equals(action, PAGE_ACTION_RESUME)) {
            lastActivityName = simpleActivityName;
            lastActivityCompleteName = completeName;
        }else if(TextUtils.equals(action, PAGE_ACTION_CREATE)){
            pageRecords.add(completeName);
        }

        // keep only the latest MAX_COUNT page records
        if (pagePaths.size() >= MAX_COUNT) {
            JSONObject poll = pagePaths.poll();
            LogUtil.debugWithTag(TAG, "remove page path " + poll);
        }
        // The key is the name plus the action, with the class's simple name added in front when
        // the AppUtils name lacks it. For class MainActivity on resume, the name "Home" gives
        // "MainActivity_Home_resume" and the name "MainActivity" gives "MainActivity_resume".
        if (!simpleActivityName.contains(activity.getClass().getSimpleName())) {
            simpleActivityName = activity.getClass().getSimpleName() + "_" + simpleActivityName + "_" + action;
        } else {
            simpleActivityName = simpleActivityName + "_" + action;
        }
        
        LogUtil.debugWithTag(TAG, "record page " + simpleActivityName);
        // Each entry is a one-key object that maps this label to the event time in milliseconds.
        JSONObject json = new JSONObject();
        try {
            json.put(simpleActivityName, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pagePaths.offer(json);
    }

    /**
     * Returns the names collected since the previous call and empties the set, so a second call
     * right after returns an empty array.
     */
    public String[] getActivityRecords() {
        String[] records = pageRecords.toArray(new String[]{});
        pageRecords.clear();
        return records;
    }
    
    public String getLastActivityName() {
        return lastActivityName;
    }
    public String getLastActivityCompleteName(){
        return lastActivityCompleteName;
    }
    /**
     * Builds a new array in queue order, oldest first, that holds the same JSONObject instances as
     * the queue.
     */
    public JSONArray getAllPaths() {
        JSONArray array = new JSONArray();
        for (JSONObject pagePath : pagePaths) {
            array.put(pagePath);
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debugWithTag(TAG, array.toString());
        }
        return array;
    }

}
