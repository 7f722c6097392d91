/*
 * Holds one retained-object report under the "memory_leak" type, filled through setters after
 * construction. setRetainedResult must be called before toJson, which dereferences retainedResult
 * and throws NullPointerException without it. dumpCostTime defaults to 0. A null heapFilePath is
 * left out of the JSON.
 */
package apm.sdk.impl.memory.leak;

import radar.sdk.internal.base.LogRecord;

import apm.sdk.impl.memory.heap.RetainedResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoryLeakLog extends LogRecord {
    public RetainedResult retainedResult;
    public String heapFilePath;
    public long dumpCostTime;

    public MemoryLeakLog() {
        super("memory_leak");
    }

    public void setRetainedResult(RetainedResult retainedResult) {
        this.retainedResult = retainedResult;
    }

    public void setHeapFilePath(String heapFilePath) {
        this.heapFilePath = heapFilePath;
    }

    public void setDumpCostTime(long dumpCostTime) {
        this.dumpCostTime = dumpCostTime;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("retainedKeys", new JSONArray(retainedResult.retainedKeys))
                .put("classNames", new JSONArray(retainedResult.classNames))
                .put("heapFilePath", heapFilePath).put("dumpCostTime", dumpCostTime);
    }
}
