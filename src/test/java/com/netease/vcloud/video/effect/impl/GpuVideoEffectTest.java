package com.netease.vcloud.video.effect.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.VideoEffect.FilterType;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.effect.filters.BeautyFilter;
import com.netease.vcloud.video.effect.filters.CalmFilter;
import com.netease.vcloud.video.effect.filters.WhitenFilter;
import com.netease.vcloud.video.effect.filters.adjust.BrightnessFilter;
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
        // This reads private fields by name, so renaming "filters", "processor" or a node's
        // "filter" breaks it.
        Field nodes = FilterGroup.class.getDeclaredField("filters");
        Field processor = TextureFilter.class.getDeclaredField("processor");
        nodes.setAccessible(true);
        processor.setAccessible(true);
        List<Object> out = new ArrayList<>();
        for (Object node : (List<?>) nodes.get(group)) {
            Field field = node.getClass().getDeclaredField("filter");
            field.setAccessible(true);
            Object filter = field.get(node);
            // A TextureFilter is replaced by its processor, so tests can check the class of the
            // actual filter.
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
    public void whitenAndNoneReplaceTheChainAndUnInitEndsTheRenderer() throws Exception {
        GpuVideoEffect effect = started();
        effect.setBeautyLevel(3);
        effect.setFilterType(FilterType.whiten);
        List<Object> chain = chain(effect.renderer.filter);
        assertTrue(chain.get(0) instanceof WhitenFilter);
        effect.setBeautyLevel(5);
        // The list taken before the change sees level 5. The level is applied to the existing
        // BeautyFilter, not to a rebuilt chain.
        assertEquals(5, ((BeautyFilter) chain.get(1)).beautyLevel);

        effect.setFilterType(FilterType.none);
        assertNull(effect.renderer.filter);
        // an adjustment after a new filterInit reaches the new renderer
        effect.setBrightness(0.1f);
        effect.filterUnInit();
        effect.filterInit(RuntimeEnvironment.getApplication());
        effect.setBrightness(0.3f);
        assertNotNull(effect.renderer.filter);
        // Only the brightness set after the new filterInit shows up, and the brightness filter
        // heads the chain.
        assertEquals(0.3f, ((BrightnessFilter) chain(effect.renderer.filter).get(0)).value, 0);
        effect.unInit();
        // Once unInit has run, frames yield no output.
        assertNull(effect.filterBufferToRGBA(DataFormat.NV21, new byte[24], 4, 4));
    }

    @Test
    public void aNewFrameSizeBringsTheFilterBack() throws Exception {
        GpuVideoEffect effect = started();
        effect.setFilterType(FilterType.calm);
        // An NV21 4x4 frame is 24 bytes and an 8x8 frame is 96, so each call gives a new frame
        // size.
        effect.filterBufferToRGBA(DataFormat.NV21, new byte[24], 4, 4);
        // the new size clears the chain; a moment later the calm chain is back
        GLFilter restored = effect.renderer.filter;
        // The chain comes back on another thread. The test polls up to 100 times, 20 ms apart
        // (about 2 s).
        for (int i = 0; i < 100 && restored == null; i++) {
            Thread.sleep(20);
            restored = effect.renderer.filter;
        }
        assertTrue(chain(restored).get(0) instanceof CalmFilter);
        // no filter chosen, then a new size: the calm chain stays off
        effect.setFilterType(FilterType.none);
        effect.filterBufferToRGBA(DataFormat.NV21, new byte[96], 8, 8);
        // Joining every pending applier ensures the check below runs after any delayed restore has
        // finished.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DelayedFilterApplier) {
                t.join();
            }
        }
        assertNull(effect.renderer.filter);
    }
}
