package com.netease.LSMediaCapture.util.sys;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The device's load for the statistics: memory in KB, the CPU count, and the CPU use of the app
 * and of the whole device.
 */
public class SystemInfoHelper {
    /**
     * The jiffies that the last getCpuRateNoSleep read: the device's total, its idle, the app's.
     */
    public long lastTotal;
    public long lastIdle;
    public long lastApp;

    /**
     * The app's proportional set size (PSS), KB.
     */
    public int getAppMemorySize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] info = manager.getProcessMemoryInfo(new int[]{Process.myPid()});
        // 0 when no info comes back for this process.
        return info != null && info.length > 0 && info[0] != null ? info[0].getTotalPss() : 0;
    }

    /**
     * The memory available to apps, KB.
     */
    public long getFreeMemorySize(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // availMem is in bytes: 2,147,483,648 B gives 2,097,152 KB.
        return info.availMem / 1024L;
    }

    /**
     * The device's memory (MemTotal of /proc/meminfo), KB; 0 when it can't be read.
     */
    public long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Keeps the digits only: "MemTotal:    3884816 kB" gives 3884816.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (Exception e) {
            return 0L;
        }
        return 0L;
    }

    public int getCpuNum() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * The app's and the device's CPU use in percent, {app, total}, since the last call (the first
     * call: since the device started), from /proc without sleeping between samples; null when
     * /proc/stat can't be read.
     */
    public synchronized float[] getCpuRateNoSleep() {
        try {
            String[] cpu;
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
                // "cpu  user nice system idle iowait irq softirq steal ..."
                cpu = reader.readLine().trim().split("\\s+");
            }
            long total = 0L;
            // Fields 1 to 8, user through steal; a shorter line adds only what it has.
            for (int i = 1; i <= 8 && i < cpu.length; i++) {
                total += Long.parseLong(cpu[i]);
            }
            // Idle time includes iowait (field 5).
            long idle = Long.parseLong(cpu[4]) + Long.parseLong(cpu[5]);
            String stat;
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
                stat = reader.readLine();
            }
            // After the command name in brackets: state is field 3, utime 14 and stime 15.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
            // The index is the field number minus 3: utime 14 is index 11, stime 15 is index 12.
            long app = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            long totalDelta = total - this.lastTotal;
            float[] rates = new float[2];
            // Two calls within one jiffy give a zero delta, which leaves both rates at 0 rather
            // than dividing by zero.
            if (totalDelta > 0) {
                // Measured against all cores' time, so on 8 cores an app filling one core shows
                // about 12.5.
                rates[0] = 100f * (app - this.lastApp) / totalDelta;
                // Busy share: total up 200 and idle up 150 gives 25.
                rates[1] = 100f * (totalDelta - (idle - this.lastIdle)) / totalDelta;
            }
            // The baseline only moves after a full read; a failed read keeps the old one.
            this.lastTotal = total;
            this.lastIdle = idle;
            this.lastApp = app;
            return rates;
        } catch (Exception e) {
            return null;
        }
    }
}
