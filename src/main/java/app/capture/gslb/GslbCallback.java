/*
 * Handles the outcome of one HTTP request that a GslbManager sends to the server-selection
 * service. On success it records the round-trip time and hands the reply to the manager, whose
 * parser wakes the thread blocked in requestGslb. On failure of the primary URL it repeats the
 * request once against the backup URL. That retry gets its own callback holding the backup URL, so
 * a second failure takes the else branch and only wakes the waiting thread.
 */
package app.capture.gslb;

import app.audio.net.HttpRequest;
import app.util.text.TextBuilder;

import com.netease.LSMediaCapture.lsLogUtil;

public class GslbCallback implements HttpRequest.HttpCallback {

    public final GslbManager manager;
    public final String url;
    public final boolean goDirect;
    public final String source;
    public final String body;
    /**
     * Taken just before the request was built, so the measured time includes thread start-up.
     */
    public final long startTime;

    public GslbCallback(GslbManager manager, String url, boolean goDirect, String source, String body, long startTime) {
        this.manager = manager;
        this.url = url;
        this.goDirect = goDirect;
        this.source = source;
        this.body = body;
        this.startTime = startTime;
    }

    @Override
    public void onSuccess(String responseText) {
        // gslbTime receives the round trip in ms. parseResponse keeps the server "time" only when this is
        // at most 200.
        GslbManager.getOutParam(manager).gslbTime = System.currentTimeMillis() - startTime;
        lsLogUtil.instance().i(GslbManager.TAG, TextBuilder.start("gslb use time: ").append(GslbManager.getOutParam(manager).gslbTime).toString());
        GslbManager.handleResponse(manager, responseText);
    }

    @Override
    public void onError(String errorMessage) {
        lsLogUtil.instance().e(GslbManager.TAG, "gslb request error: " + errorMessage);
        // The retry reuses the same GoDirect flag, source and body, changing only the URL.
        if (url.equals(GslbManager.GSLB_URL)) {
            lsLogUtil.instance().e(GslbManager.TAG, TextBuilder.start("connect: ").append(GslbManager.GSLB_URL).append(" error so reConnect: ").append(GslbManager.GSLB_BACKUP_URL).toString());
            GslbManager.connectOn(manager, goDirect, source, GslbManager.GSLB_BACKUP_URL, body);
        } else {
            synchronized (GslbManager.getLock(manager)) {
                lsLogUtil.instance().i(GslbManager.TAG, "gslb onHttpError notify");
                // responded is not set here, so requestGslb wakes early but logs this as a wait
                // timeout.
                GslbManager.getLock(manager).notify();
            }
        }
    }
}
