package app.audio;

import com.netease.LSMediaCapture.http.SpeedCalcThread;
import com.netease.LSMediaCapture.lsLogUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one "upload" speed-test report, with one entry per probed URL, to the speed-test endpoint.
 */
public class UploadIpStatsTask implements Runnable {
    public final StatsReporter reporter;
    public final List ipUrls;

    public UploadIpStatsTask(StatsReporter reporter, List ipUrls){
        this.reporter = reporter;
        this.ipUrls = ipUrls;
    }

    @Override
    public void run() {
        JSONObject data = new JSONObject();
        try {
            data.put("test_type", "upload");
            JSONArray realUrlList = new JSONArray();
            Iterator iterator = this.ipUrls.iterator();

            while (iterator.hasNext()) {
                // Every list element must be a SpeedCalcThread.ProbedUrl. Any other element throws
                // ClassCastException, which the JSONException handler does not catch.
                SpeedCalcThread.ProbedUrl ipUrl = (SpeedCalcThread.ProbedUrl) iterator.next();
                JSONObject item = new JSONObject();
                item.put("url", ipUrl.url);
                // When viaDns is false, only the CDN type named "netease" (CDN_TYPE_SRS) gives "gslb".
                String method = ipUrl.viaDns ? "dns" : (this.reporter.cdnTypeName(ipUrl.cdnType).equals("netease") ? "gslb" : "ngb");
                item.put("method", method);
                item.put("cdn_type", this.reporter.cdnTypeName(ipUrl.cdnType));
                item.put("upload_size", Long.toString(ipUrl.uploadSize));
                item.put("upload_time", Long.toString(ipUrl.uploadTime));
                realUrlList.put(item);
            }

            data.put("real_ipurl_list", realUrlList);
            this.reporter.fillCommonFields(data);
            // Each item keeps its own cdn_type, but the top-level one added by fillCommonFields is
            // dropped.
            data.remove("cdn_type");
            if (this.reporter.postLog(this.reporter.speedTestUrl, data.toString()) != null) {
                lsLogUtil.instance().i("lsStaticsLog", "push result to server success");
            }
        } catch (JSONException e) {
            // Only JSON building errors report failure; a null post result is simply not logged.
            this.reporter.notifyResult(false);
        }

    }
}
