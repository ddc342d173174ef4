/*
 * Shows one lert: the sender's name, its note and image, and a map marker at its location built
 * from the sender's picture. onCreate reads the lert id and direction type, and LoadContent
 * requests the lert. onRequestCompleted parses the XML reply into the fields that the call, email,
 * full-size image and directions handlers use later. A GetMarkerImage task downloads the sender's
 * picture and adds the marker once that picture is ready. Outgoing lerts hide the call and email
 * buttons.
 */
package com.welvazo.thaiilertu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseFragmentActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.LoadImageTask;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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

public class LertDetails extends BaseFragmentActivity implements AsyncActivity, LocationListener {
	SharedPreferences preferences;
	AlertDialog mAlertDialog;
	/**
	 * Id sent to the server; stays empty when the intent has no extras.
	 */
	String lertId = "";
	TextView txtTitle;
	double lertLat;
	double lertLong;
	/**
	 * Phone, email and full-size image URL start empty and are filled only by a successful reply.
	 * Until then the handlers work with empty values.
	 */
	String tel = "";
	String email = "";
	String fullSizeUrl = "";
	/**
	 * Either typeIn or typeOut. It decides which buttons show and which marker background is used.
	 */
	String type = "";
	private final String typeIn = "in";
	private final String typeOut = "out";

	private GoogleMap mMap;
	LatLngBounds.Builder builder;

	private MarkerOptions marker;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = this.getSharedPreferences(Constants.PREF_FILE, Activity.MODE_PRIVATE);

		Validator.Validate(this, preferences);

