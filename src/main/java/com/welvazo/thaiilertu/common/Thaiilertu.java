package com.welvazo.thaiilertu.common;

import android.app.Application;

/**
 * The application: keeps the path of the photo picked on SignUp, EditProfile or Lert between
 * the camera or gallery round trip and the screen's next start.
 */
public class Thaiilertu extends Application {
	/**
	 * Empty means no photo has been picked.
	 */
	private String imagePath = "";

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
