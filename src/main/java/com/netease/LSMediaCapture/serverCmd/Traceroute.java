package com.netease.LSMediaCapture.serverCmd;

import com.netease.LSMediaCapture.lsLogUtil;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.capture.gslb.CommandShell;
import net.belderix.cmd.NetworkProbe;

/**
 * Traces the route to a host with ping and a rising TTL (1 up to 30, or until the host answers),
 * and hands each hop to the listener in pieces: "<n>: ", the address, a separator, the time with a
 * line break; a hop with no answer is one piece with "***". onEnd() ends the trace.
 */
public class Traceroute {

    public interface Listener {
        void onPiece(String piece);

        void onEnd();
    }

    private static final String TAG = "CmdTraceroute";
    private static final int MAX_HOPS = 30;
    private static final Pattern FROM_PATTERN = Pattern.compile("(?<=[Ff]rom )\\S+");
    /**
     * Group 1 is the number only: "time=12.4 ms" gives "12.4".
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("time=([0-9.]+) ?ms");

    /**
     * One shared instance, so every caller shares its listener.
     */
    private static final Traceroute INSTANCE = new Traceroute();

    public static Traceroute getInstance() {
        return INSTANCE;
    }

    private Listener listener;
    // set by a listener that reads each hop in pieces
    public boolean isCTrace;

    /**
     * Must be set before startTraceRoute: every piece and onEnd go to it.
     */
    public void initListenter(Listener listener) {
        this.listener = listener;
    }

    public void startTraceRoute(String host) {
        if (!NetworkProbe.isValidHost(host)) {
            lsLogUtil.instance().w(TAG, "invalid host: " + host);
        } else {
            for (int ttl = 1; ttl <= MAX_HOPS; ttl++) {
                long start = System.nanoTime();
                // -n skips name lookups, -c 1 sends one probe, -W 1 waits a second for a reply and
                // -t sets the TTL, so the router at hop ttl answers.
                List<String> lines = CommandShell.execShell("ping -n -c 1 -W 1 -t " + ttl + " " + host);
                // Wall time of the whole run in ms, process start included: 12,345,678 ns gives
                // 12.345678.
                double elapsed = (System.nanoTime() - start) / 1e6;
                // The trace ends here and still reaches onEnd.
                if (lines == null) {
                    lsLogUtil.instance().e(TAG, "ping can't run");
                    break;
                }
                String address = null;
                String time = null;
                boolean reached = false;
                for (String line : lines) {
                    Matcher from = FROM_PATTERN.matcher(line);
                    // Only reply lines carry icmp_seq, and the first one decides the hop.
                    if (line.contains("icmp_seq") && from.find()) {
                        address = from.group().replaceAll(":$", "");
                        Matcher t = TIME_PATTERN.matcher(line);
                        reached = t.find();
                        // the host gives its round trip; a router's answer is timed here
                        time = reached ? t.group(1) : String.format(Locale.US, "%.3f", elapsed);
                        break;
                    }
                }
                // Pads the hop number to two columns: 5 gives " 5: ".
                String number = String.format(Locale.US, "%2d: ", ttl);
                if (address == null) {
                    listener.onPiece(number + "***");
                } else {
                    listener.onPiece(number);
                    listener.onPiece(address);
                    listener.onPiece("  ");
                    listener.onPiece(time + "ms\n");
                }
                // A reply with time= means the host answered; higher TTLs would only repeat it.
                if (reached) {
                    break;
                }
            }
        }
        // Reached on every path, an invalid host included, so the listener always learns that the
        // trace ended.
        listener.onEnd();
    }
}
