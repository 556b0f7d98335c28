package net.belderix.cmd;

/**
 * Runnable that hands one serialized batch to the listener on a pool thread.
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
		listener.onResult(payload);
	}
}
