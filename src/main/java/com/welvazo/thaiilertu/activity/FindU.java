/*
 * Shows a searchable, paged list of friends fetched from the server and lets the user pick one to
 * return to the calling screen. onCreate wires the search box and calls getFriends, which posts
 * the keyword and page number through a RequestTask. onRequestCompleted parses the XML reply into
 * Friend objects, appends them to the shared friends list, rebuilds or refreshes FriendsAdapter
 * and starts an image download for each new friend. Footer pulls advance page and fetch again
 * until a reply holds fewer than RECORDS_PER_PAGE friends. selectedId and currentFriend carry the
 * pick from a row or radio tap to the Done button, which puts it in the result Intent.
 */
package com.welvazo.thaiilertu.activity;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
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

public class FindU extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener {

    /**
     * Zero-based page index sent as lastPageNumber; it is also where the image-loading loop
     * starts, so it must match how many full pages friends already holds.
     */
    int page = 0;
    /**
     * True until the first reply is shown; later replies move the kept scroll position two rows
     * further down before restoring it.
     */
    boolean firstLoad = true;
    /**
     * Shared backing list: the adapter, both click handlers and the image loop all index into it
     * by list position.
     */
    List<Friend> friends;
    FriendsAdapter adapter;
    SharedPreferences preferences;
    AlertDialog mAlertDialog;
    PullToRefresh mPullToRefreshView;
    ListView mListView;

    EditText txtSearch;
    /**
     * Id of the chosen friend, or empty when none is chosen; each row's radio is checked only when
     * its friend's id equals this.
     */
    String selectedId;
    /**
     * Chosen alongside selectedId; Done reads its name and image URL, so it is set every time
     * selectedId is.
     */
    Friend currentFriend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get preferences
        preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
        Validator.Validate(this, preferences);

        txtSearch = (EditText) findViewById(R.id.findu_txtSearch);
        selectedId = "";
        friends = new ArrayList<Friend>();

        // The same instance is shown as the clear icon and handed to the touch listener, so both
        // refer to one drawable.
        final Drawable deleteIcon = getResources().getDrawable(R.drawable.delete);

