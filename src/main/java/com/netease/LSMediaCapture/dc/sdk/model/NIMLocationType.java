package com.netease.LSMediaCapture.dc.sdk.model;

/**
 * Where a location comes from.
 */
public enum NIMLocationType {
    /**
     * getValue gives 1, which differs from the ordinal 0.
     */
    Google(1);

    private final int value;

    NIMLocationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
