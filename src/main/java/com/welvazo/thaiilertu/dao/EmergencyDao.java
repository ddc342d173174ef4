/*
 * Reads and writes rows of the emergencies table through one writable SQLite database that the
 * constructor opens via DbHandler. getEmergencies filters rows by country, sub flag and a
 * substring search, and cursor2Emergency turns each row into an Emergency. saveEmergency performs
 * an upsert: it first looks up the id and country pair, then inserts or updates. The database
 * stays open across calls until close is invoked.
 */
package com.welvazo.thaiilertu.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvazo.thaiilertu.common.DbHandler;
import com.welvazo.thaiilertu.entity.Emergency;

import java.util.ArrayList;
import java.util.List;

public class EmergencyDao {
	
	private DbHandler dbHandler;
	/**
	 * Opened once in the constructor and shared by every query and write in this class.
	 */
	private SQLiteDatabase db;
	
	
	public EmergencyDao(Context context) {
		dbHandler = new DbHandler(context);
		db = dbHandler.getWritableDatabase();
	}
	
	/**
	 * Returns the rows for the given country and sub flag whose name, local_name or tel contains
	 * searchStr. An empty searchStr gives the pattern "%%", which matches every non-null value.
	 * For example, "191" becomes "%191%".
	 */
	public List<Emergency> getEmergencies(String searchStr, String country, boolean isSub){
		List<Emergency> emergencies = new ArrayList<Emergency>();
		
		// isSub is inlined as the literal 1 or 0, while the other values are bound as parameters.
		String query = "SELECT * FROM emergencies " +
				"WHERE country = ? AND is_sub = " + (isSub ? 1 : 0) +
				" AND (name LIKE ? OR local_name LIKE ? OR tel LIKE ?)";
		String pattern = "%" + searchStr + "%";
		// String.valueOf turns a null country into the text "null", so it matches only rows stored
		// with that literal value.
		String[] args = {String.valueOf(country), pattern, pattern, pattern};
		
		
		Cursor cursor = db.rawQuery(query, args);
		
		// moveToFirst is false when nothing matches, and an empty list is then returned.
		if(cursor.moveToFirst()){
			do {
				Emergency emergency = cursor2Emergency(cursor);
				emergencies.add(emergency);
			} while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
		
		return emergencies;
	}
	
	public void saveEmergency(Emergency emergency){
		
		// The non-key columns are shared by both branches, and id and country are added only for
		// an insert.
		ContentValues values = new ContentValues();
		values.put("name",emergency.getName());
		values.put("desc",emergency.getDesc());
		values.put("local_name",emergency.getLocalName());
		values.put("local_desc",emergency.getLocalDesc());
		values.put("image_url",emergency.getImageUrl());
		values.put("image_path",emergency.getImagePath());
		values.put("tel",emergency.getTel());
		values.put("is_sub",emergency.isSub() ? 1 : 0);
		
		String query = "SELECT * FROM emergencies WHERE id = ? AND country = ?";
		String[] queryArgs = {String.valueOf(emergency.getId()), String.valueOf(emergency.getCountry())};
		Cursor cursor = db.rawQuery(query, queryArgs);
		
		// No row has this id and country, so a new row is inserted with its key columns.
		if(!cursor.moveToFirst()){
			
			values.put("id",emergency.getId());
			values.put("country",emergency.getCountry());
			db.insert("emergencies", null, values);
		} else{
			// The row already exists, so only the non-key columns are rewritten, matched on the
			// same key pair.
			String  whereClause = "id = ? AND country = ?";
			String[] whereArgs = {emergency.getId(), emergency.getCountry()};
			db.update("emergencies", values, whereClause, whereArgs);
		}
		
		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}
	
	/**
	 * Maps the cursor's current row and expects every named column to be present. A stored is_sub
	 * becomes true only when it equals exactly 1.
	 */
	public Emergency cursor2Emergency(Cursor cursor){
		Emergency emergency = new Emergency();
		
		emergency.setId(cursor.getString(cursor.getColumnIndex("id")));
		emergency.setCountry(cursor.getString(cursor.getColumnIndex("country")));
		emergency.setName(cursor.getString(cursor.getColumnIndex("name")));
		emergency.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
		emergency.setLocalName(cursor.getString(cursor.getColumnIndex("local_name")));
		emergency.setLocalDesc(cursor.getString(cursor.getColumnIndex("local_desc")));
		emergency.setImageUrl(cursor.getString(cursor.getColumnIndex("image_url")));
		emergency.setImagePath(cursor.getString(cursor.getColumnIndex("image_path")));
		emergency.setTel(cursor.getString(cursor.getColumnIndex("tel")));
		emergency.setSub(cursor.getInt(cursor.getColumnIndex("is_sub"))==1);
		
		return emergency;
	}
	
	public void close(){
		if(dbHandler != null){
			dbHandler.close();
		}
	}

}
