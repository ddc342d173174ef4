/*
 * Shows one web page in a WebView under a back button. The URL comes from the starting intent's
 * "url" extra and the title from its "title" extra.
 */
package com.welvazo.thaiilertu.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.TitleUtils;

/**
 * Shows the web page of the extra "url" under the title of the extra "title".
 */
public class WebViewOnly extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView mWebView = (WebView) findViewById(R.id.webviewonly_webView);
		// The page loads once, on creation.
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_webviewonly;
	}

	@Override
	protected void setTitle() {
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		Button mButton = TitleUtils.addTopLeftButton(this, mRelativeLayout);
		mButton.setText(getString(R.string.back));
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only finishes, returning to whatever screen started this one.
				finish();
			}
		});

		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		// A missing "title" extra leaves the center text empty.
		mTextView.setText(getIntent().getStringExtra("title"));
	}
}
