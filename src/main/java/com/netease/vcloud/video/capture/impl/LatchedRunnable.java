/*
 * Closes the owner's camera through CaptureController.closeCamera and then counts down the latch,
 * so a waiting thread resumes only after the close returns.
 */
package com.netease.vcloud.video.capture.impl;

import java.util.concurrent.CountDownLatch;

class LatchedRunnable implements Runnable {
    final CaptureController owner;
    final CountDownLatch latch;

    LatchedRunnable(CaptureController owner, CountDownLatch latch) {
        this.owner = owner;
        this.latch = latch;
    }

    @Override
    public void run() {
        CaptureController.closeCamera(this.owner, true);
        this.latch.countDown();
    }
}
