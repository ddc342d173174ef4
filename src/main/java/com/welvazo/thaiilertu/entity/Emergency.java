/*
 * Holds one emergency-contact record in the shape the DAO stores. It also carries two fields that
 * are not persisted: a downloaded Drawable and the adapter that displays it. loadImage starts
 * ImageLoadTask, which fetches the image off the main thread through Utils.getDrawableFromURL. On
 * completion, onPostExecute runs on the UI thread, stores the image and tells the adapter to
 * redraw. Because AsyncTask is used, loadImage must be called from the UI thread.
 */
package com.welvazo.thaiilertu.entity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.welvazo.thaiilertu.adapter.EmergenciesAdapter;
import com.welvazo.thaiilertu.common.Utils;

public class Emergency {

	private String id;
	private String country;
	private String name;
	private String desc;
	private String localName;
	private String localDesc;
	private String imageUrl;
	private String imagePath;
	private String tel;
	private boolean isSub;
	
	/**
	 * Kept so the background task can refresh the list when the image arrives.
	 */
	private EmergenciesAdapter adapter;
	/**
	 * Stays null until a download succeeds.
	 */
	private Drawable image;
	
	public Emergency() {
	}
	
	/**
	 * Convenience form that always sets isSub to false.
	 */
	public Emergency(
			String id,
			String country, 
			String name, 
			String desc, 
			String localName, 
			String localDesc, 
			String imageUrl, 
			String imagePath, 
			String tel
	) {
		this(id, country, name, desc, localName, localDesc, imageUrl, imagePath, tel, false);
	}
	
	public Emergency(
			String id,
			String country, 
			String name, 
			String desc, 
			String localName, 
			String localDesc, 
			String imageUrl, 
			String imagePath, 
			String tel,
			boolean isSub
	) {
		this.id = id;
		this.country = country;
		this.name = name;
		this.desc = desc;
		this.localName = localName;
		this.localDesc = localDesc;
		this.imageUrl = imageUrl;
		this.imagePath = imagePath;
		this.tel = tel;
		this.isSub = isSub;
	}

	public String getId() {
		return id;
	}



	public void setId(String id) {
		this.id = id;
	}



	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getLocalDesc() {
		return localDesc;
	}

	public void setLocalDesc(String localDesc) {
		this.localDesc = localDesc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public boolean isSub() {
		return isSub;
	}

	public void setSub(boolean isSub) {
		this.isSub = isSub;
	}
	
	public Drawable getImage() {
		return image;
	}

	public void setImage(Drawable image) {
		this.image = image;
	}
	
	public EmergenciesAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(EmergenciesAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Does nothing when imageUrl is null or empty. The adapter is stored before the task starts so
	 * that onPostExecute can see it. The adapter is notified right away and again once the image
	 * loads.
	 */
	public void loadImage(EmergenciesAdapter adapter){
		this.adapter = adapter;
		if(this.imageUrl != null && !this.imageUrl.equals("")){
			new ImageLoadTask().execute(this.imageUrl);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * An inner class, so it can write the enclosing record's image and read its adapter.
	 */
	private class ImageLoadTask extends AsyncTask<String, String, Drawable>{

		@Override
		protected void onPreExecute() { }
		 
		@Override
		protected Drawable doInBackground(String... param) {
			Drawable drawable =null;
			try {
				drawable = Utils.getDrawableFromURL(param[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return drawable;
		}
		 
		@Override
		protected void onProgressUpdate(String... progress) { }

		@Override
		protected void onPostExecute(Drawable result) {
			// A null result leaves any earlier image in place and triggers no redraw.
			if(result != null){
				image = result;
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
		 
	}
	
}
