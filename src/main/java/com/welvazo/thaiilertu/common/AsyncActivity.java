package com.welvazo.thaiilertu.common;

/**
 * This interface resembles a contract. All Activity objects implement this object must declare onRequestCompleted.
 * @see #onRequestCompleted
 */
public interface AsyncActivity {
	/**
	 * This abstract method is called on onPostExecute.
	 * 
	 * @param result
	 * 		a result string from Web Service
	 */
	public void onRequestCompleted(String result);
}
