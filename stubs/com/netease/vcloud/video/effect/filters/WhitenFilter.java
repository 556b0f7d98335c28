package com.netease.vcloud.video.effect.filters;

import com.netease.vcloud.video.effect.pipeline.GLFilter;

/**
 * STAND-IN for the GL renderer's whitening filter, a GL stage of its own: no shader is run here.
 */
public class WhitenFilter extends GLFilter {
}
