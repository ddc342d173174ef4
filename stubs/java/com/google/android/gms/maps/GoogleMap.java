// Stand-in for Google Maps Android API v2's GoogleMap, not the real library: draws nothing; it keeps
// its markers (as copies of the options they were added with), its camera and its camera listener.
// A camera move updates the camera at once and calls the listener later, posted to the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener mListener;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	GoogleMap() {}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) { mListener = listener; }
	public CameraPosition getCameraPosition() { return mCamera; }

	public void moveCamera(CameraUpdate update) {
		mCamera = update.apply(mCamera);
		reportCamera();
	}

	/**
	 * Moves at once here; the library animates over time.
	 */
	public void animateCamera(CameraUpdate update) { moveCamera(update); }

	/** Tells the listener set when the message runs (if any) where the camera is then. */
	void reportCamera() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) mListener.onCameraChange(mCamera);
			}
		});
	}

	/**
	 * Returns nothing here; the library returns the added Marker.
	 */
	public void addMarker(MarkerOptions options) {
		mMarkers.add(new MarkerOptions().position(options.getPosition()).title(options.getTitle()).icon(options.getIcon()));
	}

	public void clear() { mMarkers.clear(); }

	/** For tests: the markers on the map, in the order they were added. */
	public List<MarkerOptions> getMarkers() { return new ArrayList<MarkerOptions>(mMarkers); }
}
