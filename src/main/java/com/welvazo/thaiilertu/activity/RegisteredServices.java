/*
 * Shows the user's registered services as a searchable list that pages through pull-to-refresh,
 * with an options menu per entry. onCreate wires the search box and starts the first doSearch,
 * which builds an XML keyword filter and sends it through a RequestTask that has this activity as
 * its listener. onRequestCompleted parses the returned XML, appends services to
 * registeredServices, rebuilds the adapter, restores the scroll position and starts image loads
 * for the new page. The shared field currentTask tells that callback whether a list reply or a
 * delete reply arrived; a delete reply reloads the list from page 0. Every fresh search resets
 * page and registeredServices together so results replace the list rather than append to it.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.RightDrawableOnTouchListener;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;
import com.welvazo.thaiilertu.dto.RegisteredService;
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

/**
 * The footer listener is attached again on every doSearch and removed when a page comes back
 * short, so loading more stops at the end of the data.
 */
public class RegisteredServices extends BaseActivity implements AsyncActivity,PullToRefresh.OnHeaderRefreshListener, PullToRefresh.OnFooterRefreshListener {
    
    private final String TAG = "RegisteredServices"; 
    /**
     * Codes stored in currentTask, because list and delete replies both arrive in the same
     * onRequestCompleted.
     */
    private static final int GET_SERVICES = 0;
    private static final int DELETE_SERVICE = 1;
    SharedPreferences preferences;
    EditText txtSearch;	
    AlertDialog mAlertDialog;
    ListView mListView;
    PullToRefresh mPullToRefreshView;
    
    RegisteredServicesAdapter adapter;    
    /**
     * Accumulates every page loaded so far; it is replaced with an empty list whenever page goes
     * back to 0.
     */
    List<RegisteredService> registeredServices;
    List<String> options;
    RegisteredService currentService;
    
    /**
     * Zero-based page index, sent to the server as lastPageNumber.
     */
    int page = 0;
    /**
     * While true, the next list reply keeps the current first visible row instead of jumping to
     * the top.
     */
    boolean firstLoad = true;
    int currentTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restore preferences
        preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
        Validator.Validate(this, preferences);
        
        
        txtSearch = (EditText) findViewById(R.id.registeredservices_txtSearch);
        
