/*
 * Shows the user's friends page by page, searchable by keyword, and sends permission,
 * bulk-permission and delete requests to the server. Each request goes through RequestTask with
 * this activity as the listener. The kind of the last request started is kept in currentTask, and
 * onRequestCompleted reads the reply by it. friends is the single list behind the adapter: a page
 * reply appends to it, a delete removes from it, and reload replaces it and starts again at page
 * 0. currentFriend and currentPermission carry the row being acted on from the request to its
 * reply.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Lists the user's friends page by page with keyword search. Each row's check box is that
 * friend's permission to see my location; a row dialog changes the friend's groups or deletes
 * the friend.
 */
public class Friends extends BaseActivity implements AsyncActivity,
		PullToRefresh.OnFooterRefreshListener {

	/**
	 * Request kinds held in currentTask. Each request method sets currentTask just before
	 * executing, and a reply is read by the value it holds when the reply arrives.
	 */
	private final int GET_FRIENDS = 0;
	private final int DELETE_FRIEND = 1;
	private final int UPDATE_PERMISSION = 2;
	private final int UPDATE_ALL_PERMISSION = 3;

	/**
	 * Zero-based page number, sent as lastPageNumber. A footer refresh advances it and reload
	 * resets it.
	 */
	int page = 0;
	/**
	 * True only until the first page reply is handled.
	 */
	boolean firstLoad = true;

	ListView mListView;
	FriendsAdapter adapter;
	SharedPreferences preferences;
	List<Friend> friends;
	PullToRefresh mPullToRefreshView;
	EditText txtSearch;
	CheckBox cbBlockAllFriends;
	Friend currentFriend;
	/**
	 * The permission asked for in the pending per-friend request. It is copied into the friend
	 * only when the server accepts it.
	 */
	boolean currentPermission;
	private int currentTask;
	AlertDialog mAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(this, preferences);

		txtSearch = (EditText) findViewById(R.id.friends_txtSearch);
		cbBlockAllFriends = (CheckBox) findViewById(R.id.friends_cbBlockAllFriends);
		friends = new ArrayList<Friend>();

		cbBlockAllFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked blocks every friend from seeing my location, unchecked allows them all
				String filter = "<friends><permission>"
						+ !cbBlockAllFriends.isChecked()
						+ "</permission></friends>";

				String msg = Utils.genRequestBody("ilertu.user.friends-permission-all", preferences, filter);
				// On success the reply handler reloads the whole list, so every row's check box
				// shows the new permission.
				currentTask = UPDATE_ALL_PERMISSION;
				RequestTask task = new RequestTask();
				task.setListener(Friends.this);
				task.execute(Constants.URL_UPDATE_ALL_FRIENDS_PERMISSION, msg);
			}
		});

		// One drawable is both the clear icon drawn in the field and the touch target that
		// RightDrawableOnTouchListener checks.
		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);

		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				} else {
					// setCompoundDrawables needs drawables whose bounds are already set, so they
					// are set to the intrinsic size first.
					deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(),
							deleteIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, deleteIcon, null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

		});

		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter reloads, so one press runs one search. Other keys
				// return false and reach the field as usual.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					reload();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch, deleteIcon) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				// Clearing the text removes the icon directly, then the search runs again with an
				// empty keyword. Returning false leaves the touch unconsumed.
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);

				reload();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				return false;
			}
		});

		mPullToRefreshView = (PullToRefresh) findViewById(R.id.friends_mainview);
		mListView = (ListView) findViewById(R.id.lv_friends);

		getFriends();
	}

	/** Loads the list again from its first page. */
	private void reload() {
		page = 0;
		// A new list, not a cleared one. The adapter reads the friends field on each call, so the
		// notify below shows an empty list until page 0 arrives and builds a new adapter.
		friends = new ArrayList<Friend>();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getFriends();
	}

	public void getFriends() {
		// Set again on each request because a short page removes the footer listener, so a reload
		// or a new search turns paging back on.
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// The keyword is HTML-encoded so that characters such as < or & cannot break the XML
		// filter.
		String filter = "<keywords>"
				+ "<friendKeyword>"
				+ TextUtils.htmlEncode(txtSearch.getText().toString())
				+ "</friendKeyword>"
				+ "<lastPageNumber>"
				+ String.valueOf(page)
				+ "</lastPageNumber>"
				+ "</keywords>";

		String msg = Utils.genRequestBody("ilertu.user.friends-list", preferences, filter);
		currentTask = GET_FRIENDS;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_FRIENDS, msg);
	}

	/**
	 * The row's check box already shows the new state when this runs; the friend's selected flag
	 * changes only on a successful reply.
	 */
	public void updatePermission(Friend friend, boolean permission) {
		currentFriend = friend;
		currentPermission = permission;
		String filter = "<friend id=\"" + friend.getId() + "\">"
				+ "<permission>" + permission + "</permission>"
				+ "</friend>";

		String msg = Utils.genRequestBody("ilertu.user.friends-permission", preferences, filter);
		currentTask = UPDATE_PERMISSION;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_UPDATE_FRIEND_PERMISSION, msg);
	}

	public void deleteFriend(Friend friend) {
		// On success the handler removes currentFriend, not this parameter; the confirm dialog
		// passes currentFriend itself.
		String filter = "<friend id=\"" + friend.getId() + "\"/>";

		String msg = Utils.genRequestBody("ilertu.user.friends-delete", preferences, filter);
		currentTask = DELETE_FRIEND;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_DELETE_FRIEND, msg);
	}

	@Override
	public void onRequestCompleted(String results) {

		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();

			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));

				// An error reply changes no list data, whatever the kind of request.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
					if (currentTask == UPDATE_PERMISSION) {
						// the check box goes back to the friend's unchanged permission
						adapter.notifyDataSetChanged();
					}
				} else {
					switch (currentTask) {
					case GET_FRIENDS:
						NodeList nodes = document.getElementsByTagName("friend");

						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							String id = e.getAttribute("id");
							String name = e.getElementsByTagName("name").item(0).getTextContent();
							String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
							// A friend missing any of these elements makes item(0) null. The
							// exception skips the rest of this reply, including the adapter
							// update.
							String permission = e.getElementsByTagName("permission").item(0).getTextContent();
							Friend friend = new Friend(id, name, imageUrl);
							// the check box state holds the permission to see my location
							friend.setSelected(permission.equals("true"));
							friends.add(friend);
						}
						// A page shorter than RECORDS_PER_PAGE is the last one, so pulling the
						// footer stops asking for more.
						if (nodes.getLength() < Constants.RECORDS_PER_PAGE) {
							mPullToRefreshView.removeFooterListener();
						}

						// Example: on a later page with row 5 first visible, the list is set to
						// show row 7 at the top. On page 0 the position is forced to 0 whatever
						// firstLoad holds.
						int currentPosition = mListView.getFirstVisiblePosition();
						if (firstLoad) {
							firstLoad = false;
						} else {
							currentPosition += 2;
						}

						if (page == 0) {
							// Page 0, whether the first load or any reload, gets a new adapter
							// bound to the current friends list.
							adapter = new FriendsAdapter(this);
							mListView.setAdapter(adapter);
							currentPosition = 0;
						} else {
							adapter.notifyDataSetChanged();
						}

						mListView.setSelectionFromTop(currentPosition, 0);

						// Starts at this page's first friend, so earlier friends are not
						// downloaded again: page 2 starts at index 2 × RECORDS_PER_PAGE. The index
						// is right only because every earlier page was full, which the footer
						// removal above ensures.
						for (int i = page * Constants.RECORDS_PER_PAGE; i < friends.size(); i++) {
							friends.get(i).loadImage(adapter);
						}

						// click listener for the entire row
						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								// currentFriend is set on the tap and read again when a dialog
								// item or the delete confirmation runs. Those actions apply to
								// whichever friend it holds at that later time.
								currentFriend = friends.get(position);

								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Friends.this);
								alertDialogBuilder.setTitle(getString(R.string.action_for)
										+ " " + currentFriend.getName());

								// Item order matters: the switch maps 0 to change groups and 1 to
								// delete. Item 2, cancel, has no case and only dismisses.
								String[] types = {
										getString(R.string.change_groups),
										getString(R.string.delete),
										getString(R.string.cancel) };
								alertDialogBuilder.setItems(types, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										switch (which) {
										case 0: // Change groups
											Intent i = new Intent(Friends.this, ManageFriendGroups.class);
											i.putExtra("friendId", currentFriend.getId());
											startActivity(i);
											break;
										case 1: // Delete
											AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Friends.this);

											alertDialogBuilder
													.setMessage(String.format(
															getString(R.string.confirm_delete_friend),
															currentFriend.getName()))
													.setPositiveButton(R.string.ok,
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int id) {
																	dialog.dismiss();
																	deleteFriend(currentFriend);
																}
															})
													.setNegativeButton(R.string.cancel,
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int id) {
																	dialog.dismiss();
																}
															});
											alertDialogBuilder.show();
											break;
										}
									}
								});

								alertDialogBuilder.show();
							}
						});
						break;
					case DELETE_FRIEND:
						// remove matches by Friend.equals, that is by id.
						friends.remove(currentFriend);
						adapter.notifyDataSetChanged();
						break;
					case UPDATE_PERMISSION:
						// Only the data changes here; the check box already shows this value, so
						// no notify is needed.
						currentFriend.setSelected(currentPermission);
						break;
					case UPDATE_ALL_PERMISSION:
						// Reloading fetches each friend's permission again, so every row reflects
						// the bulk change.
						reload();
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// The page advances before the request, so the request asks for the next page. The footer
		// is released at once, before the reply comes back.
		page++;
		getFriends();

		mPullToRefreshView.onFooterRefreshComplete();
	}

	public class FriendsAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public FriendsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return friends.size();
		}

		public Friend getItem(int position) {
			return friends.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final Friend friend = friends.get(position);

			FriendsViewHolder holder;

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

			holder.name.setText(friend.getName());
			holder.cb.setChecked(friend.isSelected());
			// The listener is set on every bind, not once per view, because a recycled view shows
			// a different friend. It captures this row's friend.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updatePermission(friend, ((CheckBox) v).isChecked());
				}
			});
			// The placeholder shows until Friend.loadImage finishes and notifies the adapter.
			if (friend.getImage() != null) {
				holder.image.setImageDrawable(friend.getImage());
			} else {
				holder.image.setImageResource(R.drawable.noimg);
			}

			return convertView;
		}
	}

	public class FriendsViewHolder {
		TextView name;
		ImageView image;
		CheckBox cb;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_friends;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		// add top left button
		Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		btnBack.setText(getString(R.string.settings));
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This activity finishes, then Settings is brought forward with REORDER_TO_FRONT,
				// reusing an existing Settings instead of stacking a new one.
				finish();

				Intent i = new Intent(Friends.this, Settings.class);
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});

		// add center text view
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.friends));

		// add top right button
		Button btnAdd = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnAdd.setText("+");
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Friends.this, AddFriend.class);
				startActivity(i);
			}
		});
	}
}
