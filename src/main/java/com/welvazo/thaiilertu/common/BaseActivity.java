package com.welvazo.thaiilertu.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.welvazo.thaiilertu.R;

public abstract class BaseActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The custom title must be requested before setContentView, and its layout can only be set
    // after it; keep this order.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(getLayoutId());
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

    setTitle();
  }

  /**
   * Return the Layout ID of the Activity
   * @return layout id
   */
  protected abstract int getLayoutId();

  /**
   * Set the title of the Activity
   */
  protected abstract void setTitle();

}
