package com.netease.vcloud.video.capture.impl;

import android.hardware.display.VirtualDisplay;

import com.netease.vcloud.video.AbstractLog;

/**
 * Logs the virtual display's state changes; frames stop and resume with the display by themselves.
 */
class VirtualDisplayCallback extends VirtualDisplay.Callback {
    final ScreenVideoCapturer owner;

    VirtualDisplayCallback(ScreenVideoCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void onPaused() {
        // The sizes are read when the callback fires, so after a format change they show the new
        // size.
        AbstractLog.i("ScreenVideoCapturer", "virtual display paused " + owner.mWidth + "x" + owner.mHeight);
    }

    @Override
    public void onResumed() {
        AbstractLog.i("ScreenVideoCapturer", "virtual display resumed " + owner.mWidth + "x" + owner.mHeight);
    }

    @Override
    public void onStopped() {
        // Nothing is released here.
        AbstractLog.i("ScreenVideoCapturer", "virtual display stopped");
    }
}
