package com.netease.vcloud.video.capture.impl;

import java.util.HashMap;

/** PreviewFormats' third resolution table; it holds no device entries. */
class ResolutionsCMap extends HashMap {
}
