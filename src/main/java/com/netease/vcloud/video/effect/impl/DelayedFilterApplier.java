package com.netease.vcloud.video.effect.impl;

import android.os.SystemClock;

import com.netease.vcloud.video.effect.filters.ColorAdjustChain;
import com.netease.vcloud.video.effect.vcloud.core.GpuRenderer;

/**
 * Re-applies the last selected filter shortly after the frame size changed.
 */
class DelayedFilterApplier extends Thread {
    final GpuVideoEffect owner;

    DelayedFilterApplier(GpuVideoEffect gpuVideoEffect) {
        this.owner = gpuVideoEffect;
    }

    @Override
    public void run() {
        // Waits 150 ms, then rebuilds the chain; a style filter takes priority, otherwise the
        // color-adjust group is reinstalled.
        SystemClock.sleep(150);
        if (owner.filterType != null) {
            owner.setFilterType(owner.filterType);
            return;
        }
        // Read once, as filterUnInit on another thread may clear both meanwhile.
        ColorAdjustChain adjust = owner.colorAdjustChain;
        GpuRenderer renderer = owner.renderer;
        if (adjust == null || renderer == null) return;
        // Builds a new FilterGroup around the existing adjust filters, so their current values
        // carry over.
        renderer.setFilter(adjust.getFilterGroup());
    }
}
