package com.rennevik.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CookieHandler implements Iterable {
    private final HashMap cookies = new HashMap();
    private final ArrayList newCookies = new ArrayList();

    public CookieHandler(Map map) {
        String cookieHeader = (String) map.get("cookie");
        if (cookieHeader != null) {
            String[] cookieArr = cookieHeader.split(";");
            for (String cookie : cookieArr) {
                String[] nameVal = cookie.trim().split("=");
                if (nameVal.length == 2) {
                    cookies.put(nameVal[0], nameVal[1]);
                }
            }
        }
    }
        
    public final void addSetCookieHeaders(Response response) {
        for (com.alimama.mobile.csdk.umupdate.a.s cookie : (ArrayList<com.alimama.mobile.csdk.umupdate.a.s>) newCookies) {
            response.addHeader("Set-Cookie", cookie.b());
        }
    }
    
    public final Iterator iterator() {
        return cookies.keySet().iterator();
    }

}
