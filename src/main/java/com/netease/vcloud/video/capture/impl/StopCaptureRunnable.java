package com.netease.vcloud.video.capture.impl;

/**
 * On the capture thread: releases the display and its texture, then the projection, which the
 * next startCapture asks for again.
 */
class StopCaptureRunnable implements Runnable {
    final ScreenVideoCapturer owner;

    StopCaptureRunnable(ScreenVideoCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The display goes before the projection it was made from.
        owner.stopListen();
        owner.destroyProjection();
    }
}
