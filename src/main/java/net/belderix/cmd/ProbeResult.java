/*
 * Outcome of one HTTP probe: success flag, error text (empty unless set) and elapsed milliseconds.
 */
package net.belderix.cmd;

import java.util.Locale;

public class ProbeResult {
    public boolean success;
    public String errMsg = "";
    public long costMillis;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "success=%b  cost=%d  errmsg=%s", success, costMillis, errMsg);
    }
}
