package com.netease.vcloud.video.capture.impl;

/**
 * On the capture thread, after what was queued before it: stops the data source, releases the
 * display and the projection, and ends the thread.
 */
class DisposeRunnable implements Runnable {
    final ScreenVideoCapturer owner;

    DisposeRunnable(ScreenVideoCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dataSource.stop();
        owner.stopListen();
        owner.destroyProjection();
        // The looper quits last, so the releases above finish on this thread before it ends.
        owner.mHandler.getLooper().quit();
    }
}
