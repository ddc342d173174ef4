/*
 * Lists the user's friend groups page by page from a server and lets the user search, edit or
 * delete them. The search box's Enter key and its right-side clear icon both reset paging and call
 * getGroups, and the pull-to-refresh footer asks for the next page. getGroups and deleteGroup
 * build XML request bodies, record the request kind in currentTask and start a RequestTask with
 * this activity as listener. onRequestCompleted parses the XML reply and, depending on
 * currentTask, appends the parsed groups or removes the deleted one. The shared groups list backs
 * GroupsAdapter, so each change to it is followed by notifyDataSetChanged or a new adapter.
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

public class Groups extends BaseActivity implements AsyncActivity,
		PullToRefresh.OnFooterRefreshListener {

	/**
	 * Request kinds stored in currentTask, so onRequestCompleted knows how to read the reply.
	 */
	private final int GET_GROUPS = 0;
	private final int DELETE_GROUP = 1;

	/**
	 * Zero-based page number sent as lastPageNumber; it is reset to 0 for each new search and
	 * raised by onFooterRefresh.
	 */
	int page = 0;
	/**
	 * True until the first list reply is handled; it decides whether the scroll position is
	 * shifted after a load.
	 */
	boolean firstLoad = true;

	ListView mListView;
	GroupsAdapter adapter;
	SharedPreferences preferences;
	/**
	 * Backing list for GroupsAdapter, replaced by a new list on each new search and appended to
	 * for later pages.
	 */
	List<Group> groups;
	PullToRefresh mPullToRefreshView;
	EditText txtSearch;
	/**
	 * Group picked in the row dialog; the edit and delete actions and the DELETE_GROUP reply all
	 * read it.
	 */
	Group currentGroup;
	/**
	 * Set just before each request starts and read when a reply arrives, so replies are
	 * interpreted by the kind of the most recently started request.
	 */
	private int currentTask;
	AlertDialog mAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		Validator.Validate(this, preferences);

		txtSearch = (EditText) findViewById(R.id.groups_txtSearch);
		groups = new ArrayList<Group>();

		// Shared by the text watcher, which shows it, and the touch listener, which treats a tap
		// on it as a clear.
		final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);

		txtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field hides the clear icon. Otherwise bounds are set from the intrinsic
				// size first, because setCompoundDrawables needs drawables whose bounds are
				// already set.
				if (txtSearch.getText().toString().equals("")) {
					txtSearch.setCompoundDrawables(null, null, null, null);
				} else {
					deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(),
							deleteIcon.getIntrinsicHeight());
					txtSearch.setCompoundDrawables(null, null, deleteIcon,
							null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					// Enter starts a new search: paging resets to page 0 and a fresh list replaces
					// the old results before the request is sent; the adapter is told, so the list
					// does not lay out rows that are gone.
					page = 0;
					groups = new ArrayList<Group>();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					getGroups();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
					// Returning true consumes Enter so the key goes no further; any other key
					// returns false and passes through.
					return true;
				}
				return false;
			}
		});

		txtSearch.setOnTouchListener(new RightDrawableOnTouchListener(
				txtSearch, deleteIcon) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {

				// Clearing the text and icon and then repeating the Enter-key steps reloads the
				// unfiltered first page.
				txtSearch.setText("");
				txtSearch.setCompoundDrawables(null, null, null, null);

				page = 0;
				groups = new ArrayList<Group>();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				getGroups();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);

				return false;
			}

		});

		mPullToRefreshView = (PullToRefresh) findViewById(R.id.groups_mainview);
		mListView = (ListView) findViewById(R.id.lv_groups);

		getGroups();
	}

	public void getGroups() {
		// The footer listener is set again on every request because a short page removes it in
		// onRequestCompleted.
		mPullToRefreshView.setOnFooterRefreshListener(this);

		// The keyword is HTML-encoded so characters such as < or & in the search text keep the
		// markup well-formed; for example, keyword a&b on page 2 gives groupKeyword a&amp;b and
		// lastPageNumber 2.
		String filter = "<keywords>"
				+ "<groupKeyword>"
				+ TextUtils.htmlEncode(txtSearch.getText().toString())
				+ "</groupKeyword>"
				+ "<lastPageNumber>"
				+ String.valueOf(page)
				+ "</lastPageNumber>"
				+ "</keywords>";

		String msg = Utils.genRequestBody("ilertu.user.friendgroups-list", preferences, filter);
		// Must be set before execute so the reply is matched to this list request.
		currentTask = GET_GROUPS;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_GROUPS, msg);
	}

	public void deleteGroup(Group group) {
		// The group is identified only by its id attribute; the DELETE_GROUP reply later removes
		// currentGroup, which is the object the dialog passed in here.
		String filter = "<group id=\"" + group.getId() + "\"/>";

		String msg = Utils.genRequestBody("ilertu.user.friendgroups-delete", preferences, filter);
		currentTask = DELETE_GROUP;
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_DELETE_GROUP, msg);
	}

	@Override
	public void onRequestCompleted(String results) {

		// A null result skips all handling, so the list stays as it was.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();

			DocumentBuilder builder;
			try {
				builder = factory.newDocumentBuilder();

				Document document = builder.parse(new InputSource(new StringReader(results)));

				// Any error element in the reply shows an error dialog and leaves the list
				// untouched.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {

					switch (currentTask) {
					case GET_GROUPS:
						NodeList nodes = document
								.getElementsByTagName("group");

						// Each group element needs a name child; if it has none, item(0) is null,
						// the exception is caught below, and groups added before it stay in the
						// list with no adapter refresh.
						for (int i = 0; i < nodes.getLength(); i++) {
							Element e = (Element) nodes.item(i);
							String id = e.getAttribute("id");
							String name = e.getElementsByTagName("name")
									.item(0).getTextContent();
							Group group = new Group(id, name);
							groups.add(group);
						}
						// A reply with fewer rows than a full page means there are no more pages,
						// so the footer listener is removed until the next getGroups sets it
						// again. With a page size of 10, for example, 7 groups remove it and 10
						// keep it.
						if (nodes.getLength() < Constants.RECORDS_PER_PAGE) {
							mPullToRefreshView.removeFooterListener();
						}

						// For appended pages the list returns to its first visible row plus two;
						// first visible row 10 gives selection 12. The first load skips the shift,
						// and page 0 overrides it with 0.
						int currentPosition = mListView
								.getFirstVisiblePosition();
						if (firstLoad) {
							firstLoad = false;
						} else {
							currentPosition += 2;
						}

						// Page 0 means a new search or the first load, so a new adapter is bound and
						// the list shows its top; later pages only append to the shared groups list
						// and refresh the adapter.
						if (page == 0) {
							adapter = new GroupsAdapter(this);
							mListView.setAdapter(adapter);
							currentPosition = 0;
						} else {
							adapter.notifyDataSetChanged();
						}

						mListView.setSelectionFromTop(currentPosition, 0);

						// click listener for the entire row
						mListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {

										// The position indexes groups directly, matching
										// GroupsAdapter.getItem.
										currentGroup = groups.get(position);

										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
												Groups.this);

										alertDialogBuilder
												.setTitle(getString(R.string.action_for)
														+ " "
														+ currentGroup
																.getName());

										String[] types = {
												getString(R.string.edit),
												getString(R.string.delete),
												getString(R.string.cancel) };
										// The item order fixes which: 0 is edit, 1 is delete and 2
										// is cancel, which has no case and only dismisses.
										alertDialogBuilder.setItems(types,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														Intent i;
														switch (which) {
														case 0: // Edit
															i = new Intent(
																	Groups.this,
																	ManageGroup.class);
															// ManageGroup gets the group id under groupId; the +
															// button in setTitle opens it with no id.
															i.putExtra(
																	"groupId",
																	currentGroup
																			.getId());
															startActivity(i);
															break;
														case 1: // Delete
															AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Groups.this);

															alertDialogBuilder.setMessage(
																							String.format(
																							getString(R.string.confirm_delete_group),
																							currentGroup.getName()))
																					.setPositiveButton(
																							R.string.ok,
																							new DialogInterface.OnClickListener() {
																								public void onClick(
																										DialogInterface dialog,
																										int id) {
																									dialog.dismiss();
																									// Deletion waits for this confirmation, and
																									// currentGroup is read at click time.
																									deleteGroup(currentGroup);
																								}
																							})
																					.setNegativeButton(
																							R.string.cancel,
																							new DialogInterface.OnClickListener() {
																								public void onClick(
																										DialogInterface dialog,
																										int id) {
																									dialog.dismiss();
																								}
																							});
															alertDialogBuilder
																	.show();
															break;
														}
													}
												});

										alertDialogBuilder.show();
									}
								});
						break;
					case DELETE_GROUP:
						// List.remove(Object) drops the first element equal to currentGroup by
						// equals; if none matches, the list is unchanged.
						groups.remove(currentGroup);
						adapter.notifyDataSetChanged();
						break;
					}
				}

			} catch (Exception e) {
				// Parse and handling failures are only printed, and the list keeps whatever state
				// it had reached.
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
		// Asks for the next page. The footer is marked complete right away, before the reply
		// arrives, and the rows are appended later in onRequestCompleted.
		page++;
		getGroups();

		mPullToRefreshView.onFooterRefreshComplete();
	}

	/**
	 * Reads the activity's groups field on every call, so a replaced list shows on the next
	 * notifyDataSetChanged or adapter bind.
	 */
	public class GroupsAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public GroupsAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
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

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final Group group = groups.get(position);

			GroupsViewHolder holder;

			// Rows are inflated once and then reused, with their holder taken back from the view
			// tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.lv_groups, null);

				holder = new GroupsViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.groups_txtName);
				holder.cb = (CheckBox) convertView.findViewById(R.id.groups_cb);

				convertView.setTag(holder);

			} else {
				holder = (GroupsViewHolder) convertView.getTag();
			}

			// This screen hides the row layout's checkbox in every row.
			holder.cb.setVisibility(View.GONE);

			holder.name.setText(group.getName());

			return convertView;
		}
	}

	/**
	 * Caches a row's views and is stored as the row view's tag.
	 */
	public class GroupsViewHolder {
		TextView name;
		CheckBox cb;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_groups;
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
				finish();

				Intent i = new Intent(Groups.this, Settings.class);
				// finish closes this screen, and REORDER_TO_FRONT brings forward an existing
				// Settings instance in the task instead of stacking a new one.
				i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(i);
			}
		});

		// add center text view
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.groups));

		// add top right button
		Button btnAdd = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnAdd.setText("+");
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Groups.this, ManageGroup.class);
				startActivity(i);
			}
		});
	}
}
