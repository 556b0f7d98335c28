/*
 * Looks up preview-format tables keyed by the device's manufacturer and board. isFormatSupported
 * reports true only while the enabled flag is set and the device's table contains the format.
 * getPreviewFormat reads the value stored under key 0 in that same table and throws when it is
 * absent. The enabled flag starts false.
 */
package com.netease.vcloud.video.capture.impl;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewFormats {

    private static AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Built once when the class loads, as manufacturer and board joined by '#'.
     */
    private static final String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD;

    static final HashMap resolutionsA = new ResolutionsAMap();
    static final HashMap resolutionsB = new ResolutionsBMap();
    static final HashMap resolutionsC = new ResolutionsCMap();

    private static HashMap formatMap = new DeviceFormatMap();

    public static boolean isFormatSupported(long format) {
        boolean supported = false;
        try {
            // Any exception raised during the lookup, such as a failed cast of the table, is
            // printed and yields false.
            if (isEnabled() && formatMap.containsKey(deviceKey)) {
                Map<Long, Integer> formats = (Map<Long,Integer>) formatMap.get(deviceKey);
                if(formats != null && formats.containsKey(format)) {
                    supported = true;
                }
                return supported;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isEnabled() {
        return enabled.get();
    }

    public static int getPreviewFormat() {
        // Unlike isFormatSupported, this ignores the enabled flag. A missing device entry, or a
        // table without key 0, ends in the RuntimeException.
        Map<Long, Integer> fmt = (Map<Long, Integer>) formatMap.get(deviceKey);
        if (fmt != null && fmt.containsKey((long)0)) {
            return (int) fmt.get((long)0);
        } else {
            throw new RuntimeException("monster can not find video preview format!");
        }
    }
}
