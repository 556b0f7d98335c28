package app.audio;

import com.netease.LSMediaCapture.lsLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one connection-status record to the reporter's current stats URL. It runs on the thread
 * started by sendConnectStats.
 */
public class ConnectStatsTask implements Runnable {
    public final StatsReporter reporter;
    public final boolean connectStats;
    public final long printTime;
    public final double latitude;
    public final double longitude;
    public final long gslbConnectTime;
    public final JSONObject availableServers;

    public ConnectStatsTask(StatsReporter reporter, boolean connectStats, long printTime, double latitude, double longitude, long gslbConnectTime, JSONObject availableServers){
        this.reporter = reporter;
        this.connectStats = connectStats;
        this.printTime = printTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gslbConnectTime = gslbConnectTime;
        this.availableServers = availableServers;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();

        try {


            lsLogUtil.instance().i("lsStaticsLog", "start send ConnectStats log  connectStats :" + connectStats);

            data.put("print_time", Long.toString(printTime));
            // true is sent as 1 and false as 2. sendStatsLog sends 0 for periodic reports.
            data.put("connectStats", connectStats?1:2);
            data.put("userAddress", "");
            data.put("userLatitude", latitude);
            data.put("userLongitude", longitude);
            data.put("gslbConnectTime", gslbConnectTime);
            data.put("availableServers", availableServers);
            this.reporter.fillCommonFields(data);


            // postLog may switch currentUrl to the backup, and later reports then go there too.
            String ret = this.reporter.postLog(this.reporter.currentUrl, data.toString());
            lsLogUtil.instance().i("lsStaticsLog", "send ConnectStats log finished: " + ret);

        } catch (JSONException e) {

            // Only JSON errors reach this handler; network failures are handled inside postLog.
            this.reporter.notifyResult(false);
            lsLogUtil.instance().e("lsStaticsLog", "send ConnectStats log failed", e);
        }

    }
}
