/*
 * Buffers log records in memory and appends them to radar.log in the app's files directory only
 * when flush is called. record turns each record plus the current common fields into a JSON string
 * straight away. flush queues write on ThreadUtils' single background thread, and write drains the
 * buffer. record and write both lock the one shared instance, so a record that arrives during a
 * write waits until the lines are appended and the list is cleared.
 */
package radar.sdk.internal.base.log;

import radar.sdk.internal.base.LogRecord;
import radar.sdk.internal.base.util.LogUtil;
import radar.sdk.internal.base.util.ThreadUtils;

import com.galravan.radar.core.Radar;
import com.galravan.radar.core.RadarConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps recorded logs with the common fields until flush appends them to the log file.
 */
public class LogManager {
    public static final String LOG_FILE_NAME = "radar.log";
    private static final LogManager INSTANCE = new LogManager();
    /**
     * Serialized JSON lines waiting for a flush; they are read and changed only under this
     * instance's lock in record and write.
     */
    public final List<String> pending = new ArrayList<>();

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public static File getLogFile() {
        return new File(Radar.getContext().getFilesDir(), LOG_FILE_NAME);
    }

    /**
     * The common fields are taken now, so a user id set later does not change this record.
     */
    public synchronized void record(LogRecord record) {
        try {
            // Before init there is no config, so config.getAppId() throws and the catch drops the
            // whole record instead of storing it without shared fields.
            RadarConfig config = Radar.getConfig();
            JSONObject json = record.toJson();
            // The shared fields are put after toJson, so a record field with the same name, such
            // as time, is overwritten by them.
            json.put("logType", record.logType);
            json.put("time", System.currentTimeMillis());
            json.put("appId", config.getAppId());
            json.put("userId", config.getUserId());
            json.put("channel", config.getChannel());
            json.put("appVersionCode", config.getAppVersionCode());
            json.put("appVersionName", config.getAppVersionName());
            json.put("userKeyValues", Radar.getUserKeyValues());
            // Serializing now, not at flush, also freezes the user key values as they are at this
            // moment, not as they are at write time.
            pending.add(json.toString());
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }

    /**
     * Appends the kept records, one JSON object a line, on the background thread.
     */
    public void flush() {
        // Returns at once; the write runs after any earlier tasks on the executor, so a caller
        // that needs the file must wait for that thread.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                write();
            }
        });
    }

    private synchronized void write() {
        // With nothing pending, the file is neither opened nor created.
        if (pending.isEmpty()) {
            return;
        }
        try {
            // The true flag opens the file in append mode, so lines from earlier flushes are kept.
            Writer writer = new OutputStreamWriter(new FileOutputStream(getLogFile(), true), "UTF-8");
            for (String line : pending) {
                writer.write(line);
                writer.write('\n');
            }
            writer.close();
            // The list is cleared only after close succeeds; any exception before that leaves
            // every line pending for the next flush.
            pending.clear();
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }
}
