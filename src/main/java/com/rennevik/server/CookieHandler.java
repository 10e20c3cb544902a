/*
 * Parses the request's cookie header into a name-to-value map that iterates by cookie name, and
 * writes queued cookies back as Set-Cookie headers.
 */
package com.rennevik.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Cookie;

public final class CookieHandler implements Iterable {
    private final HashMap cookies = new HashMap();
    private final ArrayList newCookies = new ArrayList();

    public CookieHandler(Map map) {
        // Reads the header under its lower-case name. Pairs split at the first "=", so "a=1;
        // b=x=y" yields a→1 and b→x=y, and pieces without "=" are dropped.
        String cookieHeader = (String) map.get("cookie");
        if (cookieHeader != null) {
            String[] cookieArr = cookieHeader.split(";");
            for (String cookie : cookieArr) {
                String[] nameVal = cookie.trim().split("=", 2);
                if (nameVal.length == 2) {
                    cookies.put(nameVal[0], nameVal[1]);
                }
            }
        }
    }
        
    /**
     * Adds one Set-Cookie header for each entry in newCookies.
     */
    public final void addSetCookieHeaders(Response response) {
        for (Cookie cookie : (ArrayList<Cookie>) newCookies) {
            response.addHeader("Set-Cookie", cookie.getHTTPHeader());
        }
    }
    
    public final Iterator iterator() {
        return cookies.keySet().iterator();
    }

}
