/*
 * Posts a batch of command results as one JSON body, wrapping the cmdResult array with push URL,
 * session, device, platform and SDK version. Errors while connecting or writing propagate to the
 * caller; a non-200 status is only logged.
 */
package net.belderix.cmd;

import android.os.Build;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import app.audio.config.ServerUrls;

public class ResultUploader {

    public static String TAG = "SendCmdResult";

    public static void reportCmdResult(String pushUrl, String sessionId, String deviceId, JSONArray cmdResult) throws Exception {
        JSONObject reqBody = new JSONObject();
        reqBody.put("pushUrl", pushUrl);
        reqBody.put("sessionId", sessionId);
        reqBody.put("deviceId", deviceId);
        // Gives values such as "Android-13", from the device's release string.
        reqBody.put("platform", "Android-" + Build.VERSION.RELEASE);
        reqBody.put("sdkVersion", "v3.4.0-and");
        reqBody.put("cmds", cmdResult);


        URL url = new URL(ServerUrls.cmdResultUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        byte[] reqBytes;
        // Encoding first gives the exact byte count that setFixedLengthStreamingMode needs, so the
        // body streams without buffering and its length matches the declared one.
        reqBytes = reqBody.toString().getBytes("UTF-8");

        urlConnection.setRequestMethod("POST");
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);
        urlConnection.setDoOutput(true);
        urlConnection.setFixedLengthStreamingMode(reqBytes.length);
        urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");

        try {
            if (reqBytes.length > 0) {
                try (OutputStream os = urlConnection.getOutputStream()) {
                    os.write(reqBytes);
                }
            }

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != 200) {
                lsLogUtil.instance().e(TAG, "send server cmd result failed code: " + responseCode);
            }
        } finally {
            // disconnect runs even when writing or reading the status throws, and the exception
            // still reaches the caller.
            urlConnection.disconnect();
        }
    }
}
