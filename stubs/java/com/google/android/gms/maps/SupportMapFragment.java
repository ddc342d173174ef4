// Stand-in for Google Maps Android API v2's SupportMapFragment, not the real library: a support-v4
// Fragment whose view is an empty FrameLayout (nothing is drawn) and which holds one GoogleMap; the
// map reports its first camera once the fragment is first resumed.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();
	private boolean mShown;

	/**
	 * Never null, unlike the library's before view creation.
	 */
	public GoogleMap getMap() { return mMap; }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!mShown) {
			mShown = true;
			mMap.reportCamera();
		}
	}
}
