/*
 * Screen for composing an alert with a picture, a message, the user's location on a map and a
 * choice of who receives it, which is sent as an XML request through RequestTask. onCreate sets up
 * touch handling and calls initMaps, which reads a first location and starts loading the user's
 * marker image. The picture and share-target actions start other activities, and onActivityResult
 * stores what they return in imgBase64 and the selection fields. The title's right button calls
 * lert, which may first send a phone-number update whose reply triggers doLert. onRequestCompleted
 * reads currentTask to know which of the two replies arrived, and location updates keep latitude
 * and longitude current between onResume and onPause.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseFragmentActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Thaiilertu;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;
import com.welvazo.thaiilertu.dto.Friend;
import com.welvazo.thaiilertu.dto.Group;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Lert extends BaseFragmentActivity implements AsyncActivity,
		LocationListener {
	/**
	 * Values for currentTask, so onRequestCompleted can tell a phone-number reply (0) from an
	 * alert reply (1); they are separate from the request codes below even though the numbers
	 * overlap.
	 */
	private final int UPDATE_PROFILE = 0;
	private final int LERT = 1;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int SELECT_PICTURE = 1;
	private static final int SHARE_TO_FRIENDS = 2;
	private static final int SHARE_TO_GROUPS = 3;
	
	ImageView imgPicture;
	EditText txtMessage;
	TextView txtLocationDetails;
	CheckBox cbShareToFb;
	/**
	 * Sent to the picker screens so they open with the current choice, and replaced by what they
	 * return; doLert lists these entries only while the matching share-to-all flag is false.
	 */
	ArrayList<Friend> selectedFriends;
	ArrayList<Group> selectedGroups;

	SharedPreferences preferences;
	AlertDialog mAlertDialog;

	/**
	 * Set just before each RequestTask starts; only one value is kept, so a reply is read as
	 * belonging to the most recently started request.
	 */
	private int currentTask;
	boolean shareToFb;
	boolean shareToAllFriends;
	boolean shareToAllGroups;
	String serviceId;
	String redirectTo = "";
	/**
	 * Both stay 0 until a fix arrives, and the my-location button treats exactly 0,0 as no
	 * location.
	 */
	double latitude;
	double longitude;
	double accuracy;
	private LocationManager locationManager;
	String provider;

	private GoogleMap mMap;
	private MarkerOptions marker;
	/**
	 * Collects the points the first camera move must fit; it gets a point only when a last known
	 * location exists.
	 */
	LatLngBounds.Builder builder;

	/**
	 * Base64 text of the JPEG from the last picture taken or chosen, written into the image
	 * element by doLert.
	 */
	String imgBase64;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		
		Validator.Validate(this, preferences);

		if(selectedFriends == null)
			selectedFriends = new ArrayList<Friend>();
		if(selectedGroups == null)
			selectedGroups = new ArrayList<Group>();

		cbShareToFb = (CheckBox) findViewById(R.id.lert_cbShareToFb);

		this.imgPicture = (ImageView) findViewById(R.id.lert_image);

		this.txtLocationDetails = (TextView) findViewById(R.id.lert_locationDetails);

		final ScrollView mainScrollView = (ScrollView) findViewById(R.id.lert_mainScroll);
		ImageView transparentImageView = (ImageView) findViewById(R.id.lert_transparent_image);

		// Keeps the scroll view from stealing touch events meant for the map
		transparentImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// DOWN and MOVE return false, so the touch is left unconsumed and can reach the
				// view beneath, while the scroll view is told not to intercept it; UP and any
				// other action are consumed.
				boolean consumed = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mainScrollView.requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					mainScrollView.requestDisallowInterceptTouchEvent(false);
					consumed = true;
					break;
				case MotionEvent.ACTION_MOVE:
					mainScrollView.requestDisallowInterceptTouchEvent(true);
					break;

				default:
					consumed = true;
					break;
				}
				return consumed;
			}
		});

		txtMessage = (EditText) findViewById(R.id.lert_txtMessage);
		txtMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Stops the parent from intercepting so the text field can scroll its own content,
				// and releases this on UP; returning false lets the EditText still handle the
				// touch for focus and cursor placement.
				if (view.getId() == R.id.lert_txtMessage) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent()
								.requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});

		initMaps();
	}

	public void initMaps() {
		// When Play services are missing, only the error dialog is shown, and mMap,
		// locationManager and provider stay null; onResume checks provider and onPause checks
		// locationManager, so both still run safely.
		int returnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (returnCode == ConnectionResult.SUCCESS) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.lert_map);
			mMap = mapFragment.getMap();
			builder = new LatLngBounds.Builder();
	
			 // Fires on the first camera change only: it fits the collected bounds with 50 pixels
			 // of padding, zooms to Constants.ZOOM_LEVEL and then unregisters itself.
			 mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		      	  @Override
		      	  public void onCameraChange(CameraPosition arg0) {
		          // Move camera.
		          mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
		          mMap.animateCamera(CameraUpdateFactory.zoomTo(Constants.ZOOM_LEVEL));
		          // Remove listener so this only runs once.
		          mMap.setOnCameraChangeListener(null);
		      	  }
		      	 });

			// Getting LocationManager object from System Service
			// LOCATION_SERVICE
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Creating a criteria object to retrieve provider
			Criteria criteria = new Criteria();

			// Getting the name of the best provider
			provider = locationManager.getBestProvider(criteria, true);

			// Requesting updates and getting the last known location (none while every provider is off)
			if (provider != null)
				locationManager.requestLocationUpdates(provider, 0, 1, this);
			final Location myLocation = provider != null ? locationManager.getLastKnownLocation(provider) : null;

			if (myLocation != null) {
				latitude = myLocation.getLatitude();
				longitude = myLocation.getLongitude();
				accuracy = myLocation.getAccuracy();
				
				LatLng myLatLng = new LatLng(latitude, longitude); 
				// This is the only place a point is added to builder, which the one-shot camera
				// listener depends on.
				builder.include(myLatLng);
				//Default marker options
				this.marker = new MarkerOptions().position(myLatLng)
						.title("You are here");
				//Adding image to marker
				Lert.GetMarkerImage task = new Lert.GetMarkerImage();
				// The marker options must exist before the task starts, because its onPostExecute
				// sets the icon on this.marker and adds it to the map; the marker appears only
				// after the image download finishes.
				String userImage = preferences.getString(Constants.PREF_USER_IMAGE, "");
				task.execute(new String[] { userImage });
	
				this.txtLocationDetails.setVisibility(View.VISIBLE);
				this.txtLocationDetails.setText("Latitude: "
						+ String.format("%.6f", latitude)
						+ this.getString(R.string.tab) + "Longitude: "
						+ String.format("%.6f", longitude));
			} else {
				// builder has no points here, and LatLngBounds.Builder.build throws on an empty
				// builder, so the listener is removed before it can fire.
				mMap.setOnCameraChangeListener(null);
				Toast.makeText(this, "No GPS Location", Toast.LENGTH_LONG)
						.show();
			}

			ImageButton myMapLocationButton = (ImageButton) findViewById(R.id.myMapLocationButton);
			myMapLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both coordinates exactly zero is taken as no fix, since neither initMaps nor
					// onLocationChanged has set them yet.
					if (latitude == 0 && longitude == 0) {
						Toast.makeText(Lert.this, "No GPS Location",
								Toast.LENGTH_LONG).show();
					} else {
						CameraUpdate cameraUpdate = CameraUpdateFactory
								.newLatLngZoom(
										new LatLng(latitude, longitude), Constants.ZOOM_LEVEL);
						mMap.animateCamera(cameraUpdate);
						// After centring, location updates stop until onResume registers them
						// again, so the shown coordinates stop changing.
						locationManager.removeUpdates(Lert.this);
					}
				}
			});
		} else
			GooglePlayServicesUtil.getErrorDialog(returnCode, this, 69).show();
	}

	public void changeImage(View view) {
		// Item 0 opens the camera and item 1 the gallery picker; both results come back through
		// onActivityResult.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.photo_options));
		String[] types = new String[] { getString(R.string.take_photo),
				getString(R.string.image_from_gallery) };

		alertDialogBuilder.setItems(types,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(intent, TAKE_PICTURE);
							break;
						case 1:
							Intent photoPickerIntent = new Intent();
							photoPickerIntent.setType("image/*");
							photoPickerIntent
									.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(photoPickerIntent,
									SELECT_PICTURE);
							break;
						}
					}
				});

		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}

	public void shareToFb(View view) {
		// Flips the checkbox, whose state doLert reads when it builds the share element.
		if (cbShareToFb.isChecked())
			cbShareToFb.setChecked(false);
		else
			cbShareToFb.setChecked(true);
	}

	public void shareToFriends(View view) {
		Intent intent = new Intent(this, Lert2Friends.class);
		
		// The current flag and list go out under the same keys that onActivityResult reads back,
		// so the friend picker opens with the previous selection.
		Bundle extras = new Bundle();
		extras.putBoolean("shareToAllFriends", this.shareToAllFriends);
		extras.putParcelableArrayList("selectedFriends", selectedFriends);
		
		intent.putExtras(extras);
		startActivityForResult(intent, SHARE_TO_FRIENDS);
	}

	public void shareToGroups(View view) {
		Intent intent = new Intent(this, Lert2Groups.class);		
		
		// Same round trip as shareToFriends, using the group keys and the SHARE_TO_GROUPS request
		// code.
		Bundle extras = new Bundle();
		extras.putBoolean("shareToAllGroups", this.shareToAllGroups);
		extras.putParcelableArrayList("selectedGroups", selectedGroups);
		
		intent.putExtras(extras);
		startActivityForResult(intent, SHARE_TO_GROUPS);
	}

	public void lert() {
		String tel = this.preferences.getString(Constants.PREF_USER_TEL_NO, "");
		
		// With no saved phone number, the user is asked for one, and OK sends updateTel;
		// onRequestCompleted then calls doLert once that reply has no error. Cancel sends nothing.
		if (tel.equals("")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			alertDialogBuilder.setTitle("Please input your phone number");
			
			final EditText input = new EditText(this);
			alertDialogBuilder.setView(input);
			alertDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Lert.this.updateTel(input.getText().toString());
						}
					});

			alertDialogBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			mAlertDialog = alertDialogBuilder.create();
			mAlertDialog.show();
		} else
			doLert();
	}

	public void doLert() {
		// The request is built by string concatenation; the message goes through htmlEncode so
		// characters such as < and & don't break the XML. Example: with shareToAllFriends false
		// and two friends with ids 5 and 9, the friends element gets two friend children; with it
		// true, the element is empty and all="true". Booleans are written as "true" or "false".
		String filter = "";
		filter += "\t<lert>";
		filter += "\t\t<note>" + TextUtils.htmlEncode(txtMessage.getText().toString()) + "</note>";
		filter += "\t\t<image>";
		filter += "\t\t\t<imageSource>" + imgBase64 + "</imageSource>";
		filter += "\t\t\t<postType>1</postType>";
		filter += "\t\t</image>";
		filter += "\t\t<location>";
		filter += "\t\t\t<latitude>" + latitude + "</latitude>";
		filter += "\t\t\t<longitude>" + longitude + "</longitude>";
		filter += "\t\t\t<satelliteNumber/>";
		filter += "\t\t\t<accuracy>" + accuracy + "</accuracy>";
		filter += "\t\t\t<accuracyMeters/>";
		filter += "\t\t\t<accuracyYards/>";
		filter += "\t\t</location>";
		filter += "\t\t<share>";
		filter += "\t\t\t<service id=\"" + this.serviceId + "\"/>";
		filter += "\t\t\t<social shareToFacebook=\""
				+ this.cbShareToFb.isChecked()
				+ "\" shareToTwitter=\"false\" />";
		filter += "\t\t\t<friends all=\"" + this.shareToAllFriends + "\">";
		if (!this.shareToAllFriends) {
			for (Friend friend : this.selectedFriends) {
				filter += "        <friend id=\"" + friend.getId() + "\" />";
			}
		}
		filter += "            </friends>";
		filter += "\t\t\t<groups all=\"" + this.shareToAllGroups + "\">";
		if (!this.shareToAllGroups) {
			for (Group group : this.selectedGroups) {
				filter += "        <group id=\"" + group.getId() + "\" />";
			}
		}
		filter += "            </groups>";
		filter += "\t\t</share>";
		filter += "\t</lert>";
		// The method name "ilertu.lerts-add" and the XML fragment are passed to
		// Utils.genRequestBody, which builds the final request text.
		String msg = Utils.genRequestBody("ilertu.lerts-add", preferences, filter);

		RequestTask task = new RequestTask();
		// Set before execute so that onRequestCompleted takes the success-dialog path for this
		// reply.
		this.currentTask = LERT;
		task.setListener(Lert.this);
		task.execute(new String[] { Constants.URL_LERT, msg });
	}

	public void updateTel(String tel) {
		String filter = "";
		// The user id comes from preferences, and the entered number is escaped with htmlEncode
		// before it is placed inside the phone element.
		filter += "\t<user id=\""
				+ this.preferences.getString(Constants.PREF_USER_ID, "") + "\">";
		filter += "<phone>" + TextUtils.htmlEncode(tel) + "</phone>";
		filter += "</user>";

		String msg = Utils.genRequestBody(
				"ilertu.user-telephone-change", this.preferences,
				filter);

		RequestTask task = new RequestTask();
		// Marks the reply as a profile update, so onRequestCompleted saves the user data and then
		// sends the alert.
		this.currentTask = UPDATE_PROFILE;
		task.setListener(Lert.this);
		task.execute(new String[] {
				Constants.URL_UPDATE_TEL,
				msg });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED is skipped; any other result code is processed.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == TAKE_PICTURE || requestCode == SELECT_PICTURE) {
				String imagePath = "";
				Bitmap photo = null;
	
				if (requestCode == TAKE_PICTURE) {
					// A camera intent started without an output location returns a small bitmap in
					// the "data" extra, and data or its extras may be missing.
					if (data != null && data.getExtras() != null) {
						photo = (Bitmap) data.getExtras().get("data");
					}
				} else if (requestCode == SELECT_PICTURE) {
					Uri uri = data.getData();
					// The gallery result is turned into a file path and a rotation angle, so the
					// decoded bitmap is upright.
					String path = Utils.getPathFromURI(this, uri);
					int orientation = Utils.getImageAngle(this, uri);
	
					photo = Utils.getImageFromPath(this, path, orientation);
				}
				if (photo == null)
					return; // no picture came back: keep the one shown and sent
	
				// The picture is scaled to the configured alert size before it is encoded, so the
				// sent image and the stored file both use the resized bitmap.
				photo = Utils.resizeImage(photo, Constants.LERT_IMAGE_WIDTH, Constants.LERT_IMAGE_HEIGHT);
	
				try {
					// imagePath is assigned before the steps that can throw, so the application
					// still records it even if writing the file fails.
					imagePath = Environment.getExternalStorageDirectory()
							+ File.separator + Constants.TEMP_IMAGE;
	
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// JPEG at quality 100; Base64.DEFAULT inserts line breaks every 76 characters,
					// and those become part of imageSource.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	
					imgBase64 = Base64.encodeToString(
							bytes.toByteArray(), Base64.DEFAULT);
	
					File f = new File(imagePath);
					
					// Any earlier temporary image is deleted, and the same bytes are then written
					// to this file.
					if(f.exists())
						f.delete();
	
					FileOutputStream fo = new FileOutputStream(imagePath);
					try {
						fo.write(bytes.toByteArray());
					} finally {
						fo.close();
					}
				} catch (Exception ex) {
					// Failures are only printed; imgBase64 may already hold the new picture even
					// if the file write failed.
					ex.printStackTrace();
				}
	
				this.imgPicture.setImageBitmap(photo);
				
				((Thaiilertu)getApplication()).setImagePath(imagePath);
			}
	
			if (requestCode == SHARE_TO_FRIENDS) {
				// The picker returns the flag and the list under the keys that shareToFriends
				// sent, and both fields are replaced.
				Bundle extras = data.getExtras();
				this.shareToAllFriends = extras.getBoolean("shareToAllFriends");
				this.selectedFriends = extras.getParcelableArrayList("selectedFriends");
			}
	
			if (requestCode == SHARE_TO_GROUPS) {
				// Same as the friends result, for groups.
				Bundle extras = data.getExtras();
				this.shareToAllGroups = extras.getBoolean("shareToAllGroups");
				this.selectedGroups = extras.getParcelableArrayList("selectedGroups");
			}
		}
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored, and parse failures are only printed, so no dialog appears in
		// either case.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(
						new StringReader(results)));

				//Check errors first
				NodeList nodeList = document.getElementsByTagName("error");

				// Any error element anywhere in the reply is handed to Utils.alertError, and
				// neither success path runs.
				if (nodeList.getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					if (currentTask == this.UPDATE_PROFILE) {
						// The first user element of the phone-update reply is saved through
						// Utils.saveLoginInformation, and the alert request then starts at once.
						Element userElement = (Element) document
								.getElementsByTagName("user").item(0);
						Utils.saveLoginInformation(userElement, this.preferences);
						doLert();
					}
					else if (currentTask == this.LERT) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								this);

						// The dialog cannot be dismissed with Back; OK is the only way out, and it
						// opens RegisteredServices.
						alertDialogBuilder
								.setMessage(R.string.lert_successful)
								.setCancelable(false)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
												Intent intent = new Intent(
														Lert.this,
														RegisteredServices.class);
												startActivity(intent);
											}
										});

						mAlertDialog = alertDialogBuilder.create();
						mAlertDialog.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the stored coordinates and the text change here; the marker and the camera stay
		// where initMaps put them.
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();

		txtLocationDetails.setText("Latitude: "
				+ String.format("%.6f", latitude) + this.getString(R.string.tab)
				+ "Longitude: " + String.format("%.6f", longitude));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// provider is null when Play services were missing or no enabled provider was found, and
		// then nothing is registered.
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 10000, 1, this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume, so no updates arrive while the screen is paused.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_lert;
	}

	@Override
	protected void setTitle() {
		// serviceId is written into the service element by doLert; a missing redirectTo becomes
		// "", so the equals calls below never receive null.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.serviceId = extras.getString("serviceId");
			this.redirectTo = extras.getString("redirectTo");
			
			if(this.redirectTo == null)
				this.redirectTo = "";
		}

		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
	    	
	  	Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
	  	// "" shows the ilert label, and the uandi string is shown as it is; any other value keeps
	  	// the button's default text.
	  	if(this.redirectTo.equals(""))
	  		btnBack.setText(getString(R.string.ilert));
	  	else if(this.redirectTo.equals(getString(R.string.uandi)))
	  		btnBack.setText(this.redirectTo);
	  	
	  	btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "" goes to RegisteredServices and the uandi string goes to UAndI, with
				// REORDER_TO_FRONT bringing an existing instance forward; for any other value
				// nothing is started, and the screen just finishes.
				if(Lert.this.redirectTo.equals("")) {
					Intent intent = new Intent(Lert.this, RegisteredServices.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				else if(Lert.this.redirectTo.equals(getString(R.string.uandi))) {
					Intent intent = new Intent(Lert.this, UAndI.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
				
				finish();
			}
	    });
	  	
	  	TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
	  	mTextView.setText(getString(R.string.lert));
	  	
	    // The right button starts the send flow through lert, which may ask for a phone number
	    // first.
	    Button btnLert = TitleUtils.addTopRightButton(this, mRelativeLayout);
	    btnLert.setText(getString(R.string.lert));
	    btnLert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lert();
			}
	    });
	}

	/**
	 * Downloads the user's image off the UI thread, then builds the map marker on the UI thread;
	 * it relies on marker and mMap being set before execute is called.
	 */
	class GetMarkerImage extends AsyncTask<String, Void, Drawable> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			return Utils.getDrawableFromURL(urls[0]);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A failed download, with a null result, falls back to the plain pointer background
			// without the user image.
			Bitmap markerBg = BitmapFactory.decodeResource(getResources(),
					R.drawable.pointer_s);
			if (result != null) {
				marker.icon(BitmapDescriptorFactory.fromBitmap(Utils
						.getMarker(markerBg, result)));
			} else {
				marker.icon(BitmapDescriptorFactory.fromBitmap(markerBg));
			}

			mMap.addMarker(marker);
		}
	}
}
