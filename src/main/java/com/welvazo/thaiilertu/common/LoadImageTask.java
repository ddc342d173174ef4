/*
 * Downloads an image in the background from the URL held as the ImageView's String tag, then shows
 * it, or the noimg drawable when the download yields null.
 */
package com.welvazo.thaiilertu.common;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.welvazo.thaiilertu.R;

/**
 * Lazily loads an image from the URL stored in the ImageView's tag.
 */
public class LoadImageTask extends AsyncTask<ImageView, Void, Drawable> {
    ImageView imageView = null;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Drawable doInBackground(ImageView... imageViews) {
        // Only the first view passed to execute is used; it is kept for onPostExecute.
        this.imageView = imageViews[0];
        return Utils.getDrawableFromURL((String) imageView.getTag());
    }

    @Override
    protected void onPostExecute(Drawable result) {
        if (result != null){
        	imageView.setImageDrawable(result);
        } else {
        	imageView.setImageResource(R.drawable.noimg);
        }
    }
}
