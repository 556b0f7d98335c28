/*
 * Runs network diagnostics ordered by a server. A command list arrives either inside a heartbeat
 * reply or as a bare JSON array. parseCmd turns each entry into a CommandSpec, and dispatchCmds
 * hands the batch to one CmdRunner thread kept in cmdThread. The execute methods are the probes
 * themselves: a shell ping parsed into JSON, a traceroute gathered by TracerouteListener, and
 * timed HTTP GET and multipart POST returning ProbeResult. executePost shares CmdState with
 * PostTimeoutThread, whose clearing of postActive cuts the upload short.
 */
package net.belderix.cmd;

import android.text.TextUtils;
import android.util.Log;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.serverCmd.CmdType;
import com.netease.LSMediaCapture.serverCmd.Traceroute;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.capture.gslb.CommandShell;

public class NetworkProbe {

    /**
     * The JVM creates INSTANCE once, when InstanceHolder is first accessed, and the private
     * constructor keeps other code from making more.
     */
    public static class InstanceHolder {
        public static NetworkProbe INSTANCE = new NetworkProbe();
    }

    private NetworkProbe() {}

    /**
     * The first character may be a letter, digit, underscore, dot, colon, percent or square
     * bracket, and later ones may also be a hyphen; spaces never match. So a host can't start with
     * a hyphen that ping would read as an option, and it stays one argument in executePing's
     * command.
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("^[A-Za-z0-9_.:%\\[\\]][A-Za-z0-9_.:%\\[\\]\\-]*$");

    public static boolean isValidHost(String host) {
        return host != null && HOST_PATTERN.matcher(host).matches();
    }

    /**
     * Only onStart is called in this class, just before dispatch; the listener is also passed on
     * to CmdRunner.
     */
    public interface ProbeListener {
        void onStart();
        void onFinish();
    }

    /**
     * dispatchCmds checks this thread, so a new batch is refused while an earlier one is still
     * alive.
     */
    public Thread cmdThread;


    /**
     * Expects a reply such as {"code":200,"cmds":[{"cmdName":"ping","params":{...}}]}. Any other
     * code is only logged, and a 200 reply without a "cmds" array returns before the listener is
     * called.
     */
    public void handleHeartResponse(String heartLog, final String pushUrl,
                                    final String sessionId, final String deviceId, ProbeListener listener) {
        try {
            // A quick substring test skips JSON parsing for replies without commands; a null
            // heartLog throws inside this try and is ignored.
            if(!heartLog.contains("cmds")){
                return;
            }
        }catch (Exception e){}

        lsLogUtil.instance().i("CmdManager", "heart response: " + heartLog);

        CommandSpec[] cmdSet = null;
        try {
            JSONObject cmdLog = new JSONObject(heartLog);
            int code = cmdLog.getInt("code");
            if (code == 200) {
                JSONArray cmds = cmdLog.optJSONArray("cmds");
                if (cmds == null) {
                    return;
                }
                cmdSet = new CommandSpec[cmds.length()];
                for (int i = 0; i < cmdSet.length; i++) {
                    JSONObject cmd = cmds.getJSONObject(i);
                    cmdSet[i] = parseCmd(cmd);
                }
            } else {
                lsLogUtil.instance().w("CmdManager", "cmd response error code: " + code);
            }
        } catch (Exception e) {
            lsLogUtil.instance().e("CmdManager", "parse cmd error: ", e);
        }

        // cmdSet stays null on a non-200 code or a failure before the array is made, so neither
        // the listener nor dispatch runs.
        if (cmdSet != null) {
            if(listener != null){
                listener.onStart();
            }
            dispatchCmds(cmdSet, pushUrl, sessionId, deviceId, listener);
        }
    }

    /**
     * One thread runs the whole batch. A request that arrives while that thread is alive is
     * dropped with a warning, not queued.
     */
    public final void dispatchCmds(final CommandSpec[] cmdSet, final String pushUrl,
                                   final String sessionId, final String deviceId, ProbeListener listener) {
        if (cmdThread != null && cmdThread.isAlive()) {
            lsLogUtil.instance().w("CmdManager", "cmd thread is alive so cancel this request");
            return;
        }
        cmdThread = new CmdRunner(this,"server_cmd_thread", cmdSet, pushUrl, sessionId, deviceId, listener);
        cmdThread.start();

    }

