/*
 * Applies GPU video effects to frames through a GpuRenderer created by filterInit or
 * filterInitWithoutGLContext and released by filterUnInit. The filter* methods pass frames
 * straight to the renderer and return null or 0 when no renderer exists. setFilterType installs a
 * style (or whiten) stage followed by beauty, while the colour-adjust setters install a
 * ColorAdjustChain. Whichever was installed last is the one the renderer runs. filterType and
 * colorAdjustChain are package-visible so DelayedFilterApplier can reinstall the selection after a
 * frame size change.
 */
package com.netease.vcloud.video.effect.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGL14;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.filters.BeautyFilter;
import com.netease.vcloud.video.effect.filters.BrooklynFilter;
import com.netease.vcloud.video.effect.filters.CalmFilter;
import com.netease.vcloud.video.effect.filters.CleanFilter;
import com.netease.vcloud.video.effect.filters.ColorAdjustChain;
import com.netease.vcloud.video.effect.filters.FairytaleFilter;
import com.netease.vcloud.video.effect.filters.HealthyFilter;
import com.netease.vcloud.video.effect.filters.NatureFilter;
import com.netease.vcloud.video.effect.filters.PixarFilter;
import com.netease.vcloud.video.effect.filters.TenderFilter;
import com.netease.vcloud.video.effect.filters.WhitenFilter;
import com.netease.vcloud.video.effect.pipeline.FilterGroup;
import com.netease.vcloud.video.effect.pipeline.GLFilter;
import com.netease.vcloud.video.effect.pipeline.TextureFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;
import com.netease.vcloud.video.effect.vcloud.core.GpuRenderer;

import java.util.LinkedList;

public class GpuVideoEffect extends VideoEffect {
    private Context context;
    GpuRenderer renderer;
    FilterType filterType;
    ColorAdjustChain colorAdjustChain;

    private GPUImageFilter styleFilter;
    private BeautyFilter beautyFilter;

    /**
     * Remembered so that a style filter or beauty filter created later by setFilterType starts at
     * the last requested level.
     */
    private float filterLevel = 0;
    private int beautyLevel = 0;

    /**
     * The last frame size seen by filterBufferToRGBA. It starts at 0, so the first real frame
     * always counts as a size change.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Builds and installs the chain only when none exists; later adjustments only change its
     * values and do not reinstall it. Dereferences renderer, so filterInit must have run first.
     */
    private void ensureColorAdjustChain() {
        if (colorAdjustChain == null) {
            colorAdjustChain = new ColorAdjustChain(context);
            renderer.setFilter(colorAdjustChain.getFilterGroup());
        }
    }

    @Override
    public void cameraSwitchDown() {
        if (this.renderer != null) {
            this.renderer.onCameraSwitch();
        }
    }

    @Override
    public byte[] filterBitmapToRGBA(Bitmap bitmap, int width, int height) {
        if (this.renderer == null) {
            return null;
        }
        return this.renderer.filterBitmapToRGBA(bitmap, width, height);
    }

    @Override
    public int filterBitmapToTexture(Bitmap bitmap, int width, int height) {
        if (this.renderer == null) {
            return 0;
        }
        return this.renderer.filterBitmapToTexture(bitmap, width, height);
    }

    @Override
    public byte[] filterBufferToRGBA(DataFormat dataFormat, byte[] data, int width, int height) {
        // On a frame size change the renderer's chain is first cleared, then the filter last
        // selected (none included) is reapplied on a background thread. The chain is cleared
        // directly, not through setFilterType(none), so filterType keeps the user's selection.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            // With no selection there is nothing to restore. Example: frames change from 640x480
            // to 1280x720 with calm selected: the chain is cleared, and about 150 ms later the
            // applier calls setFilterType(calm) again. Until then frames are rendered unfiltered.
            if (filterType != null || colorAdjustChain != null) {
                if (this.renderer != null) {
                    this.renderer.setFilter(null);
                }
                new DelayedFilterApplier(this).start();
            }
        }

