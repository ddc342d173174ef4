/*
 * Holds one friend as the server lists it, with a selected flag whose meaning depends on the
 * screen, and an image downloaded when asked for. loadImage keeps the adapter and starts a
 * background download. When the download succeeds, the image is stored and the adapter refreshed,
 * so the row picks it up through getImage.
 */
package com.welvazo.thaiilertu.dto;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.BaseAdapter;

import com.welvazo.thaiilertu.common.Utils;

/**
 * A friend in a list to lert; parcelled between Lert and Lert2Friends with its selected flag.
 * The image and the adapter are view state and are not parcelled. Equal by id.
 */
public class Friend implements Parcelable {
	private String id;
	private String name;
	private String imageUrl;
	private boolean selected;

	/**
	 * The adapter from the latest loadImage call; a finished download refreshes this one.
	 */
	private BaseAdapter adapter;
	private Drawable image;

	public Friend(String id, String name, String imageUrl) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Drawable getImage() {
		return image;
	}

	/** Downloads imageUrl in the background, then refreshes the adapter. */
	public void loadImage(BaseAdapter adapter) {
		this.adapter = adapter;
		// A null or empty URL starts no download, so getImage stays null and the row keeps its
		// placeholder.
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
			// A null result leaves the image and the adapter untouched.
			if (result != null) {
				image = result;
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		// A friend with a null id equals nothing, not even itself; hashCode gives such friends 0.
		return o instanceof Friend && id != null && id.equals(((Friend) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(imageUrl);
		// The write order must match createFromParcel: three strings, then the flag as 1 or 0.
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		public Friend createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill id, name and
			// imageUrl in the order they were written.
			Friend friend = new Friend(in.readString(), in.readString(), in.readString());
			friend.selected = in.readInt() == 1;
			return friend;
		}

		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};
}
