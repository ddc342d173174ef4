/*
 * Holds one service of a category and downloads its image in the background when asked. When the
 * image arrives it refreshes the given adapter, so the row can show it.
 */
package com.welvazo.thaiilertu.dto;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.welvazo.thaiilertu.common.Utils;

/**
 * A service of a category, as listed on Services; the image is downloaded on demand.
 */
public class Service {
	private String id;
	private String name;
	private String desc;
	private String imageUrl;

	private BaseAdapter adapter;
	private Drawable image;

	public Service(String id, String name, String desc, String imageUrl) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public Drawable getImage() {
		return image;
	}

	/** Downloads imageUrl in the background, then refreshes the adapter. */
	public void loadImage(BaseAdapter adapter) {
		// Each call replaces the stored adapter, so a finished download refreshes the latest one.
		// Each call also starts a new download.
		this.adapter = adapter;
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
			// A null result keeps image null and skips the refresh.
			if (result != null) {
				image = result;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
