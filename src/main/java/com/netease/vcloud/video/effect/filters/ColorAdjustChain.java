/*
 * Builds five GPU colour-adjustment filters and exposes them as one FilterGroup that the renderer
 * runs in sequence. Each setter changes a parameter on the same filter object that the group
 * wraps. Because of that, a group taken earlier reflects values set later, with no need to rebuild
 * it.
 */
package com.netease.vcloud.video.effect.filters;

import android.content.Context;

import com.netease.vcloud.video.effect.filters.adjust.BrightnessFilter;
import com.netease.vcloud.video.effect.filters.adjust.ContrastFilter;
import com.netease.vcloud.video.effect.filters.adjust.HueFilter;
import com.netease.vcloud.video.effect.filters.adjust.SaturationFilter;
import com.netease.vcloud.video.effect.filters.adjust.SharpenFilter;
import com.netease.vcloud.video.effect.pipeline.FilterGroup;
import com.netease.vcloud.video.effect.pipeline.GLFilter;
import com.netease.vcloud.video.effect.pipeline.TextureFilter;

import java.util.ArrayList;
import java.util.List;

public class ColorAdjustChain {
    private BrightnessFilter brightnessFilter;
    private ContrastFilter contrastFilter;
    private HueFilter hueFilter;
    private SaturationFilter saturationFilter;
    private SharpenFilter sharpenFilter;
    private List<GLFilter> filters;

    public ColorAdjustChain(Context context) {
        initFilters(context);
    }

    /**
     * Insertion order is draw order in FilterGroup: brightness, contrast, saturation, hue, then
     * sharpen. Each stage reads the previous stage's output, so reordering these lines changes the
     * result.
     */
    private void initFilters(Context context) {
        this.filters = new ArrayList<>();

        brightnessFilter = new BrightnessFilter(context);
        filters.add(new TextureFilter(brightnessFilter));

        contrastFilter = new ContrastFilter(context);
        filters.add(new TextureFilter(contrastFilter));

        saturationFilter = new SaturationFilter(context);
        filters.add(new TextureFilter(saturationFilter));

        hueFilter = new HueFilter(context);
        filters.add(new TextureFilter(hueFilter));

        sharpenFilter = new SharpenFilter(context);
        filters.add(new TextureFilter(sharpenFilter));
    }

    /**
     * Each call makes a new FilterGroup, but every group holds the same TextureFilter objects.
     * Releasing any one group therefore destroys processors that the other groups share.
     */
    public FilterGroup getFilterGroup() {
        return new FilterGroup(filters);
    }

    public void setBrightness(float level) {
        brightnessFilter.setValue(level);
    }

    public void setContrast(float level) {
        contrastFilter.setValue(level);
    }

    public void setHue(float level) {
        hueFilter.setValue(level);
    }

    public void setSaturation(float level) {
        saturationFilter.setValue(level);
    }

    public void setSharpen(float level) {
        sharpenFilter.setValue(level);
    }
}
