/*
 * Holds one memory peak under the "memory_alert" type. Every field except activityCompleteName is
 * fixed in the constructor. paths is kept as the given array and nested unchanged in toJson.
 */
package apm.sdk.impl.memory.alert;

import radar.sdk.internal.base.LogRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A memory peak: sizes in MB, type 1 for Java and 2 for native.
 */
public class MemoryAlertLog extends LogRecord {
    public final String activityName;
    /**
     * Not final: it stays null until setActivityCompleteName is called, and org.json omits it from
     * toJson while it is null.
     */
    public String activityCompleteName;
    public final long maxMemory;
    public final long usedMemory;
    public final int type;
    public final JSONArray paths;

    public MemoryAlertLog(String activityName, long maxMemory, long usedMemory, int type, JSONArray paths) {
        super("memory_alert");
        this.activityName = activityName;
        this.maxMemory = maxMemory;
        this.usedMemory = usedMemory;
        this.type = type;
        this.paths = paths;
    }

    public void setActivityCompleteName(String activityCompleteName) {
        this.activityCompleteName = activityCompleteName;
    }

    public long getUsedMemory() {
        return usedMemory;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("activityName", activityName).put("activityCompleteName", activityCompleteName)
                .put("maxMemory", maxMemory).put("usedMemory", usedMemory).put("type", type).put("paths", paths);
    }
}
