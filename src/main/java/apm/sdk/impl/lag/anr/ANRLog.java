/*
 * Holds one ANR report: the main thread's stack text and the activity shown at the time. It is
 * serialized under the "anr" record type.
 */
package apm.sdk.impl.lag.anr;

import radar.sdk.internal.base.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRLog extends LogRecord {
    public final String stackTrace;
    public final String activityName;

    public ANRLog(String stackTrace, String activityName) {
        super("anr");
        this.stackTrace = stackTrace;
        this.activityName = activityName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so a null activityName is left out of the
        // object.
        return new JSONObject().put("stackTrace", stackTrace).put("activityName", activityName);
    }
}
