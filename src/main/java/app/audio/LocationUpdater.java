/*
 * Thread that reads one location from the owner's deviceUtil into owner.currentLocation, ignoring
 * any exception.
 */
package app.audio;

public class LocationUpdater extends Thread {

	public final VideoEventListener owner;

	public LocationUpdater(VideoEventListener videoEventListener) {
		this.owner = videoEventListener;
	}

	@Override
	public void run() {
		try {
			if (this.owner.deviceUtil != null) {
				this.owner.currentLocation = this.owner.deviceUtil.getCurrentLocation();
			}
		} catch (Exception e) {
		}
	}
}
