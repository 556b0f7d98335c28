/*
 * Chains GLFilters so that each renders into its own offscreen framebuffer and the next reads that
 * framebuffer's texture. The last filter renders to the caller's dst. setSize must run before
 * draw, because it creates every node's framebuffer and texture. release releases each child and
 * deletes those GL objects. Rotation and size are forwarded to every child.
 */
package com.netease.vcloud.video.effect.pipeline;

import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.core.FrameBufferFactory;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.List;

public class FilterGroup extends GLFilter {
    /**
     * Framebuffer and texture stay 0 until setSize allocates them.
     */
    private class FilterNode {
        GLFilter filter;
        int framebuffer;
        int texture;
        FilterNode(GLFilter filter) {
            this.filter = filter;
        }
    }

    private LinkedList<FilterNode> filters;

    /**
     * Wraps the given filters in new nodes without copying them, so the same filter objects stay
     * shared with the caller's list.
     */
    public FilterGroup(List<GLFilter> filters) {
        if(filters == null || filters.isEmpty()) {
            throw new IllegalArgumentException("can not create empty GroupFilter");
        }

        this.filters = new LinkedList<>();
        for (GLFilter filter : filters) {
            this.filters.add(new FilterNode(filter));
        }
    }

    @Override
    public void release() {
        super.release();
        for (FilterNode node : filters) {
            node.filter.release();
            int[] framebuffers = {node.framebuffer};
            GLES20.glDeleteFramebuffers(framebuffers.length, framebuffers, 0);
            int[] textures = {node.texture};
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
    }

    @Override
    public void setRotation(int rotation) {
        super.setRotation(rotation);
        for (FilterNode node : filters) {
            node.filter.setRotation(rotation);
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        int[] framebuffers = new int[1];
        int[] textures = new int[1];
        for (FilterNode node : filters) {
            node.filter.setSize(width, height);
            // Uses the width and height just stored by super.setSize. Each call allocates a fresh
            // framebuffer and texture for every node. The one-element arrays are reused as output
            // slots and read back straight away.
            FrameBufferFactory.createFrameBuffer(framebuffers, textures, this.width, this.height);
            node.framebuffer = framebuffers[0];
            node.texture = textures[0];
        }
    }

    /**
     * Example with stages A, B, C: A draws src into A's framebuffer, B draws A's texture into B's,
     * and C draws B's texture into dst. With one stage, it draws src directly to dst. Every stage
     * receives the same vertex and texture buffers.
     */
    @Override
    public void draw(int src, int dst, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        FilterNode prev = null;
        int idx = 0;
        for (FilterNode node : filters) {
            // Each stage reads the previous stage's texture; only the last one renders to dst.
            int currentSrc = prev == null ? src : prev.texture;
            if(idx == filters.size() - 1) {
                node.filter.draw(currentSrc, dst, vertexBuffer, textureBuffer);
            } else {
                node.filter.draw(currentSrc, node.framebuffer, vertexBuffer, textureBuffer);
            }
            idx++;
            prev = node;
        }
    }
}
