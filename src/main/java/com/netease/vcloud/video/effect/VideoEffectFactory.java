package com.netease.vcloud.video.effect;

import com.netease.vcloud.video.effect.impl.GpuVideoEffect;

public class VideoEffectFactory {

    /**
     * A new effect on the GL renderer; init it before use.
     */
    public static VideoEffect getVCloudEffect() {
        // Each call returns a new instance, so no two callers share one effect.
        return new GpuVideoEffect();
    }
}
