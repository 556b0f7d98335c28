package app.audio.net;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HttpRequest (a JSON body when it has one) and hands the reply to its callback.
 */
public class HttpTask implements Runnable {

    static final String TAG = "HttpTask";

    public final HttpRequest request;

    public HttpTask(HttpRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        String response;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(request.body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                request.callback.onError("HTTP " + code + " from " + request.url);
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            connection.disconnect();
            response = out.toString("UTF-8");
        } catch (Exception e) {
            lsLogUtil.instance().e(TAG, "request failed: " + request.url + " " + e);
            request.callback.onError(e.toString());
            return;
        }
        request.callback.onSuccess(response);
    }
}
