/*
 * Keeps the remote config in a volatile static JSONObject, backed by one string in
 * SharedPreferences. load reads the stored string at startup, and update stores a newly fetched
 * one. Both replace current with a freshly parsed object, so a reader on any thread sees the old
 * config or the new one as a whole. Text that does not parse becomes an empty object.
 */
package radar.sdk.internal.base.store;

import radar.sdk.internal.base.util.LogUtil;

import android.content.Context;
import android.content.SharedPreferences;

import com.galravan.radar.core.Radar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote config as last fetched, kept in SharedPreferences.
 */
public class ConfigStore {
    public static final String PREFS_NAME = "radar_config";
    public static final String KEY_CONFIG = "config";
    /**
     * Starts empty, so getConfig never returns null, even before load.
     */
    public static volatile JSONObject current = new JSONObject();

    public static SharedPreferences getPreferences() {
        return Radar.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes the stored config the current one, an empty one when none is stored.
     */
    public static void load() {
        current = parse(getPreferences().getString(KEY_CONFIG, "{}"));
    }

    public static void update(String config) {
        // The raw string is stored even if it does not parse, while current then becomes empty;
        // apply writes to disk asynchronously, but current changes immediately.
        getPreferences().edit().putString(KEY_CONFIG, config).apply();
        current = parse(config);
    }

    public static JSONObject getConfig() {
        return current;
    }

    private static JSONObject parse(String config) {
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            LogUtil.error(e);
            return new JSONObject();
        }
    }
}