		// check for lert id was sent to this activity ?
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			lertId = extras.getString("lertId");
			type = extras.getString("type");
			// Outgoing lerts hide the contact buttons; any other type keeps them.
			if (type.equals(typeOut)) {
				Button btnCall = (Button) findViewById(R.id.lertdetails_btnCall);
				btnCall.setVisibility(View.GONE);

				Button btnEmail = (Button) findViewById(R.id.lertdetails_btnEmail);
				btnEmail.setVisibility(View.GONE);
			}
		}

		LoadContent();
	}

	public void LoadContent() {
		// The lert id is inserted into the XML body as it is, without encoding.
		String body = "<lert id=\"" + lertId + "\"/>";

		String msg = Utils.genRequestBody("ilertu.lerts-get", preferences, body);
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_LERT, msg);

	}

	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder documentBuilder = factory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(results));

				Document document = documentBuilder.parse(is);

				// An error element in the reply goes to the shared error dialog, and none of the
				// lert fields are read.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					NodeList nodes = document.getElementsByTagName("lert");
					if (nodes.getLength() > 0) {
						// assume there is only 1 node retrieve.
						Element e = (Element) nodes.item(0);
						String note = Utils.getNodeValue(e, "note");
						String imageUrl = Utils.getNodeValue(e, "imageUrl");
						fullSizeUrl = Utils.getNodeValue(e, "sourceImageUrl");
						
						// Location and user are taken as the first such elements in the whole
						// document, not only inside the lert element.
						Element location = (Element) document.getElementsByTagName("location").item(0);
						lertLat = Double.parseDouble(Utils.getNodeValue(location, "latitude"));
						lertLong = Double.parseDouble(Utils.getNodeValue(location, "longitude"));

						Element user = (Element) document.getElementsByTagName("user").item(0);
						String firstname = Utils.getNodeValue(user, "given");
						String lastname = Utils.getNodeValue(user, "family");
						tel = Utils.getNodeValue(user, "phone");
						email = Utils.getNodeValue(user, "email");
						String userImage = Utils.getNodeValue(user, "sourceImageUrl");

						// Relies on txtTitle already having been created in setTitle.
						txtTitle.setText(firstname + " " + lastname);

						TextView txtNote = (TextView) findViewById(R.id.lertdetails_txtNote);
						txtNote.setText(note);

						// An empty image URL leaves the image view untouched. The URL is set as
						// the view's tag before the view is handed to LoadImageTask.
						if (!imageUrl.equals("")) {
							ImageView image = (ImageView) findViewById(R.id.lertdetails_image);
							image.setTag(imageUrl);
							LoadImageTask loadImageTask = new LoadImageTask();
							loadImageTask.execute(image);
						}

						int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
						if (result == ConnectionResult.SUCCESS) {
							SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
							mMap = fragment.getMap();

							builder = new LatLngBounds.Builder();

							
							LatLng lertLatLng = new LatLng(lertLat,lertLong);
							builder.include(lertLatLng);
							// The marker has no icon yet; GetMarkerImage adds it when the download
							// finishes. The camera moves now, before the marker appears.
							marker = new MarkerOptions().position(lertLatLng).title("");
							
							GetMarkerImage getMarkerImage = new GetMarkerImage();
							getMarkerImage.execute(userImage);
						
							CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(lertLat,lertLong), Constants.ZOOM_LEVEL);
							mMap.animateCamera(cu);
							
							
						} else {
							// Without Play services no map is drawn, so mMap stays null.
							GooglePlayServicesUtil.getErrorDialog(result, this, 69).show();
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void makeCall(View v) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		// Uses the phone from the last reply; before a reply this dials an empty number.
		callIntent.setData(Uri.parse("tel:" + tel));
		startActivity(callIntent);
	}

	public void sendEmail(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_a_friend_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_a_friend_message));
		try {
			// When no app handles the chooser, a toast is shown instead of crashing.
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
		}

	}

	public void displayFullSizeImage(View v) {
		// Does nothing until a reply has supplied a full-size URL.
		if (!fullSizeUrl.equals("")) {
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.preview_image);

			ImageView image = (ImageView) dialog.findViewById(R.id.previewimage_image);
			image.setTag(fullSizeUrl);
			LoadImageTask loadImageTask = new LoadImageTask();
			loadImageTask.execute(image);
			
			// Tapping the enlarged image closes the dialog.
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}
	
	public void getDirections(View v){
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        // Listening starts before the last known fix is read, so that when there is no fix yet a
        // later one is requested. The listener is removed at once when a fix is found.
        service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        Location location = service.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        if (location != null) {
            double myLat = location.getLatitude();
            double myLong = location.getLongitude();
            
            service.removeUpdates(this);
            
            // The format takes four doubles in this order: current latitude and longitude, then
            // lert latitude and longitude.
            String url = String.format(Constants.GOOGLE_MAPS_ROUTING, myLat, myLong, lertLat, lertLong);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        
        } else {
        	// With no fix, updates stay registered until onLocationChanged or onDestroy removes
        	// them.
        	if (mMap != null)
        		mMap.setOnCameraChangeListener(null);
            Toast.makeText(this, "No GPS Location", Toast.LENGTH_LONG).show();
        }
		
	}

	public void onLocationChanged(Location location) {
		// a fix has come for the next tap on directions: the GPS is not needed any more
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onPause() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_lertdetails;
	}

	@Override
	protected void setTitle() {
		// load title layout
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.uandi));
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		txtTitle = TitleUtils.addCenterText(this, mRelativeLayout);

	}

	class GetMarkerImage extends AsyncTask<String, Void, Drawable> {

		@Override
		protected void onPreExecute() {
		}

		protected Drawable doInBackground(String... args) {
			// Downloads the sender's picture off the UI thread; a null result is handled in
			// onPostExecute.
			return Utils.getDrawableFromURL(args[0]);
		}

		@Override
		protected void onPostExecute(Drawable userPicture) {
			Bitmap markerBg = null;
			int resId = R.drawable.pointer_s;
			// Incoming lerts use the blue pointer; any other type keeps the default.
			if (type.equals(typeIn)){
				resId = R.drawable.pointer_u_s_blue;
			}
			markerBg = BitmapFactory.decodeResource(getResources(), resId);
			if (userPicture != null) {
				// With a picture, the pointer background and picture are combined into one bitmap;
				// otherwise the bare background is used.
				marker.icon(BitmapDescriptorFactory.fromBitmap(Utils.getMarker(markerBg, userPicture)));
			}else{
				marker.icon(BitmapDescriptorFactory.fromBitmap(markerBg));
			}
			
			// Needs mMap and marker, which are set before this task starts.
			mMap.addMarker(marker);
		}

	}

}
