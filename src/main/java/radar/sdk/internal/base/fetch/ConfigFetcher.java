/*
 * Fetches the remote config over HTTP as a single JSON object and turns every failure into null,
 * so the caller keeps the config it already has. The request is built from the static serverUrl
 * and Radar's app id. It blocks the calling thread for up to TIMEOUT while connecting and up to
 * TIMEOUT again while reading.
 */
package radar.sdk.internal.base.fetch;

import radar.sdk.internal.base.util.LogUtil;

import android.text.TextUtils;

import com.galravan.radar.core.Radar;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class ConfigFetcher {
    /**
     * The config server, such as "http://127.0.0.1:8080", set by the app before Radar.with. No
     * server is built in: without one nothing is fetched.
     */
    public static String serverUrl;
    public static final int TIMEOUT = 10000;

    /**
     * GETs serverUrl/config?appId=... and returns its JSON object, or null on any failure.
     */
    public static JSONObject fetch() {
        if (TextUtils.isEmpty(serverUrl)) {
            LogUtil.info("no config server set");
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // The app id is URL-encoded so that it stays one query value, for example serverUrl +
            // "/config?appId=test-app".
            URL url = new URL(serverUrl + "/config?appId=" + URLEncoder.encode(Radar.getAppId(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200, including 204 or a redirect, counts as a failure; the
            // code is read a second time only for the log line.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.info("fetch config failed, code " + connection.getResponseCode());
                return null;
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body gives "", which org.json rejects, so that case also
            // ends in the catch.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (Throwable e) {
            LogUtil.error(e);
            return null;
        } finally {
            // This runs on every path, including the early return on a non-200 code.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
