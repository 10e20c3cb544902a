/*
 * Stores and reads string values in the SharedPreferences file "Storage" on behalf of HTTP
 * requests. handle sends method "get" to getItem and "set" to setItem, and other or missing
 * methods get a 404 text reply. setItem writes this app's own file. getItem reads either that file
 * or, given a package parameter, the "Storage" file of that package through a context created for
 * it.
 */
package com.rennevik.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Response;

public final class StorageHandler {
    private final Context context;

    public StorageHandler(Context context) {
        this.context = context;
    }
    
    /**
     * A missing key gives a 404, and so does a package name the system can't find, because
     * preference then stays null. A key with no stored entry returns value "", the same as an
     * empty stored string.
     */
    private Response getItem(Map<String, String> params) {
        Response response = null;
        String key = params.get("key");
        String packageName = params.get("package");

        if (key == null) {
            response = new Response(Response.Status.NOT_FOUND, "text/plain", "getItem: parameters is missing.");
        } else {
            SharedPreferences preference = null;

            if (packageName == null) {
                preference = context.getSharedPreferences("Storage", Context.MODE_PRIVATE);
            } else {
                try {
                    Context otherContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                    // MODE_MULTI_PROCESS has the file checked for changes on disk, so writes made
                    // by the other package's process are seen.
                    preference = otherContext.getSharedPreferences("Storage", Context.MODE_MULTI_PROCESS);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (preference == null) {
                response = new Response(Response.Status.NOT_FOUND, "text/plain", "package not found.");
            } else {
                String value = preference.getString(key, "");

                JSONObject output = new JSONObject();
                try {
                    output.put("value", value);
                } catch (JSONException e) {
                    Log.e("StorageManager", "JSONException");
                }
                response = new Response(Response.Status.OK, "application/json", output.toString());
            }
        }
        
        return response;
    }
    
    private Response setItem(Map<String, String> params) {
        Response response = null;;
        String key = params.get("key");
        String value = params.get("value");

        // Both key and value are required. commit writes synchronously, and its result becomes
        // status 0 on success or -1 on failure.
        if (key == null || value == null) {
            response = new Response(Response.Status.NOT_FOUND, "text/plain", "setItem parameters is missing.");
        } else {
            // This is the same file name getItem uses without a package, so a value set here is
            // returned by a later get on this app.
            SharedPreferences preferences = context.getSharedPreferences("Storage", Context.MODE_WORLD_READABLE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            boolean success = editor.commit();
            JSONObject output = new JSONObject();
            try {
                output.put("status", (success ? 0 : -1));
            } catch (JSONException e) {
                Log.e("StorageManager", "JSONException");
            }
            response = new Response(Response.Status.OK, "application/json", output.toString());
        }
        return response;
    }
    
    public final Response handle(HttpSession session) {
        Response response;        
        Map<String, String> params = session.getParms();
        String method = params.get("method");

        if ("get".equals(method)) {
            response = getItem(params);
        } else if ("set".equals(method)) {
            response = setItem(params);
        } else {
            response = new Response(Response.Status.NOT_FOUND, "text/plain", "unknown method: " + method);
        }
        
        return response;
        
    }
}
