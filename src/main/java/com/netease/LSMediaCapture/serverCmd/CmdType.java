package com.netease.LSMediaCapture.serverCmd;

/**
 * The kinds of server command that NetworkProbe.parseCmd reads and CmdRunner runs.
 */
public enum CmdType {
    /**
     * Ordinals follow this order, so adding a kind in the middle shifts those after it.
     */
    HTTP_GET,
    HTTP_POST,
    PING,
    TRACEROUTE,
    CONTINUOUS_PING
}
