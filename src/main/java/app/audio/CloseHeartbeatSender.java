package app.audio;

import android.net.Uri;
import android.text.TextUtils;

import app.audio.config.ServerUrls;
import com.netease.LSMediaCapture.lsLogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the close-heartbeat endpoint to close a stream. Every failure is logged as a warning and
 * never thrown, so the caller gets no result either way.
 */
public class CloseHeartbeatSender {
    public void sendCloseHeartbeat(String streamUrl){
        String host = "";
        String domain = "";
        HttpURLConnection conn = null;
        try {
            lsLogUtil.instance().i("lsSendCloseHeartbeat", "start send close heartbeat");

            // The stream URL is sent as a UTF-8 URL-encoded "url" parameter, so its own "?" and
            // "&" stay inside the value.
            String url = ServerUrls.closeHeartbeatUrl + "?" + "url=" + URLEncoder.encode(streamUrl, "UTF-8");
            URL endpoint = new URL(url);
            conn = (HttpURLConnection)endpoint.openConnection();

            // The "src" query parameter takes precedence over the stream host as the domain header.
            try {
                // A parse failure only drops the domain header; the heartbeat request is still
                // sent.
                Uri uri = Uri.parse(streamUrl);
                host = uri.getHost();
                domain = uri.getQueryParameter("src");
                if (TextUtils.isEmpty(domain)) {
                    domain = host;
                }

                conn.setRequestProperty("domain", domain);
            } catch (Exception ignored) {
            }

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.connect();
            // The response code and first body line are read but not used.
            conn.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            reader.readLine();
            reader.close();

            lsLogUtil.instance().i("lsSendCloseHeartbeat", "send close heartbeat finish");
        } catch (Exception e) {

            lsLogUtil.instance().w("lsSendCloseHeartbeat", "send close heartbeat failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
