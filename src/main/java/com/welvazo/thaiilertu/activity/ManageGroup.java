/*
 * Screen for creating a new friend group or editing an existing one, chosen by whether a groupId
 * extra was supplied. An edit first loads the group, seeds its members as selected at the head of
 * the friend list, then pages in the remaining friends; a search restarts paging from page 0 with
 * the same selected members kept on top. Every server call goes through RequestTask and comes back
 * to onRequestCompleted, which picks its parsing branch from currentTask. The Done button sends
 * either an add or an update carrying every selected friend id.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class ManageGroup extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener {

	SharedPreferences preferences;
	EditText txtSearch;
	PullToRefresh mPullToRefreshView;
	ListView mListView;
	AlertDialog mAlertDialog;
	FriendsAdapter adapter;
	EditText txtGroupName;
	/**
	 * Rows shown by FriendsAdapter; after each reset its head holds the selected friends, and
	 * later pages are appended after them.
	 */
	List<Friend> friends;
	List<Friend> selectedFriends;
	/**
	 * Ids of selected friends, kept in step with selectedFriends so fetched pages can skip friends
	 * already listed as selected.
	 */
	List<String> selectedIds;
	/**
	 * Set just before each request starts, so a response is parsed according to the most recently
	 * started request.
	 */
	private int currentTask;
	private final int GET_GROUP = 0;
	private final int GET_FRIENDS = 1;
	private final int SAVE_GROUP = 2;
	/**
	 * Page number sent as lastPageNumber; 0 means a fresh list and a new adapter.
	 */
	int page = 0;
	boolean firstLoad = true;
	/**
	 * Filled only from the intent extras in setTitle; empty means a new group is being added.
	 */
	private String groupId = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(this, preferences);
		txtGroupName = (EditText) findViewById(R.id.addgroup_txtName);
		txtSearch = (EditText) findViewById(R.id.addgroup_txtSearch);
		selectedIds = new ArrayList<String>();
		selectedFriends = new ArrayList<Friend>();
		friends = new ArrayList<Friend>();
		
		// One drawable shared by the text watcher and the touch listener, so the clear icon that
		// is drawn is the same one whose touches are detected.
		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);
		
		txtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {				
				// Shows the clear icon only while the search box has text.
				if (txtSearch.getText().toString().equals(""))
			        // remove clear button
			        txtSearch.setCompoundDrawables(null, null, null, null);
				else
				{
					// add clear button
					deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
			        txtSearch.setCompoundDrawables(null, null, deleteIcon, null);
				}
			}
		});
		
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps the matching key-up of one Enter press from
				// starting a second search.
				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// Resets to page 0 with only the selected friends, so the fresh search results
					// are appended after them.
					page = 0;
			    	friends.clear();
			    	friends.addAll(selectedFriends);
			    	if (adapter != null)
			    		adapter.notifyDataSetChanged();
					getFriends();
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
						return true;
				}
				return false;
			}
		});

		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch, deleteIcon) {
		    @Override
		    public boolean onDrawableTouch(final MotionEvent event) {
		    	// Clearing the text runs the same reset and reload as an Enter search, now with an
		    	// empty keyword.
		    	txtSearch.setText("");
		    	txtSearch.setCompoundDrawables(null, null, null, null);
		    	page = 0;
		    	friends.clear();
		    	friends.addAll(selectedFriends);
		    	if (adapter != null)
		    		adapter.notifyDataSetChanged();
				getFriends();
				InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		        return false;
		    }

		});
		
		mPullToRefreshView = (PullToRefresh) findViewById(R.id.addgroup_mainview);
		mListView = (ListView ) findViewById(R.id.lv_friends);
		
		// The choice depends on setTitle having already filled groupId; with it still empty, the
		// friend list loads with no group.
		if (!groupId.equals(""))
			getGroup(groupId);
		else
			getFriends();

	}
	
	public void getGroup(String groupId) {
		// The group id is placed into the XML attribute as given, with no encoding.
		String filter = "<group id=\"" + groupId + "\"/>";
		String msg = Utils.genRequestBody("ilertu.user.friendgroups-get", preferences, filter);

		currentTask = GET_GROUP;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_GROUP, msg);
	}
	
	public void saveGroup() {
		String idFilter = "";
		String requestType = "ilertu.user.friendgroups-add";
		String url = Constants.URL_ADD_GROUP;
		// A non-empty groupId turns the add into an update, changing the request type and URL and
		// adding an id attribute to the group element.
		if (!groupId.equals(""))
		{
			idFilter = " id=\"" + groupId + "\"";
			requestType = "ilertu.user.friendgroups-update";
			url = Constants.URL_UPDATE_GROUP;
		}
		
		String filter = "<group" + idFilter + ">";
		// The group name is HTML-encoded so markup characters cannot break the XML body; friend
		// ids below are inserted unencoded.
		filter += "<name>" + TextUtils.htmlEncode(txtGroupName.getText().toString()) + "</name>";
		filter += "<friends>";
		
		for (Friend friend : selectedFriends)
		{
			filter += "<friend id=\"" + friend.getId() + "\"/>";
		}
		
		filter += "</friends>";
		filter += "</group>";
		String msg = Utils.genRequestBody(requestType, preferences, filter);

		currentTask = SAVE_GROUP;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(url, msg);
	}	

	public void getFriends() {
		// Reattached on every fetch because a short page removes the footer listener in
		// onRequestCompleted.
		mPullToRefreshView.setOnFooterRefreshListener(this);
		String filter = "<keywords>";
		filter += "<friendKeyword>" + TextUtils.htmlEncode(txtSearch.getText().toString()) + "</friendKeyword>";
		filter += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
		filter += "</keywords>";
		String msg = Utils.genRequestBody("ilertu.user.friends-list", preferences, filter);

		currentTask = GET_FRIENDS;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_FRIENDS, msg);
	}
	
	@Override
	public void onRequestCompleted(String results) {
		// A null result is ignored with no message; a response containing any error element is
		// shown through alertError and nothing else is changed.
		if (results != null) {
			DocumentBuilderFactory dbf = Utils.newDocumentBuilderFactory();
			Element e;
			try {
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(results)));
				if (doc.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(ManageGroup.this, doc, mAlertDialog);
				}
				else
				{
					switch (currentTask) {
					
					case GET_GROUP:
						// Only the first group element is read; each friend element in the
						// document becomes a selected Friend in all three selection collections,
						// and the friend list is requested afterwards.
						NodeList nodes = doc.getElementsByTagName("group");
						if (nodes.getLength() > 0)
						{
							Element group = (Element) nodes.item(0);
							txtGroupName.setText(group.getElementsByTagName("name").item(0).getTextContent());
							nodes = doc.getElementsByTagName("friend");
							for (int i = 0; i < nodes.getLength(); i ++)
							{
								e = (Element) nodes.item(i);
								String id = e.getAttribute("id");
								String name = e.getElementsByTagName("name").item(0).getTextContent();
			        			String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
			        			Friend friend = new Friend(id, name, imageUrl, true);
			        			selectedFriends.add(friend);
			        			friends.add(friend);
			        			selectedIds.add(id);
							}
							getFriends();
						}
						else
						{
							Utils.alertError(ManageGroup.this, doc, mAlertDialog);
						}
						break;
						
					case GET_FRIENDS:
						nodes = doc.getElementsByTagName("friend");			        
			        	for (int i = 0; i < nodes.getLength(); i ++)
						{
			        		e = (Element) nodes.item(i);
			        		String id = e.getAttribute("id");
			        		String name = e.getElementsByTagName("name").item(0).getTextContent();
			        		String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
			        		Friend friend = new Friend(id, name, imageUrl, false);
			        		// Friends already present as selected members are skipped, so a member
			        		// never appears twice in the list.
			        		if (!selectedIds.contains(friend.getId()))
			        			friends.add(friend);
						}
			        	// a short page means there is nothing more to load
			        	if (nodes.getLength() < Constants.RECORDS_PER_PAGE)
			        		mPullToRefreshView.removeFooterListener();
			        	
			        	// Keeps the scroll position across appended pages; every response after
			        	// the first moves two rows past the first visible row, while page 0 always
			        	// jumps back to the top.
			        	int currentPosition = mListView.getFirstVisiblePosition();
			        	
			        	if (!firstLoad)
			        		currentPosition += 2;
			        	else
			        		firstLoad = false;
			        	
						// A new adapter is created only for page 0; later pages only notify the
						// existing one, which reads the same friends list.
						if (page == 0) {
							adapter = new FriendsAdapter(ManageGroup.this);
							mListView.setAdapter(adapter);
							currentPosition = 0;
						}
						else
							adapter.notifyDataSetChanged();
						mListView.setSelectionFromTop(currentPosition, 0);
						// Starts at page times RECORDS_PER_PAGE so earlier rows are not loaded
						// again; with 20 records per page, page 2 starts at index 40.
						for (int i = page * Constants.RECORDS_PER_PAGE; i < friends.size(); i ++)
						{
							friends.get(i).loadImage(adapter);
						}
						
						// Clicking a row flips the checkbox and updates the friend and both
						// selection collections, deciding the direction from the checkbox state
						// before the toggle.
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				                	CheckBox cb = (CheckBox) view.findViewById(R.id.friends_cb);
				                	Friend friend = friends.get(position);
				                	if (cb.isChecked())
				                	{
				                		friend.setSelected(false);
				                		selectedFriends.remove(friend);
				                		selectedIds.remove(friend.getId());
				                	}
				                	else
				                	{
				                		friend.setSelected(true);
				                		selectedFriends.add(friend);	                		
				                		selectedIds.add(friend.getId());
				                	}
				                	cb.toggle();
				                }				        	
						});
						break;
						
					// After a successful save the groups screen is opened; this activity is not
					// finished here.
					case SAVE_GROUP:
						Intent intent = new Intent(ManageGroup.this, Groups.class);
		                startActivity(intent);
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public void onPause() {
		// Dismisses any error dialog so it does not stay attached to a paused activity.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// Asks for the next page; the pull indicator is closed at once, before the response
		// arrives.
		page++;
		getFriends();
		mPullToRefreshView.onFooterRefreshComplete();
	}
	
	/**
	 * One row of the list: a friend id, name, image URL, the downloaded image once ready, and the
	 * selection flag that the checkbox shows.
	 */
	public class Friend {
		
		
		private String id;
		private String name;
		private String imgUrl;
		private Drawable image;
		private FriendsAdapter adapter;
		private boolean selected;
		
		public Friend(String id, String name, String imgUrl, boolean selected) {
			this.id = id;
			this.name = name;
			this.imgUrl = imgUrl;
			this.selected = selected;
			this.image = null;
		}
		
		public String getId() {
			return id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getImgUrl() {
			return imgUrl;
		}
		
		public void setImgUrl(String imgUrl) {
			this.imgUrl = imgUrl;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		
		public Drawable getImage() {
			return image;
		}

		public FriendsAdapter getFriendsAdapter() {
			return adapter;
		}

		public void setFriendsAdapter(FriendsAdapter adapter) {
			this.adapter = adapter;
		}
		
		/**
		 * Remembers the adapter so the row can be redrawn after its image downloads; an empty or
		 * null URL keeps the placeholder image.
		 */
		public void loadImage(FriendsAdapter adapter) {
			this.adapter = adapter;
			if ((imgUrl != null) && (!imgUrl.equals("")))
				new ImageLoadTask().execute(imgUrl);
		}
		
		/**
		 * Downloads the image on a background thread and stores it on the UI thread in
		 * onPostExecute.
		 */
		private class ImageLoadTask extends AsyncTask<String, String, Drawable> {


			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Drawable doInBackground(String... param) {
				Drawable d = null;
				try
				{
					// Any download failure is caught and leaves the result null.
					d = Utils.getDrawableFromURL(param[0]);	
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return d;
			}

			@Override
			protected void onProgressUpdate(String... text) {

			}

			@Override
			protected void onPostExecute(Drawable result) {
				// A null result leaves image null, so getView keeps showing the noimg placeholder.
				if (result != null)
				{
					image = result;
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the activity's friends list directly, so changes to it show up after
	 * notifyDataSetChanged without copying.
	 */
	public class FriendsAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public FriendsAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Friend getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendsViewHolder holder;
			Friend item = friends.get(position);

			// Recycled rows reuse their holder, so each bind must reset the name, checkbox, click
			// listener and image for the current position.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_friends, null);
				holder = new FriendsViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.friends_txtName);
				holder.image = (ImageView) convertView.findViewById(R.id.friends_image);
				holder.cb = (CheckBox) convertView.findViewById(R.id.friends_cb);
				convertView.setTag(holder);
			} else {
				holder = (FriendsViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getName());
			holder.cb.setChecked(friends.get(position).isSelected());

			// Tapping the checkbox itself changes the selection from the friend's flag, while the
			// checkbox has already toggled its own state.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
                	Friend friend = friends.get(position);
                	if (friend.isSelected())
                	{
                		friend.setSelected(false);
                		selectedFriends.remove(friend);
                		selectedIds.remove(friend.getId());
                	}
                	else
                	{
                		friend.setSelected(true);
                		selectedFriends.add(friend);	                		
                		selectedIds.add(friend.getId());
                	}
				}
			});
			
			if (item.getImage() != null)
				holder.image.setImageDrawable(item.getImage());
			else
				holder.image.setImageResource(R.drawable.noimg);

			return convertView;
		}
	}

	/**
	 * Caches the row's child views in the view tag so getView avoids repeated findViewById calls.
	 */
	public class FriendsViewHolder {
		TextView name;
		ImageView image;
		CheckBox cb;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_managegroup;
	}

	@Override
	protected void setTitle() {
		// Reads groupId here, which decides both the title and, later, add versus update.
		Bundle extra = getIntent().getExtras();
		if (extra != null)
		{
			groupId = extra.getString("groupId");
		}
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);

		// Add a back button
		Button btnBack = TitleUtils.addTopLeftButton(ManageGroup.this, mRelativeLayout);
		btnBack.setText(getString(R.string.back));
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Add a title
		TextView mTextView = TitleUtils.addCenterText(ManageGroup.this, mRelativeLayout);
		// An empty groupId shows the add title, otherwise the edit title.
		if (groupId.equals(""))
			mTextView.setText(getString(R.string.add_group));
		else
			mTextView.setText(getString(R.string.edit_group));

		// Add a right button
		Button btnDone = TitleUtils.addTopRightButton(ManageGroup.this, mRelativeLayout);
		btnDone.setText(getString(R.string.done));
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Done sends the group with the current name and selected friends.
				saveGroup();
			}
		});
		
	}
}
