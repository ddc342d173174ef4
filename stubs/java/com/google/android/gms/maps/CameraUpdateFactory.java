// Stand-in for Google Maps Android API v2's CameraUpdateFactory, not the real library. There is no
// screen to fit, so newLatLngBounds centres on the bounds and keeps the zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	/**
	 * Keeps zoom; the library fits bounds.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return new CameraUpdate(bounds.getCenter(), Float.NaN); }
	public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(null, zoom); }
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom); }
}
