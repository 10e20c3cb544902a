/*
 * Gathers device facts into one JSON reply from getSystemInfo: OS release, model, Android ID, this
 * app's version name, CPU frequency and core count, and total and available memory. The helpers
 * read vendor, sysfs and procfs files directly. Each file read catches its own failure and leaves
 * a fallback string, so a missing file changes one field rather than the whole reply.
 */
package com.rennevik.server;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD.Response;

public final class SystemInfoHandler {
    private final Context context;

    public SystemInfoHandler(Context context) {
        this.context = context;
    }

    /**
     * When the vendor info file is present, reads at most its first 160 bytes and splits them on
     * "=". Every piece containing DEFAULT_PREFIX is cut before its first "-" and trimmed, and the
     * last such piece wins. A missing file, an empty read or no matching piece returns
     * Build.MODEL.
     */
    private static String getModel() {
        final String TARGETV_DIR = "/vendor/targetv";
        final String TARGETV_FILE = "targetvinfo";
        final String DEFAULT_PREFIX = "iBox";
        String defaultModel = null;
        File tFile = new File(TARGETV_DIR);
        File tInfoFile = null;
        if(!tFile.exists() || null==(tInfoFile = new File(tFile, TARGETV_FILE)) || !tInfoFile.exists()) {
            return Build.MODEL;
        }
        
        FileInputStream fis = null;
        try {
            byte[] bytes = new byte[160];
            fis = new FileInputStream(tInfoFile);
            int count = fis.read(bytes);
            if(count > 0) {
                String str = new String(bytes, 0, count);
                String[] tmp = str.split("=");
                for(String s : tmp) {
                    if(s.contains(DEFAULT_PREFIX)) {
                        defaultModel = s.split("-")[0].trim();
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        
        return defaultModel == null ? Build.MODEL : defaultModel;
    }

    private String getLauncherVersion() {
        PackageManager packageManager = this.context.getPackageManager();  
        PackageInfo packageInfo = null;  
        try {  
            packageInfo = packageManager.getPackageInfo(  
                    this.context.getPackageName(), 0);  
        } catch (PackageManager.NameNotFoundException e) {  
            Log.e("SystemManager", "getPackageInfo failed.");
        }
        
        return (packageInfo != null) ? packageInfo.versionName : "0";
    }

    /**
     * cpuinfo_max_freq holds kHz: "1512000" becomes 1.512, is rounded to one decimal as 1.5 and
     * gives "1.5GHz". A failed read leaves the frequency empty, giving a result such as " x 4".
     */
    private static String getCpuInfo() {
        String cpuInfo = "";
        
        try {
            FileReader fstream = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String line = in.readLine();
            in.close();
            if (line != null) {
                float freqGHz = Float.parseFloat(line.trim()) / 1000000.0f;
                cpuInfo = Math.round(freqGHz * 10) / 10.0f + "GHz";
            }
        } catch (Exception ex) {
            Log.e("SystemManager", "get cpu frep failed.");
        }

        int cpuCount = 0;
        File dir = new File("/sys/devices/system/cpu/");
        File[] files = dir.listFiles();
        for(int i = 0; i < files.length; i++){
            // matches needs the whole name to fit the pattern, so cpu0 to cpu9 count while
            // cpufreq, cpuidle and cpu10 do not.
            if(Pattern.matches("cpu[0-9]", files[i].getName())){
                cpuCount ++;
            }
        }
        
        return cpuInfo + " x " + cpuCount;
    }

    /**
     * Only the first line of /proc/meminfo is read. "MemTotal:  2048000 kB" splits into "MemTotal"
     * and " 2048000 ", and integer division gives "2000MB". Any read or parse failure leaves
     * "unknown".
     */
    private static String getTotalMemory(){
        String total = "unknown";
        try {
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String line = in.readLine();
            in.close();
            String[] data = line.replace("kB", "").split(":");
            if (data.length >= 2) {
                total = Integer.parseInt(data[1].trim()) / 1024 + "MB";
            }
        } catch (Exception ex) {
            Log.e("SystemManager", "getTotalMemory failed.");
        }
        
        return total;
    }

    public final Response getSystemInfo() {
        JSONObject output = new JSONObject();
        try {
            output.put("version", Build.VERSION.RELEASE);
            output.put("model", getModel());
            output.put("devid", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            output.put("launcher", getLauncherVersion());
            output.put("cpu", getCpuInfo());
            output.put("totalmem", getTotalMemory());

            ActivityManager activityManager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // availMem is in bytes, and long division truncates, so 1.5 MiB free shows as "1MB".
            output.put("availmem", (memoryInfo.availMem / (1024 * 1024)) + "MB");
        } catch (JSONException e) {
            Log.e("SystemManager", "get system info failed.");
        }
        
        return new Response(Response.Status.OK, "application/json", output.toString());
    }
}
