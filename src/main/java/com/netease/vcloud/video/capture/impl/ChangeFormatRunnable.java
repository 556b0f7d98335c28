package com.netease.vcloud.video.capture.impl;

/**
 * On the capture thread: rebuilds the texture and the virtual display at the new size.
 */
class ChangeFormatRunnable implements Runnable {
    final ScreenVideoCapturer owner;

    ChangeFormatRunnable(ScreenVideoCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The old display and texture are released first, so new ones are made at the requested
        // sizes.
        owner.stopListen();
        owner.startListen(owner.mRequestWidth, owner.mRequestHeight, owner.mWidth, owner.mHeight);
    }
}
