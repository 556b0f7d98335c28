package com.example.uniplugin_img;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes every frame of a video with MediaExtractor and MediaCodec. Each frame, counted from 0,
 * becomes a Bitmap turned clockwise by fanzhuan degrees, goes to savejpgToBmp and is reported with
 * onDecodeFrame; onFinishDecode follows the last frame.
 */
public class VideoToFrames {
    /**
     * Both dequeue calls wait at most 10 ms, so the loop alternates between feeding input and
     * draining output instead of blocking on either.
     */
    private static final long TIMEOUT_US = 10000;

    private Callback callback;
    private String outputDir;
    private OutputImageFormat outputImageFormat;

    public interface Callback {
        void onDecodeFrame(int index);

        void onFinishDecode();

        void savejpgToBmp(Bitmap bitmap, int index);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    // Creates the folder; with a format, each frame is also written there in it.
    public void setSaveFrames(String dir, OutputImageFormat imageFormat) throws IOException {
        File folder = new File(dir);
        // An existing directory is accepted; a missing one that mkdirs cannot create is reported
        // as an IOException.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        outputDir = dir;
        outputImageFormat = imageFormat;
    }

    public void decode(String videoFilePath, int fanzhuan) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(videoFilePath);
            int track = -1;
            // Takes the first track whose MIME type starts with video/; audio and other tracks are
            // skipped.
            for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    track = i;
                }
            }
            if (track < 0) {
                throw new IOException("No video track in " + videoFilePath);
            }
            extractor.selectTrack(track);
            MediaFormat format = extractor.getTrackFormat(track);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            // Asks for flexible YUV 4:2:0 output so getOutputImage can return a YUV_420_888 Image.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder.configure(format, null, null, 0);
            decoder.start();
            decodeFrames(decoder, extractor, format, fanzhuan);
        } finally {
            // Stopped and released even when decoding throws; onFinishDecode below then does not
            // run.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            extractor.release();
        }
        // Reached only when every frame decoded without an exception.
        if (callback != null) {
            callback.onFinishDecode();
        }
    }

    private void decodeFrames(MediaCodec decoder, MediaExtractor extractor, MediaFormat format, int fanzhuan) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Assumed planar until the decoder reports its output format; bufferToI420 reads the
        // buffer by this.
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        boolean inputDone = false;
        boolean outputDone = false;
        int index = 0;
        while (!outputDone) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (in >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                    // A negative size marks the end of the track; an empty buffer flagged
                    // END_OF_STREAM tells the decoder to flush what it holds.
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // advance only after queueing, so each sample is handed to the decoder
                        // once.
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The real output size and colour format can differ from the track's; later frames use
            // these.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = decoder.getOutputFormat();
                width = outFormat.getInteger(MediaFormat.KEY_WIDTH);
                height = outFormat.getInteger(MediaFormat.KEY_HEIGHT);
                if (outFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                    colorFormat = outFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                }
            } else if (out >= 0) {
                // Buffers with no data, such as a bare end-of-stream, are released without a
                // frame, so index counts only real frames.
                if (info.size > 0) {
                    Image image = decoder.getOutputImage(out);
                    byte[] i420;
                    if (image != null) {
                        // The Image's own size wins over the format's, as the two may differ.
                        width = image.getWidth();
                        height = image.getHeight();
                        i420 = imageToI420(image);
                        image.close();
                    } else {
                        ByteBuffer buffer = decoder.getOutputBuffer(out);
                        // limit is set before position so that position never exceeds limit, which
                        // would throw; the window is offset to offset + size.
                        buffer.limit(info.offset + info.size);
                        buffer.position(info.offset);
                        i420 = bufferToI420(buffer, width, height, colorFormat);
                    }
                    onFrame(i420, width, height, index++, fanzhuan);
                }
                // Every dequeued buffer goes back to the codec, with or without data, so the codec
                // can reuse it.
                decoder.releaseOutputBuffer(out, false);
                // The loop ends only on the output end-of-stream flag, after the last frame is
                // drained.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputDone = true;
                }
            }
        }
    }

    private void onFrame(byte[] i420, int width, int height, int index, int fanzhuan) throws IOException {
        if (outputImageFormat != null) {
            // The written file keeps the unturned frame; only the Bitmap is turned.
            writeFrame(i420, width, height, index);
        }
        int[] argb = rotate(i420ToArgb(i420, width, height), width, height, fanzhuan);
        // fanzhuan is cut to whole quarter turns (45 counts as 0); odd turns swap sides, so 90 or
        // -90 on 640x480 gives a 480x640 bitmap.
        boolean turned = ((fanzhuan / 90) & 1) == 1;
        int w = turned ? height : width;
        int h = turned ? width : height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
        if (callback != null) {
            // savejpgToBmp gets the bitmap before onDecodeFrame reports the same index.
            callback.savejpgToBmp(bitmap, index);
            callback.onDecodeFrame(index);
        }
    }

    private void writeFrame(byte[] i420, int width, int height, int index) throws IOException {
        boolean jpeg = outputImageFormat == OutputImageFormat.JPEG;
        // One file per frame index, .jpg for JPEG and .yuv otherwise; an existing file of that
        // name is overwritten.
        File file = new File(outputDir, outputImageFormat + "_" + index + (jpeg ? ".jpg" : ".yuv"));
        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (outputImageFormat == OutputImageFormat.I420) {
                fos.write(i420);
                return;
            }
            // NV21: the Y plane, then V and U interleaved.
            int ySize = width * height;
            // Each chroma plane is a quarter of the Y plane for even sizes: 640x480 gives ySize
            // 307200 and cSize 76800.
            int cSize = (i420.length - ySize) / 2;
            byte[] nv21 = new byte[i420.length];
            System.arraycopy(i420, 0, nv21, 0, ySize);
            for (int i = 0; i < cSize; i++) {
                // V, the second I420 chroma plane, goes first in each pair, then U.
                nv21[ySize + 2 * i] = i420[ySize + cSize + i];
                nv21[ySize + 2 * i + 1] = i420[ySize + i];
            }
            if (jpeg) {
                // Quality 100, over the whole frame.
                new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(new Rect(0, 0, width, height), 100, fos);
            } else {
                fos.write(nv21);
            }
        }
    }

    // Copies the three planes of a YUV_420_888 image into one I420 array.
    private static byte[] imageToI420(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Chroma planes round up for odd sizes: 641x481 gives 308321 + 2 * 321 * 241 = 463043
        // bytes.
        byte[] i420 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int n = 0;
        Image.Plane[] planes = image.getPlanes();
        for (int p = 0; p < 3; p++) {
            int w = p == 0 ? width : (width + 1) / 2;
            int h = p == 0 ? height : (height + 1) / 2;
            ByteBuffer buffer = planes[p].getBuffer();
            int rowStride = planes[p].getRowStride();
            int pixelStride = planes[p].getPixelStride();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Reading by row and pixel stride drops row padding and, in an interleaved
                    // layout, the other chroma plane's samples.
                    i420[n++] = buffer.get(y * rowStride + x * pixelStride);
                }
            }
        }
        return i420;
    }

    // A buffer holds I420, or NV12 when the decoder reports semi-planar output.
    private static byte[] bufferToI420(ByteBuffer buffer, int width, int height, int colorFormat) {
        int ySize = width * height;
        int cSize = ((width + 1) / 2) * ((height + 1) / 2);
        byte[] i420 = new byte[ySize + 2 * cSize];
        // Any format but semi-planar is copied as I420 unchanged; the buffer must hold the full
        // I420 size or get throws BufferUnderflowException.
        if (colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            buffer.get(i420);
            return i420;
        }
        buffer.get(i420, 0, ySize);
        for (int i = 0; i < cSize; i++) {
            // NV12 pairs are U then V; they are split into the U and V planes.
            i420[ySize + i] = buffer.get();
            i420[ySize + cSize + i] = buffer.get();
        }
        return i420;
    }

    // BT.601 video range to ARGB.
    private static int[] i420ToArgb(byte[] i420, int width, int height) {
        int cw = (width + 1) / 2;
        int uStart = width * height;
        int vStart = uStart + cw * ((height + 1) / 2);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma below 16 clamps to 0 before scaling; Y 235 with neutral chroma gives (219 *
                // 298 + 128) >> 8 = 255.
                int c = Math.max((i420[y * width + x] & 0xff) - 16, 0) * 298;
                // Each chroma sample covers a 2x2 block of pixels.
                int d = (i420[uStart + (y / 2) * cw + x / 2] & 0xff) - 128;
                int e = (i420[vStart + (y / 2) * cw + x / 2] & 0xff) - 128;
                // Adding 128 rounds before the shift by 8; clamp keeps overshoot inside 0..255.
                int r = clamp((c + 409 * e + 128) >> 8);
                int g = clamp((c - 100 * d - 208 * e + 128) >> 8);
                int b = clamp((c + 516 * d + 128) >> 8);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    // Turns the pixels clockwise by whole quarter turns of fanzhuan; 0 leaves them.
    private static int[] rotate(int[] argb, int width, int height, int fanzhuan) {
        // Normalised to 0..3 for negative angles too: -90 gives ((-1 % 4) + 4) % 4 = 3, a turn of
        // 270.
        int turns = ((fanzhuan / 90) % 4 + 4) % 4;
        if (turns == 0) {
            return argb;
        }
        int[] out = new int[argb.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                if (turns == 1) {
                    // One clockwise turn: pixel (x, y) lands in row x, column height - 1 - y of a
                    // height-wide image.
                    out[x * height + (height - 1 - y)] = p;
                } else if (turns == 2) {
                    out[(height - 1 - y) * width + (width - 1 - x)] = p;
                } else {
                    // Three turns: pixel (x, y) goes to row width - 1 - x, column y.
                    out[(width - 1 - x) * height + y] = p;
                }
            }
        }
        return out;
    }
}
