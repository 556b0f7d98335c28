package com.netease.vcloud.video.capture.impl;

import android.content.Context;

/**
 * On the capture thread: marks the data source running; its first, textureless frame lets the
 * observer set up its frame work on this thread.
 */
class InitializeRunnable implements Runnable {
    final ScreenVideoCapturer owner;
    final Context context;

    InitializeRunnable(ScreenVideoCapturer owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        // The context is kept from construction so that start runs here, on the capture thread.
        owner.dataSource.start(context);
    }
}
