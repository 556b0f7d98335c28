package com.netease.vcloud.video.effect.vcloud.advanced.gpuimage;

/**
 * STAND-IN for the GL image filter base of the GL renderer (a GPU shader stage). No shader is
 * built or run here: a filter keeps the level it is given, so that the chain that the effect
 * builds can be checked.
 */
public class GPUImageFilter {
    public float level;

    public void init() {
    }

    public void onInputSizeChanged(int width, int height) {
    }

    public void onOutputSizeChanged(int width, int height) {
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public void draw(int textureId) {
    }

    public void destroy() {
    }
}
