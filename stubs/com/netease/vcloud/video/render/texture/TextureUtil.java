package com.netease.vcloud.video.render.texture;

import android.opengl.GLES20;

/**
 * STAND-IN for the GL renderer's texture helper (part of the GL renderer that can't be had here):
 * makes one texture with plain GL calls (under Robolectric they only hand out texture ids).
 */
public class TextureUtil {

    /** A new texture bound to target (such as GL_TEXTURE_EXTERNAL_OES), linear and clamped. */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
