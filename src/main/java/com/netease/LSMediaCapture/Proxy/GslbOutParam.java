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

    public enum SourceType {
        ws, dnlive, netease, unknown
    }

    /** the push URL */
    public String a;
    /** the CDN */
    public CND_TYPE b = CND_TYPE.SERVER_AUTO;
    /** the source type, reported with the statistics */
    public SourceType c = SourceType.unknown;
    /** the SDK parameters from the reply's sdkParasRet, or null */
    public SdkParam d;
    /** set for the CNC and dnion types in a list, not for their _resolved forms */
    public boolean e;
    /** the server's region */
    public String f;
    /** the backup CDN (cdnserver) is used */
    public boolean g;
    /** the GSLB round trip, ms */
    public long h;
    /** the chosen server, sent as availableServers with the connect statistics */
    public JSONObject i;
    /** the server time, kept when the round trip took at most 200 ms */
    public long j;
}
