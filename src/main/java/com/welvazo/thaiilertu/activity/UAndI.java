/*
 * Shows a paged list of alerts for one of two directions, "in" or "out", which the user picks with
 * two buttons. getLerts wraps the direction and page number in an XML filter and sends it with
 * RequestTask; onRequestCompleted parses the XML reply into Alert objects and appends them to the
 * shared lerts list, which LertsAdapter reads directly. Pulling the footer increments page and
 * asks for the next batch, and a batch shorter than a full page removes the footer listener. Each
 * Alert loads its two images in background tasks and refreshes the adapter when one arrives.
 * Tapping a row opens LertDetails with that alert's id and the current direction.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;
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

public class UAndI extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener{
	/**
	 * The two direction values sent as the direction element of the request filter; the chosen one
	 * is kept in type.
	 */
	private final String GET_U = "in";
	private final String GET_I = "out";
	Button btnU;
	Button btnI;
	
	ListView mListView;
	AlertDialog mAlertDialog;
	PullToRefresh mPullToRefreshView;
	LertsAdapter adapter;
	
	/**
	 * Current direction, sent with every page request and passed to LertDetails when a row is
	 * tapped.
	 */
	String type;
	/**
	 * Backing list for LertsAdapter, which reads this field rather than a copy, so replacing the
	 * list changes what the adapter shows.
	 */
	List<Alert> lerts;
	/**
	 * Zero-based page number sent as lastPageNumber; when it is 0, the response builds a new
	 * adapter instead of appending to the old one.
	 */
	int page = 0;
	/**
	 * Only the first response keeps the first visible row unchanged; each later append shifts the
	 * scroll position by two rows.
	 */
	boolean firstLoad = true;
	
	Alert currentGroup;
	
	SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		Validator.Validate(this, preferences);
		
		btnU = (Button) findViewById(R.id.uandi_btnU);
		btnI = (Button) findViewById(R.id.uandi_btnI);
		lerts = new ArrayList<Alert>();
		mPullToRefreshView = (PullToRefresh) findViewById(R.id.uandi_mainview);
		mListView = (ListView) findViewById(R.id.lv_uandilerts);
		
		// Starts on the "in" direction without changing either button's state, so their initial
		// look comes from the layout.
		type = GET_U;
		getLerts();
	}
	
	/**
	 * Switches to the "in" list: the list field is replaced before notifying, so the adapter
	 * empties at once, and the "in" button is disabled to mark it as the active tab.
	 */
	public void getU(View view){
		lerts = new ArrayList<Alert>();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		page = 0;
		type = GET_U;
		btnU.setEnabled(false);
		btnU.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_inactive));
		btnI.setEnabled(true);
		btnI.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
		getLerts();
	}
	
	/**
	 * Mirror of getU for the "out" direction, with the button states swapped.
	 */
	public void getI(View view){
		lerts = new ArrayList<Alert>();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		page = 0;
		type = GET_I;
		btnU.setEnabled(true);
		btnU.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg));
		btnI.setEnabled(false);
		btnI.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_inactive));
		getLerts();
	}
	
	public void getLerts(){
		// The listener is set again on every request because onRequestCompleted removes it after a
		// short batch; switching direction therefore turns paging back on.
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		// With type "in" and page 2 the filter becomes
		// <keywords><direction>in</direction><lastPageNumber>2</lastPageNumber></keywords>.
		String filter = "<keywords>";
			filter += "<direction>" + type + "</direction>";
			filter += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
		filter += "</keywords>";
		
		String msg = Utils.genRequestBody("ilertu.lerts-list", preferences, filter);
		
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_LERTS, msg);
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null reply is ignored, so the list and the page counter stay as they were.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));
				// The reply is treated as an error only when it has both an error and an errorDesc
				// element; otherwise it is read as a list of lert elements.
				if(document.getElementsByTagName("error").getLength() > 0 && document.getElementsByTagName("errorDesc").getLength() > 0) {
		        	Utils.alertError(this, document, mAlertDialog);
				} else {
					NodeList nodes = document.getElementsByTagName("lert");
					
					for (int i = 0; i < nodes.getLength(); i++) {
						Element e = (Element) nodes.item(i);
			        	String id = e.getAttribute("id");
						String note = Utils.getNodeValue(e, "note");
						String imageUrl = Utils.getNodeValue(e, "imageUrl");
						// Unlike note and imageUrl, these fields are read through item(0)
						// directly, so a missing element throws, and the catch below drops the
						// rest of the response, including the adapter update, while entries added
						// so far stay in lerts.
						String sharedDatetime = e.getElementsByTagName("shareDateTime").item(0).getTextContent();
						
						Element user = (Element) e.getElementsByTagName("user").item(0);
							String firstname = user.getElementsByTagName("given").item(0).getTextContent();
							String lastname = user.getElementsByTagName("family").item(0).getTextContent();
							String username = firstname + " " + lastname;
							String userImage = Utils.getNodeValue(user, "imageUrl");
						
						Element location = (Element) e.getElementsByTagName("location").item(0);
							// A non-numeric coordinate throws NumberFormatException and ends
							// processing in the same way.
							double latitude = Double.parseDouble(location.getElementsByTagName("latitude").item(0).getTextContent());
							double longitude = Double.parseDouble(location.getElementsByTagName("longitude").item(0).getTextContent());
						
						Alert lert = new Alert(id, note, imageUrl, sharedDatetime, username, userImage, latitude, longitude);
						lerts.add(lert);
					}
					
					// A batch shorter than RECORDS_PER_PAGE marks the last page, so footer paging
					// stops; a batch that exactly fills a page keeps it on, and the next pull may
					// return nothing.
					if(nodes.getLength() < Constants.RECORDS_PER_PAGE) {
						// remove listener
						mPullToRefreshView.removeFooterListener();
					}
				
					// After the first response, the list scrolls to two rows past the row that was
					// first visible; on page 0 the position is reset to the top below.
					int currentPosition = mListView.getFirstVisiblePosition();
					if(firstLoad) {
						firstLoad = false;
					} else {
						currentPosition = currentPosition + 2;
					}
					
					// Page 0 means a fresh list after start-up or a direction switch, so a new
					// adapter is attached; later pages only notify the existing one.
					if(page == 0) {
						adapter = new LertsAdapter(this);
						mListView.setAdapter(adapter);
						currentPosition = 0;
					} else {
						adapter.notifyDataSetChanged();
					}
					mListView.setSelectionFromTop(currentPosition, 0);
					
					// Loads images only for the new batch: on page 2 it starts at index 2 *
					// RECORDS_PER_PAGE, which matches because paging stops after any short batch,
					// so every earlier page was full.
					for (int i=page*Constants.RECORDS_PER_PAGE; i < lerts.size(); i++) {
						lerts.get(i).loadImage(adapter);
					}
					
					// The click listener is set again on each response; it reads lerts and type at
					// click time, so it follows the current list and direction.
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> av, View item, int position, long id) {
							String lertId = lerts.get(position).getId();
							Intent intent = new Intent(UAndI.this, LertDetails.class);
							intent.putExtra("lertId", lertId);
							intent.putExtra("type", type);
							startActivity(intent);
						}
					});
				}
			} catch (Exception e) {
				// Parse or field errors are only printed; no message is shown to the user.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// The page counter advances before the request is sent, and the footer is marked complete
		// at once without waiting for the reply.
		page++;
		getLerts();
		mPullToRefreshView.onFooterRefreshComplete();
	}
	
	@Override
	public void onPause() {
        // Dismisses any error dialog that is still showing before the activity pauses.
        if (mAlertDialog != null) {
        	mAlertDialog.dismiss();
        }
        
		super.onPause();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.act_uandi;
	};
	
	/**
	 * Builds the header: a left button that finishes this screen and brings Home forward, the
	 * screen title, and a right button that opens Lert.
	 */
	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		
		Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		btnBack.setText(getString(R.string.home));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent intent = new Intent(UAndI.this, Home.class);
				// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing Home instance to the front
				// instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);		
			}
		});
		
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.uandi));

		Button btnLert = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnLert.setText(getString(R.string.lert));
		btnLert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UAndI.this, Lert.class);
				// Opens Lert with an empty serviceId and the title string of this screen as
				// redirectTo.
				intent.putExtra("serviceId", "");
				intent.putExtra("redirectTo", getString(R.string.uandi));
				startActivity(intent);
			}
		});
	};
	
	/**
	 * Adapter over the outer lerts field; its count and items always follow whatever list that
	 * field holds at the moment.
	 */
	public class LertsAdapter extends BaseAdapter{

		private LayoutInflater layoutInflater;
		
		public LertsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lerts.size();
		}

		@Override
		public Alert getItem(int position) {
			return lerts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so an id is not stable across a list replacement.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Alert item = lerts.get(position);
			LertsViewHolder holder;
			
			// Inflates a row only when nothing can be recycled and caches its child views in the
			// tag, so recycled rows skip the findViewById calls.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_uandilerts, null);
				holder = new LertsViewHolder();
				
				holder.imageUser = (ImageView) convertView.findViewById(R.id.uandilerts_imageUser);
				holder.name = (TextView) convertView.findViewById(R.id.uandilerts_txtName);
				holder.date = (TextView) convertView.findViewById(R.id.uandilerts_txtDate);
				holder.note = (TextView) convertView.findViewById(R.id.uandilerts_txtNote);
				holder.imageLert = (ImageView) convertView.findViewById(R.id.uandilerts_imageLert);

				convertView.setTag(holder);
			} else {
				holder = (LertsViewHolder) convertView.getTag();
			}
			// Images may still be loading; the placeholder shows until ImageLoadTask stores a
			// drawable and notifies the adapter, which redraws the row.
			if (item.getLertImage() != null) {
				holder.imageLert.setImageDrawable(item.getLertImage());
			} else {
				holder.imageLert.setImageResource(R.drawable.noimg);
			}

			if (item.getUserImage() != null) {
				holder.imageUser.setImageDrawable(item.getUserImage());
			} else {
				holder.imageUser.setImageResource(R.drawable.noimg);
			}

			holder.name.setText(item.getUsername());
			holder.date.setText(item.getSharedDatetime());
			holder.note.setText(item.getNote());
			
			return convertView;
		}
	}
	
	/**
	 * Cached child views of one list row, kept in the row's tag.
	 */
	public class LertsViewHolder {
		ImageView imageUser;
		TextView name;
		TextView date;
		TextView note;
		ImageView imageLert;
	}
	
	/**
	 * One list entry with its text fields, coordinates and the images loaded for it; only the text
	 * fields and coordinates go into a Parcel, not the drawables or the adapter.
	 */
	public class Alert implements Parcelable {
		/**
		 * Passed as the second task argument to tell the finished task which image field to fill.
		 */
		private final String LOAD_LERT_IMAGE = "0";
		private final String LOAD_USER_IMAGE = "1";
		
		private String id;
		private String note;
		private String lertImageUrl;
		private String sharedDatetime;
		private String username;
		private String userImageUrl;
		private double latitude;
		private double longitude;
		
		private Drawable lertImage;
		private Drawable userImage;
		private LertsAdapter adapter;
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them; changing one requires the
		 * same change in the other.
		 */
		private Alert(Parcel in) {	
			id = in.readString();
			note = in.readString();
			lertImageUrl = in.readString();
			sharedDatetime = in.readString();
			username = in.readString();
			userImageUrl = in.readString();
			latitude = in.readDouble();
			longitude = in.readDouble();
		}
		
		public Alert(String id, String note, String lertImageUrl, String sharedDatetime, String username, String userImageUrl, double latitude, double longitude){
			this.id = id;
			this.note = note;
			this.lertImageUrl = lertImageUrl;
			this.sharedDatetime = sharedDatetime;
			this.username = username;
			this.userImageUrl = userImageUrl;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(note);
			dest.writeString(lertImageUrl);
			dest.writeString(sharedDatetime);
			dest.writeString(username);
			dest.writeString(userImageUrl);
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
		}
		
		/**
		 * Keeps the adapter so finished loads can refresh the list, then starts up to two tasks; a
		 * null or empty URL starts none, leaving the placeholder.
		 */
		public void loadImage(LertsAdapter adapter) {
			this.adapter = adapter;
			if (this.lertImageUrl != null && !this.lertImageUrl.equals("")) {
				new ImageLoadTask().execute(this.lertImageUrl, LOAD_LERT_IMAGE);
			}
			if (this.userImageUrl != null && !this.userImageUrl.equals("")) {
				new ImageLoadTask().execute(this.userImageUrl, LOAD_USER_IMAGE);
			}
		}
		
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
		
		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}
		
		public String getLertImageUrl() {
			return lertImageUrl;
		}

		public void setLertImageUrl(String lertImage) {
			this.lertImageUrl = lertImage;
		}

		public String getSharedDatetime() {
			return sharedDatetime;
		}

		public void setSharedDatetime(String sharedDateTime) {
			this.sharedDatetime = sharedDateTime;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getUserImageUrl() {
			return userImageUrl;
		}

		public void setUserImageUrl(String userImage) {
			this.userImageUrl = userImage;
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public Drawable getLertImage() {
			return lertImage;
		}

		public void setLertImage(Drawable lertImage) {
			this.lertImage = lertImage;
		}

		public Drawable getUserImage() {
			return userImage;
		}

		public void setUserImage(Drawable userImage) {
			this.userImage = userImage;
		}

		public LertsAdapter getAdapter() {
			return adapter;
		}

		public void setAdapter(LertsAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Downloads one image off the main thread and stores it in the enclosing Alert on
		 * completion.
		 */
		private class ImageLoadTask extends AsyncTask<String, String, Drawable> {
			/**
			 * Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
			 * background work has finished.
			 */
			String flag = "";

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Drawable doInBackground(String... param) {
				Drawable drawable = null;
				try {
					drawable = Utils.getDrawableFromURL(param[0]); // URL
					// The flag is stored only after a successful download; on an exception it
					// stays empty and the null result makes onPostExecute do nothing.
					flag = param[1]; // FLAG
				} catch (Exception e) {
					e.printStackTrace();
				}
				return drawable;
			}

			@Override
			protected void onProgressUpdate(String... progress) {
				
			}

			@Override
			protected void onPostExecute(Drawable result) {
				if (result != null) {
					// Any flag other than the lert-image flag fills the user image.
					if (flag.equals(LOAD_LERT_IMAGE)) {
						lertImage = result;
					} else {
						userImage = result;
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		/**
		 * Builds Alert objects from a Parcel through the private constructor, or empty arrays of
		 * the requested size.
		 */
		public final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {

	        @Override
	        public Alert createFromParcel(Parcel in) {
	            return new Alert(in);
	        }

	        @Override
	        public Alert[] newArray(int size) {
	            return new Alert[size];
	        }
	    };
	}
}
