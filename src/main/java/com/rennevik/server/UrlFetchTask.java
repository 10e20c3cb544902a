/*
 * Performs one HTTP GET on a timer thread for UrlParseHandler and passes the decoded body back
 * through that class's static result and parsed fields. run clears result, sends the request with
 * any headers carried in the url parameter, and decodes the body. It uses the charset named in the
 * Content-Type header or, without one, a charset declared in the body text. The normal exits and
 * the catch all set parsed to true, the signal the waiting request thread polls for; result stays
 * null when nothing was decoded.
 */
package com.rennevik.server;

import android.util.Log;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class UrlFetchTask extends TimerTask {
    private UrlParseHandler owner;
    private String url;
    
    UrlFetchTask(UrlParseHandler owner, String url) {
        super();
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        // Clearing first keeps an earlier fetch's body from being returned for a failed one.
        UrlParseHandler.result = null;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        // A url or header the request can't be built from also ends in the catch, which sets parsed
        try {
            // The url parameter is "<url> <name=value&name=value>" with optional request headers
            String[] splits = URLDecoder.decode(this.url).split(" ");
            // The parameter is decoded once before the split and the url part once more, so a url
            // percent-encoded twice arrives plain. A space left after the first decode ends the
            // url early.
            String realUrl = URLDecoder.decode(splits[0]);
            HttpGet httpget = new HttpGet(realUrl);

            Log.e(this.owner.tag, realUrl);
            if (splits.length > 1) {
                String[] headers = splits[1].split("&");
                for (String header : headers) {
                    String[] pairs = header.split("=");
                    String key = pairs[0];
                    String value = URLDecoder.decode(pairs[1]);

                    httpget.setHeader(key, value);
                }
            }

            HttpResponse response = null;
            response = httpclient.execute(httpget);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                Header[] allHeaders = response.getAllHeaders();
                String contentType = null;
                for (Header header : allHeaders) {
                    String name = header.getName();
                    // The name match is exact and case-sensitive, and only the first Content-Type
                    // header is used.
                    if ("Content-Type".equals(name)) {
                        contentType = header.getValue();
                        break;
                    }
                }
                
                if (contentType != null && contentType.contains("charset")) {
                    // "text/html; charset=GBK" splits into two parts and the body is decoded with
                    // GBK. A value with more than one "charset=", or nothing after it, leaves
                    // result null, though parsed is still set.
                    String[] tmp = contentType.split("charset=");
                    if (tmp.length == 2) {
                        HttpEntity entity = response.getEntity();
                        UrlParseHandler.result = EntityUtils.toString(entity, tmp[1]);
                    }
                    UrlParseHandler.parsed = true;
                } else{
                    // No charset in the headers: read the body and detect the charset from its content
                    byte[] byteBuffer = new byte[1048576] ; 
                    // The body goes into a fixed 1 MiB buffer. Once the buffer is full, read is
                    // asked for zero bytes and returns 0, ending the loop, so longer bodies are
                    // cut at 1048576 bytes.
                    int readedBytes = 1;
                    int realReadedBytes = 0;
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    
                    while (readedBytes > 0) {
                        readedBytes = inputStream.read(byteBuffer, realReadedBytes, byteBuffer.length - realReadedBytes);
                        if (readedBytes > 0)
                            realReadedBytes += readedBytes;
                    }
                    
                    String textContentTmp = new String(byteBuffer, 0, realReadedBytes, "utf-8");
                    // The UTF-8 text is used only to look for a declaration, and a UTF-8 one is
                    // checked first. GBK or GB2312 in upper or lower case causes the raw bytes to
                    // be decoded again, and anything else keeps the UTF-8 text.
                    if (!textContentTmp.contains("charset=UTF-8") && 
                            !textContentTmp.contains("charset=utf-8")) {
                        if (textContentTmp.contains("charset=GBK") || 
                                textContentTmp.contains("charset=gbk")) {
                            UrlParseHandler.result = new String(byteBuffer, 0, realReadedBytes, "GBK");
                        } else if (textContentTmp.contains("charset=GB2312") || 
                                textContentTmp.contains("charset=gb2312")) {
                            UrlParseHandler.result = new String(byteBuffer, 0, realReadedBytes, "GB2312");
                        } else {
                            UrlParseHandler.result = textContentTmp;
                        }
                    } else {
                        UrlParseHandler.result = textContentTmp;
                    }

                    UrlParseHandler.parsed = true;
                }
            } else {
                Log.e(this.owner.tag, "getStatusCode = " + response.getStatusLine().getStatusCode());
                UrlParseHandler.parsed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UrlParseHandler.parsed = true;
        } finally {
            // Runs on every exit, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
