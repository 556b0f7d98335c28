package com.netease.vcloud.video.capture.impl;

import java.util.HashMap;

/** PreviewFormats' first resolution table; it holds no device entries. */
class ResolutionsAMap extends HashMap {
}
