package com.netease.LSMediaCapture.http;

/**
 * The speed test's types: one probed upload URL (ProbedUrl) and the CDN that serves it.
 */
public class SpeedCalcThread {

    /**
     * The enclosing class extends nothing; it only holds these two types.
     */
    public enum CDNType {
        CDN_TYPE_WANGSU, CDN_TYPE_DILIAN, CDN_TYPE_SRS
    }

    /**
     * One probed push URL and what its upload took.
     */
    public static class ProbedUrl {
        /** The URL probed. */
        public String url;
        /** Reached through plain DNS, not through a GSLB or NGB address. */
        public boolean viaDns;
        /** Bytes uploaded. */
        public long uploadSize;
        /** Upload time, ms. */
        public long uploadTime;
        /** The CDN that serves the URL. */
        public CDNType cdnType;
    }
}
