/*
 * Exposes the history database as a content provider: URIs under one authority are matched to
 * whole-table, single-row, offset and limit operations. Inserting an item updates the row with the
 * same scope and key or adds one with a fresh modification time, then trims the scope's oldest
 * rows once it holds more than its stored limit (100 if none is set). Inserting a limit updates or
 * adds the scope's limit row. Writes notify observers, and query cursors watch their URI so they
 * see those notifications.
 */
package com.rennevik.history;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class videohistoryprovider extends ContentProvider {  
	private static final int VIDEO_HISTORY = 1;  
	private static final int VIDEO_HISTORY_ID = 2;  
	private static final int VIDEO_HISTORY_MTIME = 3; 
	private static final int VIDEO_HISTORY_LIMIT = 4;
	  
	private static final UriMatcher uriMatcher;  
	/**
	 * Maps each of the five item columns to itself, and query resolves projections through it.
	 */
	private static final HashMap projectionMap;  
	private HistoryDbHelper dbHelper = null;  
	private ContentResolver resolver = null;  
	  
	static {  
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);  
		uriMatcher.addURI("com.android.targetv.videos.history", "item", VIDEO_HISTORY);
		uriMatcher.addURI("com.android.targetv.videos.history", "item/#", VIDEO_HISTORY_ID);
		// The number in pos/# is a row offset, not an id; query turns it into a LIMIT clause.
		uriMatcher.addURI("com.android.targetv.videos.history", "pos/#", VIDEO_HISTORY_MTIME);  
		// Only insert accepts the limit URI; every other method throws for it.
		uriMatcher.addURI("com.android.targetv.videos.history", "limit", VIDEO_HISTORY_LIMIT);
		
		projectionMap = new HashMap();  
		projectionMap.put("_id", "_id");  
		projectionMap.put("_scope", "_scope");
		projectionMap.put("_key", "_key");
		projectionMap.put("_value", "_value");
		projectionMap.put("_mtime", "_mtime");
	}  
	  
	/// Delete
	@Override  
	public int delete(Uri uri, String selection, String[] selectionArgs) {  
		int count = 0;  
		SQLiteDatabase db = dbHelper.getWritableDatabase();  
		  
		switch (uriMatcher.match(uri)) {  
		case VIDEO_HISTORY:  
		count = db.delete("VideoHistoryTable", selection, selectionArgs);  
		break;  
		      
		case VIDEO_HISTORY_ID:  
		// Segment 0 is item and segment 1 the numeric id; any caller selection is ANDed with the
		// id match.
		String id = uri.getPathSegments().get(1);  
		count = db.delete("VideoHistoryTable", "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " and ("+ selection + ')' : ""), selectionArgs);  
		break;  
		      
		default:  
		throw new IllegalArgumentException("Error Uri: " + uri);  
		}  
		  
		// Notifies on the URI as given, even when no row was deleted.
		resolver.notifyChange(uri, null);  
		  
		return count;  
	}  
	  
	/// Get Type
	@Override  
	public String getType(Uri uri) {  
		switch (uriMatcher.match(uri)) {  
		case VIDEO_HISTORY:  
		return "com.android.cursor.dir/com.rennevik.history";  
		      
		case VIDEO_HISTORY_ID:  
		case VIDEO_HISTORY_MTIME:  
		return "com.android.cursor.item/com.rennevik.history";  
		      
		default:  
		throw new IllegalArgumentException("Error Uri: " + uri);  
		}  
	}  
	  
	/// Insert
	@Override  
	public Uri insert(Uri uri, ContentValues values) {  
		// Only the item and limit URIs can be inserted; a URI carrying an id or offset throws.
		if (uriMatcher.match(uri) != VIDEO_HISTORY && uriMatcher.match(uri) != VIDEO_HISTORY_LIMIT) {  
		throw new IllegalArgumentException("Error Uri: " + uri);  
		}  
		  
		SQLiteDatabase db = dbHelper.getWritableDatabase();  
		  
		SQLiteDatabase map_db = dbHelper.getReadableDatabase();  
		long rowId = 0;  
		Uri insertUri = null;  
		  
		switch (uriMatcher.match(uri))  
		{  
		case VIDEO_HISTORY:  
			// Scope and key identify an item, so an existing pair is updated instead of
			// duplicated.
			String[] where_args = { (String)values.get("_scope"), (String)values.get("_key") };  
			Cursor cursor = map_db.rawQuery(
					"select * from VideoHistoryTable where _scope=? and _key=?;" , where_args);  
		
			if (cursor.moveToFirst()) {  
				//存在记录则更新  
				rowId = db.update("VideoHistoryTable", values, "_scope=? and _key=?", where_args);  
		
				if (rowId < 0) {  
					throw new SQLiteException("Unable to update " + values + " for " + uri);  
				}  
				// the URI names the updated row, not the count of rows updated
				rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			} else {  
				//新插入的记录要初始化时间  
				if (values.get("_mtime") == null) {
					// Zero-padded year-to-second text, so sorting _mtime as text matches time
					// order, which the trim below relies on. Only new rows are stamped; an update
					// keeps the stored _mtime unless the values carry one.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					values.put("_mtime", df.format(new Date()));
				}  
		
				rowId = db.insert("VideoHistoryTable", null, values);  
		
				if (rowId < 0) {  
					throw new SQLiteException("Unable to insert " + values + " for " + uri);  
				}  
			}
			cursor.close();
			//下面开始对记录条数进行检测和更新的动作了
			String[] scope = { (String)values.get("_scope") };
			Cursor cursor2 = map_db.rawQuery("select * from VideoHistoryTable where _scope=?;", scope);
			if (cursor2.moveToFirst()) {
				int num = cursor2.getCount();
				int max_num = 100;  
				Cursor cursor3 = map_db.rawQuery("select _limit from VideoHistoryLimitTable where _scope=?;", scope);
				if (cursor3.moveToFirst()) {
					String _max_num = cursor3.getString(0);
					max_num = Integer.parseInt(_max_num);  
				}  
				cursor3.close();
				// The trim removes the larger of the excess and a fifth of the limit, oldest
				// _mtime first, so a small overflow frees headroom. With limit 100, 101 rows
				// deletes 20 (excess 1 is not above 20), and 130 rows deletes 30.
				if (num > max_num) {  
					if (num - max_num > max_num / 5) {  
						String sql = "delete from VideoHistoryTable where _scope=? and _key in (select _key from VideoHistoryTable where _scope=? order by _mtime asc" + " limit "  + (num - max_num) + ")";  
						db.execSQL(sql, new Object[] { values.get("_scope"), values.get("_scope") });  
		
					} else {  
						String sql = "delete from VideoHistoryTable where _scope=? and _key in (select _key from VideoHistoryTable where _scope=? order by _mtime asc" + " limit " + max_num / 5 + ")";  
						db.execSQL(sql, new Object[] { values.get("_scope"), values.get("_scope") });  
					}  
				}  
			}
			cursor2.close();
			// Appends the item's row id to the item URI, giving item/7 for row 7, a form that
			// query, update and delete accept.
			insertUri = ContentUris.withAppendedId(uri, rowId);  
			resolver.notifyChange(insertUri, null);  
			break;
		case VIDEO_HISTORY_LIMIT:
		{
			// One limit row per scope: an existing row is updated, otherwise a new one is
			// inserted, and the returned URI carries that row's _id.
			String[] scopes = { (String)values.get("_scope") };
			Cursor cursor4 = map_db.rawQuery("select * from VideoHistoryLimitTable where _scope=?;", scopes);
			if (cursor4.moveToFirst()) {  
				//存在记录则更新  
				rowId = db.update("VideoHistoryLimitTable", values, "_scope=?", scopes);  
		
				if (rowId < 0) {  
					throw new SQLiteException("Unable to update " + values + " for " + uri);  
				}  
				rowId = cursor4.getLong(cursor4.getColumnIndex("_id"));
			} else {  
				rowId = db.insert("VideoHistoryLimitTable", null, values);  
		
				if (rowId < 0) {  
					throw new SQLiteException("Unable to insert " + values + " for " + uri);  
				}  
			}
			cursor4.close();
			insertUri = ContentUris.withAppendedId(uri, rowId);  
			resolver.notifyChange(insertUri, null);  
			break;
		}
		default:
			insertUri = null;
		}  
		  
		return insertUri;  
	}  
	  
	/// OnCreate
	@Override  
	public boolean onCreate() {  
		Context context = getContext();  
		resolver = context.getContentResolver();  
		// Only builds the helper; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		dbHelper = new HistoryDbHelper(context, "History.db");  
		  
		return true;  
	}  
	  
	/// Query
	@Override  
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {  
		  
		SQLiteDatabase db = dbHelper.getReadableDatabase();  
		  
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();  
		String orderBy;  
		String limit = null;  
		  
		switch (uriMatcher.match(uri)) {  
		case VIDEO_HISTORY:  
			builder.setTables("VideoHistoryTable");  
			builder.setProjectionMap(projectionMap);  
			break;  
		case VIDEO_HISTORY_ID:  
			String id = uri.getPathSegments().get(1);  
			builder.setTables("VideoHistoryTable");  
			builder.setProjectionMap(projectionMap);  
			builder.appendWhere("_id"+"="+id);  
			break;  
		case VIDEO_HISTORY_MTIME:  
			String offset = uri.getPathSegments().get(1);  
			builder.setTables("VideoHistoryTable");  
			builder.setProjectionMap(projectionMap);
			// Becomes LIMIT offset, 1, the single row at that position in the chosen order; pos/3
			// with the default order returns the fourth row by _id.
			limit = offset + ", 1";
			break;  
		default:  
			throw new IllegalArgumentException("Error Uri: " + uri);  
		}  
		  
		// Without a sort order, rows come back in ascending _id, which with autoincrement is
		// insertion order.
		if (TextUtils.isEmpty(sortOrder)) {  
			orderBy = "_id asc";  
		} else {  
			orderBy = sortOrder;  
		}  
		  
		Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, orderBy, limit);  
		// Ties the cursor to the requested URI so notifyChange from writes reaches it.
		c.setNotificationUri(resolver, uri);  
		return c;  
	}  
	  
	/// Update
	@Override  
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {  
		int count = 0;  
		SQLiteDatabase db = dbHelper.getWritableDatabase();  
		  
		switch (uriMatcher.match(uri)) {  
		case VIDEO_HISTORY:  
			count = db.update("VideoHistoryTable", values, selection, selectionArgs);  
		    break;  
		case VIDEO_HISTORY_ID:  
			String id = uri.getPathSegments().get(1);  
			count = db.update("VideoHistoryTable", values, "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " and ("+ selection + ')' : ""), selectionArgs);  
			break;  
		default:  
			throw new IllegalArgumentException("Error Uri: " + uri);  
		}  
		resolver.notifyChange(uri, null);  
		  
		return count;  
	}  
}
