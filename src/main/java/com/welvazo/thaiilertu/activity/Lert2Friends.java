/*
 * Lets the user pick friends to share with, or tick a box to share with all of them, and returns
 * the choice to the calling activity. Friends passed in through the intent are pinned at the top
 * of the list. Further friends are fetched page by page from the server as XML by doSearch, and
 * onRequestCompleted parses the reply into the shared friends list that FriendsAdapter draws. Row
 * clicks and checkbox clicks both update selectingFriends, which the Done button sends back.
 */
package com.welvazo.thaiilertu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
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
import com.welvazo.thaiilertu.dto.Friend;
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

public class Lert2Friends extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener{

	/**
	 * Zero-based page index sent as lastPageNumber; it is reset to 0 on every new search and
	 * raised by a footer pull.
	 */
	int page = 0;
	SharedPreferences preferences;
	FriendsAdapter adapter;
	
	/**
	 * Current selection, changed by row and checkbox clicks and returned as "selectedFriends" on
	 * Done.
	 */
	ArrayList<Friend> selectingFriends;
	List<Friend> friends;
	/**
	 * Friends passed in at start; they head every fresh list. selectedIds holds their ids so
	 * server results do not list them twice.
	 */
	List<Friend> selectedFriends;
	List<String> selectedIds; 
	boolean shareToAllFriends;
	/**
	 * Tells onRequestCompleted not to shift the scroll position on the first reply.
	 */
	boolean firstLoad = true;
	PullToRefresh mPullToRefreshView;
	ListView mListView;
	EditText txtSearch;
	CheckBox cbShareToAllFriends;
	LinearLayout searchPanel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(this, preferences);
		
		txtSearch = (EditText)findViewById(R.id.lert2friends_txtSearch);
		cbShareToAllFriends = (CheckBox)findViewById(R.id.lert2friends_cbShareToAllFriends);
		searchPanel = (LinearLayout)findViewById(R.id.lert2friends_searchPanel);
		Bundle bundle = getIntent().getExtras();
		shareToAllFriends = bundle.getBoolean("shareToAllFriends");
		// In this branch any passed-in selection is dropped and the list starts with nothing
		// selected.
		if(shareToAllFriends)
		{
			selectingFriends = new ArrayList<Friend>();
		}
		else
		{
			cbShareToAllFriends.setChecked(false);
			searchPanel.setVisibility(LinearLayout.VISIBLE);
			selectingFriends = bundle.getParcelableArrayList("selectedFriends");
			if(selectingFriends == null)
			{
				selectingFriends = new ArrayList<Friend>();
			}
		}
		selectedIds = new ArrayList<String>();
		for(Friend friend : selectingFriends)
		{
			selectedIds.add(friend.getId());
		}
		selectedFriends = new ArrayList<Friend>();
		selectedFriends.addAll(selectingFriends);
		
		friends = new ArrayList<Friend>();
		
