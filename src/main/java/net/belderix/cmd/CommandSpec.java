package net.belderix.cmd;

import com.netease.LSMediaCapture.serverCmd.CmdType;

/**
 * One server command as NetworkProbe.parseCmd reads it from its "cmdName" and "params".
 */
public class CommandSpec {
    public String cmdName;
    public CmdType type;
    // url for httpGet and httpPost, host for the others
    public String target;
    // httpGet and httpPost, in milliseconds
    public int timeout;
    // httpPost: bytes in all, and bytes a write ("oneSize")
    public int fileSize;
    /**
     * For example, a fileSize of 1000 with a chunkSize of 100 takes ten writes.
     */
    public int chunkSize;
    // ping and continuous_ping: seconds between pings, and how many
    public double wait;
    public int count;
    // continuous_ping: seconds between uploads
    public int uploadPeriod;
}
