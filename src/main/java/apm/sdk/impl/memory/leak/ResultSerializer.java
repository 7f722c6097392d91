/*
 * Converts AnalysisResult arrays to and from a JSON array string with one object per result and
 * the same seven keys. The stored analysis files keep this format under "results", and the view
 * activities read it back with deserialize.
 */
package apm.sdk.impl.memory.leak;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultSerializer {

    public static String serialize(AnalysisResult[] results) {
        JSONArray array = new JSONArray();
        try {
            for (AnalysisResult result : results) {
                // org.json removes a key whose value is null, so a null className, leakTrace,
                // failure or analysisDurationMs is omitted. deserialize turns each missing key
                // back into null.
                array.put(new JSONObject().put("leakFound", result.leakFound).put("className", result.className)
                        .put("leakTrace", result.leakTrace).put("failure", result.failure)
                        .put("retainedHeapSize", result.retainedHeapSize).put("excludedLeak", result.excludedLeak)
                        .put("analysisDurationMs", result.analysisDurationMs));
            }
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite double, and neither occurs here, so
            // the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    public static AnalysisResult[] deserialize(String json) throws JSONException {
        // An input of "[]" gives an empty array.
        JSONArray array = new JSONArray(json);
        AnalysisResult[] results = new AnalysisResult[array.length()];
        for (int i = 0; i < results.length; i++) {
            JSONObject item = array.getJSONObject(i);
            // leakFound, retainedHeapSize and excludedLeak are required. If any item lacks one,
            // JSONException is thrown and the whole array fails.
            results[i] = new AnalysisResult(item.getBoolean("leakFound"), item.optString("className", null),
                    item.optString("leakTrace", null), item.optString("failure", null), item.getLong("retainedHeapSize"),
                    item.getBoolean("excludedLeak"), item.has("analysisDurationMs") ? item.getLong("analysisDurationMs") : null);
        }
        return results;
    }
}
