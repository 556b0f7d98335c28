package app.audio;

import app.audio.config.ServerUrls;
import net.belderix.cmd.NetworkProbe;

import android.net.Uri;
import android.text.TextUtils;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts one heartbeat for the current push url per call. The listener gets message 34 on HTTP 200
 * and message 35 on any other status or exception.
 */
public class HeartbeatLogSender {

    public VideoEventListener listener;

    public String pushUrl;

    public String sessionId;

    public String deviceId;

    /**
     * Verbose start and success logging stays on until the first success and is then turned off.
     * Any failure turns it back on, so the next attempt is logged in full.
     */
    public boolean sendNetworkLog = true;

    public void sendHeartbeat(boolean safeSecured) {
        HttpURLConnection urlConnection = null;
        try {
            String url = ServerUrls.HEARTBEAT_URL;
            if (this.sendNetworkLog) {
                lsLogUtil.instance().i("lsHeartbeatLog", "start send heartbeat log url: " + url);
            }
            URL httpUrl = new URL(url);
            JSONObject param = new JSONObject();
            param.put("push_url", this.pushUrl);
            param.put("sdkVersion", "v3.4.0-android");
            param.put("isSafeSecured", safeSecured ? 1 : 0);
            // JSONObject escapes slashes as "\/", so this restores plain slashes in the URLs
            // before sending.
            String paramStr = param.toString().replace("\\/", "/");

            urlConnection = (HttpURLConnection) httpUrl.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try {
                Uri uri = Uri.parse(this.pushUrl);
                String host = uri.getHost();
                // A non-empty "src" query parameter takes precedence over the host for the domain
                // header.
                String src = uri.getQueryParameter("src");
                if (!TextUtils.isEmpty(src)) {
                    urlConnection.setRequestProperty("domain", src);
                } else {
                    urlConnection.setRequestProperty("domain", host);
                }
            } catch (Exception e) {
                // an unparsable push url leaves the domain header unset
            }

            // The connect and read timeouts are each 30000 ms (30 s).
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            OutputStream os = urlConnection.getOutputStream();
            // getBytes() uses the platform default charset, which is UTF-8 on Android and matches
            // the header.
            os.write(paramStr.getBytes());
            os.close();

            int code = urlConnection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                InputStream inStream = urlConnection.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                String response = outStream.toString();
                outStream.close();
                inStream.close();
                // The response goes to the probe, with the push url and ids for the command reports,
                // before the listener is told.
                NetworkProbe.InstanceHolder.INSTANCE.handleHeartResponse(response, this.pushUrl, this.sessionId, this.deviceId, null);
                if (this.sendNetworkLog) {
                    lsLogUtil.instance().i("lsHeartbeatLog", "send heartbeat log success\uff1a " + response);
                    this.sendNetworkLog = false;
                }
                this.listener.postMessage(34, "Send Heartbeat Log Finished");
            } else {
                lsLogUtil.instance().e("lsHeartbeatLog", "send heartbeat log failed code: " + code);
                this.listener.postMessage(35, "Send Heartbeat Log Error");
                this.sendNetworkLog = true;
            }
        } catch (Exception e) {
            // A malformed URL or an I/O failure ends here, reports 35 and turns verbose logging
            // back on.
            this.listener.postMessage(35, "Send Heartbeat Log Error");
            this.sendNetworkLog = true;
            lsLogUtil.instance().e("lsHeartbeatLog", "send heartbeat log failed " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
