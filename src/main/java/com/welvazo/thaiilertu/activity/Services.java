/*
 * Lists services page by page from a server search, lets the user filter them by keyword, and
 * opens a tapped service in AddService. doSearch sends the category, the escaped keyword and the
 * current page as XML. onRequestCompleted parses the returned service elements, appends them to
 * the shared services list and rebuilds the list adapter. A new search, started by Enter or by the
 * clear icon, must reset page to 0 and replace services before calling doSearch. The footer pull
 * only increments page, so results build up across pages.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.adapter.ServicesAdapter;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.RightDrawableOnTouchListener;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;
import com.welvazo.thaiilertu.dto.Service;
import com.welvazo.thaiilertu.widget.PullToRefresh;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Services extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener {
	ListView mListView;
	/**
	 * Category filter taken from the launching intent; null means all categories, sent as an empty
	 * categoryId element and given the plain services title.
	 */
	String categoryId = null;
	
	/**
	 * All rows loaded so far across pages; each response appends to it and the adapter is rebuilt
	 * over it, so a new search must replace it first.
	 */
	List<Service> services;
	ServicesAdapter adapter;
	SharedPreferences preferences;
	PullToRefresh mPullToRefreshView;
	AlertDialog mAlertDialog;
	EditText txtSearch;
	/**
	 * Zero-based page number sent as lastPageNumber; 0 starts a new search and each footer pull
	 * adds one.
	 */
	int page = 0;
	/**
	 * True until the first response is shown, so that response keeps the list's current scroll
	 * position instead of moving it.
	 */
	boolean firstLoad = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// get parameters
		Bundle extras = getIntent().getExtras();
		// categoryId is read before super.onCreate, so it is already set if the base class's setup
		// calls setTitle, which reads it.
		if(extras !=null) {
			categoryId = extras.getString("categoryId");
		}
		super.onCreate(savedInstanceState);
		
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(this, preferences);
		
		txtSearch = (EditText) findViewById(R.id.services_txtSearch);
		// The same drawable is both the clear icon shown in the field and the touch target handed
		// to RightDrawableOnTouchListener.
		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);
		txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field has text; setBounds is needed because
				// setCompoundDrawables draws nothing for a drawable without bounds.
				if(txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				}
				else {
					deleteIcon.setBounds(0,0,deleteIcon.getIntrinsicWidth(),deleteIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, deleteIcon, null);
				}
			}
		});
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Enter starts a fresh search: page and the list are reset before doSearch so the
	            // results replace the old ones rather than append, then the soft keyboard is
	            // hidden; returning true consumes the key event.
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
	            	page = 0;
	            	services = new ArrayList<Service>();
	            	Services.this.doSearch();
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	                return true;
	            }
	            return false;
	        }
	    });
		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch, deleteIcon) {
			@Override
		    public boolean onDrawableTouch(final MotionEvent event) {
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);
				page = 0;
            	services = new ArrayList<Service>();
            	Services.this.doSearch();
            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		        return false;
		    }
		});
		
		mPullToRefreshView = (PullToRefresh) findViewById(R.id.services_mainview);
		mListView = (ListView) findViewById(R.id.lv_services);
		
		// The first load is page 0 into an empty list.
		services = new ArrayList<Service>();
		doSearch();
	}
	
	
	public void doSearch(){
		// Registering the footer listener on every search restores paging after a short page
		// switched it off in onRequestCompleted.
		mPullToRefreshView.setOnFooterRefreshListener(this);
		String msgData = "<keywords>";
		if(categoryId == null) {
			// With no category the request still carries an empty categoryId element.
			msgData += "<categoryId/>";
		}
		else {
			msgData += "<categoryId>" + categoryId + "</categoryId>";
		}
		// The keyword is HTML-encoded so characters such as < or & in the search text do not break
		// the XML body.
		msgData += "<serviceKeyword>" + TextUtils.htmlEncode(((EditText)findViewById(R.id.services_txtSearch)).getText().toString()) + "</serviceKeyword>";
		msgData += "<lastPageNumber>" + page + "</lastPageNumber>";
		msgData += "</keywords>";

		String msg = Utils.genRequestBody("ilertu.services-list", preferences, msgData);
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(new String[] { Constants.URL_GET_SERVICES, msg });
	}
	
	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored and the list stays as it was.
		if (results != null) {
			DocumentBuilderFactory dbFactory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(new StringReader(results)));
				
				// Each service element must have name, desc and imageUrl children; if one is
				// missing, item(0) is null, and the exception handler skips the rest of the
				// update, leaving the adapter unchanged.
				NodeList listOfItems = doc.getElementsByTagName("service");
			    int totalElements = listOfItems.getLength();
			    for(int i = 0; i < listOfItems.getLength(); i++) {
			    	Element servicesItem = (Element)listOfItems.item(i);
			        
			        String id = servicesItem.getAttribute("id");
			        String name = servicesItem.getElementsByTagName("name").item(0).getTextContent();
			        String desc = servicesItem.getElementsByTagName("desc").item(0).getTextContent();
			        String imageUrl = servicesItem.getElementsByTagName("imageUrl").item(0).getTextContent();
			        
			        Service service = new Service(id, name, desc, imageUrl);
			        services.add(service);
			    }
			    
			    // A page with fewer than RECORDS_PER_PAGE services is taken as the last one, so
			    // the footer pull is switched off until the next doSearch.
			    if(totalElements < Constants.RECORDS_PER_PAGE) {
			    	mPullToRefreshView.removeFooterListener();
			    }
			    // Loading synchronous
			    int currentPosition = mListView.getFirstVisiblePosition();
			    if(firstLoad) {
			    	firstLoad = false;
			    } else if(page == 0) {
			    	// a new search shows its results from the top
			    	currentPosition = 0;
			    } else {
			    	currentPosition = currentPosition + 2;
			    }
			    // A new adapter is built over the whole services list on every response, which is
			    // why the scroll position is saved and restored around it.
			    adapter = new ServicesAdapter(this, services);
				mListView.setAdapter(adapter);
				mListView.setSelectionFromTop(currentPosition, 0);
				// Loading images of the current page
				int offset = (page * Constants.RECORDS_PER_PAGE); 
				for(int i=offset; i<services.size(); i++) {
					services.get(i).loadImage(adapter);
				}
				
				// The tapped row's service id is read from its services_txtServiceId text and
				// passed to AddService as the serviceId extra.
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						TextView txtServiceId = (TextView) view.findViewById(R.id.services_txtServiceId);
						Intent myIntent = new Intent(getApplicationContext(), AddService.class);
						myIntent.putExtra("serviceId", txtServiceId.getText());
						Services.this.startActivity(myIntent);
					}
				});
			} catch (Exception e) {
				// Failures are only logged; rows appended before the failure stay in services.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// The next page is requested and the footer's refreshing state ends right after doSearch
		// returns, without waiting for onRequestCompleted.
		page++;
		doSearch();
		mPullToRefreshView.onFooterRefreshComplete();
	}
	
	
	@Override 
	public void onPause() {
		// Any open dialog is dismissed before the activity pauses, so it does not outlive the
		// window it belongs to.
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}


	@Override
	protected int getLayoutId() {
		return R.layout.act_services;
	}
	

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.ilert));
		mButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing RegisteredServices activity to the front of
				// the task instead of starting another; the Categories button below does the same.
				Intent myIntent = new Intent(Services.this, RegisteredServices.class);
            	myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            	Services.this.startActivity(myIntent);
			}
		});
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		// A non-empty categoryId gives the category title; null or empty gives the general
		// services title.
		if(categoryId != null && !categoryId.equals("")) {
			mTextView.setText(getString(R.string.cat_services));
		}
		else {
			mTextView.setText(getString(R.string.services));
		}
		
		Button btnServices = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnServices.setText(getString(R.string.categories));
		btnServices.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Services.this, Categories.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    	Services.this.startActivity(myIntent);
			}
		});
	}
}
