package app.stats.location;

import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;

/**
 * Keeps the last location that the streaming core found, for whoever reads it.
 */
public class LocationCache {

    private static final LocationCache INSTANCE = new LocationCache();

    /**
     * volatile so a reader on another thread sees the latest location set; null until the first
     * set.
     */
    private volatile NIMLocation location;

    public static LocationCache getInstance() {
        return INSTANCE;
    }

    public void setLocation(NIMLocation location) {
        this.location = location;
    }

    public NIMLocation getLocation() {
        return location;
    }
}
