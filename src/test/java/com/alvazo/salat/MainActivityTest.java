/*
 * Robolectric tests that launch MainActivity through its launcher intent and treat the first child
 * of its content view as the WebView. Through the shadow WebView they check the loaded URL, the
 * "NamosNative" JavaScript interface, request interception in the WebViewClient and the
 * geolocation prompt in the WebChromeClient. Bridge methods are called directly, as the page would
 * call them. Their effects are read back from shared preferences, scheduled alarms, notifications,
 * sensor listeners, the download manager, and the last JavaScript evaluated in the WebView.
 */
package com.alvazo.salat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup drives the activity through create, start and resume, so it is visible and fully
        // initialised.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static MainActivity launch() {
        return start().get();
    }

    static WebView webOf(MainActivity a) {
        // Relies on the WebView being the content view's first child.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchLoadsThePageWithTheBridgeAndArmsAlarms() {
        MainActivity a = launch();
        WebView web = webOf(a);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("NamosNative"));
        assertEquals(0xFF0A2A24, a.getWindow().getStatusBarColor());
        AlarmManager am = a.getSystemService(AlarmManager.class);
        // Launching alone must arm the prayer alarms.
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(webOf(a)).getJavascriptInterface("NamosNative");
    }

    static String read(WebResourceResponse r) throws Exception {
        // Reads the whole response body and decodes it as UTF-8.
        return new String(r.getData().readAllBytes(), "UTF-8");
    }

    /**
     * A minimal GET request for the shouldInterceptRequest overload that takes a
     * WebResourceRequest; the tests exercise both overloads.
     */
    static WebResourceRequest get(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void assetsAreServedUnderTheAppOrigin() throws Exception {
        WebView web = webOf(launch());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The bare root of the asset origin is served as the HTML page, uncached; it contains the
        // NAMOUS_BACK hook that the back-press test calls.
        WebResourceResponse bare = client.shouldInterceptRequest(web, "https://appassets.androidplatform.net/");
        assertEquals("text/html", bare.getMimeType());
        assertEquals("UTF-8", bare.getEncoding());
        assertEquals("no-cache", bare.getResponseHeaders().get("Cache-Control"));
        assertTrue(read(bare).contains("NAMOUS_BACK"));
        // A query string and fragment must be ignored, giving the same bytes as the plain
        // index.html path.
        WebResourceResponse query = client.shouldInterceptRequest(web,
                get("https://appassets.androidplatform.net/index.html?v=2#top"));
        assertEquals(read(client.shouldInterceptRequest(web, "https://appassets.androidplatform.net/index.html")),
                read(query));
        // Returning null for an unknown asset or a foreign host leaves the request to the
        // WebView's default handling.
        assertNull(client.shouldInterceptRequest(web, "https://appassets.androidplatform.net/missing.js"));
        assertNull(client.shouldInterceptRequest(web, get("https://example.com/index.html")));
    }

    @Test
    public void savedSettingsAreStoredClampedAndReadBack() throws Exception {
        MainActivity a = launch();
        MainActivity.Bridge b = bridge(a);
        AlarmManager am = a.getSystemService(AlarmManager.class);
        // Alarms are cleared first, so any alarm present afterwards was armed by saveConfig.
        AlarmScheduler.cancelAll(a, am);
        // The JSON gives an out-of-range adhanId 9, "sound" false, a mute object and per-prayer
        // adjustments.
        b.saveConfig("{\"city\":\"Cairo\",\"lat\":30.04,\"lng\":31.24,\"asr\":2,\"sound\":false,"
                + "\"enabled\":true,\"adhanId\":9,\"mute\":{\"fajr\":true},\"adj\":{\"isha\":5}}");
        SharedPreferences p = a.getSharedPreferences("alvazo", Context.MODE_PRIVATE);
        // Adhan 9 is stored as 1, a fajrAngle of 19.5 is stored although the JSON has none, and
        // the mute object becomes the comma-terminated "fajr,".
        assertEquals(1, p.getInt("adhanId", 0));
        assertEquals(19.5f, p.getFloat("fajrAngle", 0), 0);
        assertEquals("fajr,", p.getString("mute", null));
        JSONObject c = new JSONObject(b.getConfig());
        assertEquals("Cairo", c.getString("city"));
        assertEquals(2, c.getInt("asr"));
        // getConfig reports the saved "sound" as "adhan" and "enabled" as "notif", and reports the
        // method as "egypt".
        assertFalse(c.getBoolean("adhan"));
        assertTrue(c.getBoolean("notif"));
        assertEquals("egypt", c.getString("method"));
        assertTrue(c.getJSONObject("mute").getBoolean("fajr"));
        assertEquals(5, c.getJSONObject("adj").getInt("isha"));
        // Re-armed with the saved settings.
        Intent alarm = AlarmSchedulerTest.intentOf(shadowOf(am).getScheduledAlarms().get(0));
        assertEquals("Cairo", alarm.getStringExtra("city"));
        // The re-armed alarm must carry the saved city and the disabled sound.
        assertFalse(alarm.getBooleanExtra("sound", true));
    }

    @Test
    public void testNotificationNamesTheStoredAdhanAndRearms() {
        MainActivity a = launch();
        // The stored adhan id 3 selects MUAZZIN[2], so the names are indexed from id minus one.
        a.getSharedPreferences("alvazo", Context.MODE_PRIVATE).edit().putInt("adhanId", 3).commit();
        AlarmManager am = a.getSystemService(AlarmManager.class);
        AlarmScheduler.cancelAll(a, am);
        bridge(a).testNotification();
        // The test notification is posted under id 999 on the silent channel, and it re-arms the
        // alarms.
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(999);
        assertEquals(Notifier.CH_SILENT, n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains(Notifier.MUAZZIN[2]));
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void notificationPermissionIsReportedAndRequested() {
        MainActivity a = launch();
        MainActivity.Bridge b = bridge(a);
        // The permission starts ungranted, so the check reports false until it is granted below.
        assertFalse(b.hasNotifPermission());
        b.requestNotifPermission();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, r.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(b.hasNotifPermission());
    }

    @Test
    public void geolocationPromptIsAnsweredFromThePermission() {
        MainActivity a = launch();
        final List<Boolean> answers = new ArrayList<>();
        // The callback records each allow answer, so the test can count how many answers were
        // given and what they were.
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(allow);
        android.webkit.WebChromeClient chrome = shadowOf(webOf(a)).getWebChromeClient();
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String[] asked = {fine, Manifest.permission.ACCESS_COARSE_LOCATION};

        // Without the fine permission the prompt is not answered at once; fine and coarse location
        // are requested together.
        chrome.onGeolocationPermissionsShowPrompt("file://", cb);
        assertTrue(answers.isEmpty());
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(asked, r.requestedPermissions);
        // Fine denied with coarse granted must answer false.
        a.onRequestPermissionsResult(r.requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Answered once, and later results are not passed on again.
        a.onRequestPermissionsResult(r.requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(false), answers);

        // Once fine location is granted, the prompt is answered true at once without a new
        // request.
        shadowOf(a.getApplication()).grantPermissions(fine);
        chrome.onGeolocationPermissionsShowPrompt("file://", cb);
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void compassSendsHeadingsUntilStoppedOrPaused() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        SensorManager sm = a.getSystemService(SensorManager.class);
        Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rot);
        bridge(a).startCompass();
        assertEquals(1, shadowOf(sm).getListeners().size());
        // A quarter turn about the vertical axis: azimuth -90 degrees, reported as 270.
        float h = (float) Math.sqrt(0.5);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rot).setValues(new float[]{0, 0, h, h}).build());
        // The heading goes to the page by evaluated JavaScript, which calls the handler only if it
        // exists.
        assertEquals("window.__nativeHeading&&window.__nativeHeading(270.0)",
                shadowOf(webOf(a)).getLastEvaluatedJavascript());
        // Leaving the screen stops the sensor, and coming back starts it again.
        c.pause();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        c.resume();
        assertEquals(1, shadowOf(sm).getListeners().size());
        bridge(a).stopCompass();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // After stopCompass, pausing and resuming must not register the sensor again.
        c.pause().resume();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void wallpaperIsQueuedUnderItsBareName() {
        MainActivity a = launch();
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        // An empty URL must queue no download.
        bridge(a).saveWallpaper("", "x.jpg");
        assertEquals(0, shadowOf(dm).getRequestCount());
        // The name is trimmed and cut to its last path segment, so " ../dir/it's.jpg " is saved as
        // it's.jpg under Pictures/Alvazo.
        bridge(a).saveWallpaper("https://example.com/w.jpg", " ../dir/it's.jpg ");
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request rq = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(rq).getDestination().getPath().endsWith("/Pictures/Alvazo/it's.jpg"));
        // The apostrophe is escaped so the file name stays one quoted JavaScript string.
        assertEquals("window.__wallSaved&&window.__wallSaved('it\\'s.jpg')",
                shadowOf(webOf(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void backIsOfferedToThePageFirst() {
        MainActivity a = launch();
        WebView web = webOf(a);
        // Back is first offered to the page through window.NAMOUS_BACK(); the callback gets the
        // page's answer as a JSON string.
        a.onBackPressed();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.NAMOUS_BACK()"));
        // An answer of "1" means the page handled back, so the activity stays open.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        // An answer of "0" with WebView history moves back one page.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        // An answer of "0" without history finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(a.isFinishing());
    }

    @Test
    public void platformIsAndroid() {
        assertEquals("android", bridge(launch()).platform());
    }
}
