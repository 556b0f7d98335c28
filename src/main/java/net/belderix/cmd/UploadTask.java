package net.belderix.cmd;

/**
 * Runnable that hands one serialized batch to the listener on a pool thread. The listener must be
 * a ContinuousPingUploader, or run throws ClassCastException.
 */
public class UploadTask implements Runnable{
	public final ContinuousPing.ResultListener listener;
	public final String payload;
	
	public  UploadTask(ContinuousPing pingTask, ContinuousPing.ResultListener listener, String payload) {
		this.listener = listener;
		this.payload = payload;
	}
	
	@Override
	public void run(){
		// the listener is expected to be a ContinuousPingUploader
		((ContinuousPingUploader) listener).onResult(payload);
	}
}
