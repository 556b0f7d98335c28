package app.stats.location;

import static org.junit.Assert.assertSame;

import com.netease.LSMediaCapture.dc.sdk.model.NIMCoordinateType;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.NIMLocationType;

import org.junit.Test;

public class LocationCacheTest {

    @Test
    public void keepsTheLastLocationSet() {
        NIMLocation first = new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), 30.2, 120.1, 12.0, 5f, 1000L);
        NIMLocation second = new NIMLocation(NIMLocationType.Google.getValue(), NIMCoordinateType.WGS84.getValue(), 31.2, 121.4, 8.0, 3f, 2000L);
        LocationCache.getInstance().setLocation(first);
        LocationCache.getInstance().setLocation(second);

        assertSame(second, LocationCache.getInstance().getLocation());
    }
}
