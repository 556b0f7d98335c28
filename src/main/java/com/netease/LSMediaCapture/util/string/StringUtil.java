package com.netease.LSMediaCapture.util.string;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class StringUtil {

    /**
     * The text's UTF-8 bytes, gzip-compressed; null when that fails (a null text included).
     */
    public static byte[] compressForGzip(String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            // close finishes the deflate stream and writes the gzip trailer; bytes read out before
            // it would be an incomplete stream.
            gzip.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
