/*
 * Hosts the app's HTML and JS user interface in a WebView and exposes the NamosNative bridge,
 * which the page uses to store settings, re-arm alarms, ask for permissions, stream compass
 * headings and download wallpapers. The page can also be served from the APK assets under a fixed
 * https origin through shouldInterceptRequest. Permission results come back to
 * onRequestPermissionsResult, which completes a pending geolocation prompt. Back presses are
 * offered to the page first. Bridge methods that touch the UI or the WebView hop onto the UI
 * thread.
 */
package com.alvazo.salat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the web UI in a WebView.
 *
 *   • Requests under https://appassets.androidplatform.net/ are served from the
 *     APK assets through a custom WebViewClient.
 *   • Bridge persists config and schedules native alarms.
 */
public class MainActivity extends Activity {

    /**
     * Request codes tell apart which runtime-permission request a result belongs to. Only REQ_GEO
     * results are acted on in onRequestPermissionsResult.
     */
    private static final int REQ_GEO = 11, REQ_NOTIF = 12, REQ_STORAGE = 13;
    /**
     * Only URLs starting with this prefix are mapped to assets. All other URLs load normally.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/";
    private WebView web;

    /**
     * Holds the WebView geolocation prompt while the system permission dialog is open, so it can
     * be answered once the result arrives.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * Created lazily by startCompass and kept for later start/stop calls.
     */
    private android.hardware.SensorManager sensorMgr;
    private android.hardware.Sensor rotSensor;
    private android.hardware.SensorEventListener compassListener;
    /**
     * True between the page's startCompass and stopCompass, so onResume can register again what
     * onPause unregistered.
     */
    private boolean compassOn;
    /**
     * Scratch buffers reused on every sensor event to avoid allocations at UI sensor rate.
     */
    private final float[] rotMat = new float[9];
    private final float[] orient = new float[3];

    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Window colours are cosmetic, so a failure here is ignored and the WebView still loads.
        try {
            Window w = getWindow();
            w.setStatusBarColor(0xFF0A2A24);
            w.setNavigationBarColor(0xFF0A2A24);
        } catch (Throwable ignored) {}

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Lets the page play audio without a tap first.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setTextZoom(100);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        web.setBackgroundColor(0xFF0A2A24);
        // Serve app assets from the APK through our own WebViewClient.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                try {
                    return serveAsset(req.getUrl() == null ? null : req.getUrl().toString());
                } catch (Throwable t) { return null; }
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try { return serveAsset(url); } catch (Throwable t) { return null; }
            }
        });
        // The page reaches these methods as window.NamosNative.
        web.addJavascriptInterface(new Bridge(), "NamosNative");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
                try {
                    boolean have =
                            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (have) cb.invoke(origin, true, false);
                    else {
                        geoCallback = cb; geoOrigin = origin;
                        requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
                    }
                } catch (Throwable t) { cb.invoke(origin, false, false); }
            }
        });
        setContentView(web);
        // The start page loads from the file asset URL, which depends on the file access enabled
        // above. Only requests under ORIGIN pass through serveAsset.
        web.loadUrl("file:///android_asset/index.html");
        // Every launch re-arms the alarms, so they are armed even if none were set earlier.
        try { AlarmScheduler.ensureScheduled(this); } catch (Throwable ignored) {}
    }

    /** Map https://appassets.androidplatform.net/<path> → asset stream. */
    private WebResourceResponse serveAsset(String url) {
        if (url == null || !url.startsWith(ORIGIN)) return null;
        String path = url.substring(ORIGIN.length());
        int q = path.indexOf('?'); if (q >= 0) path = path.substring(0, q);
        q = path.indexOf('#'); if (q >= 0) path = path.substring(0, q);
        // The bare origin maps to index.html.
        if (path.length() == 0) path = "index.html";
        try {
            // A missing asset throws here, and the catch returns null, so the WebView handles the
            // request itself.
            InputStream in = getAssets().open(path);
            String ext = "", mime = "application/octet-stream";
            int dot = path.lastIndexOf('.');
            // The extension is lowercased, so "PNG" matches "png". Unknown or absent extensions
            // keep application/octet-stream.
            if (dot >= 0) ext = path.substring(dot + 1).toLowerCase();
            String m = MIME.get(ext);
            if (m != null) mime = m;
            // A charset is given only for textual types. For example "application/manifest+json"
            // ends with json and gets UTF-8, while "image/svg+xml" gets none.
            String enc = (mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")) ? "UTF-8" : null;
            WebResourceResponse r = new WebResourceResponse(mime, enc, in);
            try {
                Map<String,String> h = new HashMap<>();
                // no-cache makes the WebView revalidate each time instead of reusing a stale copy.
                h.put("Cache-Control", "no-cache");
                r.setResponseHeaders(h);
            } catch (Throwable ignored) {}
            return r;
        } catch (Throwable t) { return null; }
    }

    private static final Map<String,String> MIME = new HashMap<>();
    static {
        MIME.put("html", "text/html"); MIME.put("js", "application/javascript");
        MIME.put("css", "text/css"); MIME.put("json", "application/json");
        MIME.put("webmanifest", "application/manifest+json"); MIME.put("png", "image/png");
        MIME.put("jpg", "image/jpeg"); MIME.put("svg", "image/svg+xml");
        MIME.put("mp3", "audio/mpeg"); MIME.put("ico", "image/x-icon");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code == REQ_GEO && geoCallback != null) {
            // grants[0] is the answer for ACCESS_FINE_LOCATION, the first permission requested, so
            // a coarse-only grant is reported as denied.
            boolean ok = grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED;
            try { geoCallback.invoke(geoOrigin, ok, false); } catch (Throwable ignored) {}
            // Cleared so the stored prompt is answered only once.
            geoCallback = null;
        }
    }

    /** The compass sensor runs only while the screen is shown. */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (sensorMgr != null && compassListener != null) sensorMgr.unregisterListener(compassListener);
        } catch (Throwable ignored) {}
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (compassOn) sensorMgr.registerListener(compassListener, rotSensor,
                    android.hardware.SensorManager.SENSOR_DELAY_UI);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onBackPressed() {
        // Ask the page first through window.NAMOUS_BACK. Only if it says it
        // consumed the press do we stay; otherwise go back or exit.
        if (web == null) { super.onBackPressed(); return; }
        try {
            // evaluateJavascript is asynchronous, so the back decision is taken in the callback
            // after onBackPressed has already returned.
            web.evaluateJavascript(
                "(window.NAMOUS_BACK&&window.NAMOUS_BACK())?'1':'0'",
                new android.webkit.ValueCallback<String>() {
                    @Override public void onReceiveValue(String v) {
                        // The result arrives JSON-encoded, such as "\"1\"" with quotes, which is
                        // why it looks for the character instead of using an equality test. A
                        // missing NAMOUS_BACK yields '0'.
                        boolean handled = v != null && v.indexOf('1') >= 0;
                        if (!handled) {
                            if (web != null && web.canGoBack()) web.goBack();
                            else finish();
                        }
                    }
                });
        } catch (Throwable t) {
            // If evaluation throws, this falls back to WebView history, then to default back
            // handling.
            if (web.canGoBack()) web.goBack(); else super.onBackPressed();
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread. Methods
     * that touch permissions, sensors or the WebView therefore post to runOnUiThread.
     */
    public class Bridge {
        @android.webkit.JavascriptInterface
        public void saveConfig(String json) {
            // Runs on the bridge thread. Writing the settings and re-arming the alarms need no UI
            // thread.
            try { AlarmScheduler.saveConfig(MainActivity.this, json); } catch (Throwable ignored) {}
        }
        @android.webkit.JavascriptInterface
        public String getConfig() {
            try { return AlarmScheduler.configJson(MainActivity.this); } catch (Throwable t) { return ""; }
        }
        @android.webkit.JavascriptInterface
        public void requestNotifPermission() {
            try {
                // POST_NOTIFICATIONS became a runtime permission at API 33, so earlier versions do
                // nothing here. The dialog opens only if the permission is not yet granted.
                if (Build.VERSION.SDK_INT >= 33) {
                    runOnUiThread(new Runnable() { public void run() {
                        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                    }});
                }
            } catch (Throwable ignored) {}
        }
        /** True when post-notifications is allowed. */
        @android.webkit.JavascriptInterface
        public boolean hasNotifPermission() {
            try {
                // Below API 33 there is no runtime permission to check, so posting counts as
                // allowed.
                if (Build.VERSION.SDK_INT < 33) return true;
                return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable t) { return false; }
        }
        /** Shows a test notification and re-arms the alarms. */
        @android.webkit.JavascriptInterface
        public void testNotification() {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    // Uses the stored adhan id, so the test plays the same sound a real alarm
                    // would.
                    Notifier.showTest(MainActivity.this, AlarmScheduler.adhanId(MainActivity.this));
                    AlarmScheduler.schedule(MainActivity.this);
                }});
            } catch (Throwable ignored) {}
        }
        /** Starts a rotation-vector listener; calls window.__nativeHeading(deg). */
        @android.webkit.JavascriptInterface
        public void startCompass() {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        if (sensorMgr == null) sensorMgr = (android.hardware.SensorManager)
                            getSystemService(android.content.Context.SENSOR_SERVICE);
                        if (sensorMgr == null) return;
                        if (rotSensor == null) {
                            // The plain rotation vector is preferred. The geomagnetic one is the
                            // fallback, and if neither exists nothing starts.
                            rotSensor = sensorMgr.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
                            if (rotSensor == null)
                                rotSensor = sensorMgr.getDefaultSensor(android.hardware.Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
                        }
                        if (rotSensor == null) return;
                        // The single listener instance is kept so stopCompass can unregister the
                        // same object.
                        if (compassListener == null) {
                            compassListener = new android.hardware.SensorEventListener() {
                                public void onSensorChanged(android.hardware.SensorEvent ev) {
                                    try {
                                        android.hardware.SensorManager.getRotationMatrixFromVector(rotMat, ev.values);
                                        android.hardware.SensorManager.getOrientation(rotMat, orient);
                                        // orient[0] is azimuth in radians from -π to π. After
                                        // converting to degrees, negatives are shifted into
                                        // 0..360, so -90° becomes 270°.
                                        double az = Math.toDegrees(orient[0]);
                                        if (az < 0) az += 360.0;
                                        String js = "window.__nativeHeading&&window.__nativeHeading(" +
                                            String.format(java.util.Locale.US, "%.1f", az) + ")";
                                        if (web != null) web.evaluateJavascript(js, null);
                                    } catch (Throwable t) {}
                                }
                                public void onAccuracyChanged(android.hardware.Sensor s, int a) {}
                            };
                        }
                        sensorMgr.registerListener(compassListener, rotSensor,
                            android.hardware.SensorManager.SENSOR_DELAY_UI);
                        compassOn = true;
                    } catch (Throwable ignored) {}
                }});
            } catch (Throwable ignored) {}
        }
        @android.webkit.JavascriptInterface
        public void stopCompass() {
            try {
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        // Only unregisters and clears compassOn. The manager, sensor and listener are
                        // kept for the next startCompass.
                        compassOn = false;
                        if (sensorMgr != null && compassListener != null)
                            sensorMgr.unregisterListener(compassListener);
                    } catch (Throwable ignored) {}
                }});
            } catch (Throwable ignored) {}
        }
        /** Downloads a wallpaper image URL into Pictures/Alvazo. */
        @android.webkit.JavascriptInterface
        public void saveWallpaper(String url, String filename) {
            if (url == null || url.length() == 0) return;
            final String fname = wallName(filename);
            runOnUiThread(new Runnable() { public void run() {
                try {
                    // Below API 29, writing to public Pictures needs storage permission. If it is
                    // missing, the permission is requested and failure is reported right away, so
                    // the page must call again once access is granted.
                    if (Build.VERSION.SDK_INT < 29 &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE);
                        wallCallback("__wallFail", fname);
                        return;
                    }
                    android.app.DownloadManager.Request rq = new android.app.DownloadManager.Request(Uri.parse(url));
                    rq.setTitle(fname);
                    rq.setDescription("\u062e\u0644\u0641\u064a\u0629 \u0645\u0646 \u0646\u0627\u0645\u0648\u0633 \u0645\u0648\u0627\u0642\u064a\u062a");
                    // Every download is labelled image/jpeg, whatever the URL serves.
                    rq.setMimeType("image/jpeg");
                    rq.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved as Pictures/Alvazo/<fname>, with fname already reduced to a bare file
                    // name.
                    rq.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, "Alvazo/" + fname);
                    rq.allowScanningByMediaScanner();
                    android.app.DownloadManager dm = (android.app.DownloadManager) getSystemService(android.content.Context.DOWNLOAD_SERVICE);
                    if (dm == null) { wallCallback("__wallFail", fname); return; }
                    dm.enqueue(rq);
                    // Success means the download was queued, not that it finished.
                    wallCallback("__wallSaved", fname);
                } catch (Throwable t) {
                    wallCallback("__wallFail", fname);
                }
            }});
        }
        private String wallName(String filename) {
            String n = filename == null ? "" : filename.trim();
            // Keeps only the part after the last slash or backslash. For example " ../x.png " is
            // trimmed to "../x.png" and then becomes "x.png".
            n = n.substring(Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\')) + 1).trim();
            // Empty, "." or ".." names fall back to the default file name.
            if (n.length() == 0 || n.equals(".") || n.equals("..")) return "alvazo-wall.jpg";
            return n;
        }
        private void wallCallback(String fn, String fname) {
            try {
                if (web == null) return;
                // Backslashes are escaped before quotes, so the backslashes added for quotes are
                // not doubled. For example it's.jpg becomes it\'s.jpg inside the single-quoted JS
                // string.
                String name = fname.replace("\\", "\\\\").replace("'", "\\'");
                web.evaluateJavascript(
                    "window." + fn + "&&window." + fn + "('" + name + "')", null);
            } catch (Throwable ignored) {}
        }
        @android.webkit.JavascriptInterface
        public String platform() { return "android"; }
    }
}
