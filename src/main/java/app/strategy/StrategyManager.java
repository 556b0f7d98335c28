package app.strategy;

import app.audio.config.ServerUrls;
import app.sdk.core.report.common.net.http.ResponseCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Fetches the data-collection strategy from the back end and posts collected data to it. Each
 * request runs on its own thread; its reply goes to the caller's Callback.
 */
public class StrategyManager {

    public interface Callback {
        // The DCStrategy for a fetch, null for a post.
        void onSuccess(Object result);

        // An HTTP code, or -1 (malformed strategy JSON), -2 (a strategy that can't be mapped),
        // 0 (no answer from the server).
        void onFailure(int code, String message);
    }

    public void fetchStrategy(Callback callback) {
        send("GET", ServerUrls.strategyUrl, null, new StrategyFetchCallback(this, callback));
    }

    public void postData(JSONObject data, Callback callback) {
        // data must not be null: toString runs here, on the caller's thread, before any thread
        // starts.
        send("POST", ServerUrls.dataUrl, data.toString(), new DataPostCallback(this, callback));
    }

    /**
     * Sends the request on a new thread and hands the reply's body and code to responseCallback,
     * with the exception that cut it short (code 0 when no reply came).
     */
    void send(String method, String url, String body, ResponseCallback responseCallback) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            // Stays 0 if the request fails before a status line arrives; the Callback reads 0 as
            // no answer.
            int code = 0;
            String reply = null;
            Throwable error = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                // Ten seconds each for connecting and for reading, so a stalled server ends the
                // thread with an exception.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                    os.close();
                }
                code = conn.getResponseCode();
                // Codes of 400 and up carry their body in the error stream; getInputStream throws
                // for them.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // getErrorStream can return null when there is no body; reply is then the empty
                // string.
                if (in != null) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    in.close();
                }
                reply = out.toString("UTF-8");
            } catch (Exception e) {
                error = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Runs on this worker thread exactly once per request, whatever happened.
            responseCallback.onResponse(reply, code, error);
        }, "StrategyManager").start();
    }
}
