package com.welvazo.thaiilertu.dto;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.welvazo.thaiilertu.common.Utils;

/**
 * A service the user registered for, as listed on RegisteredServices: status is the
 * registration's responseStatus ("1" accepted), permanent is "true" for services that cannot be
 * deleted. The image is downloaded on demand.
 */
public class RegisteredService {
	private String id;
	private String status;
	/**
	 * Kept as the text from the response; callers compare it with "true".
	 */
	private String permanent;
	private String name;
	private String imageUrl;
	private String phone;
	private String siteUrl;

	private BaseAdapter adapter;
	private Drawable image;

	public RegisteredService(String id, String status, String permanent, String name,
			String imageUrl, String phone, String siteUrl) {
		this.id = id;
		this.status = status;
		this.permanent = permanent;
		this.name = name;
		this.imageUrl = imageUrl;
		this.phone = phone;
		this.siteUrl = siteUrl;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public String getPermanent() {
		return permanent;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public Drawable getImage() {
		return image;
	}

	/** Downloads imageUrl in the background, then refreshes the adapter. */
	public void loadImage(BaseAdapter adapter) {
		// Only the adapter from the last call is refreshed when the image arrives.
		this.adapter = adapter;
		// With a null or empty URL nothing is downloaded, and getImage stays null.
		if (imageUrl != null && !imageUrl.equals("")) {
			new ImageLoadTask().execute(imageUrl);
		}
	}

	private class ImageLoadTask extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... param) {
			return Utils.getDrawableFromURL(param[0]);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A failed download leaves the image as it was. Each successful download refreshes the
			// whole list once.
			if (result != null) {
				image = result;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
