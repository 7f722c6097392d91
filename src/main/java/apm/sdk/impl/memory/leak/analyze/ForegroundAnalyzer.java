/*
 * analyze binds LeakAnalyzerService. Once connected, it runs the blocking analyze call on a worker
 * thread through ThreadUtils.execute. The returned JSON array is wrapped with the time and
 * dumpCostTime and written by store. The connection is always unbound after the call, whether it
 * succeeds or fails. There is one shared instance, but each analyze call creates its own
 * connection.
 */
package apm.sdk.impl.memory.leak.analyze;

import radar.sdk.internal.base.util.LogUtil;
import radar.sdk.internal.base.util.ThreadUtils;

import apm.sdk.impl.core.ILeakAnalyzer;
import apm.sdk.impl.memory.heap.RetainedResult;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.galravan.radar.core.Radar;
import com.galravan.radar.memory.leak.LeakAnalyzerService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has LeakAnalyzerService analyze a heap dump and stores its results, one JSON file an analysis
 * under RESULT_DIR: {"time", "dumpCostTime", "results"}.
 */
public class ForegroundAnalyzer {
    public static final String RESULT_DIR = "radar_leak_analysis";
    private static final ForegroundAnalyzer INSTANCE = new ForegroundAnalyzer();

    public static ForegroundAnalyzer getInstance() {
        return INSTANCE;
    }

    /**
     * Also read by LeakListActivity to find the stored analyses.
     */
    public static File getResultDir(Context context) {
        return new File(context.getFilesDir(), RESULT_DIR);
    }

    public void analyze(final RetainedResult leakInfo, final String heapFilePath, final long dumpCostTime) {
        final Context context = Radar.getContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Captured so the worker Runnable can unbind this same connection.
                final ServiceConnection self = this;
                final ILeakAnalyzer analyzer = ILeakAnalyzer.Stub.asInterface(service);
                // An AIDL asInterface returns null only for a null binder. In that case the
                // binding is released at once.
                if (analyzer == null) {
                    LogUtil.info("leak analyzer service not bound");
                    context.unbindService(self);
                    return;
                }
                // onServiceConnected runs on the main thread, and the binder call blocks until the
                // service answers, so the call is moved to a worker.
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The returned string is parsed into a JSONArray so it is nested as an
                            // array rather than as text. A null or malformed string throws, and
                            // nothing is stored.
                            String results = analyzer.analyze(leakInfo.retainedKeys, heapFilePath);
                            store(context, new JSONObject().put("time", System.currentTimeMillis())
                                    .put("dumpCostTime", dumpCostTime).put("results", new JSONArray(results)));
                        } catch (Throwable e) {
                            LogUtil.error(e);
                        } finally {
                            // In finally, so the service is unbound even when the analysis or the
                            // write throws.
                            context.unbindService(self);
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent(context, LeakAnalyzerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void store(Context context, JSONObject analysis) throws Exception {
        File dir = getResultDir(context);
        dir.mkdirs();
        // The file is named by time in milliseconds, so LeakListActivity's reverse name order puts
        // newer analyses first.
        FileOutputStream out = new FileOutputStream(new File(dir, analysis.getLong("time") + ".json"));
        out.write(analysis.toString().getBytes("UTF-8"));
        out.close();
    }
}
