package com.netease.vcloud.video.capture.impl;

import java.util.HashMap;

/** PreviewFormats' preview formats by "manufacturer#board"; it holds no device entries. */
class DeviceFormatMap extends HashMap {
}
