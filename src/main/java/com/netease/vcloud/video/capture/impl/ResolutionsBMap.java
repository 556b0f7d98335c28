package com.netease.vcloud.video.capture.impl;

import java.util.HashMap;

/** PreviewFormats' second resolution table; it holds no device entries. */
class ResolutionsBMap extends HashMap {
}
