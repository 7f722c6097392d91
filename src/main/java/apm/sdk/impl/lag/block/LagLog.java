/*
 * Holds one slow main-thread message: its duration in ms, the stack sampled while it ran, and the
 * activity name, all under the "lag" type.
 */
package apm.sdk.impl.lag.block;

import radar.sdk.internal.base.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class LagLog extends LogRecord {
    public final long costTime;
    public final String stackTrace;
    public final String activityName;

    public LagLog(long costTime, String stackTrace, String activityName) {
        super("lag");
        this.costTime = costTime;
        this.stackTrace = stackTrace;
        this.activityName = activityName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // stackTrace can be null when the sampler had not run, and org.json then leaves that key
        // out.
        return new JSONObject().put("costTime", costTime).put("stackTrace", stackTrace).put("activityName", activityName);
    }
}
