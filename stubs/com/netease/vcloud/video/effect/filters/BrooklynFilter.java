package com.netease.vcloud.video.effect.filters;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * STAND-IN for the GL renderer's brooklyn style filter (a shader): it keeps its level, see GPUImageFilter.
 */
public class BrooklynFilter extends GPUImageFilter {
    public BrooklynFilter(Context context) {
    }
}
