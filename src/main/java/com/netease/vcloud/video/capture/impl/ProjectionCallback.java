package com.netease.vcloud.video.capture.impl;

import android.media.projection.MediaProjection;

import com.netease.vcloud.video.AbstractLog;

/**
 * The projection was stopped from outside (the user or the system): the display and its texture
 * are released and the app's projection callback, when it gave one, is told.
 */
class ProjectionCallback extends MediaProjection.Callback {
    final ScreenVideoCapturer owner;

    ProjectionCallback(ScreenVideoCapturer owner) {
        this.owner = owner;
    }

    @Override
    public void onStop() {
        AbstractLog.i("ScreenVideoCapturer", "media projection stopped");
        // The projection ended from outside, so the display is released here; the app's callback
        // is optional and told afterwards.
        owner.stopListen();
        if (owner.mMediaProjectionCallback != null) {
            owner.mMediaProjectionCallback.onStop();
        }
    }
}