        if (this.renderer == null) {
            return null;
        }
        return this.renderer.filterBufferToRGBA(dataFormat, data, width, height);
    }

    @Override
    public boolean filterInit(Context context) {
        this.context = context;
        // Wraps whichever EGL context is current on the calling thread. filterInitWithoutGLContext
        // passes null instead. Both always return true.
        this.renderer = new GpuRenderer(EGL14.eglGetCurrentContext());
        this.beautyFilter = new BeautyFilter(this.context);
        return true;
    }

    @Override
    public boolean filterInitWithoutGLContext(Context context) {
        this.context = context;
        this.renderer = new GpuRenderer(null);
        this.beautyFilter = new BeautyFilter(this.context);
        return true;
    }

    @Override
    public int filterTexture(int texture, int width, int height) {
        if (this.renderer == null) {
            return 0;
        }
        return this.renderer.filterTexture(texture, width, height);
    }

    @Override
    public byte[] filterTextureToRGBA(int texture, int width, int height) {
        if (this.renderer == null) {
            return null;
        }
        return this.renderer.filterTextureToRGBA(texture, width, height);
    }

    @Override
    public void filterUnInit() {
        this.context = null;
        if (this.renderer != null) {
            this.renderer.release();
            this.renderer = null;
        }
        // The adjust filters went with the renderer; the next adjustment builds a chain for the
        // next renderer.
        this.colorAdjustChain = null;
    }

    @Override
    public void setBeautyLevel(int level) {
        // Stored even when no beauty filter exists yet, so setFilterType reapplies it.
        this.beautyLevel = level;
        BeautyFilter filter = this.beautyFilter;
        if (filter != null) {
            filter.setBeautyLevel(level);
        }
    }

    @Override
    public void setBrightness(float brightness) {
        ensureColorAdjustChain();
        colorAdjustChain.setBrightness(brightness);
    }

    @Override
    public void setContrast(float contrast) {
        ensureColorAdjustChain();
        colorAdjustChain.setContrast(contrast);
    }

    @Override
    public void setFilterLevel(float level) {
        // Reaches only the current style filter. After whiten clears styleFilter, the level is
        // just stored for the next style.
        this.filterLevel = level;
        GPUImageFilter filter = this.styleFilter;
        if (filter != null) {
            filter.setLevel(level);
        }
    }

    @Override
    public void setFilterType(FilterType filterType) {
        // Before init nothing happens and filterType is not recorded, so a later size change does
        // not restore this choice.
        if (this.renderer == null) {
            return;
        }
        LinkedList<GLFilter> chain = new LinkedList<>();
        // Switching on a null filterType throws NullPointerException. Each style case replaces
        // styleFilter. none leaves the previous style filter in the field but never installs it.
        switch (filterType) {
            case none:
                break;
            case brooklyn:
                this.styleFilter = new BrooklynFilter(this.context);
                break;
            case calm:
                this.styleFilter = new CalmFilter(this.context);
                break;
            case clean:
                this.styleFilter = new CleanFilter(this.context);
                break;
            case fairytale:
                this.styleFilter = new FairytaleFilter(this.context);
                break;
            case healthy:
                this.styleFilter = new HealthyFilter(this.context);
                break;
            case nature:
                this.styleFilter = new NatureFilter(this.context);
                break;
            case pixar:
                this.styleFilter = new PixarFilter(this.context);
                break;
            case tender:
                this.styleFilter = new TenderFilter(this.context);
                break;
            case whiten:
                this.styleFilter = null;
                // Whiten runs as a plain GLFilter ahead of beauty. Clearing styleFilter keeps an
                // earlier style out of the chain and makes setFilterLevel inert. Resulting chain:
                // [Whiten, Texture(beauty)].
                chain.add(new WhitenFilter());
                break;
        }
        // none removes every filter from the renderer, including color adjustments, and is
        // recorded so that a size change keeps the renderer clear.
        if (filterType == FilterType.none) {
            this.renderer.setFilter(null);
            this.filterType = filterType;
            return;
        }
        GPUImageFilter filter = this.styleFilter;
        if (filter != null) {
            // A newly built style starts at the stored level. Example: after setFilterLevel(0.5f),
            // choosing calm yields [Texture(calm at 0.5), Texture(beauty)].
            filter.setLevel(this.filterLevel);
            chain.add(new TextureFilter(this.styleFilter));
        }
        // After init beautyFilter is always set, so the chain has at least one stage, which
        // FilterGroup's constructor requires.
        if (this.beautyFilter != null) {
            this.beautyFilter.setBeautyLevel(this.beautyLevel);
            chain.add(new TextureFilter(this.beautyFilter));
        }
        // Replaces whatever ran before, including a colour-adjust chain. filterType is recorded
        // only after installation succeeds.
        this.renderer.setFilter(new FilterGroup(chain));
        this.filterType = filterType;
    }

    @Override
    public void setHue(float hue) {
        ensureColorAdjustChain();
        colorAdjustChain.setHue(hue);
    }

    @Override
    public void setSaturation(float saturation) {
        ensureColorAdjustChain();
        colorAdjustChain.setSaturation(saturation);
    }

    @Override
    public void setSharpen(float sharpen) {
        ensureColorAdjustChain();
        colorAdjustChain.setSharpen(sharpen);
    }
}
