package app.audio;

import android.hardware.Camera;

import java.util.Comparator;

public class SizeComparator implements Comparator {

	public SizeComparator(VideoEventListener videoEventListener) {
	}

	@Override
	public int compare(Object object, Object object2) {
		Camera.Size lhs = (Camera.Size) object;
		Camera.Size rhs = (Camera.Size) object2;

		// Orders by ascending area (width*height); equal areas return 0.
		return Integer.compare(lhs.width * lhs.height, rhs.width * rhs.height);
	}
}
