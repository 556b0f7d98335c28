/*
 * Thread that deletes logs older than seven days from one directory. It reads each entry's age
 * from a date embedded in its name, not from filesystem timestamps.
 */
package app.audio;

import com.netease.LSMediaCapture.lsLogUtil;

import java.io.File;

public class LogCleaner extends Thread {

	public final lsLogUtil logger;

	public final String logDir;

	public LogCleaner(lsLogUtil lsLogUtil, String logDir) {
		this.logger = lsLogUtil;
		this.logDir = logDir;
	}

	@Override
	public void run() {
        File dir = new File(this.logDir);
        if (dir.exists() && dir.isDirectory()) {
            long currentMills = System.currentTimeMillis();
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        File file = files[i];
                        String name = file.getName();
                        // The date text runs from index 17 up to ".log". A shorter name, or one
                        // without ".log", throws; that entry is kept and a warning is logged.
                        String nameDate = name.substring(17, name.indexOf(".log"));
                        long fileCreateMills = this.logger.formatter_file_name.parse(nameDate).getTime();
                        // 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int.
                        if (currentMills - fileCreateMills > 7 * 24 * 60 * 60 * 1000) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        this.logger.w("NeteaseLiveStream", "deleteOldLog parse date failed", e);
                    }
                }
            }
        }
    }
}
