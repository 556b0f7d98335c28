package com.netease.LSMediaCapture.http;

/**
 * The speed test's types: one probed upload URL (g) and the CDN that serves it.
 */
public class SpeedCalcThread {

    public enum CDNType {
        CDN_TYPE_WANGSU, CDN_TYPE_DILIAN, CDN_TYPE_SRS
    }

    /**
     * One probed push URL and what its upload took.
     */
    public static class g {
        /** The URL probed. */
        public String a_5;
        /** Reached through plain DNS, not through a GSLB or NGB address. */
        public boolean b;
        /** Bytes uploaded. */
        public long f;
        /** Upload time, ms. */
        public long g;
        /** The CDN that serves the URL. */
        public CDNType i;
    }
}
