/*
 * Answers network queries with JSON: handle sends URIs ending in "state" to getNetworkState and
 * those ending in "info" to getNetworkInfo, and gives any other URI a 404 text reply. Both readers
 * start from the active network reported by ConnectivityManager. Wi-Fi details come from
 * WifiManager, while Ethernet addresses are scraped from shell command output gathered by
 * runCommand.
 */
package com.rennevik.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import com.rennevik.server.HttpServer.HttpSession;
import fi.iki.elonen.NanoHTTPD.Response;

public final class NetworkHandler {
    private final Context context;

    public NetworkHandler(Context context) {
        this.context = context;
    }
    
    private Response getNetworkInfo() {
        String type = "NULL";
        String ip = "0.0.0.0";
        String mask = "0.0.0.0";
        String gateway = "0.0.0.0";
        String dns1 = "0.0.0.0";
        String dns2 = "0.0.0.0";
        
        ConnectivityManager connManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            type = activeNetwork.getTypeName();
        }

        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        if (isConnected) {
            int networtType = activeNetwork.getType();
            if (networtType == ConnectivityManager.TYPE_WIFI) {
                WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcp = manager.getDhcpInfo();
                // DhcpInfo holds each address as an int whose low byte is the first octet, and
                // intToIp reverses that.
                ip = intToIp(dhcp.ipAddress);
                mask = intToIp(dhcp.netmask);
                gateway = intToIp(dhcp.gateway);
                dns1 = intToIp(dhcp.dns1);
                dns2 = intToIp(dhcp.dns2);
            } else if (networtType == ConnectivityManager.TYPE_ETHERNET) {
                String[] fields = runCommand("ifconfig eth0", null).split(" ");
                if (fields.length >= 5) {
                    ip = fields[2];
                    mask = fields[4];
                }

                fields = runCommand("ip route", "default").split(" ");
                if (fields.length >= 3) {
                    gateway = fields[2];
                }

                dns1 = runCommand("getprop net.dns1", null);
            }
        }

        JSONObject output = new JSONObject();
        try {
            output.put("dns2", dns2);
            output.put("dns1", dns1);
            output.put("gateway", gateway);
            output.put("mask", mask);
            output.put("ip", ip);
            output.put("type", type);
        } catch (JSONException e) {
            Log.e("NetManager", "getNetworkInfo: JSONException");
        }

        return new Response(Response.Status.OK, "application/json", output.toString());
    }

    private static String intToIp(long n) {
        String ip = "";
        byte[] bytes = new byte[]{(byte)(n & 255),
                                  (byte)(n >> 8 & 255),
                                  (byte)(n >> 16 & 255),
                                  (byte)(n >> 24 & 255)};
        try {
            ip = InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e("NetManager", "IntToStringIP faild.");
        }

        return ip;
    }

    // Runs a shell command and concatenates its output lines, keeping only lines containing match if given
    private static String runCommand(String cmd, String match) {
        // Lines are joined with no separator and lose their line endings, and only stdout is read.
        // Any failure is logged, and the text read so far, possibly empty, is returned.
        String result = "";
        try {
            // exec(String) splits the command on whitespace and runs it directly, not through a
            // shell.
            Process process = Runtime.getRuntime().exec(cmd);
            InputStreamReader stream = new InputStreamReader(process.getInputStream());
            BufferedReader reader = new BufferedReader(stream);
            String line;
            while ((line = reader.readLine()) != null){
                if (match == null || line.contains(match)) {
                    result = result + line;
                }
            }
            reader.close();
            process.destroy();
        } catch (Exception e) {
            Log.e("NetManager", "getResultFromCmd: " + e.toString());
        }

        return result;
    }
    
    /**
     * With no active network the reply is type "ETHERNET" and connected false; essid, bitrate and
     * quality are added only for a connected Wi-Fi network.
     */
    private Response getNetworkState() {
        boolean connected = false;
        String type = "ETHERNET";
        int networkType = 0;

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            networkType = activeNetwork.getType();
            type = activeNetwork.getTypeName();
            connected = activeNetwork.isConnected();
        }

        JSONObject networkState = new JSONObject();
        try {
            networkState.put("type", type);
            networkState.put("connected", connected);
            
            if (connected && networkType == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String essid = wifiInfo.getSSID();
                int bitrate = wifiInfo.getLinkSpeed();
                // Link speed is in Mbps and RSSI is in dBm, so quality is a negative number such
                // as -55.
                int quality = wifiInfo.getRssi();
                
                // getSSID may wrap the name in double quotes; removing every quote turns the
                // quoted "Home" into Home.
                networkState.put("essid", essid.replace("\"", ""));
                networkState.put("bitrate", bitrate);
                networkState.put("quality", quality);
            }                
        } catch (JSONException e) {
            Log.e("NetManager", "getNetworkState JSONException");
        }
        return new Response(Response.Status.OK, "application/json", networkState.toString());
    }

    public final Response handle(String uri, HttpSession session) {
        session.getParms();
        
        if (uri.endsWith("state")) {
            return getNetworkState();
        }

        if (uri.endsWith("info")) {
            return getNetworkInfo();
        }
        
        return new Response(Response.Status.NOT_FOUND, "text/plain", "unknown request uri: " + uri);
    }
    

}