    /**
     * Same flow as handleHeartResponse, but cmdLog is the bare command array with no code wrapper.
     * If it is not a JSON array, nothing is dispatched.
     */
    public void parseCmdByGslb(String cmdLog, final String pushUrl,
                               final String sessionId, final String deviceId, ProbeListener listener) {
        lsLogUtil.instance().i("CmdManager", "parseCmdByGslb: " + cmdLog);
        CommandSpec[] cmdSet = null;
        try {
            JSONArray cmds = new JSONArray(cmdLog);
            cmdSet = new CommandSpec[cmds.length()];
            for (int i = 0; i < cmdSet.length; i++) {
                JSONObject cmd = cmds.getJSONObject(i);
                cmdSet[i] = parseCmd(cmd);
            }
        } catch (Exception e) {
            lsLogUtil.instance().e("CmdManager", "parseCmdByGslb error: ", e);
        }

        if (cmdSet != null) {
            if(listener != null){
                listener.onStart();
            }
            dispatchCmds(cmdSet, pushUrl, sessionId, deviceId, listener);
        }

    }

    /**
     * Returns {"ip":..., "result":[hops]}, where the hops are those the listener has appended to
     * jsonRouteArray when the JSON is serialised. "ip" is left out if the host doesn't resolve,
     * and any other exception returns its message instead of JSON.
     */
    public final String executeTraceroute(String host) {
        lsLogUtil.instance().i("CmdManager", "excuteTraceroute");
        try {
            final StringBuilder strTraceroute = new StringBuilder(256);

            final Traceroute traceroute = Traceroute.getInstance();
            JSONObject httpResp = new JSONObject();
            JSONArray jsonRouteArray = new JSONArray();
            traceroute.initListenter(new TracerouteListener(traceroute, jsonRouteArray, strTraceroute));
            // isCTrace makes TracerouteListener split pieces into hop objects instead of only
            // appending text.
            traceroute.isCTrace = true;
            traceroute.startTraceRoute(host);

            try {
                InetAddress addr = InetAddress.getByName(host);
                httpResp.put("ip", addr.getHostAddress());
            } catch (Exception e) {
            }

            httpResp.put("result", jsonRouteArray);
            lsLogUtil.instance().i("CmdTraceroute", strTraceroute.toString());
            return httpResp.toString();

        } catch (Exception e) {
            return e.getMessage();
        }
    }


    /**
     * Output lines are scanned by kind: the PING header gives "ip", the statistics line gives
     * send, recv and packetLoss, and the rtt line gives min, avg and max. All of these go under
     * "result", with the raw text as sys_result. An invalid host or any other exception returns
     * the exception message instead of JSON.
     */
    public final String executePing(String hostStr, double wait, int count) {
        lsLogUtil.instance().i("CmdManager", "excutePing");
        String httpResp;
        try {
            if (!isValidHost(hostStr)) {
                throw new IllegalArgumentException("invalid host: " + hostStr);
            }
            // The interval is held to at least 0.2 s. For example, wait 0.1, count 4 and host h
            // give "ping -c 4 -i 0.2 -w 1 h", and Locale.US keeps the decimal point a dot on any
            // device language.
            wait = wait < 0.2 ? 0.2 : wait;
            String cmdString = String.format(Locale.US, "ping -c %d -i %.1f -w %d %s", count, wait, 1, hostStr);
            lsLogUtil.instance().i("CmdPing", cmdString);
            List<String> ret = CommandShell.execShell(cmdString);
            JSONObject jsonResp = new JSONObject();
            JSONObject jsonPing = new JSONObject();

            StringBuilder allret = new StringBuilder();

            // Matches the text between the first "(" and the next ")", which in the PING header
            // line is the resolved address.
            Pattern ipPattern = Pattern.compile("(?<=\\().*?(?=\\))");

            if (ret != null) {
                for (String s : ret) {
                    if (TextUtils.isEmpty(s)) {
                        continue;
                    }
                    allret.append(s).append("\n");

                    if (s.contains("PING")) {
                        Matcher matchResult = ipPattern.matcher(s);
                        if (matchResult.find()) {
                            String ip = matchResult.group();
                            jsonResp.put("ip", ip);
                        }
                    } else if (s.contains("packets transmitted")) {
                        // 16 packets transmitted, 16 received, 0% packet loss, time 533ms
                        String[] arrPacket = s.split(",");
                        // For the sample line, the pieces are "16 packets transmitted", " 16
                        // received", " 0% packet loss" and " time 533ms". Each substring drops the
                        // leading space and the space before the keyword, giving "16", "16" and
                        // "0%". The time piece matches no branch.
                        for (String arrP : arrPacket) {
                            if (arrP.contains("packets transmitted")) {
                                //16 packets transmitted
                                jsonPing.put("send", arrP.substring(0, arrP.indexOf("packets transmitted") - 1));
                            } else if (arrP.contains("received")) {
                                //16 received
                                jsonPing.put("recv", arrP.substring(1, arrP.indexOf("received") - 1));
                            } else if (arrP.contains("packet loss")) {
                                // 0% packet loss
                                jsonPing.put("packetLoss", arrP.substring(1, arrP.indexOf("packet loss") - 1));
                            }
                        }
                    } else if (s.contains("rtt min/avg/max/mdev")) {
                        // rtt min/avg/max/mdev = 29.522/29.522/29.522/0.000 ms, ipg/ewma 99.033/29.522 ms
                        String timeString = s.split("=")[1];

                        // For the sample, the text after "=" split on "/" gives " 29.522",
                        // "29.522", "29.522", "0.000 ms, ipg", and so on. substring(1) strips the
                        // first value's leading space, so min, avg and max become "29.522 ms", and
                        // mdev is not kept.
                        if (timeString != null) {
                            String[] timeStrings = timeString.split("/");
                            jsonPing.put("min", timeStrings[0].substring(1) + " ms");
                            jsonPing.put("avg", timeStrings[1] + " ms");
                            jsonPing.put("max", timeStrings[2] + " ms");
                        }
                    }

                }
            }
            jsonPing.put("sys_result", allret.toString());
            jsonResp.put("result", jsonPing);
            httpResp = jsonResp.toString();

        } catch (Exception e) {
            httpResp = e.getMessage();
        }
        return httpResp;
    }


