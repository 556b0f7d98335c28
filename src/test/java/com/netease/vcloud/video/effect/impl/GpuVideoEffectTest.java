package com.netease.vcloud.video.effect.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.VideoEffect.FilterType;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.effect.filters.BeautyFilter;
import com.netease.vcloud.video.effect.filters.BrooklynFilter;
import com.netease.vcloud.video.effect.filters.CalmFilter;
import com.netease.vcloud.video.effect.filters.WhitenFilter;
import com.netease.vcloud.video.effect.filters.adjust.BrightnessFilter;
import com.netease.vcloud.video.effect.filters.adjust.HueFilter;
import com.netease.vcloud.video.effect.pipeline.FilterGroup;
import com.netease.vcloud.video.effect.pipeline.GLFilter;
import com.netease.vcloud.video.effect.pipeline.TextureFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpuVideoEffectTest {

    /** The filters that the renderer's group runs, in order (a TextureFilter gives its processor). */
    private static List<Object> chain(GLFilter group) throws Exception {
        Field nodes = FilterGroup.class.getDeclaredField("filters");
        Field processor = TextureFilter.class.getDeclaredField("processor");
        nodes.setAccessible(true);
        processor.setAccessible(true);
        List<Object> out = new ArrayList<>();
        for (Object node : (List<?>) nodes.get(group)) {
            Field field = node.getClass().getDeclaredField("filter");
            field.setAccessible(true);
            Object filter = field.get(node);
            out.add(filter instanceof TextureFilter ? processor.get(filter) : filter);
        }
        return out;
    }

    private static GpuVideoEffect started() {
        GpuVideoEffect effect = (GpuVideoEffect) VideoEffectFactory.getVCloudEffect();
        effect.init(RuntimeEnvironment.getApplication(), true, false);
        return effect;
    }

    @Test
    public void filterTypeAndLevelsReachTheRenderersChain() throws Exception {
        GpuVideoEffect effect = started();
        effect.setFilterLevel(0.6f);
        effect.setBeautyLevel(3);
        effect.setFilterType(FilterType.brooklyn);
        List<Object> chain = chain(effect.renderer.filter);
        assertEquals(2, chain.size());
        assertEquals(0.6f, ((BrooklynFilter) chain.get(0)).level, 0);
        assertEquals(3, ((BeautyFilter) chain.get(1)).beautyLevel);
        effect.setFilterLevel(0.2f);
        effect.setBeautyLevel(5);
        assertEquals(0.2f, ((BrooklynFilter) chain.get(0)).level, 0);
        assertEquals(5, ((BeautyFilter) chain.get(1)).beautyLevel);

        effect.setFilterType(FilterType.whiten);
        assertTrue(chain(effect.renderer.filter).get(0) instanceof WhitenFilter);

        // the first colour adjustment puts the five adjust stages in, brightness first, hue fourth
        effect.setBrightness(0.3f);
        effect.setHue(0.5f);
        chain = chain(effect.renderer.filter);
        assertEquals(5, chain.size());
        assertEquals(0.3f, ((BrightnessFilter) chain.get(0)).value, 0);
        assertEquals(0.5f, ((HueFilter) chain.get(3)).value, 0);

        effect.setFilterType(FilterType.none);
        assertNull(effect.renderer.filter);
        effect.unInit();
        assertNull(effect.filterBufferToRGBA(DataFormat.NV21, new byte[24], 4, 4));
    }

    @Test
    public void aNewFrameSizeBringsTheFilterBack() throws Exception {
        GpuVideoEffect effect = started();
        effect.setFilterType(FilterType.calm);
        effect.filterBufferToRGBA(DataFormat.NV21, new byte[24], 4, 4);
        // the new size clears the chain; a moment later the calm chain is back
        GLFilter restored = effect.renderer.filter;
        for (int i = 0; i < 100 && restored == null; i++) {
            Thread.sleep(20);
            restored = effect.renderer.filter;
        }
        assertTrue(chain(restored).get(0) instanceof CalmFilter);
    }
}
