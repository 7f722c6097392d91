/*
 * Base for a kit's log record: the subclass supplies its own fields as JSON, and LogManager.record
 * then adds logType and the shared fields.
 */
package radar.sdk.internal.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各工具包记录的日志，LogManager 为其补充公共字段
 */
public abstract class LogRecord {
    public final String logType;

    protected LogRecord(String logType) {
        this.logType = logType;
    }

    /**
     * 日志自身的字段
     */
    public abstract JSONObject toJson() throws JSONException;
}
