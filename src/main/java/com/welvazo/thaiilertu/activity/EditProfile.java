/*
 * Shows and edits the signed-in user's profile. If the application object holds no image path,
 * onCreate fetches the profile from the server. Otherwise it only re-reads the saved photo from
 * that path and keeps it as Base64. Photos from the camera or a picker arrive in onActivityResult,
 * where they are resized, encoded and written to a temporary file, and that file's path is stored
 * back on the application object. update sends the form as an XML user fragment. currentAction
 * tells the shared onRequestCompleted whether a reply fills the form or confirms an update, and
 * the birthday field is filled from a date picker as dd/mm/yyyy.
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
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.LoadImageTask;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Thaiilertu;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;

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

public class EditProfile extends BaseActivity implements AsyncActivity {	
	/**
	 * Passed to showDialog, though onCreateDialog returns the date picker for any id.
	 */
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a picker result.
	 */
	private static final int TAKE_PICTURE = 1;
	private static final int SELECT_PICTURE = 2;
	/**
	 * Values of currentAction; both requests share one reply handler, so currentAction must be set
	 * before each request starts.
	 */
	private static final int GET_PROFILE = 3;
	private static final int UPDATE_PROFILE = 4;
	ImageView imgProfile;
	
	EditText txtBirthday;
	SharedPreferences preferences;
	Button btnGender;
	int currentAction;
	String currentProfileImage = "";
	/**
	 * Preselected row of the gender chooser, kept in step with gender, the label sent by update,
	 * which stays empty until chosen or loaded.
	 */
	int genderIndex = 0;
	String gender = "";
	/**
	 * JPEG bytes of the current photo as Base64; while null or empty, update sends postType 2 with
	 * an empty imageSource.
	 */
	String imgBase64;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(this,preferences);
		
		txtBirthday = (EditText) findViewById(R.id.editprofile_txtBirthday);
		imgProfile = (ImageView) findViewById(R.id.editprofile_imageViewPhoto);
		btnGender = (Button) findViewById(R.id.editprofile_btnGender);

		// An empty path triggers a fetch of the whole profile. Any other path skips the fetch and
		// re-encodes the file at JPEG quality 100 so update can resend it. A path whose file no
		// longer exists leaves the image and imgBase64 unset.
		String path = ((Thaiilertu)this.getApplication()).getImagePath();
		if(path.equals("")){
			getProfile();
		}else{
			File imgFile = new  File(path);
			if(imgFile.exists()){
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				byte[] b = bytes.toByteArray();
				imgBase64 = Base64.encodeToString(b,Base64.DEFAULT);
				imgProfile.setImageBitmap(myBitmap);
			}
		}
		

		// The picker starts at today's date; after a pick, mYear, mMonth and mDay hold the last
		// chosen date.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		txtBirthday.setHint("Birthday (dd/mm/yyyy)");
		// Returning false lets the touch go on to the field after the date dialog is requested.
		txtBirthday.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				showDialog(DATE_DIALOG_ID);
				return false;
			}
		});
		
	}
	
	public void getProfile(){
		String msg = Utils.genRequestBody("ilertu.user-get", preferences);
		RequestTask task = new RequestTask();
		// Set before execute so the reply is routed to the form-filling branch.
		currentAction = GET_PROFILE;
		task.setListener(this);
		task.execute(Constants.URL_GET_PROFILE,msg);
	}
	
	public void changeImage(View view){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// set title
		alertDialogBuilder.setTitle(getString(R.string.photo_options));
 
			// Row order must match the switch below: index 0 opens the camera, index 1 the content
			// picker.
			String[] types = new String[]{getString(R.string.take_photo),getString(R.string.image_from_gallery)};
		alertDialogBuilder.setItems(types, new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int which) {
	               dialog.dismiss();
				   switch (which) {
			       case 0:
			    	   // With no output URI given, the camera returns its bitmap in the "data"
			    	   // extra read in onActivityResult.
			    	   Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    	   startActivityForResult(intent, TAKE_PICTURE);
			    	   break;
			       case 1:
			    	   Intent photoPickerIntent = new Intent();
			    	   photoPickerIntent.setType("image/*");
			    	   photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
			    	   startActivityForResult(photoPickerIntent, SELECT_PICTURE);
			    	   break;
		           }
			   }
			});
		
		alertDialogBuilder.show();
	}
	
	public void selectGender(View view){
		final String[] genders = getResources().getStringArray(R.array.genders);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		alertDialogBuilder.setTitle(getString(R.string.please_select))
                .setSingleChoiceItems(genders, genderIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	genderIndex = which;
                    	gender = genders[which];
                    	btnGender.setText(gender);
                    	dialog.dismiss();
                    }
                });
		
		alertDialogBuilder.show();	
	}
	
	public void update(View view){
		
		String filter = "";
		filter += "\t<user id=\""+preferences.getString(Constants.PREF_USER_ID, "")+"\">";
		// Typed fields go through TextUtils.htmlEncode; gender comes from the genders array or the
		// server reply.
		filter +="\t\t<idCard>"+TextUtils.htmlEncode(((EditText)findViewById(R.id.editprofile_txtIdCard)).getText().toString())+"</idCard>";
		filter +="\t\t<name>";
		filter +="\t\t\t<given>"+TextUtils.htmlEncode(((EditText)findViewById(R.id.editprofile_txtFirstName)).getText().toString())+"</given>";
		filter +="\t\t\t<family>"+TextUtils.htmlEncode(((EditText)findViewById(R.id.editprofile_txtLastName)).getText().toString())+"</family>";
		filter +="\t\t</name>";
		filter +="\t\t<gender>"+gender+"</gender>";
		filter +="\t\t<phone>"+TextUtils.htmlEncode(((EditText)findViewById(R.id.editprofile_txtMobileNo)).getText().toString())+"</phone>";
		filter +="\t\t<birthday>"+TextUtils.htmlEncode(((EditText)findViewById(R.id.editprofile_txtBirthday)).getText().toString())+"</birthday>";
		// postType 1 uploads the encoded photo; otherwise an empty source with postType 2 is sent.
		if(imgBase64 != null && !imgBase64.equals("")){
			filter +="\t\t<image>";
			filter +="\t\t\t<imageSource>"+imgBase64+"</imageSource>";
			filter +="\t\t\t<postType>1</postType>";
			filter +="\t\t</image>";
		}else{
			filter +="\t\t<image>";
			filter +="\t\t\t<imageSource></imageSource>";
			filter +="\t\t\t<postType>2</postType>";
			filter +="\t\t</image>";
		}
		filter +="\t</user>";
		
		String msg = Utils.genRequestBody("ilertu.user-update", preferences, filter);
		
		RequestTask task = new RequestTask();
		currentAction = UPDATE_PROFILE;
		task.setListener(this);
		task.execute(Constants.URL_UPDATE_PROFILE,msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or picker leaves the current photo and imgBase64 unchanged.
		if (resultCode == RESULT_OK) {
			String imagePath = "";
			Bitmap photo = null;
			if (requestCode == TAKE_PICTURE) {
				if (data != null) {
					photo = (Bitmap)data.getExtras().get("data"); 
				}
			} else if (requestCode == SELECT_PICTURE) {
				// A picked URI is turned into a path. An http or https path is loaded into
				// imgProfile by LoadImageTask through the view's tag, and photo stays null, so
				// that image is not encoded, saved or recorded on the application.
				Uri uri = data.getData();
				String path = Utils.getPathFromURI(this, uri);
				if(path.startsWith("http://") || path.startsWith("https://")){
					imgProfile.setTag(path);
					LoadImageTask loadImageTask = new LoadImageTask();
					loadImageTask.execute(imgProfile);
				}else{
					// The angle read from the URI is passed along when decoding the local file.
					int orientation = Utils.getImageAngle(this, uri);
					photo = Utils.getImageFromPath(this, path, orientation);
				}
		    }
			if(photo != null){
				// Resizing happens first, so the Base64 upload and the saved file both hold the
				// resized bitmap.
				photo = Utils.resizeImage(photo, Constants.USER_IMAGE_WIDTH, Constants.USER_IMAGE_HEIGHT);
				try{
					imagePath = Environment.getExternalStorageDirectory()+File.separator+Constants.TEMP_IMAGE;
					// Keep a copy of the photo in a temporary file on external storage
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG,100,bytes);
					byte[] b = bytes.toByteArray();
					imgBase64 = Base64.encodeToString(b,Base64.DEFAULT);
					File f = new File(imagePath);
			        // Any older temp file is deleted, then the same JPEG bytes used for imgBase64
			        // are written.
			        if (f.exists()){
			        	f.delete();
			        }
			        FileOutputStream fo = new FileOutputStream(imagePath);
			        fo.write(bytes.toByteArray());
			        fo.close();
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
				// With the path stored on the application, a later onCreate reloads this photo
				// from the file instead of fetching the profile.
				imgProfile.setImageBitmap(photo);
				((Thaiilertu)this.getApplication()).setImagePath(imagePath);
			}
		}
	}
	
	private int mYear;
	private int mMonth;
	private int mDay;
	
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Opens at mYear, mMonth and mDay, which are today's date until a date is chosen.
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	}

	private void updateDisplay() {
		// DatePicker months are zero-based, hence the +1: year 1990, monthOfYear 0, day 5 gives
		// "05/01/1990".
		txtBirthday.setText(new StringBuilder().append(padZero(mDay)).append("/").append(padZero(mMonth + 1)).append("/").append(mYear));
	}
	
	public String padZero(int value){
		// Single-digit values get a leading zero: 7 becomes "07", 12 stays "12".
		return String.valueOf(value).length() == 1 ? ("0"+String.valueOf(value)) : String.valueOf(value);
	}
	
	AlertDialog mAlertDialog;
	@Override
	public void onRequestCompleted(String results) {
		if(results != null){
			// Both actions share parsing and error display; the branch taken depends on the
			// currentAction set by the latest request.
			if(currentAction == GET_PROFILE || currentAction == UPDATE_PROFILE){
				
				DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
				try{
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(new InputSource(new StringReader(results)));
					if(document.getElementsByTagName("error").getLength() > 0){
						Utils.alertError(this,document,mAlertDialog);
					}else{
						NodeList listOfItems = document.getElementsByTagName("user");
						int totalElements = listOfItems.getLength();
						
						if(totalElements > 0){
							if(currentAction == GET_PROFILE){
								Element user = (Element) listOfItems.item(0);
								String birthday = "";
								// A missing birthday element makes item(0) null, and the swallowed
								// exception leaves the field set to an empty string.
								try{
									birthday = user.getElementsByTagName("birthday").item(0).getTextContent();
								}catch(Exception e){
								}
								
								txtBirthday.setText(birthday);
								
								// A missing image URL only skips the image load. Unlike this, a
								// missing given, family, idCard or phone element below throws to
								// the outer catch, leaving later fields and gender unset.
								try{
									imgProfile.setTag(user.getElementsByTagName("sourceImageUrl").item(0).getTextContent());
									LoadImageTask loadImageTask = new LoadImageTask();
									loadImageTask.execute(imgProfile);
								}catch(Exception e){
								}
								
	
								((EditText)findViewById(R.id.editprofile_txtFirstName)).setText(user.getElementsByTagName("given").item(0).getTextContent());
								((EditText)findViewById(R.id.editprofile_txtLastName)).setText(user.getElementsByTagName("family").item(0).getTextContent());
								((EditText)findViewById(R.id.editprofile_txtIdCard)).setText(user.getElementsByTagName("idCard").item(0).getTextContent());
								((EditText)findViewById(R.id.editprofile_txtMobileNo)).setText(user.getElementsByTagName("phone").item(0).getTextContent());
	
								String[] genders = getResources().getStringArray(R.array.genders);
								gender = user.getElementsByTagName("gender").item(0).getTextContent();
								btnGender.setText(gender);
								
								// Preselects the server's gender label in the chooser; if no label
								// matches, genderIndex keeps its earlier value.
								for(int i=0;i<genders.length;i++){
									if(genders[i].equals(gender)){
										genderIndex = i;
										break;
									}
								}
							}else{
								Element user = (Element) listOfItems.item(0);
								// The returned user element is saved through
								// Utils.saveLoginInformation before the confirmation dialog; OK
								// then finishes the activity.
								Utils.saveLoginInformation(user, preferences);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						    	alertDialogBuilder.setMessage(R.string.profile_updated)
						    		.setCancelable(false)
						            .setPositiveButton(R.string.ok,
						            		new DialogInterface.OnClickListener() {
						            	public void onClick(DialogInterface dialog, int id) {
						            		finish();
						            	}
						            });
						    	mAlertDialog = alertDialogBuilder.create();
						    	mAlertDialog.show();
							}
		            	  
		              }
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	@Override
    public void onPause(){
    	// Dismissing a shown dialog on pause keeps it from outliving the activity window.
    	if(mAlertDialog != null)
    		mAlertDialog.dismiss();
    	super.onPause();
    }

	@Override
	protected int getLayoutId() {
		return R.layout.act_editprofile;
	}
	
	@Override
	protected void setTitle() {
		// The header gets a left button that finishes this screen and a centered title.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.home));
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.edit_profile));
	}
}