        // The same drawable serves as the clear icon and as the touch target checked by
        // RightDrawableOnTouchListener.
        final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);
        txtSearch.addTextChangedListener(new TextWatcher() {
            
            public void afterTextChanged(Editable s) {
            	if (txtSearch.getText().toString().equals("")) {
            		txtSearch.setCompoundDrawables(null,null, null, null);
            	}
            	else {
            		// setCompoundDrawables draws with the drawable's existing bounds, so the
            		// bounds are set to its intrinsic size first or the icon would not show.
            		deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
            		txtSearch.setCompoundDrawables(null,null, deleteIcon, null);
            	}
            }
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
        
        txtSearch.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only key-down is handled, so one Enter press starts one search and not a second
                // one on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_ENTER:
                        	// Page and list are reset before doSearch so the keyword results
                        	// replace earlier pages.
                        	page = 0;
                            registeredServices = new ArrayList<RegisteredService>();
                            doSearch();
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txtSearch.getWindowToken(),0);
                            // Returning true consumes Enter so the EditText does not also handle
                            // it.
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        
        // Tapping the clear icon empties the box and searches with an empty keyword, which reloads
        // the unfiltered first page.
        txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch,deleteIcon) {	            
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {                  
            	txtSearch.setText("");
            	txtSearch.setCompoundDrawables(null,null, null, null);
            	page = 0;
                registeredServices = new ArrayList<RegisteredService>();
                doSearch();
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtSearch.getWindowToken(),0);
            	return false;
            }
	    });
        
        mPullToRefreshView = (PullToRefresh) findViewById(R.id.registeredservices_mainview);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        
        // Listview
        mListView = (ListView)findViewById(R.id.lv_registeredServices);
        
        // The list must exist before the first reply appends to it; onResume also reads its size.
        registeredServices = new ArrayList<RegisteredService>();
        doSearch();
    }
    
    /**
     * Example: keyword a&b on page 2 sends
     * <keywords><serviceKeyword>a&amp;b</serviceKeyword><lastPageNumber>2</lastPageNumber></keywords>.
     */
    public void doSearch() {
    	// Attaching the footer listener again undoes an earlier removeFooterListener, so a new
    	// search can page again.
    	mPullToRefreshView.setOnFooterRefreshListener(this);
    	String filter = "<keywords>";
        // The keyword is escaped so it cannot alter the request XML
        filter += "<serviceKeyword>" + TextUtils.htmlEncode(((EditText) findViewById(R.id.registeredservices_txtSearch)).getText().toString()) + "</serviceKeyword>";
        filter += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
        
        filter += "</keywords>";
        String msg = Utils.genRequestBody("ilertu.user.services-list",preferences,filter);
		RequestTask task = new RequestTask();
		// Set before the task starts so the callback parses the reply as a list.
		currentTask = GET_SERVICES;
		task.setListener(this);
		task.execute(Constants.URL_GET_REGISTERED_SERVICES,msg);
    }
    
    public void onHeaderRefresh(PullToRefresh view) {
    	// With firstLoad true the reply keeps the first visible position instead of forcing row 0.
    	firstLoad = true;
    	page = 0;
        registeredServices = new ArrayList<RegisteredService>();
        doSearch();
        // The header is marked complete as soon as the request is started; this method does not
        // wait for the reply.
        mPullToRefreshView.onHeaderRefreshComplete();
    }
    
    public void onFooterRefresh(PullToRefresh view) {
    	// The list is not reset here, so the next page is appended to the rows already shown.
    	page = page + 1;
    	doSearch();
    	mPullToRefreshView.onFooterRefreshComplete();	
    }

    public void onRequestCompleted(String results) {
		// A null result is ignored and the list stays as it was.
		if (results != null) {  			
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			// Entity references are left unexpanded while the server reply is parsed.
			factory.setExpandEntityReferences(false);
	        try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				final Document document = builder.parse(new InputSource(new StringReader(results)));
				
				// An error element anywhere in the reply shows the alert and skips all list
				// handling.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this,document,mAlertDialog);
				}
				else {
					// Any task other than a delete is handled as a list reply.
					if (currentTask != DELETE_SERVICE) {
						NodeList nodes = document.getElementsByTagName("service");
						
						int i;
						for(i=0; i<nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							String id = e.getAttribute("id");
							// Each service needs every child element; if one is missing, item(0)
							// is null, the call throws, and the catch below drops the rest of this
							// reply.
							String name = e.getElementsByTagName("name").item(0).getTextContent();
							String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
							String status = e.getElementsByTagName("responseStatus").item(0).getTextContent();
							String permanent = e.getElementsByTagName("permanent").item(0).getTextContent();
							String phone = e.getElementsByTagName("phone").item(0).getTextContent();
							String siteUrl = e.getElementsByTagName("redirectUrl").item(0).getTextContent();
							
							RegisteredService service = new RegisteredService(id,status,permanent,name,imageUrl,phone,siteUrl);
	    					registeredServices.add(service);
						}
		    			
		    			// IF loaded data is less than 20., this list does not have more data to be loaded
		        		if (nodes.getLength() < Constants.RECORDS_PER_PAGE) {
		        			mPullToRefreshView.removeFooterListener(); 
		        		}
		        		
		        		// Read before setAdapter, which resets the scroll position of the
		        		// ListView.
		        		int currentPosition = mListView.getFirstVisiblePosition();
		
		        		if (firstLoad) {
		        			firstLoad = false;
		        		}
		        		else if (page == 0) {
		        			// a new search shows its results from the top
		        			currentPosition = 0;
		        		}
		        		else {
		        			// Example: if row 15 was first visible, the view is placed at row 17
		        			// after the next page is appended.
		        			currentPosition = currentPosition + 2;
		        		}
		    			
		    			// A new adapter is built on each reply, but it wraps the same
		    			// registeredServices list.
		    			adapter = new RegisteredServicesAdapter(this,registeredServices);
		    			mListView.setAdapter(adapter);
		    			
		    			mListView.setSelectionFromTop(currentPosition,0);
		    			
		    			// Only the rows of the newest page start image loads; with page 2 and 20
		    			// records per page this starts at index 40.
		    			for(i = page*Constants.RECORDS_PER_PAGE; i<registeredServices.size() ; i++) {
		    				registeredServices.get(i).loadImage(adapter);
		    			}
		    			
		    			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
		    		    	public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
		    		    		// Position indexes registeredServices directly, which is the list
		    		    		// the adapter shows.
		    		    		currentService = registeredServices.get(position);
		    					options = new ArrayList<String>();
		    					
		    					// The lert option is offered only for status "1", and delete only
		    					// when permanent is "false" in any case.
		    					if (currentService.getStatus().equals("1")) {
		    						options.add(getString(R.string.lert));
		    					}
		    					
		    					options.add(getString(R.string.call));
		    					options.add(getString(R.string.view_service_info));
		    					options.add(getString(R.string.goto_service_site));
		    					if (currentService.getPermanent().equalsIgnoreCase("false")) {
		    						options.add(getString(R.string.delete));
		    					}
		    					options.add(getString(R.string.cancel));

		    					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RegisteredServices.this);
		    				 
		    	    			// set title
		    					alertDialogBuilder.setTitle("Options");
		    					
		    					// Array
		    					CharSequence[] types = options.toArray(new CharSequence[options.size()]);

		    					// set dialog message
		    					alertDialogBuilder.setItems( types,new DialogInterface.OnClickListener() {
				    				public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										
										// The choice is found by comparing against the same
										// localized strings that were added to options.
										String selected = options.get(which);
										if (selected.equals(getString(R.string.lert))) {
					    		    		Intent intent = new Intent(getApplicationContext(), Lert.class);
					    		            intent.putExtra("serviceId",currentService.getId());
					    		            startActivity(intent);
										}
										else if (selected.equals(getString(R.string.call))) {
											// ACTION_CALL places the call directly instead of
											// opening the dialer, which Android allows only with
											// the CALL_PHONE permission.
											Intent intent = new Intent(Intent.ACTION_CALL);      
		    								intent.setData(Uri.parse("tel:"+currentService.getPhone()));
		    								startActivity(intent);
										}
										else if (selected.equals(getString(R.string.view_service_info))) {
											Intent intent = new Intent(getApplicationContext(), ServiceDetails.class);
					    		            intent.putExtra("serviceId",currentService.getId());
					    		            startActivity(intent);
										}
										else if (selected.equals(getString(R.string.goto_service_site))) {
											String siteUrl = currentService.getSiteUrl();
											if(!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://")) {
												siteUrl = "http://"+siteUrl;
											}
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(siteUrl));
											startActivity(intent);
										}
										else if (selected.equals(getString(R.string.delete))) {
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
															RegisteredServices.this);
		
											// set dialog message
											alertDialogBuilder
												.setMessage(R.string.confirm_delete_service)
												.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {        
														String filter = "<service id=\""+currentService.getId()+"\"/>";
														String msg = Utils.genRequestBody("ilertu.user.services-delete",preferences,filter);
														
														// Marks the pending reply as a delete, so
														// onRequestCompleted reloads the list instead of
														// parsing services.
														currentTask = DELETE_SERVICE;
														
														RequestTask task = new RequestTask();
														task.setListener(RegisteredServices.this);
														task.execute(Constants.URL_DELETE_SERVICE,msg);
													}
												})
												.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,int id) {
														dialog.dismiss();
													}
												});
		
												// create alert dialog
												mAlertDialog = alertDialogBuilder.create();
												
												// show it
												mAlertDialog.show();
										}
				    				}
		    					});

		    					// create alert dialog
		    					mAlertDialog = alertDialogBuilder.create();
		    	 
		    					// show it
		    					mAlertDialog.show();
		    		    	}
		    		    });
	    			}
	    			else {
	    				// After a delete reply without an error, the list is fetched again from
	    				// the first page.
	    				firstLoad = true;
	    				page = 0;
	    		        registeredServices = new ArrayList<RegisteredService>();
	    		        doSearch();
	    			}        			
				}
		       
	        } catch (Exception e) {
	            // Any parse, cast or missing-element failure is only logged, and the screen keeps
	            // its previous rows.
	            e.printStackTrace();
	        } 
        }
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.i(TAG,String.valueOf(registeredServices.size()));
    }
    
    @Override
    public void onPause() {
    	// The open dialog is dismissed so it does not stay attached to a window that is being
    	// paused or closed.
    	if (mAlertDialog != null) {
    		mAlertDialog.dismiss();
    	}
    	super.onPause();
    }
    
    /**
     * Caches the two child views of a row so a recycled row skips findViewById.
     */
    public class RegisteredServicesViewHolder {
		ImageView image;
		TextView name;
	}
	
	/**
	 * Displays the list it was given, not a copy, so appends to registeredServices become visible
	 * once the ListView redraws.
	 */
	public class RegisteredServicesAdapter extends BaseAdapter {	
		private LayoutInflater layoutInflater;	
		/**
		 * This initial empty list is always replaced by the constructor argument.
		 */
		private List<RegisteredService> items = new ArrayList<RegisteredService>();
		
		public RegisteredServicesAdapter(Context context, List<RegisteredService> items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public RegisteredService getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The position serves as the row id, since services carry no numeric id here.
			return position;
		}

		/**
		 * A recycled convertView is reused with its holder from the tag; only a new row is
		 * inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RegisteredService item = items.get(position);
			RegisteredServicesViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_registeredservices, null);
				holder = new RegisteredServicesViewHolder();
					
				holder.name = (TextView) convertView.findViewById(R.id.registeredservices_txtServiceName);
				holder.image = (ImageView) convertView.findViewById(R.id.registeredservices_image);

				convertView.setTag(holder);
			} else {
				holder = (RegisteredServicesViewHolder) convertView.getTag();
			}
			holder.name.setText(item.getName());
			// Rows whose image is still null show the noimg placeholder.
			if(item.getImage()!=null){
				holder.image.setImageDrawable(item.getImage());
			}else{
				holder.image.setImageResource(R.drawable.noimg);
			}
			return convertView;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_registeredservices;
	}
	
	@Override
	protected void setTitle() {
		// The header gets a Home button on the left, a centered title, and a plus button on the
		// right that opens Categories.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
	    mButton.setText(getString(R.string.home));
	    mButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            Intent intent = new Intent(RegisteredServices.this, Home.class);
	            // REORDER_TO_FRONT brings an existing Home activity forward instead of stacking a
	            // new instance.
	            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            startActivity(intent);
	        }
	    });
	    
	    TextView mTextView = TitleUtils.addCenterText(this,mRelativeLayout);
	    mTextView.setText(getString(R.string.ilert));
	    
	    ImageButton mImageButton = new ImageButton(this);
    	mImageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.u_plus));
    	mImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(RegisteredServices.this, Categories.class);
    		    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		    startActivity(intent);
            }
        });
	    
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Places the plus button at the right edge of the header, centered vertically.
    	params.addRule(RelativeLayout.CENTER_VERTICAL);
    	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	
    	mRelativeLayout.addView(mImageButton,params);
    }
}
