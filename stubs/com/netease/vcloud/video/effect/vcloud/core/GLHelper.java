package com.netease.vcloud.video.effect.vcloud.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * STAND-IN for the GL renderer's helper: the draw indices of a quad made of two triangles.
 */
public class GLHelper {
    private static final short[] DRAW_INDICES = {0, 1, 2, 1, 2, 3};

    public static ShortBuffer getDrawIndecesBuffer() {
        ShortBuffer ret = ByteBuffer.allocateDirect(DRAW_INDICES.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        ret.put(DRAW_INDICES);
        ret.position(0);
        return ret;
    }
}
