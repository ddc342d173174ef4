/*
 * Screen for adding one service to the user, driven by a chain of XML requests that all answer
 * into onRequestCompleted. Loading fetches the service named by the launching intent, and its
 * layoutCode decides the form. Code 1 shows two fields, code 2 shows one field plus a profile form
 * filled from a profile request, and any other code shows no input. The verify button runs
 * addService, which for code 2 first sends a profile update and posts the add request only when
 * that reply returns a user element. The shared currentAction field tells onRequestCompleted which
 * request a reply answers, so only one request should be outstanding at a time.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;

import java.io.StringReader;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddService extends BaseActivity implements AsyncActivity {
	/**
	 * Request codes kept in currentAction; only their being distinct matters.
	 */
	private static final int ADD_SERVICE = 1;
	private static final int GET_PROFILE = 3;
	private static final int GET_SERVICE = 0;
	private static final int UPDATE_PROFILE = 4;

	TextView txtViewName;
	TextView txtViewDesc;
	EditText txtField1;
	EditText txtField2;
	EditText txtBirthday;
	
	/**
	 * Read from the serviceId extra; stays null when the intent carries no extras.
	 */
	String serviceId = null;
	/**
	 * Filled by the service reply and read by addService. The verify button that calls addService
	 * is only made visible once that reply, or the profile reply, has been handled.
	 */
	String layoutCode = null;
	/**
	 * Built by addService and held until the profile-update reply arrives, when it is posted as
	 * the add request.
	 */
	private String addServiceMsg;
	
	AlertDialog alert;
	AlertDialog.Builder alertDialogBuilder;
	
	SharedPreferences preferences;

	/**
	 * Copied from the profile reply and sent back as received in the profile update.
	 */
	private String gender;

	Button btnVerify;

	/**
	 * Records which request is outstanding so onRequestCompleted can route the reply.
	 */
	int currentAction;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
    	Validator.Validate(this,preferences);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			serviceId = extras.getString("serviceId");
		}
		
        // The date picker opens on today's date until the user picks one.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        txtBirthday = (EditText) findViewById(R.id.addservice_txtBirthday);
        txtBirthday.setHint("Birthday (dd/mm/yyyy)");
        // Fires for every touch event, not only a tap. Returning false lets the EditText still
        // handle the touch.
        txtBirthday.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                showDialog(DATE_DIALOG_ID);
				return false;
			}
		});
		
        LoadContent();
	}
	
	/**
	 * Asks for the service details; the reply lands in the GET_SERVICE branch of
	 * onRequestCompleted.
	 */
	public void LoadContent() {
		String filter = "<service id=\"" + serviceId + "\"/>";
		String msg = Utils.genRequestBody("ilertu.services-get", preferences, filter);
		currentAction = GET_SERVICE;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(new String[] { Constants.URL_GET_SERVICE, msg});
	}

	/**
	 * Validation follows layoutCode: code 1 needs both fields, code 2 needs field 1, and any other
	 * code passes with both fields empty. On success it builds the add request. For code 2 it
	 * sends the profile update first and leaves the add request to that reply. Empty required
	 * input shows an alert instead and sends nothing.
	 */
	public void addService() {
		String field1 = "", field2 = "";
		Boolean passed = true;
		if(layoutCode.equals("1")) {
			txtField1 = (EditText) findViewById(R.id.addservice_txtField1);
			txtField2 = (EditText) findViewById(R.id.addservice_txtField2);
			
			field1 = txtField1.getText().toString();
			field2 = txtField2.getText().toString();
			
			if(field1.equals("") || field2.equals("")) {
				passed = false;
			}
		} else if(layoutCode.equals("2")) {
			txtField1 = (EditText) findViewById(R.id.addservice_txtField1);
			field1 = txtField1.getText().toString();
			if(field1.equals("")) {
				passed = false;
			}
		}

		if(passed) {
			// htmlEncode keeps typed characters from breaking the XML; a policy number A<1 is sent
			// as A&lt;1.
			String filter = "<service id=\"" + serviceId + "\">";
			filter += "<inputField1>" + TextUtils.htmlEncode(field1) + "</inputField1>";
			filter += "<inputField2>" + TextUtils.htmlEncode(field2) + "</inputField2>";
			filter += "</service>";
			addServiceMsg = Utils.genRequestBody("ilertu.user.services-add", preferences, filter);
			
			//Update Profile
			if(layoutCode.equals("2")) {
				// Profile values are read from the form the GET_PROFILE reply filled, so whatever
				// the user edited there is what gets saved.
				filter = "";
				filter += "\t<user id=\"" + preferences.getString(Constants.PREF_USER_ID, "") + "\">";
				filter += "\t\t<idCard>" + 
						TextUtils.htmlEncode(((EditText) findViewById(R.id.addservice_txtIdCard)).getText().toString())
						+ "</idCard>";
				filter += "\t\t<name>";
				filter += "\t\t\t<given>" + 
						TextUtils.htmlEncode(((EditText) findViewById(R.id.addservice_txtFirstName)).getText().toString())
						+ "</given>";
				filter += "\t\t\t<family>" + 
						TextUtils.htmlEncode(((EditText) findViewById(R.id.addservice_txtLastName)).getText().toString())
						+ "</family>";
				filter += "\t\t</name>";
				
				filter += "\t\t<gender>" + gender + "</gender>";
				
				filter += "\t\t<phone>" +TextUtils.htmlEncode(((EditText) findViewById(R.id.addservice_txtMobileNo)).getText().toString())
						+ "</phone>";

				filter += "\t\t<birthday>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.addservice_txtBirthday)).getText().toString())
						+ "</birthday>";
				
				filter += "\t\t<image>";
				filter += "\t\t\t<imageSource/>";
				filter += "\t\t\t<postType>2</postType>";
				filter += "\t\t</image>";
				filter += "\t</user>";
				String msg = Utils.genRequestBody("ilertu.user-update", preferences, filter);
				// addServiceMsg is sent later, from the user-element branch of onRequestCompleted,
				// once this update is answered.
				currentAction = UPDATE_PROFILE;
				RequestTask task = new RequestTask();
				task.setListener(this);
				task.execute(new String[] { Constants.URL_UPDATE_PROFILE, msg});
			} else {
				currentAction = ADD_SERVICE;
				RequestTask task = new RequestTask();
				task.setListener(this);
				task.execute(new String[] { Constants.URL_ADD_SERVICE, addServiceMsg});
			}
		} else {
        	// The alert offers only OK, which closes it and leaves the typed input in place.
        	alertDialogBuilder = new AlertDialog.Builder(this);
        	alertDialogBuilder.setMessage(R.string.input_service_details)
        		.setCancelable(false)
        		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,int id) {
        				dialog.cancel();
        			}
        		});
        	alert = alertDialogBuilder.create();
        	alert.show();
		}

    }
	
	@Override
	public void onRequestCompleted(String results) {
		// A reply is classified by the first of service, user or error that it contains, and
		// within that class currentAction picks what to do. Any missing child element throws on
		// item(0) being null, and like a parse failure it is only logged, leaving the screen as it
		// was.
		if(results != null) {
			   DocumentBuilderFactory dbf = Utils.newDocumentBuilderFactory();
			   try {

				   DocumentBuilder db = dbf.newDocumentBuilder();
				   InputSource is = new InputSource(new StringReader(results));
				   Document doc = db.parse(is);
				   
				   NodeList nodes = doc.getElementsByTagName("service");
				   if(nodes.getLength() > 0) {
					   Element e = (Element) nodes.item(0);
					   
					   if(currentAction == ADD_SERVICE) {
						   // Worked case: responseStatus 0 shows service_added, 1 shows
						   // service_accepted, and any other value, such as 2, shows
						   // service_rejected. OK opens RegisteredServices without finishing this
						   // screen.
						   String responseStatus = e.getElementsByTagName("responseStatus").item(0).getTextContent();
						   int messageId;
						   if(responseStatus.equals("0")) {
							   messageId = R.string.service_added;
						   } else if(responseStatus.equals("1")) {
							   messageId = R.string.service_accepted;
						   } else {
							   messageId = R.string.service_rejected;
						   }
						   alertDialogBuilder = new AlertDialog.Builder(this);
						   alertDialogBuilder.setMessage(messageId)
						   	   .setCancelable(false)
						   	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   		   public void onClick(DialogInterface dialog,int id) {
						   			   Intent i = new Intent(getApplicationContext(),RegisteredServices.class);
						   			   startActivity(i);
								   }
						   	   });
						   alert = alertDialogBuilder.create();
						   alert.show();
					   } else if(currentAction == GET_SERVICE) {
						   String name = e.getElementsByTagName("name").item(0).getTextContent();
						   String desc = e.getElementsByTagName("desc").item(0).getTextContent();
						   String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
						   // Kept for addService, which reads it when verify is pressed.
						   layoutCode = e.getElementsByTagName("layoutCode").item(0).getTextContent();
						   
						   txtViewName = (TextView) findViewById(R.id.addservice_txtViewName);
						   txtViewName.setText(name);
						   
						   txtViewDesc = (TextView) findViewById(R.id.addservice_txtViewDesc);
						   txtViewDesc.setText(desc);
						   
						   ImageView serviceImage = (ImageView) findViewById(R.id.addservice_image);
						   // The URL travels on the view's tag, since LoadImageTask is handed only
						   // the view.
						   serviceImage.setTag(imageUrl);
						   LoadImageTask loadImageTask = new LoadImageTask();
						   loadImageTask.execute(new ImageView[]{serviceImage});
							
						   // Layout 2 needs the profile before the user can verify, so the verify
						   // button stays hidden until the GET_PROFILE reply. Other layouts can
						   // verify at once.
						   if(layoutCode.equals("2")) {
								txtField1 = (EditText) findViewById(R.id.addservice_txtField1);
								txtField1.setHint(R.string.hn_no);
								txtField1.setVisibility(View.VISIBLE);
								
								// Built without a filter, unlike the other requests here.
								String msg = Utils.genRequestBody("ilertu.user-get", preferences);
								currentAction = GET_PROFILE;
								RequestTask task = new RequestTask();
								task.setListener(this);
								task.execute(new String[] { Constants.URL_GET_PROFILE, msg});
						   } else {
								if(layoutCode.equals("1")) {
									txtField1 = (EditText) findViewById(R.id.addservice_txtField1);
									txtField2 = (EditText) findViewById(R.id.addservice_txtField2);

									txtField1.setHint(R.string.policy_no);
									txtField1.setVisibility(View.VISIBLE);
									
									txtField2.setHint(R.string.plate_no);
									txtField2.setVisibility(View.VISIBLE);
								}
								btnVerify.setVisibility(View.VISIBLE);
						   }
					   }
				   } else {
					   
					   nodes = doc.getElementsByTagName("user");
					   if(nodes.getLength() > 0) {
						   // A user reply is either the profile just requested or the answer to
						   // the profile update. Only the latter sends the pending add request.
						   if(currentAction == GET_PROFILE) {
							   Element user = (Element) nodes.item(0);
							   
							   EditText txtFirstName = (EditText) findViewById(R.id.addservice_txtFirstName);
							   txtFirstName.setText(user.getElementsByTagName("given").item(0).getTextContent());
							   
							   EditText txtLastName = (EditText) findViewById(R.id.addservice_txtLastName);
							   txtLastName.setText(user.getElementsByTagName("family").item(0).getTextContent());
							   
							   EditText txtIdCard = (EditText) findViewById(R.id.addservice_txtIdCard);
							   txtIdCard.setText(user.getElementsByTagName("idCard").item(0).getTextContent());
							   
							   EditText txtMobileNo = (EditText) findViewById(R.id.addservice_txtMobileNo);
							   txtMobileNo.setText(user.getElementsByTagName("phone").item(0).getTextContent());
							   
							   String birthday = "";
							   // A profile without a birthday makes item(0) return null, so
							   // getTextContent throws. The catch leaves the field empty instead
							   // of aborting the rest of the fill.
							   try {
								   birthday = user.getElementsByTagName("birthday").item(0).getTextContent();
							   } catch(Exception ex) {
								   
							   }
							   txtBirthday.setText(birthday);
							   
							   gender = user.getElementsByTagName("gender").item(0).getTextContent();
							   
							   txtFirstName.setVisibility(View.VISIBLE);
							   txtLastName.setVisibility(View.VISIBLE);
							   txtIdCard.setVisibility(View.VISIBLE);
							   txtMobileNo.setVisibility(View.VISIBLE);
							   txtBirthday.setVisibility(View.VISIBLE);
							   
							   btnVerify.setVisibility(View.VISIBLE);
						   } else {
							   // Switching to ADD_SERVICE first routes this request's reply to the
							   // service branch.
							   currentAction = ADD_SERVICE;
								RequestTask task = new RequestTask();
								task.setListener(this);
								task.execute(new String[] { Constants.URL_ADD_SERVICE, addServiceMsg});
						   }
					   } else {
						   // Errors show errorDesc in a dismissible alert. A reply with none of
						   // the three elements is ignored.
						   nodes = doc.getElementsByTagName("error");
						   if(nodes.getLength() > 0) {
							   Element e = (Element) nodes.item(0);
							   String errorMessage = e.getElementsByTagName("errorDesc").item(0).getTextContent();
							   alertDialogBuilder = new AlertDialog.Builder(this);
							   alertDialogBuilder.setMessage(errorMessage)
							   		.setCancelable(false)
							   		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							   			public void onClick(DialogInterface dialog,int id) {
							   				dialog.cancel();
										}
							   		});
							   alert = alertDialogBuilder.create();
							   alert.show();
						   }
					   }
				   }

			   } catch (Exception e) {
			        e.printStackTrace();
			   }
		}
	}

    /**
     * Shares the value 0 with GET_SERVICE, but the two are never compared with each other.
     */
    static final int DATE_DIALOG_ID = 0;

    private int mYear;
    private int mMonth;
    private int mDay;

    // the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            // Stores the picked date, then writes it into the birthday field.
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDisplay();
            }
        };
    /**
     * The id is ignored, so each dialog created here is a date picker seeded with the stored date.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
            return new DatePickerDialog(this, mDateSetListener,
                        mYear, mMonth, mDay);
    }
    /**
     * DatePicker months start at 0, hence the +1. No zero padding is added, so 5 March 1990 (month
     * 2) shows as 5/3/1990.
     */
    private void updateDisplay() {
    	txtBirthday.setText(
            new StringBuilder()
                    // Month is 0 based so add 1
                    .append(mDay).append("/")
                    .append(mMonth + 1).append("/")
                    .append(mYear));
    }

	@Override
	protected int getLayoutId() {
		return R.layout.act_addservice;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
        mButton.setText(getString(R.string.back));
        mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

        TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
        mTextView.setText(getString(R.string.add_service));

        // The verify button starts hidden and is shown only after the service, and for layout 2
        // the profile, has loaded.
        btnVerify = TitleUtils.addTopRightButton(this, mRelativeLayout);
        btnVerify.setText(getString(R.string.verify_now));
        btnVerify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addService();
			}
		});
        btnVerify.setVisibility(View.GONE);
	}

}
