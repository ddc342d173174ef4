/*
 * Runs the app's entry screen. On creation it applies the saved language, sets up the Facebook
 * session and login button, and sends a user with a saved name on to Home. Facebook sign-in runs
 * as a chain: a valid session or a successful authorization calls requestUserData, and
 * UserRequestListener parses the profile. It then either logs in at once or first downloads the
 * picture through GetImageTask, and doLoginFb builds an XML sign-up request that RequestTask
 * sends. The server's reply comes back in onRequestCompleted, and the fields jsonObject,
 * facebookToken and imgBase64 carry state between these steps.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Thaiilertu;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.fb.BaseRequestListener;
import com.welvazo.thaiilertu.fb.FbUtility;
import com.welvazo.thaiilertu.fb.LoginButton;
import com.welvazo.thaiilertu.fb.SessionEvents;
import com.welvazo.thaiilertu.fb.SessionStore;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Index extends BaseActivity implements AsyncActivity {
	SharedPreferences preferences;
	private LoginButton mLoginButton;
	private Handler mHandler;
	// facebook data
	private String facebookEmail;
	private String facebookUserId;
	private String facebookToken;
	/**
	 * Holds the Graph "me" response parsed by UserRequestListener; doLoginFb reads it, so it must
	 * be set before doLoginFb runs.
	 */
	private JSONObject jsonObject;
	AlertDialog mAlertDialog;
	/**
	 * Request code given to the login button and matched in onActivityResult, so the authorization
	 * result reaches the Facebook object.
	 */
	static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	/**
	 * Base64 JPEG of the profile picture, set only by GetImageTask when a picture was fetched.
	 */
	String imgBase64;
	
	// facebook permissions
	String[] permissions = { "offline_access", "user_birthday", "user_photos",
				     "publish_stream","publish_actions","email","user_about_me" };
	
	private final String TAG = "INDEX";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preference
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		// Falls back to "en" when no language was saved; the locale is pushed into the base
		// context's resources so later getString calls use it.
		String language = preferences.getString(Constants.PREF_LANGUAGE, "en");
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		mHandler = new Handler();
		// facebook api
        FbUtility.mFacebook = new Facebook(getString(R.string.app_id));
        FbUtility.mAsyncRunner = new AsyncFacebookRunner(FbUtility.mFacebook);
        SessionStore.restore(FbUtility.mFacebook, this);
        SessionEvents.addAuthListener(new FbAPIsAuthListener());
        SessionEvents.addLogoutListener(new FbAPIsLogoutListener());
        // button custom
        mLoginButton = (LoginButton)findViewById(R.id.index_imageBtnSignInFb);
        mLoginButton.init(this, AUTHORIZE_ACTIVITY_RESULT_CODE, FbUtility.mFacebook, permissions);
        // With an already valid session the login button is bypassed: the token is taken and the
        // profile chain starts right away.
        if (FbUtility.mFacebook.isSessionValid()) {
            facebookToken = FbUtility.mFacebook.getAccessToken();
            requestUserData();
        }
        
        // check for user
        String userName = preferences.getString(Constants.PREF_USER_NAME, "");
        // A non-empty saved user name means an earlier login, so Home is opened on top; this
        // activity is not finished here.
        if (!userName.equals("")) {
			Intent intent = new Intent(this, Home.class);
		    startActivity(intent);
		}
 	}

	public void signIn(View view) {
		Intent intent = new Intent(this, SignIn.class);
    	startActivity(intent);
	}

	public void signUp(View view) {
		((Thaiilertu)getApplication()).setImagePath("");
		Intent intent = new Intent(this, SignUp.class);
    	startActivity(intent);
	}
	
	public void whatIs(View view) {
		Intent intent = new Intent(this, WebViewOnly.class);
		intent.putExtra("url", "http://site.example/whatis.html");
		intent.putExtra("title", getString(R.string.whatis));
		startActivity(intent);
	}
	
	/**
	 * msg is the XML body built by doLoginFb; because this activity is the task's listener, the
	 * reply arrives in onRequestCompleted.
	 */
	public void signInFb(String msg){
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_SIGN_UP_FB, msg);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        // Refreshes the access token whenever a valid session exists; the null argument means no
        // callback is told of the outcome.
        if(FbUtility.mFacebook != null && FbUtility.mFacebook.isSessionValid()) {
        	FbUtility.mFacebook.extendAccessTokenIfNeeded(this, null);
        }
    }

	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored, so the screen stays as it is.
		if(results != null){
			// Download complete. Let us update UI    		
			// get instance
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			
			/// get document
			try {
				// get builder
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(
						new InputSource(new StringReader(results)));
				NodeList errorNodeList = document.getElementsByTagName("error");
				
				// Any error element anywhere in the reply takes priority over user data.
				if(errorNodeList.getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					NodeList listOfItems = document.getElementsByTagName("user");
					int totalElements = listOfItems.getLength();
					
					// Only the first user element is used; a reply with neither an error nor a
					// user does nothing.
					if (totalElements > 0) {
						Element user = (Element) listOfItems.item(0);					
						Utils.saveLoginInformation(user, preferences);
						
						//go to home
						Intent myIntent = new Intent(this, Home.class);
						// REORDER_TO_FRONT brings an existing Home instance forward instead of
						// stacking a new one.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(myIntent);
					}
				}
			} catch (Exception e) {
				// Parse failures are only printed; the user sees no message.
				e.printStackTrace();
			}	
		}
	}
	
	public void requestUserData() {
		Bundle params = new Bundle();
        // The picture field returns picture.data with url and is_silhouette, both read in
        // UserRequestListener.
        params.putString("fields", "username, email, first_name, last_name, birthday, gender, picture");
        FbUtility.mAsyncRunner.request("me", params, new UserRequestListener());
	}
	
	/**
	 * Downloads the picture off the main thread, encodes it in onPostExecute and always ends in
	 * doLoginFb, so sign-in continues even without a picture.
	 */
	class GetImageTask extends AsyncTask<String, Void, Drawable> {
		 protected void onPreExecute() {
			// none task
		 }

	     @Override
		 protected Drawable doInBackground(String... urls) {
	         return Utils.getDrawableFromURL(urls[0]);
	     }

	     @Override
		 protected void onPostExecute(Drawable result) {
         	// a picture that could not be fetched is left out
         	if (result != null) {
         		Bitmap bitmap = Utils.drawableToBitmap(result);
         		ByteArrayOutputStream stream = new ByteArrayOutputStream();
         		// Full-quality JPEG; Base64.DEFAULT wraps the output with line breaks.
         		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
         		byte[] b =  stream.toByteArray();
         		imgBase64 = Base64.encodeToString(b, Base64.DEFAULT);
         	}
         	// dologin
         	doLoginFb();
	     }
	 }
	
	public class UserRequestListener extends BaseRequestListener {
		@Override
        public void onComplete(final String response, final Object state) {
        	try {
				jsonObject = new JSONObject(response);
				JSONObject pictureData = jsonObject.getJSONObject("picture").getJSONObject("data");
				// get profile picture
				String url = pictureData.getString("url");				
				// A silhouette is the default placeholder, so no download is made; a missing url
				// or flag throws and the chain stops in the catch below.
				boolean isSilhouette = pictureData.getBoolean("is_silhouette");
				if (isSilhouette) {
					doLoginFb();
				} else {
					GetImageTask task = new GetImageTask();
					task.execute(url);
				}			
			} catch (JSONException e) {
				// Any malformed profile ends the sign-in silently here.
				e.printStackTrace();
			}        	
        }
    }
	
	public void doLoginFb() {
		String username;
		String firstName;
		String lastName;
		String gender;
		String birthday;		
		try {
			// Kept in its own try so a missing email, for example when that permission was
			// declined, sends an empty value instead of aborting.
			facebookEmail = TextUtils.htmlEncode(jsonObject.getString("email"));
		} catch (Exception e1) {			
			facebookEmail = "";
		}
		
		try {
			// user profile, escaped for the XML request; a field that the profile lacks is sent empty
			facebookUserId = jsonObject.getString("id");
			username = TextUtils.htmlEncode(jsonObject.optString("username"));
			firstName = TextUtils.htmlEncode(jsonObject.optString("first_name"));
			lastName = TextUtils.htmlEncode(jsonObject.optString("last_name"));
			birthday = TextUtils.htmlEncode(jsonObject.optString("birthday"));
			gender = TextUtils.htmlEncode(jsonObject.optString("gender"));
			String msg = "";
			msg += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			msg += "<lertParams type=\"ilertu.user-sign-up-facebook\">";
			msg += "	<common>";
			msg += "		<device>";
			msg += "			<deviceType>android</deviceType>";
			msg += "			<deviceId>" + Constants.DEVICE_ID + "</deviceId>";
			msg += "			<currentVersion>" + Constants.DEVICE_VERSION + "</currentVersion>";
			msg += "		</device>";
			msg += "		<authen/>";
			msg += "		<lastedUpdateDate/>"; 
			msg += "		<appId>YOUR_APP_ID</appId>";
			msg += "		<language>" + preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE) + "</language>";
			msg += "		<country>" + preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY) + "</country>";
			msg += "	</common>";
			msg += "	<user>";
			msg += "		<idCard/>";
			msg += "		<name>";
			msg += "			<given>" + firstName + "</given>";
			msg += "			<family>" + lastName + "</family>";
			msg += "		</name>";
			msg += "		<gender>" + gender + "</gender>";
			msg += "		<phone/>";
			msg += "		<birthday>" + birthday + "</birthday>";
			msg += "		<authen>";
			msg += "			<refId>" + facebookUserId + "</refId>";
			msg += "			<username>" + username + "</username>";
			msg += "			<email>" + facebookEmail + "</email>";
			msg += "		</authen>";
			msg += "		<image>";
			msg += "			<imageSource>" + imgBase64 + "</imageSource>";
			msg += "			<postType>1</postType>";
			msg += "		</image>";
			msg += "		<social>";
			msg += "			<facebook>";
			msg += "				<facebookEmail>" + facebookEmail + "</facebookEmail>";
			msg += "				<facebookId>" + facebookUserId + "</facebookId>";
			msg += "				<facebookToken>" + facebookToken + "</facebookToken>";
			msg += "				<facebookUsername>" + username + "</facebookUsername>";
			msg += "			</facebook>";
			msg += "		</social>";
			msg += "	</user>";
			msg += "</lertParams>";			
			final String message = msg;
			// mHandler was created on the main thread in onCreate, so posting moves signInFb there
			// even when doLoginFb runs on the Facebook worker thread.
			mHandler.post(new Runnable() {
		        public void run() {
		        	signInFb(message);
		        }
		    });
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.i(TAG, "REQUEST CODE: " + requestCode + ", RESULT CODE: " + resultCode +  ", DATA: " + data);
		
	    switch(requestCode) {
	        case AUTHORIZE_ACTIVITY_RESULT_CODE: {
	            // Lets the Facebook object finish the authorization started by the login button;
	            // other request codes are ignored.
	            FbUtility.mFacebook.authorizeCallback(requestCode, resultCode, data);
	            break;
	        }
	    }
	}

	/**
	 * On success the fresh token is stored and the profile chain restarts; on failure the error is
	 * only logged.
	 */
	public class FbAPIsAuthListener implements SessionEvents.AuthListener {

        @Override
        public void onAuthSucceed() {
            Log.i(TAG, "onAuthSucceed");
        	
            facebookToken = FbUtility.mFacebook.getAccessToken();
            Log.i(TAG, "TOKEN ID: " + facebookToken);    		
    		
    		requestUserData();            
        }

        @Override
        public void onAuthFail(String error) {
            Log.i(TAG, "onAuthFail");
            Log.i(TAG, "ERROR: " + error);
        }
    }
	
	/**
	 * Registered in onCreate but takes no action on logout.
	 */
	public class FbAPIsLogoutListener implements SessionEvents.LogoutListener {

        @Override
        public void onLogoutBegin() {
            
        }

        @Override
        public void onLogoutFinish() {
            
        }
    }
	
	@Override
	public void onPause() {
		if (mAlertDialog != null)
		    mAlertDialog.dismiss();
		
	    super.onPause();
	}
	
	@Override
	protected int getLayoutId() {
		// Layout of this screen, holding the login button looked up in onCreate.
		return R.layout.act_index;
	}
	
	@Override
	protected void setTitle() {
		// Puts the app name as centered text in the header view.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.app_name));
	}
}
