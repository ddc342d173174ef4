/*
 * Shows a map with the user's position and, on request, one friend's last shared position. initMap
 * checks Google Play Services, adds the user's last known fix to a bounds builder, and starts
 * GetMarkerImage to add a marker with the user's picture; a one-shot camera listener then fits the
 * map to those bounds. Picking a friend in FindU returns through onActivityResult to
 * getFriendLocation, and the XML reply is handled in onRequestCompleted, which redraws the map
 * with both markers. These steps share the bounds builder, the two MarkerOptions fields and the
 * user's coordinates.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseFragmentActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WhereRU extends BaseFragmentActivity implements LocationListener,
		AsyncActivity {

	/**
	 * Request code for the FindU screen, matched again in onActivityResult.
	 */
	private final int FIND_U = 1;

	private MarkerOptions myMarker, friendMarker;

	/**
	 * Title given to the user's own marker; GetMarkerImage compares titles against it to tell the
	 * user's marker from the friend's.
	 */
	private final String ME = "You are here";
	private GoogleMap mMap;
	SharedPreferences preferences;
	private LocationManager locationManager;
	String provider;
	/**
	 * Stay 0 until initMap reads a last known fix, so the location button treats 0,0 as "no fix".
	 */
	double myLatitude, myLongitude;
	/**
	 * Collects the points to show (the user, then each fetched friend) so the camera can fit them
	 * all.
	 */
	LatLngBounds.Builder builder;
	AlertDialog mAlertDialog;
	String friendName = "";
	String friendImage = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);

		initMap();
	}

	public void initMap() {

		// Get status of Google Play Services
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

		// Everything below needs the map, so without Play Services only the error dialog is shown.
		if (status == ConnectionResult.SUCCESS) {

			// Getting reference to the SupportMapFragment of the layout
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.lert_map);

			// Getting GoogleMap object from the fragment
			mMap = mapFragment.getMap();

			// builder for adjust map view
			builder = new LatLngBounds.Builder();

			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(CameraPosition cameraPosition) {

					// Fit the camera to the collected bounds once
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
							builder.build(), 50));

					// then zoom in
					mMap.animateCamera(CameraUpdateFactory.zoomTo(Constants.ZOOM_LEVEL));

					// Removing the listener makes the fit happen only once; otherwise every camera
					// change, including the zoom just started and any user gesture, would snap the
					// view back to the bounds.
					mMap.setOnCameraChangeListener(null);
				}
			});

			locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);

			// Creating a criteria object to retrieve provider
			Criteria criteria = new Criteria();

			// Getting the name of the best provider
			provider = locationManager.getBestProvider(criteria, true);

			// Getting Current Location (none while every provider is off)
			if (provider != null)
				locationManager.requestLocationUpdates(provider, 0, 1, this);
			// The provider check avoids asking for a fix from a null provider; the result can
			// still be null when no fix has been recorded.
			Location myLocation = provider != null ? locationManager
					.getLastKnownLocation(provider) : null;

			// With no fix the builder stays empty, and LatLngBounds.Builder.build() throws on an
			// empty builder, so the else branch removes the camera listener before it can run.
			if (myLocation != null) {

				// Getting latitude of the current location
				myLatitude = myLocation.getLatitude();

				// Getting longitude of the current location
				myLongitude = myLocation.getLongitude();

				// Creating a LatLng object for the current location
				LatLng latLng = new LatLng(myLatitude, myLongitude);
				// Included so the one-shot camera fit covers the user's own position.
				builder.include(latLng);

				myMarker = new MarkerOptions().position(latLng);

				// Starting the async task
				GetMarkerImage mGetMarkerImage = new GetMarkerImage();
				// Passes the stored user image URL (empty string if none is saved) and the ME
				// title; the marker reaches the map only when the task finishes.
				mGetMarkerImage.execute(
						preferences.getString(Constants.PREF_USER_IMAGE, ""), ME);

			} else {

				// stop animate map view onCameraChange
				mMap.setOnCameraChangeListener(null);

				Toast.makeText(WhereRU.this, "No GPS Location",
						Toast.LENGTH_LONG).show();

			}


			ImageButton myMapLocationButton = (ImageButton) findViewById(R.id.myMapLocationButton);
			myMapLocationButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Both 0 means initMap found no last known fix, since nothing else in this
					// class writes these fields.
					if (myLatitude == 0 && myLongitude == 0) {
						
						Toast.makeText(WhereRU.this, "No GPS Location",
								Toast.LENGTH_LONG).show();
						
					} else {

						CameraUpdate cameraUpdate = CameraUpdateFactory
								.newLatLngZoom(new LatLng(myLatitude,
										myLongitude), Constants.ZOOM_LEVEL);
						mMap.animateCamera(cameraUpdate);
					}

				}

			});

		} else {

			// The third argument is the request code the dialog uses if it starts an activity for
			// a result.
			GooglePlayServicesUtil.getErrorDialog(status, this, 69).show();
		}

	}

	/**
	 * Sends a location-watch request for one friend: the id goes into an XML fragment that
	 * Utils.genRequestBody combines with the stored preferences, and this activity is set as the
	 * task's listener, whose onRequestCompleted parses the reply.
	 */
	public void getFriendLocation(String friendId) {

		String requestCode = "ilertu.user.location-watch";
		String reqParam = "<friend id=\"" + friendId + "\"/>";
		String msg = Utils.genRequestBody(requestCode, preferences, reqParam);
		RequestTask mRequestTask = new RequestTask();
		mRequestTask.setListener(this);
		mRequestTask.execute(new String[] {
				Constants.URL_GET_FRIEND_LOCATION, msg });

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the FindU result is handled; any result code other than RESULT_OK leaves the map as
		// it is.
		if (requestCode == FIND_U) {

			if (resultCode == RESULT_OK) {

				String friendId = data.getStringExtra("friendId");
				// Kept in fields because the name and image are only needed after the network
				// reply arrives.
				friendName = data.getStringExtra("friendName");
				friendImage = data.getStringExtra("friendImage");

				getFriendLocation(friendId);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onPause() {
		
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		super.onPause();

		// Stop location updates while paused
		if (locationManager != null) {
			// Stops the updates registered in initMap and onResume while the activity is not
			// visible.
			locationManager.removeUpdates(WhereRU.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume location updates
		if (provider != null) {
			// provider is set only after locationManager is assigned, so a non-null provider
			// implies a manager exists; updates resume with a 10000 ms minimum interval and a 1 m
			// minimum distance.
			locationManager.requestLocationUpdates(provider, 10000, 1, this);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_whereru;
	}

	@Override
	protected void setTitle() {

		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);

		Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		btnBack.setText(getString(R.string.home));

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.whereru));

		Button btnDone = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnDone.setText(getString(R.string.findu));

		btnDone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WhereRU.this, FindU.class);
				// FindU's answer comes back to onActivityResult under the FIND_U code.
				startActivityForResult(intent, FIND_U);

			}

		});

	}

	@Override
	public void onRequestCompleted(String results) {

		// A null reply is dropped without any message to the user.
		if (results != null) {

			DocumentBuilderFactory dbf = Utils.newDocumentBuilderFactory();
			DocumentBuilder db;

			try {
				db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(results)));

	            NodeList eNodeList = doc.getElementsByTagName("error");

	            // An error element anywhere in the reply takes precedence over any location data.
	            if (eNodeList.getLength() > 0) {

					Utils.alertError(this, doc, mAlertDialog);

				} else {

					NodeList nl = doc.getElementsByTagName("location");

					if ((nl.getLength()) > 0) {

						String sharedDateTime;

						// only the first location is used
						Element e = (Element) nl.item(0);

						// get friend location
						double mFriendLatitude = Double.parseDouble(e
								.getElementsByTagName("latitude").item(0)
								.getTextContent());
						double mFriendLongitude = Double.parseDouble(e
								.getElementsByTagName("longitude").item(0)
								.getTextContent());
						// A missing latitude, longitude or shareDateTime tag makes item(0) null,
						// and the resulting exception is caught below before the map is touched.
						sharedDateTime = e
								.getElementsByTagName("shareDateTime").item(0)
								.getTextContent();

						// Clearing removes the previous friend's marker, so only one friend is
						// shown; the user's marker is re-added only when a fix exists.
						mMap.clear();
						if (myMarker != null)
							mMap.addMarker(myMarker);

						LatLng latLng = new LatLng(mFriendLatitude,
								mFriendLongitude);
						builder.include(latLng);

						friendMarker = new MarkerOptions().position(latLng);

						// Starting the async task
						GetMarkerImage mGetMarkerImage = new GetMarkerImage();
						// The friend's title is the name, " - ", then the shared time text exactly
						// as received.
						mGetMarkerImage.execute(friendImage, friendName
								+ " - " + sharedDateTime);
						
						// Keeps the current zoom (truncated to an int) and centres 90/2^zoom
						// degrees north of the friend, e.g. 90/1024 ≈ 0.088 at zoom 10, so the
						// friend's marker sits below the centre of the view.
						int zoom = (int) mMap.getCameraPosition().zoom;
						CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(mFriendLatitude + (90/Math.pow(2, zoom)), mFriendLongitude), zoom);
						mMap.animateCamera(cu);

					} else {

						Toast.makeText(this,
								getString(R.string.no_friend_location),
								Toast.LENGTH_LONG).show();
					}

				}
			} catch (Exception e) {
				// Parse failures, missing tags and malformed numbers all end here with only a
				// stack trace.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads a marker picture in the background and adds the finished marker on the main thread;
	 * the parameters are the image URL and the marker title.
	 */
	class GetMarkerImage extends AsyncTask<String, Void, Drawable> {

		private String markerTitle = "";

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Drawable doInBackground(String... params) {

			// Stored in a field because onPostExecute only receives the drawable.
			markerTitle = params[1];
			return Utils.getDrawableFromURL(params[0]);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			
			// pointer_s is the background for the user's marker and pointer_u_s_blue for any other
			// title.
			int resource = R.drawable.pointer_s;
			
			if (!markerTitle.equals(ME)) {
				
				resource = R.drawable.pointer_u_s_blue;
				
			}

			Bitmap markerBg = BitmapFactory.decodeResource(WhereRU.this.getResources(),
					resource);
			
			// With a loaded picture, Utils.getMarker combines it with the background; otherwise
			// the bare background is used, so a marker is added in both cases.
			if (result != null) {

				if (markerTitle.equals(ME)) {
					myMarker.title(markerTitle).icon(
							BitmapDescriptorFactory.fromBitmap(Utils.getMarker(
									markerBg, result)));
				} else {
					friendMarker.title(markerTitle).icon(
							BitmapDescriptorFactory.fromBitmap(Utils.getMarker(
									markerBg, result)));
				}

			} else {

				if (markerTitle.equals(ME)) {
					myMarker.title(markerTitle).icon(BitmapDescriptorFactory
							.fromBitmap(markerBg));
				} else {
					friendMarker.title(markerTitle).icon(BitmapDescriptorFactory
							.fromBitmap(markerBg));
				}
			}

			// The marker added is whichever MarkerOptions the field holds when the task finishes.
			if (markerTitle.equals(ME)) {
				mMap.addMarker(myMarker);
			} else {
				mMap.addMarker(friendMarker);
			}

		}

	}
}
