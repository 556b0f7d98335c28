package com.netease.LSMediaCapture.dc.sdk.model;

/**
 * The coordinate system of a location.
 */
public enum NIMCoordinateType {
    /**
     * getValue gives 1, which differs from the ordinal 0.
     */
    WGS84(1);

    private final int value;

    NIMCoordinateType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
