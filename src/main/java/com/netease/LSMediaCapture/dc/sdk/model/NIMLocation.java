package com.netease.LSMediaCapture.dc.sdk.model;

/**
 * One device location: its source (NIMLocationType), coordinate system (NIMCoordinateType),
 * degrees, metres, and the time it was taken (ms since the epoch).
 */
public class NIMLocation {

    /**
     * Plain ints; the constructor checks no value, range or unit.
     */
    public int type;
    public int coordinateType;
    public double latitude;
    public double longitude;
    public double altitude;
    public float accuracy;
    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives.
     */
    public long time;

    public NIMLocation(int type, int coordinateType, double latitude, double longitude, double altitude, float accuracy, long time) {
        this.type = type;
        this.coordinateType = coordinateType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.time = time;
    }
}
