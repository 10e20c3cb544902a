/*
 * Creates the SQLite schema for the history provider: one table of scoped key/value rows with a
 * modification time, and one table holding a row limit per scope. Any version change drops both
 * tables and recreates them, so stored history does not survive an upgrade.
 */
package com.rennevik.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class HistoryDbHelper extends SQLiteOpenHelper {
	public HistoryDbHelper(Context context, String dbName) {
		// Schema version 1 with the default cursor factory; opening a file stored at a lower
		// version runs onUpgrade.
		super(context, dbName, null, 1);
	}
	
	private static final String VIDEOHISTORYTABLE_CREATE_SQL = 
		"create table VideoHistoryTable (" 
		+ "_id integer primary key autoincrement, " 
		+ "_scope char(64) not null, " 
		+ "_key text not null, "
		+ "_value text, "
		+ "_mtime text not null);";
	
	private static final String VIDEOHISTORYLIMITTABLE_CREATE_SQL = 
		"create table VideoHistoryLimitTable ("
		+ "_id integer primary key autoincrement, "
		+ "_scope char(64) not null, "
		+ "_limit integer not null);";
	
	@Override  
    public final void onCreate(SQLiteDatabase db) {  
		db.execSQL(VIDEOHISTORYTABLE_CREATE_SQL);
		db.execSQL(VIDEOHISTORYLIMITTABLE_CREATE_SQL);
    }  
	  
	@Override  
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
		db.execSQL("DROP TABLE IF EXISTS VideoHistoryTable");
		db.execSQL("DROP TABLE IF EXISTS VideoHistoryLimitTable");
		onCreate(db);
	}
	
}
