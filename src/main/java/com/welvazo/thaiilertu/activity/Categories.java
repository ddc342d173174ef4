/*
 * Shows the service categories in a grid and opens the service list of the tapped one. onCreate
 * checks the stored preferences, wires the grid click and sends one list request with this
 * activity as the listener. onRequestCompleted parses the XML reply into the categories list and
 * only then sets the adapter, which reads that same list. Grid positions index straight into
 * categories, so the list order and the adapter order must stay the same. Each category image
 * loads in the background, started only when a view is bound to a new URL.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.LoadImageTask;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;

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
 * Grid of the service categories; a tap lists the services of that category.
 */
public class Categories extends BaseActivity implements AsyncActivity {

	GridView mGridView;
	SharedPreferences preferences;
	/**
	 * Filled once per reply and never cleared; the grid click and the adapter both read it by
	 * position.
	 */
	List<Category> categories = new ArrayList<Category>();
	AlertDialog mAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, MODE_PRIVATE);
		Validator.Validate(this, preferences);

		mGridView = (GridView) findViewById(R.id.gv_categories);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(Categories.this, Services.class);
				// The grid position equals the list index because the adapter returns categories
				// in list order.
				intent.putExtra("categoryId", categories.get(position).id);
				startActivity(intent);
			}
		});

		// The body is built from the preferences read above; the reply comes back through
		// onRequestCompleted because this activity is the task's listener.
		String msg = Utils.genRequestBody("ilertu.services-categories-list", preferences);
		RequestTask task = new RequestTask();
		task.setListener(this);
		task.execute(Constants.URL_GET_CATEGORIES, msg);
	}

	@Override
	public void onRequestCompleted(String results) {
		// A null result leaves the grid empty and shows no message.
		if (results != null) {
			DocumentBuilderFactory factory = Utils.newDocumentBuilderFactory();
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(new StringReader(results)));

				// An error element anywhere in the reply takes precedence, and then no category is
				// read.
				if (document.getElementsByTagName("error").getLength() > 0) {
					Utils.alertError(this, document, mAlertDialog);
				} else {
					NodeList nodes = document.getElementsByTagName("category");
					for (int i = 0; i < nodes.getLength(); i++) {
						Element e = (Element) nodes.item(i);
						Category category = new Category();
						category.id = e.getAttribute("id");
						// A category without a name or imageUrl element makes item(0) null. The
						// exception then ends the loop: the categories read so far stay in the
						// list, but the adapter is never set.
						category.name = e.getElementsByTagName("name").item(0).getTextContent();
						category.imageUrl = e.getElementsByTagName("imageUrl").item(0).getTextContent();
						categories.add(category);
					}
					// The adapter is set after the loop, so the grid first draws with the full
					// list.
					mGridView.setAdapter(new CategoriesAdapter(this));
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

	private class Category {
		String id;
		String name;
		String imageUrl;
	}

	public class CategoriesAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CategoriesAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return categories.size();
		}

		public Object getItem(int position) {
			return categories.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Category item = categories.get(position);

			CategoriesViewHolder holder;

			// Views are recycled: the holder, kept in the view's tag, saves the two lookups. The
			// image view's own tag is separate and holds the URL.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.gv_categories, null);

				holder = new CategoriesViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.categories_txtCategoryName);
				holder.image = (ImageView) convertView.findViewById(R.id.categories_image);

				convertView.setTag(holder);

			} else {
				holder = (CategoriesViewHolder) convertView.getTag();
			}

			holder.name.setText(item.name);
			// The image URL is kept in the tag, so a view already showing it is not loaded again
			if (!item.imageUrl.equals(holder.image.getTag())) {
				// The placeholder replaces a recycled view's old image until the load finishes.
				// Example: a view tagged with URL A and reused for a category with URL B gets the
				// placeholder, tag B and a new task. Bound again to B, it loads nothing.
				holder.image.setImageResource(R.drawable.noimg);
				holder.image.setTag(item.imageUrl);
				// The tag is set before the task starts, so the task gets a view already tagged
				// with the new URL.
				LoadImageTask loadImageTask = new LoadImageTask();
				loadImageTask.execute(holder.image);
			}

			return convertView;
		}

		private class CategoriesViewHolder {
			TextView name;
			ImageView image;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_categories;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		// The left button brings RegisteredServices forward with REORDER_TO_FRONT, reusing an
		// instance already in the task instead of stacking a new one.
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.ilert));
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Categories.this, RegisteredServices.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.categories));

		Button btnServices = TitleUtils.addTopRightButton(this, mRelativeLayout);
		btnServices.setText(getString(R.string.services));
		btnServices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike a grid tap, this opens Services without a categoryId extra.
				Intent intent = new Intent(Categories.this, Services.class);
				startActivity(intent);
			}
		});
	}
}
