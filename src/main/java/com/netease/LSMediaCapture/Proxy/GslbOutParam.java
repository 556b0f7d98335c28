package com.netease.LSMediaCapture.Proxy;

import app.capture.gslb.SdkParam;

import org.json.JSONObject;

/**
 * What GSLB resolved a push URL into; filled by GslbManager and read by the streaming core.
 */
public class GslbOutParam {

    public enum CND_TYPE {
        SERVER_AUTO, WANGSU, DILIAN, NETEASE
    }

    /**
     * A new object starts with cdnType SERVER_AUTO and sourceType unknown; every other field is
     * null, false or 0 until filled.
     */
    public enum SourceType {
        ws, dnlive, netease, unknown
    }

    /** the push URL */
    public String pushUrl;
    /** the CDN */
    public CND_TYPE cdnType = CND_TYPE.SERVER_AUTO;
    /** the source type, reported with the statistics */
    public SourceType sourceType = SourceType.unknown;
    /** the SDK parameters from the reply's sdkParasRet, or null */
    public SdkParam sdkParam;
    /** set for the CNC and dnion types in a list, not for their _resolved forms */
    public boolean unresolved;
    /** the server's region */
    public String region;
    /** the backup CDN (cdnserver) is used */
    public boolean backupCdn;
    /** the GSLB round trip, ms */
    public long gslbTime;
    /** the chosen server, sent as availableServers with the connect statistics */
    public JSONObject chosenServer;
    /** the server time, kept when the round trip took at most 200 ms */
    public long serverTime;
}
