/*
 * Base pipeline stage that holds size, rotation and an index buffer. Its draw and release do
 * nothing, so subclasses supply the rendering.
 */
package com.netease.vcloud.video.effect.pipeline;

import com.netease.vcloud.video.effect.vcloud.core.GLHelper;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLFilter {
    protected int width;
    protected int height;

    /**
     * -1 marks that no rotation has been set yet.
     */
    protected int rotation = -1;

    protected ShortBuffer indexBuffer;

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Fetched again on every size change.
        this.indexBuffer = GLHelper.getDrawIndecesBuffer();
    }

    public void draw(int src, int dst, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {}

    public void release() {}
}