        // Text changed listener
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box hides the clear icon; otherwise bounds are set first, because
                // setCompoundDrawables draws a drawable only within bounds already set on it.
                if (txtSearch.getText().toString().equals("")) {
                    txtSearch.setCompoundDrawables(null, null, null, null);
                } else {
                    deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
                    txtSearch.setCompoundDrawables(null, null, deleteIcon, null);
                }

            }
        });

        // Press enter event
        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only ACTION_DOWN is acted on, so one Enter press, which also sends ACTION_UP,
                // starts a single search.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // A new search restarts at page 0 and empties the list, otherwise results of
                    // the old keyword would stay above the new ones and the image loop would start
                    // at the wrong index. The adapter is told, so the list does not lay out rows
                    // that are gone.
                    page = 0;
                    friends.clear();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    getFriends();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                    handled = true;
                }
                // True consumes Enter, so the EditText does not also handle the key itself.
                return handled;
            }
        });

        // Delete cross icon event
        txtSearch
                .setOnTouchListener(new RightDrawableOnTouchListener(txtSearch,
                        deleteIcon) {
                    @Override
                    public boolean onDrawableTouch(final MotionEvent event) {
                        // Tapping the clear icon empties the box and resets the search the same
                        // way Enter does, then reloads page 0 with an empty keyword.
                        txtSearch.setText("");
                        txtSearch.setCompoundDrawables(null, null, null, null);
                        page = 0;
                        friends.clear();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                        getFriends();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
                        return false;
                    }
                });

        mPullToRefreshView = (PullToRefresh) findViewById(R.id.findu_mainview);
        mListView = (ListView) findViewById(R.id.lv_u);

        // First load: page 0 with the still-empty keyword.
        getFriends();
    }

    /**
     * Builds the keywords XML from the search text and page, wraps it with Utils.genRequestBody
     * and posts it in the background; the reply arrives in onRequestCompleted. For example keyword
     * a&b on page 2 gives
     * <keywords><friendKeyword>a&amp;b</friendKeyword><lastPageNumber>2</lastPageNumber></keywords>.
     */
    public void getFriends() {
        // Set again on every fetch because a short page removes the listener; a new search
        // therefore re-enables loading more.
        mPullToRefreshView.setOnFooterRefreshListener(this);

        String data = "<keywords>";
        data += "<friendKeyword>"
                + TextUtils.htmlEncode(txtSearch.getText().toString())
                + "</friendKeyword>";
        data += "<lastPageNumber>"
                + String.valueOf(page)
                + "</lastPageNumber>";
        data += "</keywords>";

        String msg = Utils.genRequestBody("ilertu.user.friends-list",
                preferences, data);

        RequestTask task = new RequestTask();
        task.setListener(this);
        // The task receives the URL first and the request body second.
        task.execute(new String[]{Constants.URL_GET_FRIENDS, msg});
    }

    @Override
    public void onRequestCompleted(String results) {
        // A null result shows nothing and leaves the list as it was.
        if (results != null) {
            DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
            DocumentBuilder builder;
            try {
                builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(results));
                Document document;
                document = builder.parse(is);

                // An error element anywhere in the reply counts as failure; no friends are added.
                if (document.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(this, document, mAlertDialog);
                } else {

                    NodeList nList = document
                            .getElementsByTagName("friend");

                    for (int i = 0; i < nList.getLength(); ++i) {
                        Element e = (Element) nList.item(i);
                        // Each friend needs name and imageUrl children; if one is missing, item(0)
                        // is null, the exception is caught below, and friends parsed before it
                        // stay in the list without the adapter being told.
                        String id = e.getAttribute("id");
                        String name = e.getElementsByTagName(
                                "name").item(0).getTextContent();
                        String imageUrl = e.getElementsByTagName(
                                "imageUrl").item(0).getTextContent();


                        Friend friend = new Friend(id, name, imageUrl);
                        friends.add(friend);
                    }

                    // a short page means there is nothing more to fetch
                    if (nList.getLength() < Constants.RECORDS_PER_PAGE) {
                        mPullToRefreshView.removeFooterListener();
                    }

                    // Keeps the first visible row so appending a page does not jump the list back
                    // to the top.
                    int currentPosition = mListView.getFirstVisiblePosition();
                    if (firstLoad) {
                        firstLoad = false;
                    } else {
                        currentPosition += 2;
                    }

                    // Page 0 builds a fresh adapter because the list was cleared for a new search,
                    // and shows the new results from their top; later pages only notify the
                    // existing adapter, which must therefore already exist from an earlier page 0.
                    if (page == 0) {
                        adapter = new FriendsAdapter(this);
                        mListView.setAdapter(adapter);
                        currentPosition = 0;
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    mListView.setSelectionFromTop(currentPosition, 0);

                    // load the images for the newly loaded section
                    for (int i = page * Constants.RECORDS_PER_PAGE; i < friends
                            .size(); i++) {
                        friends.get(i).loadImage(adapter);
                    }

                    // Replaced on every reply; it checks the tapped row's radio at once, records
                    // the choice, then redraws all rows so the radios of other rows clear.
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        //This is the code that will run whenever an item in the list is clicked
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            RadioButton checkBox = (RadioButton) view.findViewById(R.id.u_radio);
                            checkBox.setChecked(true);

                            currentFriend = friends.get(position);
                            selectedId = currentFriend.getId();

                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            } catch (Exception e) {
                // Parse or network-reply failures are only logged; the list keeps what it already
                // had.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        // Dismissed before pausing so a shown dialog does not outlive the activity's window.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * One search result; it keeps the adapter reference so its finished image download can refresh
     * the list.
     */
    public class Friend {
        private String id;
        private String name;
        private String imgUrl;
        private Drawable image;
        private FriendsAdapter adapter;

        public Friend(String id, String name, String imgUrl) {
            this.id = id;
            this.name = name;
            this.imgUrl = imgUrl;
            // Null until the download finishes; rows show the noimg placeholder meanwhile.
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

        public Drawable getImage() {
            return this.image;
        }

        public FriendsAdapter getFriendsAdapter() {
            return this.adapter;
        }

        public void setFriendsAdapter(FriendsAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Stores the adapter before starting the download so onPostExecute has a list to refresh;
         * a null or empty URL starts nothing and the row keeps the placeholder.
         */
        public void loadImage(FriendsAdapter adapter) {
            this.adapter = adapter;
            if (imgUrl != null && !imgUrl.equals("")) {
                new ImageLoadTask().execute(imgUrl);
            }
        }

        private class ImageLoadTask extends AsyncTask<String, String, Drawable> {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Drawable doInBackground(String... param) {
                try {
                    // Runs off the main thread; any failure returns null.
                    return Utils.getDrawableFromURL(param[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {

            }

            @Override
            protected void onPostExecute(Drawable ret) {
                // Runs on the main thread; a null drawable keeps the placeholder, otherwise the
                // whole list is redrawn to show the new image.
                if (ret != null) {
                    image = ret;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public class FriendsViewHolder {
        TextView name;
        ImageView image;
        RadioButton radio;
    }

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
            // The position doubles as the id, so ids are not stable across new searches.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Friend item = friends.get(position);

            FriendsViewHolder holder;
            // A row is inflated and its children cached only when the list has no recycled view to
            // offer; otherwise the holder is read back from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lv_u, null);
                holder = new FriendsViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.u_txtName);
                holder.image = (ImageView) convertView.findViewById(R.id.u_image);
                holder.radio = (RadioButton) convertView.findViewById(R.id.u_radio);
                convertView.setTag(holder);
            } else {
                holder = (FriendsViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());
            // Set on every bind, since a recycled row may still show the check of another friend.
            holder.radio.setChecked(friends.get(position).getId().equals(selectedId));
            // Tapping the radio itself selects the friend like tapping the row; the listener is
            // replaced on each bind so it uses this row's position.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentFriend = friends.get(position);
                    selectedId = currentFriend.getId();
                    notifyDataSetChanged();
                }
            });

            if (item.getImage() != null) {
                holder.image.setImageDrawable(item.getImage());
            } else {
                holder.image.setImageResource(R.drawable.noimg);
            }

            return convertView;
        }
    }

    /**
     * Each footer pull requests the next page; its friends are appended in onRequestCompleted.
     */
    @Override
    public void onFooterRefresh(PullToRefresh view) {
        page++;
        getFriends();
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_findu;
    }

    @Override
    protected void setTitle() {
        // Builds the header: Cancel on the left, the title in the middle, Done on the right.
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
        Button btnBack = TitleUtils.addTopLeftButton(this, mRelativeLayout);
        btnBack.setText(getString(R.string.cancel));
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent data = new Intent();
                // Cancel returns RESULT_CANCELED with an empty Intent.
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        });

        TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
        mTextView.setText(getString(R.string.findu));


        Button btnDone = TitleUtils.addTopRightButton(this, mRelativeLayout);
        btnDone.setText(getString(R.string.done));
        btnDone.setOnClickListener(new View.OnClickListener() {
            //The button done action is to put the id, the name, and the image of the selected friend back to the previous screen.

            public void onClick(View v) {
                Intent data = new Intent();
                // With no choice the result is RESULT_CANCELED; otherwise friendId, friendName and
                // friendImage, the image URL rather than the drawable, go back with RESULT_OK.
                if (selectedId == "")
                    setResult(Activity.RESULT_CANCELED, data);
                else {
                    data.putExtra("friendId", selectedId);
                    data.putExtra("friendName", currentFriend.getName());
                    data.putExtra("friendImage", currentFriend.getImgUrl());
                    setResult(Activity.RESULT_OK, data);
                }

                finish();
            }

        });

    }
}
