/*
 * Lets the user choose which groups a friend belongs to, then sends that choice to the server. The
 * friend's current groups are loaded first, marked selected and kept at the top of the list; after
 * that, pages of all groups matching the search box are appended, leaving out ids that are already
 * selected. Each request records its kind in currentTask, and the single onRequestCompleted
 * callback uses it to decide how to parse the reply. Ticking rows keeps selectedGroups and
 * selectedIds in step, and Done posts the selection.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import com.welvazo.thaiilertu.dto.Group;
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

public class ManageFriendGroups extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener {

	/**
	 * Values for currentTask; only the most recently started request kind is remembered.
	 */
	private final int GET_FRIEND_DETAILS = 0, GET_GROUPS = 1, SAVE_FRIEND = 2;

	SharedPreferences preferences;

	PullToRefresh mPullToRefreshView;
	ListView mListView;

	EditText txtSearch;
	/**
	 * selectedGroups holds the groups the friend will be saved with; groups is what the list
	 * shows, with the selected groups first.
	 */
	List<Group> selectedGroups, groups;
	GroupsAdapter adapter;

	private int currentTask;
	/**
	 * Ids of selectedGroups, kept alongside it so a fetched page can cheaply skip groups that are
	 * already listed.
	 */
	List<String> selectedIds;
	/**
	 * Zero-based page index sent as lastPageNumber; reset to 0 for each new search.
	 */
	int page = 0;

	AlertDialog mAlertDialog;

	/** check first load **/
	boolean firstLoad = true;

	/** id of the friend whose groups are edited **/
	private String friendId = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(ManageFriendGroups.this, preferences);

		txtSearch = (EditText) findViewById(R.id.managefriendgroups_txtSearch);

		selectedIds = new ArrayList<String>();
		selectedGroups = new ArrayList<Group>();
		groups = new ArrayList<Group>();

		final Drawable clearIcon = getResources().getDrawable(R.drawable.delete);
		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear icon only while the box has text.
				if (txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				} else {
					clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, clearIcon, null);
				}
			}
		});
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// A new search starts over with only the selected groups, so they stay on
						// top and matching pages are appended beneath them.
						page = 0;
						groups.clear();
						groups.addAll(selectedGroups);
						if (adapter != null)
							adapter.notifyDataSetChanged();
						getGroups();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});

		// Tapping the clear icon empties the box and reloads from page 0 with no keyword, in the
		// same way as pressing Enter.
		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch, clearIcon) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);
				page = 0;
				groups.clear();
				groups.addAll(selectedGroups);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				getGroups();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				return false;
			}
		});

		mPullToRefreshView = (PullToRefresh) findViewById(R.id.managefriendgroups_mainview);
		mListView = (ListView) findViewById(R.id.lv_groups);

		// friendId is filled from the intent extras in setTitle; its groups come back as
		// GET_FRIEND_DETAILS and then start the first group page.
		getFriendDetails(friendId);
	}

	public void getFriendDetails(String friendId) {
		String filter = "<friend id=\"" + friendId + "\"/>";
		String msg = Utils.genRequestBody("ilertu.user.friends-get", preferences, filter);
		currentTask = GET_FRIEND_DETAILS;

		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_FRIEND, msg);
	}

	public void saveFriend() {
		// With selected ids 3 and 8 this builds <friend id="..."><groups><group id="3"/><group
		// id="8"/></groups></friend>; with nothing selected, an empty groups element is sent.
		String filter = "<friend id=\"" + friendId + "\">";
		filter += "<groups>";

		for (final Group group : selectedGroups) {
			filter += "<group id=\"" + group.getId() + "\"/>";
		}
		filter += "</groups>";

		filter += "</friend>";

		String msg = Utils.genRequestBody("ilertu.user.friends-groups-update", preferences, filter);
		currentTask = SAVE_FRIEND;

		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_UPDATE_FRIEND_GROUPS, msg);
	}

	public void getGroups() {
		// The footer listener is attached again on each fetch because a short page removes it.
		mPullToRefreshView.setOnFooterRefreshListener(this);

		String filter = "<keywords>";
		// The keyword is HTML-encoded so that characters such as < or & in the search text cannot
		// break the XML body.
		filter += "<groupKeyword>" + TextUtils.htmlEncode(txtSearch.getText().toString()) + "</groupKeyword>";
		filter += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
		filter += "</keywords>";

		String msg = Utils.genRequestBody("ilertu.user.friendgroups-list", preferences, filter);
		currentTask = GET_GROUPS;

		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_GROUPS, msg);
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null reply is ignored; any parse or handling exception is printed and the screen is
		// left as it was.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			DocumentBuilder builder;

			try {
				builder = factory.newDocumentBuilder();

				Document document = builder.parse(new InputSource(new StringReader(results)));

				// Any error element in the reply shows an alert and skips the handling for the
				// task.
				if (document.getElementsByTagName("error").getLength() > 0)
					Utils.alertError(this, document, mAlertDialog);
				else {

					switch (currentTask) {
					case GET_FRIEND_DETAILS:

						NodeList friendNodes = document.getElementsByTagName("friend");

						if (friendNodes.getLength() > 0) {
							// Every group element in the reply is treated as one of the friend's
							// groups and created already selected.
							NodeList nodes = document.getElementsByTagName("group");

							for (int i = 0; i < nodes.getLength(); i++) {
								Element e = (Element) nodes.item(i);
								String id = e.getAttribute("id");
								String name = e.getElementsByTagName("name").item(0).getTextContent();

								Group group = new Group(id, name, true);
								selectedGroups.add(group);
								groups.add(group);
								selectedIds.add(id);
							}

							getGroups();
						}
						break;
					case GET_GROUPS:
						NodeList nodes = document.getElementsByTagName("group");

						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							String id = e.getAttribute("id");
							String name = e.getElementsByTagName("name").item(0).getTextContent();

							Group group = new Group(id, name);

							// Groups already shown as selected are skipped, so they do not appear
							// twice.
							if (!selectedIds.contains(group.getId()))
								groups.add(group);
						}

						// A page shorter than Constants.RECORDS_PER_PAGE is taken as the last one,
						// so no further footer refresh is offered.
						if (nodes.getLength() < Constants.RECORDS_PER_PAGE)
							mPullToRefreshView.removeFooterListener();

						int currentPosition = mListView.getFirstVisiblePosition();
						// On later loads the scroll position moves down two rows: if row 5 was
						// first visible, the list shows from row 7.
						if (firstLoad) {
							firstLoad = false;
						} else {
							currentPosition += 2;
						}

						// Page 0 gets a fresh adapter and scrolls to the top; later pages only
						// refresh the existing adapter so the appended rows appear.
						if (page == 0) {
							adapter = new GroupsAdapter(ManageFriendGroups.this);
							mListView.setAdapter(adapter);
							currentPosition = 0;
						} else
							adapter.notifyDataSetChanged();
						mListView.setSelectionFromTop(currentPosition, 0);

						mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

								CheckBox cb = (CheckBox) view.findViewById(R.id.groups_cb);
								Group group = groups.get(position);
								// The checkbox's current state decides the change, and then it is
								// toggled to match.
								if (cb.isChecked()) {
									group.setSelected(false);
									selectedGroups.remove(group);
									selectedIds.remove(group.getId());
								} else {
									group.setSelected(true);
									selectedGroups.add(group);
									selectedIds.add(group.getId());
								}

								cb.toggle();
							}
						});
						break;
					case SAVE_FRIEND:
						// A successful save closes the screen; an error reply has already been
						// handled above and leaves it open.
						finish();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// Requests the next page; completion is signalled at once, before the reply arrives.
		page++;
		getGroups();

		mPullToRefreshView.onFooterRefreshComplete();
	}
	
	@Override
	public void onPause(){
		// Dismisses any error alert so it does not outlive the paused window.
		if (mAlertDialog != null)
			mAlertDialog.dismiss();
		super.onPause();
	}

	/**
	 * Draws groups straight from the activity's shared list, so changes to groups need
	 * notifyDataSetChanged to appear.
	 */
	public class GroupsAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public GroupsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Group getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id, since groups are identified by their string id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Group item = groups.get(position);

			GroupsViewHolder holder;

			// Inflates a row only when there is none to reuse, and caches its views in a holder
			// tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_groups, null);

				holder = new GroupsViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.groups_txtName);
				holder.cb = (CheckBox) convertView.findViewById(R.id.groups_cb);

				convertView.setTag(holder);
			} else {
				holder = (GroupsViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getName());
			// The checkbox shows the group's own selected flag, because a reused row may still
			// show another group's state.
			holder.cb.setChecked(groups.get(position).isSelected());
			// The listener is set again on every bind so that a reused row acts on its current
			// position.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Group group = groups.get(position);
					// Unlike the row click, this branch reads the group's flag because the
					// checkbox has already toggled itself.
					if (group.isSelected()) {
						group.setSelected(false);
						selectedGroups.remove(group);
						selectedIds.remove(group.getId());
					} else {
						group.setSelected(true);
						selectedGroups.add(group);
						selectedIds.add(group.getId());
					}
				}
			});

			return convertView;
		}
	}

	public class GroupsViewHolder {
		TextView name;
		CheckBox cb;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_managefriendgroups;
	}

	@Override
	protected void setTitle() {
		// Without extras the screen closes; otherwise friendId comes from the friendId extra.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			friendId = extras.getString("friendId");
		else
			finish();

		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);

		Button btnBack = TitleUtils.addTopLeftButton(ManageFriendGroups.this, mRelativeLayout);
		btnBack.setText(getString(R.string.cancel));
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView mTextView = TitleUtils.addCenterText(ManageFriendGroups.this, mRelativeLayout);
		mTextView.setText(getString(R.string.change_groups));

		Button btnDone = TitleUtils.addTopRightButton(ManageFriendGroups.this, mRelativeLayout);
		btnDone.setText(getString(R.string.done));
		// Done posts the current selection and the screen closes once the save succeeds.
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFriend();
			}
		});
	}
}
