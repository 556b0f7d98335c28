package com.netease.vcloud.video;

import com.netease.LSMediaCapture.lsLogUtil;

/**
 * The video package's log. Lines are forwarded to the SDK log given to init; before init they are
 * dropped.
 */
public abstract class AbstractLog {

    /**
     * Static and shared by the whole package. A later init replaces it, and null turns logging
     * off.
     */
    public static lsLogUtil logger;

    public static void init(lsLogUtil log) {
        logger = log;
    }

    public static void i(String tag, String msg) {
        if (logger != null) {
            logger.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logger != null) {
            logger.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (logger != null) {
            logger.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (logger != null) {
            logger.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (logger != null) {
            logger.e(tag, msg, tr);
        }
    }
}