    /**
     * Times a multipart upload of send bytes, written in chunks of sendPerSize. When the timer
     * started here clears postActive after timeout ms, it ends the write loop and turns a 200
     * reply into a failure. costMillis is set only when no exception occurs, so it stays 0
     * otherwise.
     */
    public final ProbeResult executePost(String url, int timeout, int send, int sendPerSize) {
        lsLogUtil.instance().i("CmdManager", "excutePost");

        // Waits out any earlier timer's sleep; otherwise that timer could clear postActive in the
        // middle of this upload.
        if (CmdState.timeoutThread != null && CmdState.timeoutThread.isAlive()) {
            try {
                CmdState.timeoutThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        CmdState.timeoutThread = new PostTimeoutThread("post_timeout_thread", timeout);
        CmdState.timeoutThread.start();
        CmdState.postActive = true;

        HttpURLConnection httpUrlConn = null;
        DataOutputStream dos = null;
        BufferedReader br = null;
        ProbeResult result = new ProbeResult();
        try {
            long start = System.currentTimeMillis();
            URL Url = new URL(url);
            httpUrlConn = (HttpURLConnection) Url.openConnection();
            httpUrlConn.setDoOutput(true); // 需要输出
            httpUrlConn.setDoInput(true); // 需要输入
            httpUrlConn.setUseCaches(false); // 不允许缓存
            httpUrlConn.setConnectTimeout(timeout);
            httpUrlConn.setReadTimeout(timeout); // 设置传输超时时间
            httpUrlConn.setRequestMethod("POST"); // 设置POST方式
            // 设置维持长连
            httpUrlConn.setRequestProperty("Charset", "utf-8");
            httpUrlConn.setRequestProperty("connection", "Keep-Alive");
            // The fixed boundary frames one form field "file1" named test.flv, which the trailer
            // written after the data closes.
            String boundary = "---------------------------7df2ad12508cc";
            httpUrlConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            dos = new DataOutputStream(httpUrlConn.getOutputStream());
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append(boundary);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=");
            sb.append("\"file1\"; filename=\"test.flv\"\r\n");
            sb.append("Content-Type:application/octet-stream;charset=utf-8");
            sb.append("\r\n\r\n");

            dos.write(sb.toString().getBytes());
            long totalSent = 0;

            byte[] tmp = new byte[sendPerSize];
            int sentLen = 0;
            // Stops early once the timeout thread clears postActive
            for (; totalSent < send && CmdState.postActive; totalSent += sendPerSize) {
                // The buffer is all zeros and only whole chunks are written. For example, send
                // 3000 with sendPerSize 1024 writes three chunks (3072 bytes), because totalSent
                // is tested before each write.
                dos.write(tmp, 0, sendPerSize);
                sentLen += sendPerSize;
            }
            dos.write("\r\n".getBytes());
            dos.write(("--" + boundary + "--" + "\r\n").getBytes());
            dos.flush();
            dos.close();
            // Waits for the server's reply to the finished body; a read that runs past timeout
            // throws, and errMsg gets the stack trace.
            int res = httpUrlConn.getResponseCode();
            if (res == 200) {
                // 请求成功,获取服务器返回的响应
                br = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
                String line;
                String response = "";
                while ((line = br.readLine()) != null) {
                    response += line;
                }
                lsLogUtil.instance().i("CmdPost", "post result: " + response);
                // Even a 200 reply fails if the timer fired during the upload. errMsg then gives
                // the requested size and the bytes written, e.g. "post 3000 data timeOut has send:
                // 2048".
                if (CmdState.postActive) {
                    result.success = true;
                } else {
                    result.success = false;
                    result.errMsg = "post " + send + " data timeOut has send: " + sentLen;
                }
            } else {
                result.success = false;
                result.errMsg = "error code: " + res;
            }
            result.costMillis = System.currentTimeMillis() - start;
        } catch (Exception e) {
            result.success = false;
            result.errMsg = Log.getStackTraceString(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }

                if (httpUrlConn != null) {
                    httpUrlConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * success is true only for status 200, and the body is never read. costMillis runs from before
     * the URL is parsed to the status read, and stays 0 when an exception puts the stack trace in
     * errMsg.
     */
    public final ProbeResult executeGet(String url, int timeout) {
        lsLogUtil.instance().i("CmdManager", "excuteGet");
        HttpURLConnection httpUrlConn = null;
        ProbeResult result = new ProbeResult();
        long start = System.currentTimeMillis();
        try {
            URL Url = new URL(url);
            httpUrlConn = (HttpURLConnection) Url.openConnection();
            httpUrlConn.setConnectTimeout(timeout);
            httpUrlConn.setReadTimeout(timeout); // 设置传输超时时间
            int res = httpUrlConn.getResponseCode();
            if (res == 200) {
                result.success = true;
            } else {
                result.success = false;
                result.errMsg = "error code: " + res;
            }
            result.costMillis = System.currentTimeMillis() - start;
        } catch (Exception e) {
            result.success = false;
            result.errMsg = Log.getStackTraceString(e);
        } finally {
            try {
                if (httpUrlConn != null) {
                    httpUrlConn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Maps one {"cmdName":..., "params":{...}} entry onto a CommandSpec. A required key missing
     * for the named type throws JSONException, which the callers catch and log. oneSize is
     * optional and defaults to 1024. An unknown cmdName returns a spec with only cmdName set.
     */
    public final CommandSpec parseCmd(JSONObject cmd) throws JSONException {
        CommandSpec cmdSpec = new CommandSpec();
        String cmdName = cmd.getString("cmdName");
        JSONObject params = cmd.getJSONObject("params");
        cmdSpec.cmdName = cmdName;
        if ("httpGet".equals(cmdName)) {
            cmdSpec.type = CmdType.HTTP_GET;
            cmdSpec.target = params.getString("url");
            cmdSpec.timeout = params.getInt("timeout");
        } else if ("httpPost".equals(cmdName)) {
            cmdSpec.type = CmdType.HTTP_POST;
            cmdSpec.target = params.getString("url");
            cmdSpec.timeout = params.getInt("timeout");
            cmdSpec.fileSize = params.getInt("fileSize");
            cmdSpec.chunkSize = params.optInt("oneSize", 1024);
        } else if ("ping".equals(cmdName)) {
            cmdSpec.type = CmdType.PING;
            cmdSpec.target = params.getString("host");
            cmdSpec.wait = params.getDouble("wait");
            cmdSpec.count = params.getInt("count");
        } else if ("traceroute".equals(cmdName)) {
            cmdSpec.type = CmdType.TRACEROUTE;
            cmdSpec.target = params.getString("host");
        } else if ("continuous_ping".equals(cmdName)) {
            cmdSpec.type = CmdType.CONTINUOUS_PING;
            cmdSpec.target = params.getString("host");
            cmdSpec.wait = params.getDouble("wait");
            cmdSpec.count = params.getInt("count");
            cmdSpec.uploadPeriod = params.getInt("upload_period");
        }
        return cmdSpec;
    }

}
