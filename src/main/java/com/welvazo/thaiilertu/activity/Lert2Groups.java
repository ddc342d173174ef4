/*
 * Lets the user pick friend groups to share a lert with, or tick a box to share with all groups,
 * and returns the choice to the calling activity. The intent brings in a share-to-all flag and any
 * groups chosen earlier. Those groups seed the list, and server results for the search keyword are
 * appended one page at a time. doSearch sends the request, and onRequestCompleted parses the XML
 * reply into the list and refreshes the ListView. Ticks change both each Group's selected flag and
 * selectingGroups, and Done hands back the checkbox state and selectingGroups.
 */
package com.welvazo.thaiilertu.activity;

import android.app.Activity;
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
import com.welvazo.thaiilertu.dto.Group;
import com.welvazo.thaiilertu.widget.PullToRefresh;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Lert2Groups extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener {

	SharedPreferences preferences;
	ListView mListView;
	PullToRefresh mPullToRefreshView;
	EditText txtSearch;
	CheckBox cbShareToAllGroups;
	/**
	 * Rows shown by the adapter: the groups passed in come first, then fetched groups in arrival
	 * order. A new search replaces this list instead of clearing it.
	 */
	List<Group> groups;
	GroupsAdapter adapter;
	/**
	 * Ids of the groups passed in. Fetched groups with these ids are skipped, because those groups
	 * are already at the head of the list.
	 */
	List<String> selectedIds;

	/**
	 * Zero-based page number sent as lastPageNumber. A new search resets it to 0 and each footer
	 * refresh adds one.
	 */
	int page = 0;
	boolean shareToAllGroups;
	/**
	 * Groups ticked right now; this is the list Done returns. It starts as the groups passed in
	 * and grows or shrinks with each tick.
	 */
	ArrayList<Group> selectingGroups;
	/**
	 * Fixed copy of the groups passed in, used to reseed the list on every new search. Later ticks
	 * never change it.
	 */
	List<Group> selectedGroups;
	/**
	 * True only until the first reply is handled, so that reply skips the +2 scroll offset.
	 */
	boolean firstLoad = true;

	LinearLayout searchPanel;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = this.getSharedPreferences(Constants.PREF_FILE, Activity.MODE_PRIVATE);

		Validator.Validate(this, preferences);

		txtSearch = (EditText) findViewById(R.id.lert2groups_txtSearch);
		cbShareToAllGroups = (CheckBox) findViewById(R.id.lert2groups_cbShareToAllGroups);
		searchPanel = (LinearLayout) findViewById(R.id.lert2groups_searchPanel);

		// extract data from intent
		Bundle bundle = getIntent().getExtras();
		shareToAllGroups = bundle.getBoolean("shareToAllGroups");
		// With share-to-all on, earlier picks are dropped and the checkbox is left as the layout
		// sets it.
		if (shareToAllGroups) {
			selectingGroups = new ArrayList<Group>();
		} else {
			cbShareToAllGroups.setChecked(false);
			searchPanel.setVisibility(View.VISIBLE);
			selectingGroups = bundle.getParcelableArrayList("selectedGroups");
			if (selectingGroups == null) {
				selectingGroups = new ArrayList<Group>();
			}
		}

		// prepare to checking for no duplicated group items
		selectedIds = new ArrayList<String>();
		for (Group group : selectingGroups) {
			selectedIds.add(group.getId());
		}

		selectedGroups = new ArrayList<Group>();
		selectedGroups.addAll(selectingGroups);

		// Previously chosen groups go at the top, so they stay visible even when the keyword would
		// not match them.
		groups = new ArrayList<Group>();
		groups.addAll(selectedGroups);

		// register listener for lert to all groups checkbox
		cbShareToAllGroups.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cbShareToAllGroups.isChecked()) {
					searchPanel.setVisibility(View.GONE);
				} else {
					searchPanel.setVisibility(View.VISIBLE);
				}
			}
		});

		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				} else {
					deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, deleteIcon, null);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// A new search starts over: page 0, and only the passed-in groups kept. Groups
					// ticked from earlier results stay in selectingGroups even though their rows
					// disappear.
					page = 0;
					groups = new ArrayList<Group>();
					groups.addAll(selectedGroups);
					if (adapter != null)
						adapter.notifyDataSetChanged();
					doSearch();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
					return true;
				}
				return false;
			}
		});

		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(txtSearch, deleteIcon) {
			@Override
			public boolean onDrawableTouch(final MotionEvent e) {
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);
				page = 0;
				groups = new ArrayList<Group>();
				groups.addAll(selectedGroups);
				if (adapter != null)
					adapter.notifyDataSetChanged();
				doSearch();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				return false;
			}
		});

		mPullToRefreshView = (PullToRefresh) findViewById(R.id.lert2groups_mainview);
		mListView = (ListView) findViewById(R.id.lv_groups);

		doSearch();

	}

	public void doSearch() {
		// Set again on each search because a short page removes the footer listener, and a new
		// search must be able to page again.
		mPullToRefreshView.setOnFooterRefreshListener(this);

		String keywords = "<keywords>";
		// The keyword is HTML-encoded so characters such as < or & cannot break the XML request
		// body.
		keywords += "<groupKeyword>" + TextUtils.htmlEncode(txtSearch.getText().toString()) + "</groupKeyword>";
		keywords += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
		keywords += "</keywords>";

		String msg = Utils.genRequestBody("ilertu.user.friendgroups-list", preferences, keywords);
		RequestTask task = new RequestTask();
		task.setListener(this);
		// Runs asynchronously; the reply arrives in onRequestCompleted through the listener set
		// above.
		task.execute(Constants.URL_GET_GROUPS, msg);

	}

	/**
	 * Toggles the checkbox and panel in code, keeping the search panel hidden whenever
	 * share-to-all is checked.
	 */
	public void shareToAllGroups(View v) {
		if (cbShareToAllGroups.isChecked()) {
			cbShareToAllGroups.setChecked(false);
			searchPanel.setVisibility(View.VISIBLE);
		} else {
			cbShareToAllGroups.setChecked(true);
			searchPanel.setVisibility(View.GONE);
		}
	}

	public void onRequestCompleted(String results) {
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();

				org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(results)));

				// get all group
				NodeList nodes = doc.getElementsByTagName("group");
				for (int i = 0; i < nodes.getLength(); i++) {
					Element e = (Element) nodes.item(i);
					String id = e.getAttribute("id");
					String name = e.getElementsByTagName("name").item(0).getTextContent();

					Group group = new Group(id, name);
					// check that group is already selected. if selected,
					// don't add in list
					if (!selectedIds.contains(group.getId())) {
						// Whether a fetched group counts as already ticked depends on
						// Group.equals. It matters when a group ticked from an earlier search
						// shows up again.
						group.setSelected(selectingGroups.contains(group));
						groups.add(group);
					}

				}

				// Fewer nodes than a full page means this was the last page, so pulling the footer
				// stops loading more.
				if (nodes.getLength() < Constants.RECORDS_PER_PAGE) {
					// no more item
					mPullToRefreshView.removeFooterListener();
				}

				int currentPosition = mListView.getFirstVisiblePosition();
				if (firstLoad) {
					firstLoad = false;
				} else {
					// Later pages keep roughly the scroll position, moved down two rows; for
					// example, first visible row 10 becomes selection 12.
					currentPosition = currentPosition + 2;
				}

				// Page 0 builds a fresh adapter and scrolls to the top; later pages only notify
				// the existing adapter.
				if (page == 0) {
					adapter = new GroupsAdapter(this);
					mListView.setAdapter(adapter);
					currentPosition = 0;
				} else {
					adapter.notifyDataSetChanged();
				}

				mListView.setSelectionFromTop(currentPosition, 0);

				// Reinstalled after each reply. A row tap updates the group flag and
				// selectingGroups by reading the checkbox before toggling it.
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						CheckBox cb = (CheckBox) view.findViewById(R.id.groups_cb);
						Group group = groups.get(position);
						if (cb.isChecked()) {
							group.setSelected(false);
							selectingGroups.remove(group);
						} else {
							group.setSelected(true);
							selectingGroups.add(group);
						}
						cb.toggle();
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Reads the outer groups field on every call, so reassigning groups and calling
	 * notifyDataSetChanged is enough to show a new list.
	 */
	public class GroupsAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;

		public GroupsAdapter(Context context) {
			this.layoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return groups.size();
		}

		public Group getItem(int position) {
			return groups.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			GroupsViewHolder holder;
			Group group = groups.get(position);
			if (convertView == null) {
				convertView = this.layoutInflater.inflate(R.layout.lv_groups, null);
				holder = new GroupsViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.groups_txtName);
				holder.cb = (CheckBox) convertView.findViewById(R.id.groups_cb);
				convertView.setTag(holder);
			} else {
				holder = (GroupsViewHolder) convertView.getTag();
			}

			holder.name.setText(group.getName());
			// Rows are recycled, so the checkbox state must be reset from the model on every bind.
			holder.cb.setChecked(groups.get(position).isSelected());

			// Replaced on every bind so the captured position matches the current row. The
			// checkbox toggles itself, and this only updates the model.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Group g = groups.get(position);
					if (g.isSelected()) {
						g.setSelected(false);
						selectingGroups.remove(g);
					} else {
						g.setSelected(true);
						selectingGroups.add(g);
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onFooterRefresh(PullToRefresh view) {
		// The footer is marked complete right after the request is sent, not when the results
		// arrive.
		page++;
		doSearch();
		mPullToRefreshView.onFooterRefreshComplete();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_lert2groups;
	}

	@Override
	protected void setTitle() {
		// load title layout
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);

		Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		btnBack.setText(getString(R.string.back));
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});

		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.lert));

		Button btnDone = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnDone.setText(getString(R.string.done));
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("shareToAllGroups", cbShareToAllGroups.isChecked());
				// The ticked groups are returned even when share-to-all is checked; the caller
				// receives both.
				bundle.putParcelableArrayList("selectedGroups", selectingGroups);
				intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

	}
}
