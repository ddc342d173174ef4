/*
 * Fetches a paged list of requests from the server, shows each one with its name and image, and
 * lets the user accept or reject it. getRequests and responseToRequest both post XML through
 * RequestTask and record which call is in flight in currentTask. onRequestCompleted parses the
 * reply and branches on that field. The requests list is the shared state: parsing appends to it,
 * the adapter renders directly from it, and a successful response removes the chosen entry.
 * Pulling the footer increments page and fetches the next page, until a reply holds fewer than a
 * page of records.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Requests extends BaseActivity implements AsyncActivity, PullToRefresh.OnFooterRefreshListener {
    SharedPreferences preferences;
    AlertDialog mAlertDialog;
    ListView mListView;
    RequestsAdapter adapter;
    List<Request> requests;
    PullToRefresh mPullToRefreshView;
    Request currentRequest;
    /**
     * Tags stored in currentTask so that onRequestCompleted knows whether the reply is a page of
     * requests or the result of an accept or reject.
     */
    private final int GET_REQUESTS = 0, RESPONSE_TO_REQUEST = 1;
    /**
     * Zero-based page number sent as lastPageNumber. While it is 0, a reply builds a fresh
     * adapter; any later page only appends to the list and notifies the adapter.
     */
    int page = 0;
    /**
     * True until the first page has been shown; from the second page on, the restored scroll
     * position is shifted by two rows.
     */
    boolean firstLoad = true;
    /**
     * Set just before each task starts and read when its reply arrives, so it reflects the most
     * recently started request.
     */
    private int currentTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same private preferences are passed to Validator and to every request body built in
        // this activity.
        preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
        Validator.Validate(this, preferences);

        // Created before the first fetch because onRequestCompleted appends to it and the adapter
        // reads it directly.
        requests = new ArrayList<Request>();
        mPullToRefreshView = (PullToRefresh) findViewById(R.id.requests_mainview);
        mListView = (ListView) findViewById(R.id.lv_requests);
        getRequests();

    }

    /**
     * Builds a keywords filter holding the current page number and posts it as a requests-list
     * call. For page 2 the filter is <keywords><lastPageNumber>2</lastPageNumber></keywords>. The
     * footer listener is registered here on each call.
     */
    public void getRequests() {
        mPullToRefreshView.setOnFooterRefreshListener(this);

        String filter = "<keywords>";
        filter += "<lastPageNumber>" + String.valueOf(page) + "</lastPageNumber>";
        filter += "</keywords>";
        String msg = Utils.genRequestBody("ilertu.user.requests-list", preferences, filter);
        currentTask = GET_REQUESTS;
        RequestTask task = new RequestTask();
        task.setListener(this);
        task.execute(Constants.URL_GET_REQUESTS, msg);
    }

    /**
     * Posts a requests-response call for one request, with the request id as an attribute and
     * accept written as true or false. On success, onRequestCompleted removes that request from
     * the list.
     */
    public void responseToRequest(Request request, boolean accept) {
        String filter = "<request id=\"" + request.getId() + "\">";
        filter += "<accept>" + accept + "</accept>";
        filter += "</request>";
        String msg = Utils.genRequestBody("ilertu.user.requests-response", preferences, filter);
        // Must be set before execute so that the reply is handled by the RESPONSE_TO_REQUEST
        // branch.
        currentTask = RESPONSE_TO_REQUEST;
        RequestTask task = new RequestTask();
        task.setListener(this);
        task.execute(Constants.URL_RESPONSE_TO_REQUEST, msg);
    }

    @Override
    public void onRequestCompleted(String results) {
        // A null result leaves the list and views unchanged.
        if (results != null) {
            Log.i("XML", results);
            DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                // never resolve external entities from the response
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                Document document = builder.parse(new InputSource(new StringReader(results)));
                // Any error element in the reply is shown through Utils.alertError, and neither
                // task branch runs.
                if (document.getElementsByTagName("error").getLength() > 0) {
                    Utils.alertError(Requests.this, document, mAlertDialog);
                } else {
                    switch (currentTask) {
                        case GET_REQUESTS:
                            NodeList nodes = document.getElementsByTagName("request");
                            // Each request element must have name and imageUrl children; if one is
                            // missing, item(0) is null, and the exception skips the rest of this
                            // branch in the catch below.
                            for (int i = 0; i < nodes.getLength(); i++) {
                                Element e = (Element) nodes.item(i);
                                String id = e.getAttribute("id");
                                String name = e.getElementsByTagName("name").item(0).getTextContent();
                                String imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
                                Request request = new Request(id, name, imageUrl);
                                requests.add(request);
                            }
                            // A short page means the server has no more records, so the footer
                            // stops triggering further loads. With RECORDS_PER_PAGE of 10, a reply
                            // of 7 requests removes the listener.
                            if (nodes.getLength() < Constants.RECORDS_PER_PAGE)
                                    mPullToRefreshView.removeFooterListener();
                            // The first visible row is saved before the adapter changes so the
                            // list can be scrolled back to it. On later pages it is moved down by
                            // two; for example, a first visible position of 5 becomes 7.
                            int currentPosition = mListView.getFirstVisiblePosition();
                            if (firstLoad)
                                firstLoad = false;
                            else
                                currentPosition += 2;

                            // Only page 0 creates and attaches the adapter; later pages reuse the
                            // one already attached.
                            if (page == 0) {
                                adapter = new RequestsAdapter(this);
                                mListView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            mListView.setSelectionFromTop(currentPosition, 0);
                            // Starts image downloads only for entries from the current page
                            // onward. With page 2 and RECORDS_PER_PAGE of 10, indexes from 20 to
                            // the end of the list load their images.
                            for (int i = page * Constants.RECORDS_PER_PAGE; i < requests.size(); i++)
                                requests.get(i).loadImage(adapter);
                            // Replaced on every page load. The click position is used directly as
                            // an index into requests, which matches the adapter's ordering.
                            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // Kept in a field so that the nested dialog callbacks and the
                                    // later reply handler can reach the chosen request.
                                    currentRequest = requests.get(position);
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Requests.this);
                                    // set title
                                    alertDialogBuilder.setTitle(getString(R.string.action_for) + " " + currentRequest.getName());
                                    final CharSequence choice[] = {getString(R.string.accept), getString(R.string.reject), getString(R.string.cancel)};
                                    alertDialogBuilder.setItems(choice, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Item 0 accepts and item 1 rejects, each after a
                                            // confirmation dialog; item 2, cancel, has no branch,
                                            // so the dismiss above is all that happens.
                                            switch (which) {
                                                case 0:
                                                    AlertDialog.Builder confirmAcceptDialog = new AlertDialog.Builder(Requests.this);
                                                    confirmAcceptDialog
                                                            .setMessage(String.format(getString(R.string.confirm_accept), currentRequest.getName()))
                                                            .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.dismiss();
                                                                            responseToRequest(currentRequest, true);
                                                                        }
                                                                    })
                                                            .setNegativeButton(R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                    // Stored in mAlertDialog so that onPause can dismiss
                                                    // it; each new dialog overwrites the previous
                                                    // reference.
                                                    mAlertDialog = confirmAcceptDialog.create();
                                                    mAlertDialog.show();
                                                    break;
                                                case 1:
                                                    AlertDialog.Builder confirmRejectDialog = new AlertDialog.Builder(Requests.this);
                                                    confirmRejectDialog
                                                            .setMessage(String.format(getString(R.string.confirm_reject), currentRequest.getName()))
                                                            .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.dismiss();
                                                                            responseToRequest(currentRequest, false);
                                                                        }
                                                                    })
                                                            .setNegativeButton(R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {
                                                                        public void onClick(DialogInterface dialog, int id) {
                                                                            dialog.dismiss();
                                                                        }
                                                                    });
                                                    mAlertDialog = confirmRejectDialog.create();
                                                    mAlertDialog.show();
                                                    break;
                                            }
                                        }
                                    });

                                    // create alert dialog
                                    mAlertDialog = alertDialogBuilder.create();
                                    // show it
                                    mAlertDialog.show();
                                }
                            });
                            break;
                        case RESPONSE_TO_REQUEST:
                            // Removes the request chosen before the call was sent, then redraws
                            // the list without it.
                            requests.remove(currentRequest);
                            adapter.notifyDataSetChanged();
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the enclosing activity's requests list directly, so any change to that list appears
     * after notifyDataSetChanged.
     */
    public class RequestsAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public RequestsAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Request getItem(int position) {
            return requests.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the list position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Request item = requests.get(position);

            RequestsViewHolder holder;
            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a holder stored as the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lv_requests, null);
                holder = new RequestsViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.requests_txtName);
                holder.image = (ImageView) convertView.findViewById(R.id.requests_image);
                convertView.setTag(holder);
            } else {
                holder = (RequestsViewHolder) convertView.getTag();
            }

            holder.name.setText(item.getName());
            // Until the image download finishes, or if it fails or no URL was given, the row shows
            // the noimg placeholder.
            if (item.getImage() != null) {
                holder.image.setImageDrawable(item.getImage());
            } else {
                holder.image.setImageResource(R.drawable.noimg);
            }

            return convertView;
        }
    }

    public class RequestsViewHolder {
        TextView name;
        ImageView image;
    }

    /**
     * One request entry: its id, display name, image URL, the downloaded drawable once available,
     * and the adapter to notify when that drawable arrives.
     */
    public class Request {
        private String id;
        private String name;
        private String imgUrl;
        private Drawable image;
        private RequestsAdapter adapter;

        public Request(String id, String name, String imgUrl) {
            this.id = id;
            this.name = name;
            this.imgUrl = imgUrl;
            this.image = null;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImgUrl() {
            return this.imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public Drawable getImage() {
            return this.image;
        }

        public RequestsAdapter getRequestsAdapter() {
            return this.adapter;
        }

        public void setRequestsAdapter(RequestsAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Remembers the adapter for the later redraw and starts a background download. A null or
         * empty URL starts nothing, so image stays null and the placeholder stays.
         */
        public void loadImage(RequestsAdapter adapter) {
            this.adapter = adapter;
            if (this.imgUrl != null && !this.imgUrl.equals("")) {
                new ImageLoadTask().execute(this.imgUrl);
            }
        }

        private class ImageLoadTask extends AsyncTask<String, String, Drawable> {
            @Override
            protected void onPreExecute() {
            }

            /**
             * Downloads the drawable off the main thread; any exception is printed and turned into
             * a null result.
             */
            @Override
            protected Drawable doInBackground(String... param) {
                Drawable d;
                try {
                    d = Utils.getDrawableFromURL(param[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    d = null;
                }
                return d;
            }

            @Override
            protected void onProgressUpdate(String... item) {
            }

            /**
             * Runs on the main thread. On success it stores the drawable and redraws the list
             * through the saved adapter; a null result changes nothing.
             */
            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {
                    Request.this.image = result;
                    if (Request.this.adapter != null)
                        Request.this.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFooterRefresh(PullToRefresh view) {
        page++;
        getRequests();
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    public void onPause() {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
        super.onPause();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_requests;
    }

    @Override
    protected void setTitle() {
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
        Button btnBack = TitleUtils.addTopLeftButton(Requests.this, mRelativeLayout);
        btnBack.setText(getString(R.string.settings));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen and brings Settings forward; REORDER_TO_FRONT moves an
                // existing Settings instance to the top instead of stacking a new one.
                finish();
                Intent intent = new Intent(Requests.this, Settings.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });
        TextView mTextView = TitleUtils.addCenterText(Requests.this, mRelativeLayout);
        mTextView.setText(getString(R.string.requests));
    }

}
