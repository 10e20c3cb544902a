/*
 * Serves a url request by scheduling an UrlFetchTask on a daemon timer thread and blocking until
 * that task sets parsed. It then replies with result as plain text, or with a single space when
 * there is none. parsed is reset after each reply so the next call waits for its own fetch.
 */
package com.rennevik.server;

import java.util.Timer;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Response;

public final class UrlParseHandler {
    String tag = "URLParseManger";
    // written by the fetch task's timer thread; one parse runs at a time
    static volatile boolean parsed = false;
    static volatile String result = null;
    
    public final synchronized Response parseUrl(HttpSession session) {
        Response response = null;
        String url = session.getParms().get("url");

        if (url == null) {
            response = new Response(Response.Status.OK, "text/plain", " ");
        } else {
            Timer timer = new Timer("parse", true);
            UrlFetchTask task = new UrlFetchTask(this, url);
            timer.schedule(task, 50l);

            try { 
                // Poll until the fetch task signals completion
                Thread.sleep(300);
                // The loop has no time limit, so the request waits as long as the fetch takes; an
                // interrupt leaves response null.
                while (parsed != true){ 
                    Thread.sleep(150);
                } 
                timer.cancel();
                if (result == null) {
                    response = new Response(Response.Status.OK, "text/plain", " ");
                } else {
                    response = new Response(Response.Status.OK, "text/plain", result);
                }
                parsed = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } 
        }
        
        return response;
    }
}
