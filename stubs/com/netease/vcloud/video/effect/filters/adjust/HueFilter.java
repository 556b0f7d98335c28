package com.netease.vcloud.video.effect.filters.adjust;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * STAND-IN for the GL renderer's hue adjustment (a shader): it keeps the value it is given.
 */
public class HueFilter extends GPUImageFilter {
    public float value;

    public HueFilter(Context context) {
    }

    public void setValue(float value) {
        this.value = value;
    }
}
