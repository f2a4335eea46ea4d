/*
 * Shared helpers for the ad module. A cached thread pool runs its background tasks, and a blocking
 * HTTP helper returns the body of a 200 reply as UTF-8 text. Event reports are built as encoded
 * query strings. Small lookups return the advertising ID, the device model and cookies. Both
 * report and AppnextCK reach the network through runInBackground and performURLCall, so those two
 * set the threading and timeouts for those calls.
 */
package com.appnext.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network calls, event reports and small lookups shared by the ad module.
 */
public class AppnextHelperClass {

    private static final String REPORT_URL = "https://admin.example/tp12.aspx";
    /**
     * A cached pool creates threads as needed and reuses idle ones, so a slow call does not queue
     * the tasks behind it.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    public static void log(String s) {
        Log.v("Appnext", s);
    }

    /**
     * Short form for events with no video id; vid is sent as an empty value.
     */
    public static void report(String tid, String placementID, String description, String action) {
        report(tid, "", placementID, description, action);
    }

    /** Sends an event to the ad server's report endpoint; a failed report is only logged. */
    public static void report(String tid, String vid, String placementID, String description, String action) {
        // Each value is URL-encoded and null becomes empty; for example, the description "a b" is
        // sent as desc=a+b.
        final String url = REPORT_URL + "?tid=" + encode(tid) + "&vid=" + encode(vid) + "&pid=" + encode(placementID)
                + "&desc=" + encode(description) + "&action=" + encode(action);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    performURLCall(url, null);
                } catch (IOException e) {
                    log("report failed: " + e);
                }
            }
        });
    }

    /**
     * AdvertisingIdClient blocks while Play services answers, so this must be called off the main
     * thread; any exception returns "".
     */
    public static String getAdsID(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getDevice() {
        // Returned already URL-encoded, ready to append to a query string.
        return encode(Build.MODEL);
    }

    /** GET of url (a form POST when params are given); the body of a 200 reply, else an IOException. */
    public static String performURLCall(String url, HashMap<String, String> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Turning on output switches HttpURLConnection from GET to POST; for example, {guid="a
            // b"} becomes the body guid=a+b, with pairs in HashMap order.
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    body.append(body.length() == 0 ? "" : "&").append(encode(param.getKey())).append("=").append(encode(param.getValue()));
                }
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200, such as 204, throws, so callers only ever see a body from
            // a 200 reply.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            // The bytes are decoded only after all of them are read, so a multibyte character
            // split across two reads stays intact.
            return bytes.toString("UTF-8");
        } finally {
            // Disconnects on success and on every exception.
            connection.disconnect();
        }
    }

    public static String convertExceptionToString(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** The value of the named cookie the host set (see AppnextCK's link resolution), or "". */
    public static String getCookie(String host, String name) {
        // Only cookies for the host's https address are looked up.
        String cookies = CookieManager.getInstance().getCookie("https://" + host);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // Splits only at the first "=", so values that contain "=" survive; for example,
                // "id=a=b" yields "a=b".
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    static void runInBackground(Runnable task) {
        background.execute(task);
    }

    /**
     * A null value is encoded as an empty string. Java always supports UTF-8, so the catch only
     * satisfies the checked exception.
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
