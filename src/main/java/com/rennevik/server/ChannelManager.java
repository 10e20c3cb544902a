/*
 * Handles the HTTP API for a user-defined channel list: the request's "method" parameter selects
 * reading the stored list, importing one from an uploaded file, or importing one from a URL. Every
 * import source goes through parseChannel, which turns "name,link" lines into a JSON tree.
 * saveChannel then stores that tree as one string in the "CHANNEL" preferences, and getDiyChannel
 * returns it verbatim. After a successful save, an ADD_DIY_CHANNEL broadcast announces the change.
 * URL imports run in a ChannelLoadTask, so their reply is sent before the download finishes.
 */
package com.rennevik.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.NanoHTTPD.ResponseException;

public final class ChannelManager {

	final Context context;
	public ChannelManager(Context context) {
		this.context = context;
	}

	private synchronized Response getDiyChannel() {
		final SharedPreferences sp = context.getSharedPreferences("CHANNEL", Context.MODE_PRIVATE);
		// When nothing has been saved yet, the literal text "none" is returned under a JSON
		// content type.
		final String ret = sp.getString("DIY_CHANNEL", "none");
		return new Response(Status.OK, "application/json", ret);
	}
	
	
	/**
	 * The reply format depends on "response": "ajax" gives a JSON status object, and anything else
	 * gives an HTML script that calls a JavaScript callback with the status and shows an alert.
	 * Status 0 means saved, 1 means no file or no channel field, and 3 means the file could not be
	 * read or parsed.
	 */
	private Response uploadChannelFile(final Map<String, String> parms, final Map<String, String> files) {

		// get callback function
		final String mimetype;
		final String stmpl;
		if ("ajax".equals(parms.get("response"))) {
			stmpl = "{\"status\":%d,\"message\":\"%s\"}";
			mimetype = "application/json";
		} else {
			String callback = parms.get("callback");
			// The callback must look like a dotted identifier such as "app.done"; anything else
			// falls back to console.log before it is spliced into the script.
			if (callback == null || !callback.matches("[A-Za-z_$][\\w$.]*")) callback = "console.log";
			stmpl = "<script>"+callback+"(%d);alert(\"%s\");</script>";
			mimetype = "text/html";
		}

		// prepare response message
		String ret = String.format(stmpl, 0, "上传成功!");


		// files holds the temp path of the uploaded part named "channel", as filled by parseBody;
		// the plain parameter of the same name must also be present.
		final String tmpfn = files.get("channel");
		final String path = parms.get("channel");

		if (tmpfn != null && path != null) {
			final JSONObject json = parseChannel(tmpfn, null);

			if (json != null) {
				saveChannel(json);

				final Intent i = new Intent("android.intent.action.ADD_DIY_CHANNEL");
				try {
					context.sendBroadcast(i);
				} catch (Exception e) {
					Log.e("ChannelManager", "start activity faild");
				}
			} else {
				ret = String.format(stmpl, 3, "文件解析失败!");
			}
		} else {
			ret = String.format(stmpl, 1, "未选择文件!");
		}

		return new Response(Status.OK, mimetype, ret);
	}

