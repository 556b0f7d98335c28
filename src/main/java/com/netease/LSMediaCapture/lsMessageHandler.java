package com.netease.LSMediaCapture;

/**
 * The app's side of the streaming library: VideoEventListener's CallbackHandler hands it every
 * message meant for the app, with the message's id and its object (a text, a Statistics, a Bitmap,
 * or null).
 */
public interface lsMessageHandler {
    /**
     * Check object for null before casting it; its type follows msg.
     */
    void handleMessage(int msg, Object object);
}
