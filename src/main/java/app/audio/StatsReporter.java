package app.audio;

import android.os.Build;

import app.audio.config.ServerUrls;
import com.netease.LSMediaCapture.Proxy.GslbOutParam;
import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.util.string.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON statistics reports and posts them gzip-compressed when compression succeeds. An
 * exception on a primary or speed-test URL triggers one retry on its backup.
 */
public class StatsReporter {
    public final String primaryUrl;
    public final String primaryBackupUrl;
    public final String speedTestUrl;
    public final String speedTestBackupUrl;
    /**
     * Starts at primaryUrl and becomes primaryBackupUrl after the first exception there. No code
     * here switches it back.
     */
    public String currentUrl;
    public String sourceEndpointIp;

    public String pushUrl;
    public String isp;
    public String deviceId;
    public String sessionId;
    public String network;
    public boolean filterEnabled;
    public String sdkVersion;
    public VideoEventListener listener;

    /**
     * Both start at 10 and follow the "interval" field of a stats reply.
     */
    public int lastInterval;
    public int interval;
    public GslbOutParam.SourceType cdnType;
    public boolean qosEnabled;
    /**
     * Set by setConfig and cleared at the end of every sendStatsLog call, so at most the first
     * call writes its optional log lines.
     */
    public boolean logEnabled;

    public StatsReporter() {
        this.primaryUrl = ServerUrls.primaryUrl;
        this.primaryBackupUrl = ServerUrls.primaryBackupUrl;
        this.speedTestUrl = ServerUrls.speedTestUrl;
        this.speedTestBackupUrl = ServerUrls.speedTestBackupUrl;
        this.currentUrl = this.primaryUrl;
        this.lastInterval = 10;
        this.interval = 10;
        this.cdnType = GslbOutParam.SourceType.unknown;
        this.qosEnabled = false;
        this.logEnabled = true;
    }

    /**
     * Posts message 22 on success and 23 on failure. Does nothing if no listener is set.
     */
    public final void notifyResult(boolean success) {
        if (this.listener != null) {
            if (success) {
                this.listener.postMessage(22, "Send Statics Log Finished");
            } else {
                this.listener.postMessage(23, "Send Statics Log Error");
            }
        }

    }

