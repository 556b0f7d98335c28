package com.netease.LSMediaCapture.dc.protocol;

/**
 * The data-collection strategy that the back end gives; JsonObject2Model fills it from the JSON
 * keys of the same names.
 */
public class DCStrategy {

    // Whether data is collected at all.
    public boolean enabled;

    // Seconds between two samples.
    public int collectInterval;

    // Seconds between two posts of the collected data.
    public int uploadInterval;
}
