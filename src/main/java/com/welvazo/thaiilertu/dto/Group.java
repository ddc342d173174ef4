/*
 * Holds one group with a selected flag and carries it between screens as a Parcelable, keeping the
 * flag.
 */
package com.welvazo.thaiilertu.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group in a list to lert or to put a friend in; parcelled between Lert and Lert2Groups with
 * its selected flag. Equal by id.
 */
public class Group implements Parcelable {
	private String id;
	private String name;
	private boolean selected;

	public Group(String id, String name) {
		// Groups built from only an id and a name start unselected.
		this(id, name, false);
	}

	public Group(String id, String name, boolean selected) {
		this.id = id;
		this.name = name;
		this.selected = selected;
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

	@Override
	public boolean equals(Object o) {
		// A null id never equals anything, not even the same group; hashCode gives it 0.
		return o instanceof Group && id != null && id.equals(((Group) o).id);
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
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
		public Group createFromParcel(Parcel in) {
			// Arguments are read left to right, matching the write order: id, name, flag.
			return new Group(in.readString(), in.readString(), in.readInt() == 1);
		}

		public Group[] newArray(int size) {
			return new Group[size];
		}
	};
}
