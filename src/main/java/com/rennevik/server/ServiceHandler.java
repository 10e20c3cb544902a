/*
 * Starts or stops an Android service chosen by the intent action in the request parameters and
 * replies with a JSON status. handle reads method: "start" runs startService, which first adds
 * extras parsed by putExtras, and "stop" runs stopService. Any other or missing value gets a 404
 * text reply. Status is -1 without an action parameter, 0 when the platform call returned and 1
 * when it threw.
 */
package com.rennevik.server;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Response;

public final class ServiceHandler {
    private final Context context;

    public ServiceHandler(Context context) {
        this.context = context;
    }
    
    private Response stopService(Map<String, String> params) {
        int status = -1;
        String action = params.get("action");

        if (action != null) {
            Intent startIntent = new Intent(action);
            try {
                // The boolean that stopService returns, telling whether a running service was
                // stopped, is not kept, so 0 means only that no exception was raised.
                context.stopService(startIntent);
                status = 0;
            } catch (Exception ex) {
                status = 1;
                Log.e("ServiceManager", "stopService " + action + " failed!");
            }
        }

        JSONObject output = new JSONObject();
        try {
            output.put("status", status);
        } catch (JSONException e) {
            Log.e("ServiceManager", "JSONException");
        }

        return new Response(Response.Status.OK, "application/json", output.toString());
    }

    // Parses "key:value,key:value" pairs into string extras
    private static void putExtras(Intent intent, String extra) {
        if (extra != null) {
            String[] extras = extra.split(",");
            if (extras.length != 0) {
                for (String str : extras) {
                    String[] pair = str.split(":");
                    if (pair.length >= 2) {
                        String key = pair[0];
                        String value = pair[1];
                        intent.putExtra(key, value);
                    }
                }
            }
        }
    }

    private Response startService(Map<String, String> params) {
        int status = -1;
        String action = params.get("action");
        
        if (action != null){
            Intent startIntent = new Intent(action);
            try {
                // Failures while adding extras land in the same catch as the start call and also
                // report 1.
                putExtras(startIntent, params.get("extra"));
                context.startService(startIntent);
                status = 0;
            } catch (Exception ex){
                status = 1;
                Log.e("ServiceManager", "startService " + action + " failed!");
            }
        }
        JSONObject output = new JSONObject();
        try {
            output.put("status", status);
        } catch (JSONException e) {
            Log.e("ServiceManager", "JSONException");
        }
        return new Response(Response.Status.OK, "application/json", output.toString());
    }
    
    public final Response handle(HttpSession session) {
        Response response;
        
        Map<String, String> 
        params = session.getParms();
        String method = params.get("method");
        
        // Calling equals on the constant lets a missing method fall through to the 404 reply
        // instead of throwing.
        if ("start".equals(method)) {
            response = startService(params);
        } else if ("stop".equals(method)) {
            response = stopService(params);
        } else {
            response = new Response(Response.Status.NOT_FOUND, "text/plain", 
                                    "unknown method: " + method);
        }
        return response;
    }
}
