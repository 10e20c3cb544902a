/*
 * Turns scoped key/value history records in a content provider into small HTTP responses. Each
 * public method checks its required parameters and returns a 404 text reply when one is missing or
 * when HistoryUris.isLiveTvInstalled() is false. Otherwise it runs one insert, delete or query on
 * the item or limit URI from HistoryUris. Replies are JSON with status "0" on success and "1"
 * otherwise, except getAll, which returns an array. The constructor initializes HistoryUris, so it
 * must run before any method here is called.
 */
package com.rennevik.server;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.history.HistoryUris;

import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public final class HistoryManager {
	private static final String MIME_PLAINTEXT = "text/plain";
	private static final String MIME_JSON = "application/json";
	
	/**
	 * Set once from the context and used for every provider call.
	 */
	private ContentResolver resolver = null;	

	public HistoryManager(Context context){
		this.resolver = context.getContentResolver();
		HistoryUris.initialize(context);
	}
	
	// 参数：scope、key、value（必需）；updatetime=F 时不写入修改时间
	public final Response insert(Map params){
		
		String scope = (String) params.get("scope");
		String key = (String) params.get("key");
		String value = (String) params.get("value");	
		String isUpdateTime = (String) params.get("updatetime");
		String ret;
		Response response = null;
		if(scope == null || key == null || value == null){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "parms is wrong");
			return response;
		}
		if (!HistoryUris.isLiveTvInstalled()){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "com.rennevik.live.tv is not installed");
			return response;
		}
		ContentValues values = new ContentValues();
		values.put("_scope", scope);
		values.put("_key", key);
		values.put("_value", value);
		// The time is stored as local yyyy-MM-dd HH:mm:ss text, so string order matches time
		// order, which getAll's _mtime desc sort depends on.
		if(!"F".equals(isUpdateTime)){
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nowTime = format.format(new Date());
			values.put("_mtime", nowTime);			
		}	
		Uri uri = HistoryUris.getItemUri();
		uri = resolver.insert(uri, values);
		// The returned URI's second path segment is read as the new row id. Segments [p, "17"]
		// give 17 and status "0"; an id of 0 or below gives "1".
		ret = uri.getPathSegments().get(1);		
		JSONObject json = new JSONObject();
		try {
			json.put("status", Integer.parseInt(ret) > 0 ? "0" : "1");
		} catch (JSONException e) {
			Log.e("historyManager", "insertHistory:JSONException");
		}
		response = new Response(Status.OK, MIME_JSON, json.toString());
		return response;

	}
	
    /*   参数：scope、key
     *   key=ALL 时删除该 scope 下的全部记录
     */
	public final Response remove(Map params){
		String scope = (String) params.get("scope");
		String key = (String) params.get("key");
		Response response = null;
		if(scope == null || key == null){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "parms is wrong");
			return response;
		}
		String selector;
		String[] valueArgues;
		if (!HistoryUris.isLiveTvInstalled()){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "com.rennevik.live.tv is not installed");
			return response;
		}
	
		int deleteNum = 0;
		Uri uri = HistoryUris.getItemUri();
		// Key ALL deletes every row in the scope. Status is "0" only when at least one row was
		// deleted, so deleting an absent key reports "1".
		if("ALL".equals(key)){
			selector = "_scope=?";
			valueArgues = new String[] {scope};
			deleteNum = resolver.delete(uri, selector, valueArgues);
		}else{
			selector = "_scope=? and _key=?";
			valueArgues = new String[] {scope,key};
			deleteNum = resolver.delete(uri, selector, valueArgues);
		}
	
		JSONObject json = new JSONObject();
		try {
			json.put("status", deleteNum > 0 ? "0" : "1");
		} catch (JSONException e) {
			Log.e("historyManager", "insertHistory:JSONException");
		}
		response = new Response(Status.OK, MIME_JSON, json.toString());
		
		return response;
	}
	
	//  参数：scope、key
	public final Response query(Map params){		
		
		String scope = (String) params.get("scope");
		String key = (String) params.get("key");
		String selector = "";
		String[] valueArgues = null;
		Response response = null;
		if(scope == null || key == null){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "parms is wrong");
			return response;
		}		
		String[] columns = new String[] {"_value"};		
		selector = "_scope=? and _key=?";
		valueArgues = new String[] {scope,key};
		if (!HistoryUris.isLiveTvInstalled()){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "com.rennevik.live.tv is not installed");
			return response;
		}
		// Only the first matching row's _value is returned. With no match, status is "1" and ret
		// is the empty string.
		Cursor cursor = resolver.query(HistoryUris.getItemUri(), columns, selector, valueArgues, null);
		String ret = "";				
		if (cursor.moveToFirst()){				
			ret = cursor.getString(0);
			JSONObject json = new JSONObject();
			try {
				json.put("status", "0");
				json.put("ret", ret);
			} catch (JSONException e) {
				Log.e("historyManager", "insertHistory:JSONException");
			}
			response = new Response(Status.OK, MIME_JSON, json.toString());
	    } else {
	    	JSONObject json = new JSONObject();
			try {
				json.put("status", "1");
				json.put("ret", ret);
			} catch (JSONException e) {
				Log.e("historyManager", "insertHistory:JSONException");
			}
			response = new Response(Status.OK, MIME_JSON, json.toString());
	    }			
		cursor.close();
	    return response;
	}
	
	//  参数：scope
	//  Response: [{"key":"value"},...]
	public final Response getAll(Map params){
		String scope = (String) params.get("scope");
		String selection = "";
		String[] selectionArgs = null;
		Response response = null;
		if(scope == null){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "parms is wrong");
			return response;
		}
		JSONArray jsonArray = new JSONArray();
		String[] columns = new String[] {"_scope",
				"_key", 
				"_value",
				"_mtime"
				};
		if (!HistoryUris.isLiveTvInstalled()){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "com.rennevik.live.tv is not installed");
			return response;
		}
		selection = "_scope=?";
		selectionArgs = new String[] {scope};
		// Rows come newest first by _mtime. Each row becomes its own {key: value} object, so
		// repeated keys survive as separate entries.
		Cursor cursor = resolver.query(HistoryUris.getItemUri(), columns, selection, selectionArgs, "_mtime desc");
		if (cursor.moveToFirst()){		
			String historyScope;
			String historyKey ;
			String historyValue;
			String historyUpdataTime;	
			do{
				historyScope = cursor.getString(0);
				historyKey = cursor.getString(1);
				historyValue = cursor.getString(2);
				historyUpdataTime = cursor.getString(3);
				JSONObject json = new JSONObject();
				Log.e("historyManager", "" + historyScope + ":" + historyKey + ":" + historyValue + ":" + historyUpdataTime);
				try {
					json.put(historyKey, historyValue);
					jsonArray.put(json);
				} catch (JSONException e) {
					Log.e("historyManager", "insertHistory:JSONException");
				}
			}while (cursor.moveToNext());
	    } 		
		cursor.close();
		response = new Response(Status.OK, MIME_JSON, jsonArray.toString());
	    return response;
	}
	
	//  参数：scope、limit
	//  Response: {"status":"0"}
	public final Response insertLimit(Map params){
		Response response = null;
		if (!HistoryUris.isLiveTvInstalled()){
			response = new Response(Status.NOT_FOUND, MIME_PLAINTEXT, "com.rennevik.live.tv is not installed");
			return response;
		}
		
		String ret;
			
		// Neither parameter is checked, so an absent scope or limit is put as a null value.
		ContentValues vallimit = new ContentValues();
		vallimit.put("_scope", (String) params.get("scope"));
		vallimit.put("_limit", (String) params.get("limit"));
		Uri limitUri = HistoryUris.getLimitUri();
		limitUri = resolver.insert(limitUri, vallimit);
		// Reads the row id the same way as insert: a positive second path segment gives status
		// "0".
		ret = limitUri.getPathSegments().get(1);		
		JSONObject json = new JSONObject();
		try {
			json.put("status", Integer.parseInt(ret) > 0 ? "0" : "1");
		} catch (JSONException e) {
			Log.e("historyManager", "insertHistory:JSONException");
		}
		response = new Response(Status.OK, MIME_JSON, json.toString());
		return response;
	}

}