    /**
     * Every array must be non-empty, because each join helper reads the last element. Arrays are
     * sent as comma-joined strings, not JSON arrays.
     */
    public void sendStatsLog(long[] printTimes, String[] realVResolutions, String[] setVResolutions, int[] realVFps, int[] realAFps, int[] setVFps, int[] setVKbps, int[] setAKbps, int[] realVKbps, int[] realAKbps, int[] realUploadKbps, long[] cam_cb_time, int[] peCameraIndex, int[] v_enc_time, int[] v_send_time, int[] reserved_time, int[] a_enc_time, int[] a_send_time, int[] write_frame_time, int[] videoSendBufferQueueCount, String[] cpuRatio, String[] memoryRatio, int[] bs_content, int[] connectStats, JSONObject appEvent) {
        try {
            JSONObject data = new JSONObject();
            this.fillCommonFields(data);
            if(logEnabled)
                lsLogUtil.instance().i("lsStaticsLog", "start send statics log deviceID: " + this.deviceId + " sessionID: " + this.sessionId);

            // 0 marks a periodic report; connection records use 1 or 2. The per-sample states go
            // under "castate".
            data.put("connectStats", 0);
            data.put("real_v_resolution", this.joinStrings(realVResolutions));
            data.put("set_v_resolution", this.joinStrings(setVResolutions));
            data.put("filter", this.filterEnabled ? "true" : "false");
            data.put("print_time", this.joinLongs(printTimes));
            data.put("real_v_fps", this.joinInts(realVFps));
            data.put("real_v_kbps", this.joinInts(realVKbps));
            data.put("audio_send_kbps", this.joinInts(realAKbps));
            lsLogUtil.instance().i("lsStaticsLog", "real_v_fps: " + data.getString("real_v_fps"));
            lsLogUtil.instance().i("lsStaticsLog", "real_v_kbps: " + data.getString("real_v_kbps"));
            lsLogUtil.instance().i("lsStaticsLog", "real_a_kbps: " + data.getString("audio_send_kbps"));
            data.put("set_v_fps", this.joinInts(setVFps));
            data.put("set_v_kbps", this.joinInts(setVKbps));
            data.put("cam_cb_time", this.joinLongs(cam_cb_time));
            data.put("v_enc_time", this.joinInts(v_enc_time));
            data.put("v_send_time", this.joinInts(v_send_time));
            data.put("a_enc_time", this.joinInts(a_enc_time));
            data.put("a_send_time", this.joinInts(a_send_time));
            data.put("write_frame_time", this.joinInts(write_frame_time));
            data.put("videoSendBufferQueueCount", this.joinInts(videoSendBufferQueueCount));
            data.put("bs_content", this.joinInts(bs_content));
            data.put("castate", this.joinInts(connectStats));
            data.put("cpu", this.joinStrings(cpuRatio));
            data.put("memory", this.joinStrings(memoryRatio));
            if(appEvent != null){
                data.put("custom", appEvent);
            }

            String res = this.postLog(this.currentUrl, data.toString());
            if(res != null) {
                JSONObject jsonObject = new JSONObject(res);
                if(jsonObject.has("interval")) {
                    // The cast needs an integral JSON number. A string or fractional value throws
                    // and ends in notifyResult(false).
                    int nextInterval = (Integer)jsonObject.get("interval");
                    this.interval = nextInterval;
                    // Either way, lastInterval equals interval after this block.
                    if(nextInterval != this.lastInterval) {
                        this.lastInterval = this.interval;
                    }
                }

                if (logEnabled)
                    lsLogUtil.instance().i("lsStaticsLog", "send statics log success: " + res);

                this.notifyResult(true);
            }else{
                if(logEnabled)
                    lsLogUtil.instance().e("lsStaticsLog", "send statics log failed");
            }
        } catch (Exception e) {
            this.notifyResult(false);
            if(logEnabled)
                lsLogUtil.instance().e("lsStaticsLog", "send statics log failed", e);
        }

        logEnabled = false;
    }

    /**
     * CDN_TYPE_SRS is reported as "netease", and UploadIpStatsTask relies on that name to pick
     * "gslb".
     */
    public final String cdnTypeName(SpeedCalcThread.CDNType cdnType) {
        if (cdnType == SpeedCalcThread.CDNType.CDN_TYPE_WANGSU) {
            return "ws";
        } else if (cdnType == SpeedCalcThread.CDNType.CDN_TYPE_DILIAN) {
            return "dnlive";
        } else if (cdnType == SpeedCalcThread.CDNType.CDN_TYPE_SRS) {
            return "netease";
        } else {
            return "unknown";
        }
    }

