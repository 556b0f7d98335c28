package com.netease.vcloud.video.effect.filters.adjust;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * STAND-IN for the GL renderer's contrast adjustment (a shader): it keeps the value it is given.
 */
public class ContrastFilter extends GPUImageFilter {
    public float value;

    public ContrastFilter(Context context) {
    }

    public void setValue(float value) {
        this.value = value;
    }
}
