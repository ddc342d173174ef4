package com.welvazo.thaiilertu.common;

import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;

/**
 * The TitleUtils class.
 * <p>
 * provide functionality to create Title of Activities.
 * </p>
 */
public class TitleUtils {
	
	/**
	 * Add Button to left side of the title.
	 * @param context the current context
	 * @param mRelativeLayout layout of that title
	 * @return new Button
	 */
	public static Button addTopLeftButton(final Context context,
			final RelativeLayout mRelativeLayout) {
		// Each call adds a new view, so calling this twice stacks two buttons in the same place.
		// The caller sets the text and the click listener.
		Button mButton = new Button(context);

		mButton.setBackgroundResource(R.drawable.btn_bg);
		mButton.setTextAppearance(context, R.style.titleBtn);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mRelativeLayout.addView(mButton, params);

		return mButton;
	}

	/**
	 * Add text into center of the title.
	 * @param context the current context
	 * @param mRelativeLayout layout of that title
	 * @return new TextView
	 */
	public static TextView addCenterText(final Context context,
			final RelativeLayout mRelativeLayout) {
		TextView mTextView = new TextView(context);

		// The text appearance is taken from the application context, while the title buttons use
		// the given context.
		mTextView.setTextAppearance(context.getApplicationContext(), R.style.titleTxt);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mRelativeLayout.addView(mTextView, params);
		return mTextView;
	}
	
	/**
	 * Add Button to right side of the title.
	 * @param context the current context
	 * @param mRelativeLayout layout of that title
	 * @return new Button
	 */
	public static Button addTopRightButton(final Context context,
			final RelativeLayout mRelativeLayout) {
		// Same as addTopLeftButton but pinned to the right edge, and each call likewise adds
		// another button.
		Button mButton = new Button(context);
		mButton.setBackgroundResource(R.drawable.btn_bg);
		mButton.setTextAppearance(context, R.style.titleBtn);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_VERTICAL);
	    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    mRelativeLayout.addView(mButton, params);
		return mButton;
	}
}
