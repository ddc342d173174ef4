package com.welvazo.thaiilertu.common;

import android.content.Context;

/**
 * This interface resembles a contract. All Dao objects implement this object must declare setContext.
 * @see #setContext
 */
public interface BaseDao {

  /**
   * Set Context to Dao class.
   * @param context the current context
   * @see #setContext
   */
  public void setContext(Context context);
}
