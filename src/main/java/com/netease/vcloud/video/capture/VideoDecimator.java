package com.netease.vcloud.video.capture;

import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * Keeps the frame rate at the target: measures the rate of incoming frames over the last second
 * and, while it is above the target, lets through target / input of them, evenly spread.
 */
public class VideoDecimator {
    private static final long WINDOW_MS = 1000;

    /**
     * Arrival times in ms of the frames of the last second, oldest first.
     */
    private final ArrayDeque<Long> frameTimes = new ArrayDeque<>();
    private int targetFrameRate;
    // Share of a frame earned towards the next one let through.
    private float keepCredit;

    /** 0 or less lets every frame through. */
    public synchronized void setTargetFrameRate(int frameRate) {
        targetFrameRate = frameRate;
        // The credit restarts, so a new rate isn't skewed by the old one's leftover.
        keepCredit = 0;
    }

    /** Counts one incoming frame, now. */
    public synchronized void updateIncomingFrame() {
        frameTimes.addLast(SystemClock.elapsedRealtime());
        prune(SystemClock.elapsedRealtime());
    }

    /** True when the frame just counted is to be dropped. */
    public synchronized boolean dropFrame() {
        float inputRate = getInputFrameRate();
        // Nothing is dropped until the window holds two frames, since the rate is 0 until then.
        if (targetFrameRate <= 0 || inputRate <= targetFrameRate) {
            keepCredit = 0;
            return false;
        }
        // Each frame earns target/input of a kept frame: at 30 in and a target of 15 the credit
        // goes 0.5 (drop), then 1 (keep), so every second frame passes.
        keepCredit += targetFrameRate / inputRate;
        if (keepCredit >= 1) {
            keepCredit -= 1;
            return false;
        }
        return true;
    }

    /** Incoming frames a second over the last second; 0 with fewer than two frames in it. */
    public synchronized float getInputFrameRate() {
        long now = SystemClock.elapsedRealtime();
        prune(now);
        // The second test guards a zero span, when all frames came in the same ms.
        if (frameTimes.size() < 2 || now <= frameTimes.peekFirst()) {
            return 0;
        }
        // Gaps over time span: 31 frames over 1000 ms give 30 fps.
        return (frameTimes.size() - 1) * 1000f / (now - frameTimes.peekFirst());
    }

    private void prune(long now) {
        // Frames more than 1000 ms old leave the window; one exactly 1000 ms old still counts.
        while (!frameTimes.isEmpty() && now - frameTimes.peekFirst() > WINDOW_MS) {
            frameTimes.removeFirst();
        }
    }
}
