/*
 * Opens the app's SQLite database, which holds one emergencies table of text columns plus an
 * integer is_sub; the table is made on first open and rebuilt on upgrade.
 */
package com.welvazo.thaiilertu.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The Database Configure class. Contains Database's table.
 */
public class DbHandler extends SQLiteOpenHelper {
  private static final String DB_NAME = "thai_ilertu_db";
  private static final int DB_VERSION = 4;

  public DbHandler(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String query = "CREATE TABLE emergencies (id TEXT, country TEXT, name TEXT, desc TEXT, local_name TEXT, local_desc TEXT, image_url TEXT"
        + ", image_path TEXT, tel TEXT, is_sub INTEGER)";
    db.execSQL(query);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrade keeps no rows: a database at version 3 opened with version 4 loses the table, and
    // onCreate recreates it empty.
    db.execSQL("DROP TABLE IF EXISTS emergencies");
    onCreate(db);
  }
}
