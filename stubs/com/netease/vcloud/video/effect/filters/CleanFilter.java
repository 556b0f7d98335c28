package com.netease.vcloud.video.effect.filters;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * STAND-IN for the GL renderer's clean style filter (a shader): it keeps its level, see GPUImageFilter.
 */
public class CleanFilter extends GPUImageFilter {
    public CleanFilter(Context context) {
    }
}