		// selected friends are listed first
		friends.addAll(selectedFriends);
		cbShareToAllFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cbShareToAllFriends.isChecked())
				{
					searchPanel.setVisibility(LinearLayout.GONE);
				}
				else {
					searchPanel.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
		
		// search Friend
		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);
		txtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {
                    if(txtSearch.getText().toString().equals("")){
                            // Remove the icon
                            txtSearch.setCompoundDrawables(null, null, null, null);
                    }else {
                            // Add the clear icon
                    		deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
                            txtSearch.setCompoundDrawables(null, null, deleteIcon, null );
                    }
            }
    	});
		
		// Enter starts a new search: page 0, a list holding only the pinned friends, an adapter
		// refresh so the old rows disappear at once, then the request and hiding the keyboard.
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					page = 0;
					friends = new ArrayList<Friend>();
					friends.addAll(selectedFriends);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					doSearch();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
					result = true;
				}
				return result;
			}
		});
		
		// Tapping the clear icon empties the keyword and runs the same reset as Enter, so the full
		// unfiltered list is fetched again from page 0.
		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch, deleteIcon) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                    txtSearch.setText("");
                    txtSearch.setCompoundDrawables(null, null, null, null);
                    
                    // reset & search item
                    page = 0;
                    friends = new ArrayList<Friend>();
					friends.addAll(selectedFriends);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					doSearch();
					
					// hide soft key
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                    return false;
            }
		});

        mPullToRefreshView = (PullToRefresh) findViewById(R.id.lert2friends_mainview);
        mListView = (ListView) findViewById(R.id.lv_friends);
        
        doSearch();
    }
	
	public void doSearch()
	{
		// Registered on every search because onRequestCompleted removes the footer listener when a
		// reply holds less than a full page.
		mPullToRefreshView.setOnFooterRefreshListener(this);
		
		// The keyword is HTML-encoded so characters such as < or & cannot break the XML body.
		String body = "<keywords>";
		body += "<friendKeyword>" + TextUtils.htmlEncode(txtSearch.getText().toString()) + "</friendKeyword>";
		body += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
		body += "</keywords>";
		body = Utils.genRequestBody("ilertu.user.friends-list", preferences, body);
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_FRIENDS, body);
	}

	/**
	 * Flips the checkbox and the search panel together, hiding the panel while sharing with all
	 * friends.
	 */
	public void shareToAllFriends(View v)
	{	
		if(cbShareToAllFriends.isChecked())
		{
			cbShareToAllFriends.setChecked(false);
			searchPanel.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			cbShareToAllFriends.setChecked(true);
			searchPanel.setVisibility(LinearLayout.GONE);
		}
		
	}
	
	/**
	 * Cached row views, stored in each recycled row's tag by FriendsViewHolder's adapter so
	 * findViewById runs once per row.
	 */
	public class FriendsViewHolder
	{
		TextView name;
		ImageView image;
		CheckBox cb;
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null reply leaves the list and the paging state untouched.
		if(results == null)
		{
			return;
		}
		
		Friend friend = null;
		
		DocumentBuilderFactory dbf = Utils.newDocumentBuilderFactory();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(results));
			Document doc = db.parse(is);
			
			NodeList friendList = doc.getElementsByTagName("friend");
			for(int i=0; i<friendList.getLength(); i++)
			{
				Element friendElement = (Element)friendList.item(i);
				String id = friendElement.getAttribute("id");
				String name = friendElement.getElementsByTagName("name").item(0).getTextContent();
				String imageUrl = friendElement.getElementsByTagName("imageUrl").item(0).getTextContent();
				friend = new Friend(id, name, imageUrl);
				// Pinned friends are skipped; the others start ticked only if selectingFriends
				// already contains them.
				if(!selectedIds.contains(friend.getId()))
				{
					friend.setSelected(selectingFriends.contains(friend));
					friends.add(friend);
				}
			}
			// A short page means there is nothing more to load, so pulling the footer stops
			// fetching.
			if(friendList.getLength() < Constants.RECORDS_PER_PAGE) { mPullToRefreshView.removeFooterListener(); }
			
			// On later pages the list keeps its scroll point, moved down two rows; page 0 gets a
			// new adapter and starts at the top.
			int currentPosition = mListView.getFirstVisiblePosition();
			if(firstLoad) { firstLoad = false; }
			else { currentPosition += 2; }
			if(page == 0)  {
				adapter = new FriendsAdapter(this);
				mListView.setAdapter(adapter); 
				currentPosition = 0;
			}
			else { 
				adapter.notifyDataSetChanged();
			}
			mListView.setSelectionFromTop(currentPosition, 0);
			
			// Images are loaded only from the start of the newest page onward; for page 2 that is
			// index 2 × RECORDS_PER_PAGE up to the end of friends.
			for(int i=page*Constants.RECORDS_PER_PAGE; i<friends.size(); i++)
			{
				friends.get(i).loadImage(adapter);
			}
			
			// Set again on every reply; the listener reads the outer friends field, so it always
			// sees the current list.
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					CheckBox cb = (CheckBox)view.findViewById(R.id.friends_cb);
					
					Friend selectedFriend = friends.get(position);
					// The box's state before the toggle decides the action: a ticked box is
					// removed from the selection, an unticked one is added, then the box is
					// flipped to match.
					if(cb.isChecked())
					{
						selectedFriend.setSelected(false);
						selectingFriends.remove(selectedFriend);
					}
					else {
						selectedFriend.setSelected(true);
						selectingFriends.add(selectedFriend);
					}
					cb.toggle();
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    @Override
	public void onPause() 
	{  
        super.onPause();  
    }  

	@Override
	protected int getLayoutId() {
		return R.layout.act_lert2friends;
	}
	
	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		btnBack.setText(getString(R.string.back));
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Back returns RESULT_CANCELED with an empty intent, so the caller gets no
				// selection.
				setResult(BaseActivity.RESULT_CANCELED, intent);
				finish();
			}
		});
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.lert));
		Button btnDone = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnDone.setText(getString(R.string.done));
		btnDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
		        Bundle bundle = new Bundle();
		        // Done returns the all-friends flag and the current selection under the same keys
		        // that onCreate reads.
		        bundle.putBoolean("shareToAllFriends", cbShareToAllFriends.isChecked());
		        bundle.putParcelableArrayList("selectedFriends", selectingFriends);
				intent.putExtras(bundle);
				setResult(BaseActivity.RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// Asks for the next page; the footer is marked complete as soon as the request is issued.
		page++;
		doSearch();
        mPullToRefreshView.onFooterRefreshComplete();
	}
	
	/**
	 * Reads the outer friends field on every call, so replacing or growing that list only needs
	 * notifyDataSetChanged or a new adapter.
	 */
	public class FriendsAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		
		public FriendsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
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
			// The position doubles as the id; ids are not stable across a new search.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			FriendsViewHolder holder;
			Friend friend = friends.get(position);
			// A new row is inflated only when there is no recycled view; otherwise the holder
			// saved in its tag is reused.
			if(convertView == null) 
			{
				convertView = layoutInflater.inflate(R.layout.lv_friends, null);
				holder = new FriendsViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.friends_txtName);
				holder.image = (ImageView)convertView.findViewById(R.id.friends_image);
				holder.cb = (CheckBox)convertView.findViewById(R.id.friends_cb);
				convertView.setTag(holder);
			}
			else {
				holder = (FriendsViewHolder)convertView.getTag();
			}
			holder.name.setText(friend.getName());
			holder.cb.setChecked(friends.get(position).isSelected());
			// The listener is replaced on every bind because a recycled row may now show a
			// different position. By the time it runs the click has already flipped the box, so it
			// follows the friend's own selected flag.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Friend selectedFriend = friends.get(position);
					if(selectedFriend.isSelected())
					{
						selectedFriend.setSelected(false);
						selectingFriends.remove(selectedFriend);
					}
					else {
						selectedFriend.setSelected(true);
						selectingFriends.add(selectedFriend);
					}
				}
			});
			// Rows whose image has not loaded yet show a placeholder; a later adapter refresh
			// shows the real image.
			if(friend.getImage() != null)
			{
				holder.image.setImageDrawable(friend.getImage());
			}
			else {
				holder.image.setImageResource(R.drawable.noimg);
			}
			return convertView;
		}
	}

}
