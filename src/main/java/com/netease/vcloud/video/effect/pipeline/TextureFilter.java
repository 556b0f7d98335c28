/*
 * Adapts a GPUImageFilter processor to the GLFilter pipeline. setSize initialises the processor
 * and sets its input and output to the frame size. draw binds the dst framebuffer, has the
 * processor draw the src texture, and then restores framebuffer 0. release destroys the processor.
 * The static tables and buffer builders supply a full-screen quad and texture coordinates.
 */
package com.netease.vcloud.video.effect.pipeline;

import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;
import com.netease.vcloud.video.effect.vcloud.core.FrameBufferFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureFilter<T extends GPUImageFilter> extends GLFilter {
    public static final float[] TEXTURE_COORDS_270 = {
        1.0f, 1.0f,
        0.0f, 1.0f,
        1.0f, 0.0f,
        0.0f, 0.0f
    };

    public static final float[] TEXTURE_COORDS_180 = {
        0.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 1.0f,
        1.0f, 0.0f
    };

    public static final float[] TEXTURE_COORDS_0 = {
        0.0f, 0.0f,
        1.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 1.0f
    };

    public static final float[] TEXTURE_COORDS_90 = {
        1.0f, 0.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        0.0f, 1.0f
    };

    /**
     * Full-screen quad in clip space: bottom-left, bottom-right, top-left, top-right. Each texture
     * table pairs with these corners in the same order.
     */
    static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    private T processor;

    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    public TextureFilter(T processor) {
        this.processor = processor;
    }

    public static FloatBuffer createVertexBuffer() {
        // Direct, native-order storage sized at four bytes per float. Position is reset to 0 so
        // that readers start at the first coordinate.
        FloatBuffer ret = ByteBuffer.allocateDirect(VERTEX_COORDS.length * FrameBufferFactory.BYTES_PER_FLOAT)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        ret.put(VERTEX_COORDS);
        ret.position(0);
        return ret;
    }

    public static FloatBuffer createTextureBuffer(int rotation) {
        // Cloning leaves the shared static table untouched by the buffer fill.
        float[] coords = TEXTURE_COORDS_270.clone();
        FloatBuffer ret = ByteBuffer.allocateDirect(coords.length * FrameBufferFactory.BYTES_PER_FLOAT)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
        ret.put(coords);
        ret.position(0);
        return ret;
    }


    @Override
    public void release() {
        super.release();
        this.processor.destroy();
    }

    @Override
    public void setRotation(int rotation) {
        // Rebuilds this stage's own buffers only when the value differs from the stored rotation.
        if (this.rotation != rotation) {
            this.vertexBuffer = createVertexBuffer();
            this.textureBuffer = createTextureBuffer(this.rotation);
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // Runs on every size change, so each resize initialises the processor again before
        // resizing its input and output.
        this.processor.init();
        this.processor.onInputSizeChanged(width, height);
        this.processor.onOutputSizeChanged(width, height);
    }

    @Override
    public void draw(int src, int dst, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // dst is either a node framebuffer from FilterGroup or the caller's target, where 0 is the
        // default framebuffer. Rebinding 0 afterwards leaves the default bound for the next stage
        // or caller.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dst);
        this.processor.draw(src);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
