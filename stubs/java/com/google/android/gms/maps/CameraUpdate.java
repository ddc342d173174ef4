// Stand-in for Google Maps Android API v2's CameraUpdate, not the real library: a new target and/or
// zoom (null / NaN keep the current one).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom) {
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition apply(CameraPosition camera) {
		return new CameraPosition(mTarget != null ? mTarget : camera.target, Float.isNaN(mZoom) ? camera.zoom : mZoom);
	}
}
