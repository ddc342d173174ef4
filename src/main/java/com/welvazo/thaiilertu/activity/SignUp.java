/*
 * Collects sign-up details from a form, builds an XML request from them and posts it through a
 * RequestTask. When the reply arrives, it stores the returned user id, username and password in
 * shared preferences and offers a way on to the home screen. A profile photo comes from the camera
 * or the gallery through onActivityResult, which resizes it, keeps it as base64 for the request
 * and writes it to a temporary file. The path of that file goes to the application object, and
 * onCreate reads it back so the photo is shown again when the activity is recreated. Touching the
 * birthday field opens a date picker whose chosen date is written back as dd/mm/yyyy, and the
 * title bar's Done button starts signUp.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Thaiilertu;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SignUp extends BaseActivity implements AsyncActivity{
	
	SharedPreferences	preferences;
	EditText			txtBirthday;
	ImageView			imgProfile;
	Spinner				spinnerGender;
	String				gender;
	/**
	 * Base64 JPEG of the current profile photo, set either in onCreate from the saved file or in
	 * onActivityResult; null until one of those sets it.
	 */
	String				imgBase64;
	/**
	 * Holds the dialog last shown by onRequestCompleted and is handed to the Utils alert helpers;
	 * onPause dismisses whatever it refers to.
	 */
	AlertDialog 		mAlertDialog;
	/**
	 * Id passed to showDialog; onCreateDialog ignores it and always builds the date picker.
	 */
	static final int 	DATE_DIALOG_ID = 0;
	/**
	 * Start at today's date, then hold the last picked date so the picker reopens on it.
	 */
	private int 		mYear, mMonth, mDay;
	/**
	 * Request codes told apart in onActivityResult; TAKE_PICTURE sharing the value 0 with
	 * DATE_DIALOG_ID causes no clash, because dialog ids and request codes are separate.
	 */
	private static final int TAKE_PICTURE = 0;
	private static final int SELECT_PICTURE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		
		txtBirthday = (EditText)findViewById(R.id.signup_txtBirthday);
		imgProfile = (ImageView)findViewById(R.id.signup_imageViewPhoto);
		spinnerGender = (Spinner)findViewById(R.id.signup_spinnerGender);
		
		// onActivityResult sets this path, so a non-empty path to an existing file means a photo
		// was chosen earlier; it is decoded, re-encoded as full-quality JPEG into imgBase64 and
		// shown.
		String path = ((Thaiilertu) getApplication()).getImagePath();
		if (!path.equals("")) {
			File imgFile = new  File(path);
            if(imgFile.exists()){
            	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            	 
            	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	            byte[] b = bytes.toByteArray();
	            imgBase64 = Base64.encodeToString(b, Base64.DEFAULT);
            	imgProfile.setImageBitmap(myBitmap);
            }
		}
		
		//get current date
		final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
		txtBirthday.setHint("Birthday (dd/mm/yyyy)");
		
		txtBirthday.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch event to the EditText as well, so the field
				// keeps its normal touch handling.
				showDialog(DATE_DIALOG_ID);
				return false;
			}
		});
        
		spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				// Gender is sent as the selected item's text, not its position.
				gender = parent.getItemAtPosition(pos).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	public void changeImage(View view){
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setTitle(getString(R.string.photo_options));
		String[] types = {
				getString(R.string.take_photo),
				getString(R.string.image_from_gallery)
			};
		// Item 0 starts the camera and item 1 asks for any image through ACTION_GET_CONTENT; both
		// results come back to onActivityResult under their request codes.
		alertDialogBuilder.setItems(types, new DialogInterface.OnClickListener() { 
          @Override 
          public void onClick(DialogInterface dialog, int which) { 
              dialog.dismiss(); 
              switch(which)
              {
                  case 0:{
                	  	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
                	  	startActivityForResult(intent, TAKE_PICTURE);
                	  	break;
                  }
                  case 1:{
                	  	Intent photoPickerIntent = new Intent();
                		photoPickerIntent.setType("image/*");    
                		photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);    
                		startActivityForResult(photoPickerIntent , SELECT_PICTURE);
                	  	break;
                  }
              }
              
          } 
      }); 
       
	    alertDialogBuilder.show();
	}
	// Escapes text for use inside an XML element
	private static String escapeXml(Object value) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time; a null value becomes the text "null" through String.valueOf.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	public void signUp(){
		String password = ((EditText)findViewById(R.id.signup_txtPassword)).getText().toString(); 
		String confirm = ((EditText)findViewById(R.id.signup_txtConfirmPassword)).getText().toString(); 
		
		// The password and its confirmation must match exactly; on a mismatch an alert is shown
		// and nothing is sent. No other field is checked before sending.
		if(!password.equals(confirm))
		{
			//Alert confirm password mismatched
			Utils.alert(this, getString(R.string.confirm_password_mismatched), mAlertDialog);
		}else{
			// The whole request is one string. The typed values and gender go through escapeXml,
			// while the device, language, country and image values are inserted as they are.
			String msg = "";
			msg += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			msg += "<lertParams type=\"ilertu.user-sign-up\">";
			msg += "	<common>";
			msg += "		<device>";
			msg += "			<deviceType>android</deviceType>";
			msg += "			<deviceId>"+Constants.DEVICE_ID+"</deviceId>";
			msg += "			<currentVersion>"+Constants.DEVICE_VERSION+"</currentVersion>";
			msg += "		</device>";
			msg += "		<lastedUpdateDate/>";
			msg += "		<appId>YOUR_APP_ID</appId>";
			// Language and country come from the saved preferences and fall back to the default
			// constants.
			msg += "		<language>"+preferences.getString(Constants.PREF_LANGUAGE, Constants.DEFAULT_LANGUAGE)+"</language>";
			msg += "		<country>"+preferences.getString(Constants.PREF_COUNTRY, Constants.DEFAULT_COUNTRY)+"</country>";
			msg += "	</common>";
			msg += "	<user>";
			msg += "		<idCard>"+escapeXml(((EditText)findViewById(R.id.signup_txtIdCard)).getText())+"</idCard>";
			msg += "		<name>";
			msg += "			<given>"+escapeXml(((EditText)findViewById(R.id.signup_txtFirstName)).getText())+"</given>";
			msg += "			<family>"+escapeXml(((EditText)findViewById(R.id.signup_txtLastName)).getText())+"</family>";
			msg += "		</name>";
			msg += "		<gender>"+escapeXml(gender)+"</gender>";
			msg += "		<phone>"+escapeXml(((EditText)findViewById(R.id.signup_txtMobileNo)).getText())+"</phone>";
			msg += "		<birthday>"+escapeXml(((EditText)findViewById(R.id.signup_txtBirthday)).getText())+"</birthday>";
			msg += "		<authen>";
			// The email field is sent as the username.
			msg += "			<username>"+escapeXml(((EditText)findViewById(R.id.signup_txtEmail)).getText())+"</username>";
			msg += "			<password>"+escapeXml(password)+"</password>";
			msg += "		</authen>";
			msg += "		<image>";
			// Base64 text uses only letters, digits, plus, slash, equals and line breaks, none of
			// which need escaping inside an element.
			msg += "			<imageSource>"+imgBase64+"</imageSource>";
			msg += "			<postType>1</postType>";
			msg += "		</image>";
			msg += "	</user>";
			msg += "	</lertParams>";
			
			// The listener is set before execute so that the reply reaches onRequestCompleted on
			// this activity.
			RequestTask task = new RequestTask();
			task.setListener(this);
			task.execute(Constants.URL_SIGN_UP,msg);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap photo = null;
		String imagePath = "";
		if (requestCode == TAKE_PICTURE) {
		    if (data != null) {
		    	// The camera result is read from the "data" extra as a Bitmap; when no data intent
		    	// comes back, photo stays null.
		    	photo = (Bitmap) data.getExtras().get("data"); 
		    } 
		}else if (requestCode == SELECT_PICTURE && data != null) {
			Uri uri = data.getData();
			// A gallery URI is turned into a file path, and its rotation angle is read so the
			// bitmap is decoded upright.
			String path = Utils.getPathFromURI(this, uri);
			int orientation = Utils.getImageAngle(this, uri);
			photo = Utils.getImageFromPath(this, path, orientation);
		}
		if (resultCode != RESULT_OK || photo == null) {
			// nothing was picked: the shown photo and its path stay
			return;
		}
		//Resize 
		photo = Utils.resizeImage(photo, Constants.USER_IMAGE_WIDTH, Constants.USER_IMAGE_HEIGHT);
		// The photo is compressed once, and the same bytes feed both imgBase64 and the temporary
		// file; an existing file is deleted first, then rewritten.
		try
		{
			//convert image to base64 and save it to a temporary file
			imagePath = Environment.getExternalStorageDirectory() + File.separator + Constants.TEMP_IMAGE;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            imgBase64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
            
	        File f = new File(imagePath);
	        if (f.exists())
	        	f.delete();
	        FileOutputStream fo = new FileOutputStream(imagePath);
            fo.write(bytes.toByteArray());
            fo.close();
            
		}catch(Exception ex)
		{
			// A failure here is only printed; the photo is still shown below and the path is still
			// stored.
			ex.printStackTrace();
		}
		
		imgProfile.setImageBitmap(photo);
		((Thaiilertu) getApplication()).setImagePath(imagePath);
	}
	@Override 
	protected Dialog onCreateDialog(int id) { 
	    // The picker opens on mYear, mMonth and mDay, which hold today's date or the last date
	    // picked.
	    return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay); 
	} 
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() { 
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
	    	mYear = year;
	        mMonth = monthOfYear;
	        mDay = dayOfMonth;
	        // Example: 5 March 2001 arrives with monthOfYear 2, so the field reads "05/03/2001".
	        updateDisplay();
	    } 
	};
	private void updateDisplay() {
	    txtBirthday.setText(
	        new StringBuilder()
	                // Month is 0 based so add 1
	                .append(padZero(mDay)).append("/")
	                .append(padZero(mMonth + 1)).append("/")
	                .append(mYear));
	}
	/**
	 * Adds a leading zero only when the decimal text is one character long: 7 becomes "07", 12
	 * stays "12", and -5 stays "-5".
	 */
	public String padZero(int value)          
	{                     
    	if ((String.valueOf(value)).length() == 1)   
    	{     
        	return "0" + String.valueOf(value);   
    	}    
    	else    
    	{     
     	   return String.valueOf(value);    
    	}  
	}
	@Override
	public void onRequestCompleted(String results){
		// A null reply is ignored without any message. A reply that fails to parse only has its
		// stack trace printed by the catch below.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));
				NodeList error = document.getElementsByTagName("error");
				
				// Any error element anywhere in the reply means failure and is shown through
				// Utils.alertError.
				if (error.getLength() > 0) {
					//alert error
					Utils.alertError(this, document, mAlertDialog);
				}else{
					// Only the first user element is read: its id attribute and the text of its
					// first password and username children. A reply with neither an error nor a
					// user element shows nothing.
					NodeList listOfItems = document.getElementsByTagName("user");
					int totalElements = listOfItems.getLength();
					
					if (totalElements > 0) {
						//set login
						Element user = (Element) listOfItems.item(0);
						
						String userId = user.getAttribute("id");
					    String password = user.getElementsByTagName("password").item(0).getTextContent();
						String username = user.getElementsByTagName("username").item(0).getTextContent();
						
						// This is the same preference file that onCreate opened, and commit writes
						// it before the success dialog appears.
						SharedPreferences.Editor editor = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE).edit();
						editor.putString(Constants.PREF_USER_ID, userId);
						editor.putString(Constants.PREF_USER_NAME, username);
						editor.putString(Constants.PREF_PASSWORD, password);
						editor.commit();
					  
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder
						.setMessage(R.string.sign_up_success)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// if this button is clicked, go home
								Intent myIntent = new Intent(SignUp.this,Home.class);
								startActivity(myIntent);
							}
						});
						// Kept in mAlertDialog so that onPause can dismiss it.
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
	public void onPause()
	{
		// A dialog still showing when the activity pauses is closed here.
		if(mAlertDialog!=null)
			mAlertDialog.dismiss();
		super.onPause();
	}

	@Override
	protected int getLayoutId() {
		
		return R.layout.act_signup;
	}

	@Override
	protected void setTitle() {
		// Builds the header: Back finishes the activity, the centre text shows the title, and Done
		// calls signUp, which is the only caller of signUp shown here.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.back));
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SignUp.this.finish();
			}
		});
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.sign_up));
		
		Button btnDone = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnDone.setText(getString(R.string.done));
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signUp();
			}
		});
	}
}
