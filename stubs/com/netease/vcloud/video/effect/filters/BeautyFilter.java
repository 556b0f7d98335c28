package com.netease.vcloud.video.effect.filters;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * STAND-IN for the GL renderer's beauty (skin smoothing) filter, a shader: it keeps its level.
 */
public class BeautyFilter extends GPUImageFilter {
    public int beautyLevel;

    public BeautyFilter(Context context) {
    }

    public void setBeautyLevel(int level) {
        this.beautyLevel = level;
    }
}
