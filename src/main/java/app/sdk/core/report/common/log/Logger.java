package app.sdk.core.report.common.log;

import com.netease.LSMediaCapture.lsLogUtil;

/**
 * The report module's log, written to the SDK log.
 */
public class Logger {

    /**
     * Tags every report line, in Android's log and in the SDK log file.
     */
    public static final String TAG = "DCReport";

    public static void e(String msg) {
        lsLogUtil.instance().e(TAG, msg);
    }
}
