package com.netease.vcloud.video.capture.impl;

/**
 * On the capture thread: makes the texture at the requested size and the virtual display at the
 * size turned to the screen's orientation.
 */
class StartCaptureRunnable implements Runnable {
    final ScreenVideoCapturer owner;

    StartCaptureRunnable(ScreenVideoCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Nothing is stopped first; the sizes are read when this runs, not when it was queued.
        owner.startListen(owner.mRequestWidth, owner.mRequestHeight, owner.mWidth, owner.mHeight);
    }
}
