package app.audio;

import android.hardware.Camera;

import java.util.Comparator;

public class SizeComparator implements Comparator<Camera.Size> {

	public SizeComparator(VideoEventListener videoEventListener) {
	}

	@Override
	public int compare(Camera.Size lhs, Camera.Size rhs) {
		// Orders by ascending area (width*height); equal areas return 0.
		return Integer.compare(lhs.width * lhs.height, rhs.width * rhs.height);
	}
}
