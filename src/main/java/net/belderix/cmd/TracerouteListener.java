/*
 * Turns traceroute output into JSON hop objects added to a shared array, and copies the text into
 * a shared builder. In isCTrace mode, each hop arrives as several pieces counted by lineIndex, and
 * a piece holding a newline closes it.
 */
package net.belderix.cmd;

import com.netease.LSMediaCapture.serverCmd.Traceroute;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TracerouteListener implements Traceroute.Listener {
    public final Traceroute traceroute;
    public final JSONArray hops;
    public final StringBuilder output;
    public JSONObject currentHop;
    public int lineIndex;

    @Override
    public void onPiece(String line) {
        if (line == null) {
            return;
        }
        if ((traceroute != null) && traceroute.isCTrace) {
            // Timeout markers stay in the text with a newline added, but they never become a hop
            // or advance lineIndex.
            if (line.contains("***")) {
                line += "\n";
            } else {
                try {
                    // Pieces of one hop: 0 = hop number, 1 = address, 3 = time
                    if (lineIndex == 0) {
                        // The hop number is taken from before the colon, e.g. " 7:" gives "7". A
                        // piece with no colon throws, and the error is ignored.
                        final int start = line.startsWith(" ") ? 1 : 0;
                        currentHop.put("id", line.substring(start, line.indexOf(":")).trim());
                    } else if (lineIndex == 1) {
                        currentHop.put("ip", line);
                    } else if (lineIndex == 3) {
                        currentHop.put("time", line.trim());
                    }
                    lineIndex++;
                    if (line.contains("\n")) {
                        // The closing piece is stored first, then the hop is pushed and replaced,
                        // so the array holds completed hops only.
                        hops.put(currentHop);
                        currentHop = new JSONObject();
                        lineIndex = 0;
                    }

                } catch (Exception e) {
                }
            }
            output.append(line);
            return;
        }

        output.append(line + "\n");
    }

    @Override
    public void onEnd() {

    }


    public TracerouteListener(Traceroute traceroute, JSONArray hops, StringBuilder output) {
        this.traceroute = traceroute;
        this.hops = hops;
        this.output = output;

        this.currentHop = new JSONObject();
        this.lineIndex = 0;
    }
}
