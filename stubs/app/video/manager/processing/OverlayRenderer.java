package app.video.manager.processing;

import com.netease.vcloud.video.effect.pipeline.TextureFilter;
import com.netease.vcloud.video.effect.vcloud.core.FrameBufferFactory;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the GL overlay renderer that draws the app's texture (from VideoCallback) into a
 * frame buffer for reading back. No program is compiled here: init hands out a frame buffer, the
 * program's handles, the quad's buffers and two pixel-pack buffer ids; FrameRenderTask runs the
 * GL calls (no-ops here) and reads pixelBuffer.
 */
public class OverlayRenderer {
    public int width;
    public int height;
    public int framebuffer;
    public byte[] pixelBuffer;
    public Map<String, Integer> handles = new HashMap<>();
    public FloatBuffer vertexBuffer;
    public FloatBuffer textureCoordBuffer;
    public boolean pboEnabled = true;
    public int pboIndex;
    public int[] pboIds;

    public void configure(int width, int height) {
        init(width, height);
    }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        int[] framebuffers = new int[1];
        int[] textures = new int[1];
        FrameBufferFactory.createFrameBuffer(framebuffers, textures, width, height);
        framebuffer = framebuffers[0];
        handles.put("program", 1);
        handles.put("position", 0);
        handles.put("inputTextureCoordinate", 1);
        handles.put("inputImageTexture", 0);
        vertexBuffer = TextureFilter.createVertexBuffer();
        textureCoordBuffer = TextureFilter.createTextureBuffer(0);
        pboIds = new int[]{1, 2};
        pboIndex = 0;
    }

    public void release() {
        width = 0;
        height = 0;
        pixelBuffer = null;
        handles.clear();
    }
}