	/**
	 * An existing file named by tmpfn takes precedence over tmpfs. The method returns null only
	 * when there is no stream to read. Otherwise it returns {"diy":{"list":[...],"count":n}} built
	 * from whatever lines were read, even if reading stopped on an IOException.
	 */
	private static JSONObject parseChannel(final String tmpfn, InputStream tmpfs) {
		BufferedReader reader = null;
		JSONObject ret = null;
		
		if (tmpfn != null) {
			try {
				final File file = new File(tmpfn);
				if (file.exists()) {
					tmpfs = new FileInputStream(file);
				}
			} catch (IOException e) {
				Log.e("ChannelManager", "read channel file failed");
			}
		}

		if (tmpfs != null) {
			final JSONArray channels = new JSONArray();
			int cnum = 0;
			
			try {
				reader = new BufferedReader(new InputStreamReader(tmpfs));
				// At most 500 lines are examined; lines over 100 characters are skipped but still
				// count toward that limit and toward SourceId.
				for (int lineno = 0; lineno < 500; lineno++) {
					final String line = reader.readLine();
					if (line != null) {
						if (line.length() > 100) continue; // may be corrupted
						System.out.println(line);
						final int pos = line.indexOf(",");
						// A line is used only if it has a comma that is neither its first nor its
						// last character. It is split at the first comma, so the link may itself
						// contain commas.
						if (pos != -1 && pos != 0 && pos != line.length() - 1) {
							JSONObject json;
							final String chname = line.substring(0, pos);
							final String chlink = line.substring(pos+1);

							// A linear search for an earlier channel with the same name, so
							// repeated names merge into one entry.
							int index = -1;
							try {
								for (int i = 0, len = channels.length(); i < len; i++) {
									JSONObject json2 = channels.getJSONObject(i);
									String name = json2.getString("VideoName");
									if (chname.equals(name)) {
										index = i;
										break;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							try {
								json = new JSONObject();
								json.put("PageURL", chlink);
								json.put("MediaType", "");
								json.put("LiveFrom", "源1");
								json.put("SiteName", "diy");
								// SourceId is the 1-based line number in the input, counting
								// skipped lines.
								json.put("SourceId", lineno + 1);

								if (index != -1) {
									final JSONObject json2 = channels.getJSONObject(index);
									final JSONArray list2 = json2.getJSONArray("list");
									// A repeated name becomes another source of the existing
									// channel, e.g. a second "News,link" line gets LiveFrom "源2".
									json.put("LiveFrom", String.format("源%d",list2.length() + 1));
									list2.put(json);
								} else {
									JSONObject json2 = new JSONObject();
									JSONArray list = new JSONArray();
									list.put(json);
										
									json2.put("list", list);
									json2.put("HDChannel", 0);
									json2.put("ReviewSupport", 0);
									json2.put("DataType", "diy");
									json2.put("VideoName", chname);
									// cnum counts distinct names only, numbering channels 1, 2,
									// and so on; SerialID adds 10000, so the first channel gets
									// 10001.
									json2.put("ChannelNum", ++cnum);
									json2.put("SerialID", 10000 + cnum);

									channels.put(json2);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					} else {
						break;
					}
				}
				
				reader.close();
			} catch (IOException e) {
				Log.e("ChannelManager", "get channel failed");
				HttpServer.safeClose(tmpfs);
			}

			ret = new JSONObject();
			JSONObject wrapper = new JSONObject();
			try {
				wrapper.put("list", channels);
				wrapper.put("count", cnum);
				ret.put("diy", wrapper);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			System.out.print(ret.toString());
		}

		return ret;
	}

	/**
	 * 从网络上获取频道并保存
	 */
	static void loadChannelFromUrl(ChannelManager channelManager, String url) {
		// Fetches, parses and saves a list from url, then broadcasts. A connection error leaves
		// the stored list unchanged, and so does a non-200 reply, because fetchUrl returns null
		// and parseChannel then returns null.
		InputStream tmpfs = null;

		try {
			tmpfs = fetchUrl(url);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		final JSONObject json = parseChannel(null, tmpfs);

		if (json != null) {
			channelManager.saveChannel(json);

			final Intent i = new Intent("android.intent.action.ADD_DIY_CHANNEL");
			try {
				channelManager.context.sendBroadcast(i);
			} catch (Exception e) {
				Log.e("ChannelManager", "start activity faild");
			}
		}
	}

	/**
	 * commit writes synchronously, replacing any earlier list under the key that getDiyChannel
	 * reads.
	 */
	private void saveChannel(final JSONObject json) {
		final SharedPreferences sp = context.getSharedPreferences("CHANNEL", Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = sp.edit();
		final String str = json.toString();
		e.putString("DIY_CHANNEL", str);
		e.commit();
	}

	/**
	 * 从网络上获取网页内容
	 */
	static InputStream fetchUrl(String urlStr) throws IOException {
		// Follows redirects and returns the open body stream for a 200 reply, or null for any
		// other status; a non-HTTP URL or any connection failure raises IOException.
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("It is not an HTTP connection");

		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			int response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {
				return httpConn.getInputStream();
			}
		}
		catch(Exception ex)
		{
			ex.getLocalizedMessage();
			throw new IOException("Error connecting");
		}

		return null;
	}

	
	/**
	 * POST bodies are parsed first, so upload temp paths land in files and form fields join the
	 * parameters. Without a "method" parameter, the default "get" matches no branch and the reply
	 * is 404.
	 */
	public final Response handleRequest(HttpSession session) {
		final Method method = session.getMethod();
		final Map<String, String> files = new HashMap<String, String>();
		
		if (method.equals(Method.POST)) {
			try {
				session.parseBody(files);
			} catch (IOException e) {
				e.printStackTrace();
				return new Response(Status.INTERNAL_ERROR, "text/plain", "SERVER INTERNAL ERROR: IOException: " + e.getMessage());
			} catch (ResponseException e) {
				e.printStackTrace();
				return new Response(e.getStatus(), "text/plain", e.getMessage());
			}
		}
		
		final Map<String, String> parms = session.getParms();
		
		String fun = parms.get("method");
		if (fun == null) fun = "get";
		
		Response resp;
		
		if (fun.equals("getchannel")) {
			resp = getDiyChannel();
		} else if (fun.equals("addchannel-file")) { 
			resp = uploadChannelFile(parms, files);
		} else if (fun.equals("addchannel-link")) {
			// get callback function
			final String mimetype;
			final String stmpl;
			
			if ("ajax".equals(parms.get("response"))) {
				stmpl = "{\"status\":%d,\"message\":\"%s\"}";
				mimetype = "application/json";
			} else {
				String callback = parms.get("callback");
				if (callback == null || !callback.matches("[A-Za-z_$][\\w$.]*")) callback = "console.log";
				stmpl = "<script>"+callback+"(%d);alert(\"%s\");</script>";
				mimetype = "text/html";
			}
			
			// prepare response message
			String ret = String.format(stmpl, 0, "提交成功!");

			final String chlink = parms.get("channel");
			System.out.printf("channelLink :::: %s \n", chlink);
	        // A missing link gives status 1; the reply is still HTTP 200, in the same format as
	        // uploads.
	        if (chlink == null) {
	            ret = String.format(stmpl, 1, "地址为空!");
	        } else {
	        	// The download runs in the background, so the success reply only means the link
	        	// was accepted; a failed fetch is not reported back.
	        	new ChannelLoadTask(this).execute(chlink);
	        }
			
			resp = new Response(Status.OK, mimetype, ret);
		} else {
			resp = new Response(Status.NOT_FOUND, "text/plain", "method not found");
		}
		
		return resp;
	}
	
	
	/**
	 * 从磁盘上读取频道
	 * @param dir
	 */
	public final void loadLocalChannel(String dir) {

        dir = dir.replaceFirst("file://", "");
        File file = new File(dir);
        File tmpfile = new File(dir+"/channel.txt");

        if (!tmpfile.exists()) {
            if (file.exists()) {
                final File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        tmpfile = new File(f.getPath() + "/channel.txt");
                        if (tmpfile.exists()) {
                            break;
                        }
                    }
                }
            }
        }

        InputStream tmpfs = null;
        if (tmpfile.exists()) {
            try {
                tmpfs = new FileInputStream(tmpfile);
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            }

            JSONObject json = null;

            if (tmpfs != null) {
                json = parseChannel(null, tmpfs);
            }

            if (json != null) {
                saveChannel(json);

                final Intent i = new Intent("android.intent.action.ADD_DIY_CHANNEL");
                try {
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Log.e("ChannelManager", "start activity faild");
                }
            }
        }
	}
}
