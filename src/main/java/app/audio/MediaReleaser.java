/*
 * Thread that tears down the native output media and reports the outcome to the owner's callback
 * handler: message 8 on a nonzero error code, message 3 on zero.
 */
package app.audio;

import android.os.Handler;

import com.netease.LSMediaCapture.lsLogUtil;
import com.netease.LSMediaCapture.lsMediaNative;

public class MediaReleaser extends Thread {

	public final VideoEventListener owner;

	public MediaReleaser(VideoEventListener videoEventListener, String threadName) {
		super(threadName);
		this.owner = videoEventListener;
	}

	@Override
	public void run() {
		lsLogUtil.instance().i("lsMediaCaptureImpl", "releaseMedia call lsMediaNative.UnInitOutMedia()");
		int errorCode = lsMediaNative.UnInitOutMedia(this.owner.pendingRestart);
		// Set before the result is checked, so totalReleased becomes true even when teardown
		// fails.
		this.owner.totalReleased = true;
		if (errorCode != 0) {
			Handler handler = this.owner.callbackHandler;
			// With no handler, neither outcome is reported.
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(8, "stop livestreaming errorr"));
				return;
			}
			return;
		}
		Handler handler = this.owner.callbackHandler;
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(3, "stop livestreaming finished"));
		}
	}
}