    /**
     * Returns the response body only on HTTP 200, otherwise null. A non-200 reply reports failure,
     * and an exception goes to the backup retry.
     */
    public final String postLog(String url, String content) {
        String retString = null;
        HttpURLConnection connection = null;

        try {
            lsLogUtil.instance().i("lsStaticsLog", "send Stats log : " + url);
            // org.json escapes "/" as "\/", so this restores plain slashes in URLs inside the
            // payload.
            content = content.replace("\\/", "/");
            // If compression returns null, the plain bytes are sent without the Content-Encoding
            // header.
            byte[] compressedBytes = StringUtil.compressForGzip(content);
            URL getUrl = new URL(url);
            connection = (HttpURLConnection)getUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            if (compressedBytes != null) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }

            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            OutputStream out = connection.getOutputStream();
            if (compressedBytes != null) {
                out.write(compressedBytes);
            } else {
                out.write(content.getBytes());
            }

            out.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int len;
                byte[] buffer = new byte[1024];
                while ((len = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }

                retString = outputStream.toString();
                outputStream.close();
                in.close();
            } else {
                this.notifyResult(false);
            }
        } catch (Exception e) {
            // On failure, retry once against the matching backup endpoint.
            String absUrl;
            // The retry's result is returned. Backup URLs match neither branch, so a second
            // failure ends in notifyResult(false).
            if (url.equals(this.primaryUrl)) {
                lsLogUtil.instance().e("lsStaticsLog", "send Stats log failed: " + this.primaryUrl + " so reConnect: " + this.primaryBackupUrl, e);
                absUrl = this.primaryBackupUrl;
                // Only the primary switch is remembered. Speed-test posts always start at
                // speedTestUrl.
                currentUrl = absUrl;
                retString = this.postLog(absUrl, content);
            } else if (url.equals(this.speedTestUrl)) {
                lsLogUtil.instance().e("lsStaticsLog", "send speedTest log failed: " + this.speedTestUrl + " so reConnect: " + this.speedTestBackupUrl, e);
                absUrl = this.speedTestBackupUrl;
                retString = this.postLog(absUrl, content);
            } else {
                this.notifyResult(false);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return retString;
    }

    /**
     * Joins with commas, e.g. {1, 2, 3} gives "1,2,3". An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String joinInts(int[] values) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < values.length - 1; ++i) {
            stringBuilder.append(values[i]);
            stringBuilder.append(",");
        }

        stringBuilder.append(values[values.length - 1]);
        return stringBuilder.toString();
    }

    /**
     * Same format and non-empty rule as joinInts, e.g. {5, 7} gives "5,7".
     */
    public final String joinLongs(long[] values) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < values.length - 1; ++i) {
            stringBuilder.append(values[i]);
            stringBuilder.append(",");
        }

        stringBuilder.append(values[values.length - 1]);
        return stringBuilder.toString();
    }

    /**
     * Same format and non-empty rule as joinInts. A null element is written as "null".
     */
    public final String joinStrings(String[] values) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < values.length - 1; ++i) {
            stringBuilder.append(values[i]);
            stringBuilder.append(",");
        }

        stringBuilder.append(values[values.length - 1]);
        return stringBuilder.toString();
    }

    public void setSourceEndpointIp(String ip) {
        sourceEndpointIp = ip;
    }

    /**
     * Stores the identity fields that fillCommonFields copies into every report.
     */
    public void setConfig(String sdkVersion,String url, String isp, String deviceId, String network, String sessionId, boolean logEnabled, boolean filterEnabled) {
        this.sdkVersion = sdkVersion;
        this.pushUrl = url;
        this.isp = isp;
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.network = network;
        this.logEnabled = logEnabled;
        this.filterEnabled = filterEnabled;
    }

    /**
     * org.json drops a key when put gets a null value, so unset fields are left out rather than
     * sent as null. An sdkVersion of "1.0" is sent as "1.0-and".
     */
    public final void fillCommonFields(JSONObject data) throws JSONException {
        data.put("create_time", Long.toString(System.currentTimeMillis()));
        data.put("device_id", this.deviceId);
        data.put("isp", this.isp);
        data.put("manufacturer", Build.MODEL);
        data.put("network", this.network);
        data.put("platform", "Android-" + Build.VERSION.RELEASE);
        data.put("push_url", this.pushUrl);
        data.put("sdk_version", this.sdkVersion + "-and");
        data.put("session_id", this.sessionId);
        data.put("is_qos", this.qosEnabled ? "true" : "false");
        data.put("cdn_type", this.cdnType.name());
        data.put("source_endpoint_ip", this.sourceEndpointIp);
    }

    /**
     * Returns at once; each call starts a new thread for the post.
     */
    public void sendConnectStats(boolean connectStats, long printTime, double latitude, double longitude, long gslbConnectTime, JSONObject availableServers) {
        lsLogUtil.instance().i("lsStaticsLog", "sendRTMPConnectStatsLog deviceID: " + this.deviceId + " sessionID: " + this.sessionId + " connectStats: "+ connectStats + " latitude: "+ latitude + " longitude: "+ longitude+ " gslbConnectTime: "+ gslbConnectTime);

        new Thread(new ConnectStatsTask(this, connectStats, printTime, latitude, longitude, gslbConnectTime, availableServers)).start();
    }
}
