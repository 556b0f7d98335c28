package com.netease.vcloud.video.effect.vcloud.core;

/**
 * STAND-IN for the GL renderer's frame buffer helper. GL is not run here: each call hands out new
 * frame buffer and texture ids.
 */
public class FrameBufferFactory {
    public static final int BYTES_PER_FLOAT = 4;

    private static int nextId = 1;

    public static synchronized void createFrameBuffer(int[] framebuffers, int[] textures, int width, int height) {
        framebuffers[0] = nextId++;
        textures[0] = nextId++;
    }
}
