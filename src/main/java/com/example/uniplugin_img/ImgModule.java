/*
 * Exposes uni-app JS methods that work on files under the jice folder on external storage.
 * getVideoPic hands a video to VideoToFrames on a background thread, with this module as its
 * callback, so per-frame and finished events reach JS as global events. gethealthData passes the
 * bmp directory, two text file names and two sets of four coordinates to the native helloPromC and
 * returns its string. savejpgToBmp writes a Bitmap as an uncompressed 24-bit BMP built from the
 * header and pixel helpers. deleteAllFile clears the frame folders and a video file, and both
 * background methods share one cached thread pool.
 */
package com.example.uniplugin_img;

import android.graphics.Bitmap;
import android.os.Environment;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImgModule extends UniModule implements VideoToFrames.Callback {
    /**
     * Keeps a reference to the module for use inside anonymous Runnables, where this would mean
     * the Runnable; getVideoPic registers it as the VideoToFrames callback.
     */
    private ImgModule self = this;
    /**
     * Passed to setSaveFrames as the format for the frames that VideoToFrames saves.
     */
    private OutputImageFormat outputImageFormat;
    /**
     * Shared by gethealthData and getVideoPic; a cached pool starts new threads as needed, so
     * overlapping calls run in parallel rather than queueing.
     */
    ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    // 计算信号量
    @UniJSMethod(uiThread = true)
    public void gethealthData(JSONObject options,final UniJSCallback callback) {
        JSONObject data = new JSONObject();
        JniTest jnitest = new JniTest();
        int imgNum=(int)options.get("imgNum");//带下标的
        String xyStr=(String)options.get("xyStr");//底部
        String xyStrTop=(String)options.get("xyStrTop");//顶部
        // Each string must hold four comma-separated integers in the order x1,y1,x2,y2, matching
        // the bottom and top parameter groups of helloPromC; for example "10,20,30,40" gives
        // x1=10, y1=20, x2=30, y2=40.
        String[] strs = xyStr.split(",");
        String[] strsTop = xyStrTop.split(",");
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread so the native call does not hold the UI thread; a
                // non-numeric entry or fewer than four parts throws here, and then the callback is
                // never invoked.
                String aaa = jnitest.helloPromC(getDirUrl(), "PPG.txt", "PPGTOP.txt",imgNum,
                        Integer.parseInt(strs[0]),
                        Integer.parseInt(strs[1]),
                        Integer.parseInt(strs[2]),
                        Integer.parseInt(strs[3]),
                        Integer.parseInt(strsTop[0]),
                        Integer.parseInt(strsTop[1]),
                        Integer.parseInt(strsTop[2]),
                        Integer.parseInt(strsTop[3]));
                System.out.println(aaa);
                // code is the string "200", not a number, and data carries the native result
                // unchanged; the reply is sent from the worker thread.
                data.put("code","200");
                    data.put("data", aaa);
                    data.put("url",getDirUrl());
                    callback.invoke(data);
            }
        });
    }

    //将截取到的图片存到本地
    @UniJSMethod (uiThread = true)
    public void getVideoPic(JSONObject options,final UniJSCallback callback) {
        cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // getDirUrl is called for its side effect of creating the bmp directory; the
                // returned path is only printed.
                String url = getDirUrl();
                System.out.println(url);
                String videourl=(String) options.get("videourl");
                // A missing videourl or fanzhuan key fails here, before the try block, so no error
                // reply is sent for it.
                int fanzhuan=(int)options.get("fanzhuan");

                VideoToFrames videoToFrames = new VideoToFrames();
                // Registers this module so VideoToFrames can call onDecodeFrame and
                // onFinishDecode, which forward progress to JS.
                videoToFrames.setCallback(self);
                try {
                    videoToFrames.setSaveFrames(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + "aaaHanvonDataJpg", outputImageFormat);
                    // fanzhuan is passed through unchanged; the 200 reply is sent only after
                    // decode returns without throwing.
                    videoToFrames.decode(videourl,fanzhuan);
                    if (callback != null) {
                        JSONObject object = new JSONObject();
                        object.put("code", "200");
                        callback.invoke(object);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // A video that can't be opened or decoded gets an error reply, so the caller
                    // isn't left waiting.
                    if (callback != null) {
                        JSONObject object = new JSONObject();
                        object.put("code", "500");
                        object.put("message", String.valueOf(e));
                        callback.invoke(object);
                    }
                }
            }
        });
    }

    // 删除目录下的所有文件
    @UniJSMethod(uiThread = true)
    public void deleteAllFile(JSONObject options, final UniJSCallback callback) {
        JSONObject data = new JSONObject();
            // getDirUrl runs first and recreates the bmp directory if absent, after which
            // DeleteFolder removes it with its contents; the next getDirUrl call creates it again.
            DeleteFolder(getDirUrl());
            DeleteFolder(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + "aaaHanvonDataJpg");
            DeleteFolder("/sdcard/jice/healthData.mp4");//记得更改文件名/地址
            // The DeleteFolder results are not checked, so the reply reports success even when a
            // path is missing or a deletion stops early.
            data.put("code","200");
            data.put("message","删除文件成功");
            callback.invoke(data);
    }



    //所有帧截取完毕
    @Override
    public void onFinishDecode() {
        Map<String, Object> backColor = new HashMap<>();
        backColor.put("code", "完成！所有图片已存储");
        // Reports the jice/aaaHanvonDataBmp directory, where savejpgToBmp writes its files.
        backColor.put("data", Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + "aaaHanvonDataBmp");
        // Sent as a global event named onFinishDecode rather than through a JS callback, since
        // this call comes from the decoder and not from a JS method.
        mUniSDKInstance.fireGlobalEventCallback("onFinishDecode", backColor);

    }

    //每截取一帧发射一次事件
    @Override
    public void onDecodeFrame(int index) {
        Map<String, Object> backColor = new HashMap<>();
        backColor.put("code", "运行中...");
        // index is the value VideoToFrames passes for the frame just handled.
        backColor.put("data", index);
        mUniSDKInstance.fireGlobalEventCallback("onDecodeFrame", backColor);
    }

    //图片保存到本地
    public void savejpgToBmp(Bitmap myBitmap, int index) {

        // Builds the file in memory as a 14-byte file header, a 40-byte info header and the pixel
        // bytes, so pixels start at offset 54; a 640x480 bitmap gives 921600 pixel bytes and a
        // 921654-byte file.
        int width = myBitmap.getWidth();
        int height = myBitmap.getHeight();

        int[] pix = new int[width * height];

        // With stride equal to width, pix is filled row by row from the top, each entry an ARGB
        // color int.
        myBitmap.getPixels(pix, 0, width, 0, 0, width, height);

        byte[] RGB = addBMP_RGB_888(pix, width, height);

        // The size stored in the file header covers both headers plus the pixel bytes.
        byte[] header = addBMPImageHeader(54 + RGB.length);

        byte[] infos = addBMPImageInfosHeader(width, height);

        byte[] buffer = new byte[54 + RGB.length];

        System.arraycopy(header, 0, buffer, 0, header.length);
        // The info header goes right after the 14-byte file header, and pixel data after both at
        // offset 54, matching the offset written in the file header.
        System.arraycopy(infos, 0, buffer, 14, infos.length);
        System.arraycopy(RGB, 0, buffer, 54, RGB.length);

        try {
            // The file is jice/aaaHanvonDataBmp/img_<index>.bmp; an existing file with the same
            // index is overwritten.
            String filePath = savePicturePath("aaaHanvonDataBmp", index);
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                fos.write(buffer);
                fos.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts ARGB ints to 3 bytes per pixel in blue, green, red order, taking bits 0-7, 8-15 and
     * 16-23 and dropping alpha; x is the width and y the height.
     */
    private byte[] addBMP_RGB_888(int[] b, int x, int y) {
        int k = b.length;
        System.out.println(b.length);
        // 原理：
        // image_size=width*height*per_pixel_bite=width*height*（r+g+b）=width*height*3;
        // 面积*一个像素点3个字节
        byte[] buffer = new byte[x * y * 3];
        int n = 0;
        // 从最后一行开始逐行向上写入
        int temp = k - 1;
        // Rows are emitted from the last to the first because the positive height in the info
        // header means bottom-up storage. The loop runs while a row is left: with x=2 and k=4, the
        // first pass copies b[2..3], the next copies b[0..1], and then temp=-1 ends the loop.
        while (temp >= 0) {
            int start = temp - x;
            for (int j = start + 1; j <= temp; j++) {
                // Casting to byte keeps only the low 8 bits of each shift, so b[j]=0xFF102030
                // yields 0x30, 0x20, 0x10.
                buffer[n] = (byte) (b[j] >> 0);
                buffer[n + 1] = (byte) (b[j] >> 8);
                buffer[n + 2] = (byte) (b[j] >> 16);
                n += 3;
            }
            temp = start;
        }
        return buffer;
    }

    //删除指定文件
    public boolean deleteFile(String sPath) {
        // Returns true only when sPath names a regular file and File.delete succeeds; directories
        // and missing paths give false.
        boolean flag = false;
        File file = new File(sPath);
        // 路径为文件且不为空则进行删除
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }

    /**
     * 删除（不光删空目录，还删子目录下的文件）文件夹以及目录下的文件
     *
     * @param sPath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public boolean deleteDirectory(String sPath) {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // Children are deleted depth-first; the first failed deletion stops the loop, leaving
        // later entries and this directory in place, and the method returns false.
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                System.out.println("删除子文件");
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            }
            //删除子目录
            else {
                System.out.println("删除子目录");
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) {
            return false;
        }
        // The directory can only be removed once it is empty, so this runs after all its children
        // are gone.
        return dirFile.delete();
    }

    /**
     * Dispatches on what sPath names: false if nothing exists, otherwise deleteFile for a file or
     * deleteDirectory for a directory, returning that result.
     */
    public boolean DeleteFolder(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // 判断目录或文件是否存在
        if (!file.exists()) {  // 不存在返回 false
            return flag;
        } else {
            // 判断是否为文件
            if (file.isFile()) {  // 为文件时调用删除文件方法
                System.out.println("为文件时调用删除文件方法");

                return deleteFile(sPath);
            } else {  // 为目录时调用删除目录方法
                System.out.println("为目录时调用删除目录方法");

                return deleteDirectory(sPath);
            }
        }
    }

    /**
     * Lists only the direct entries of url, without descending into subdirectories, and keeps
     * those whose extension checkIsImageFile accepts, in the order listFiles returns them.
     */
    private List<String> getImagePathFromUrl(String url) {
        List<String> pathList = new ArrayList<>();
        File fileAll = new File(url);
        File[] files = fileAll.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (checkIsImageFile(file.getPath())) {
                pathList.add(file.getPath());
            }
        }
        return pathList;
    }

    // 判断是否为图片文件类型
    private boolean checkIsImageFile(String fName) {
        boolean isImageFile = false;
        // Takes the text after the last dot, lowercased, so "/x/IMG_1.JPG" yields "jpg" and
        // passes; with no dot, lastIndexOf gives -1 and the whole path is compared.
        String FileEnd = fName.substring(fName.lastIndexOf(".") + 1,
                fName.length()).toLowerCase();
        if (FileEnd.equals("jpg") || FileEnd.equals("png") || FileEnd.equals("gif")
                || FileEnd.equals("jpeg") || FileEnd.equals("bmp")) {
            isImageFile = true;
        } else {
            isImageFile = false;
        }
        return isImageFile;
    }

    /**
     * Creates jice/<screenshotsName> under external storage if absent and returns a file path
     * inside it; index 7 gives .../jice/<screenshotsName>/img_7.bmp.
     */
    public String savePicturePath(String screenshotsName, int index) {
        File path = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + screenshotsName);
        if (!path.exists()) {
            path.mkdirs();
        }
        String screenshotsPath = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + screenshotsName;
        File file = new File(screenshotsPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return screenshotsPath + File.separatorChar + "img_" + index + ".bmp";
    }

    /**
     * Creates jice/aaaHanvonDataBmp if absent and returns its path with a trailing separator, the
     * form passed to helloPromC and put in the gethealthData reply.
     */
    public String getDirUrl() {
        File path = new File(Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + "aaaHanvonDataBmp");
        if (!path.exists()) {
            path.mkdirs();
        }
        String screenshotsPath = Environment.getExternalStorageDirectory().getPath() + File.separatorChar + "jice" + File.separatorChar + "aaaHanvonDataBmp";
        File file = new File(screenshotsPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return screenshotsPath + File.separatorChar;
    }

    /**
     * Writes the BMP file signature, the given file size (headers and pixels) in little-endian
     * order, and a pixel-data offset of 54.
     */
    private byte[] addBMPImageHeader(int size) {
        byte[] buffer = new byte[14];
        buffer[0] = 0x42;
        buffer[1] = 0x4D;

        // Little-endian, low byte first: a 2x2 image has 12 pixel bytes, so size is 66 and bytes 2
        // to 5 hold 66, 0, 0, 0.
        buffer[2] = (byte) (size >> 0);
        buffer[3] = (byte) (size >> 8);
        buffer[4] = (byte) (size >> 16);
        buffer[5] = (byte) (size >> 24);

        // Bytes 6 to 9 are the reserved fields, kept at zero.
        buffer[6] = 0x0;
        buffer[7] = 0x0;
        buffer[8] = 0x0;
        buffer[9] = 0x0;
        buffer[10] = 54; // 像素数据偏移
        buffer[11] = 0x0;
        buffer[12] = 0x0;
        buffer[13] = 0x0;
        return buffer;
    }

    /**
     * Builds the 40-byte info header: its own size 0x28 (40), then width and height as
     * little-endian ints, 1 plane and 24 bits per pixel; a positive height marks rows as stored
     * bottom-up, which addBMP_RGB_888 follows.
     */
    private byte[] addBMPImageInfosHeader(int width, int height) {
        byte[] buffer = new byte[40];

        buffer[0] = 0x28;
        buffer[1] = 0x0;
        buffer[2] = 0x0;
        buffer[3] = 0x0;

        buffer[4] = (byte) (width >> 0);
        buffer[5] = (byte) (width >> 8);
        buffer[6] = (byte) (width >> 16);
        buffer[7] = (byte) (width >> 24);

        buffer[8] = (byte) (height >> 0);
        buffer[9] = (byte) (height >> 8);
        buffer[10] = (byte) (height >> 16);
        buffer[11] = (byte) (height >> 24);

        buffer[12] = 0x1;
        buffer[13] = 0x0;
        buffer[14] = 24; // r+g+b
        buffer[15] = 0x0;
        // Bytes 16 to 19 set compression to none, and bytes 20 to 23 leave the image size at zero,
        // which the format allows for uncompressed data.
        buffer[16] = 0x0;
        buffer[17] = 0x0;
        buffer[18] = 0x0;
        buffer[19] = 0x0;
        buffer[20] = 0x0;
        buffer[21] = 0x0;
        buffer[22] = 0x0;
        buffer[23] = 0x0;
        buffer[24] = (byte) 0xE0;
        buffer[25] = 0x1;
        buffer[26] = 0x0;
        buffer[27] = 0x0;
        buffer[28] = 0x02;
        buffer[29] = 0x3;
        buffer[30] = 0x0;
        buffer[31] = 0x0;
        // Bytes 32 to 39 are the palette counts, zero since 24-bit pixels use no palette.
        buffer[32] = 0x0;
        buffer[33] = 0x0;
        buffer[34] = 0x0;
        buffer[35] = 0x0;
        buffer[36] = 0x0;
        buffer[37] = 0x0;
        buffer[38] = 0x0;
        buffer[39] = 0x0;

        return buffer;
    }

}
