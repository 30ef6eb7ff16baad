/*
 * Stores the prayer configuration in the "alvazo" shared preferences and turns it into alarms.
 * saveConfig writes the preferences and then calls schedule. schedule reads them back, gets the
 * week's sorted prayer timestamps from plan through PrayerCalc, cancels every earlier alarm, and
 * arms one broadcast to AdhanReceiver per prayer, each with its own request code from reqCode.
 * AdhanReceiver calls schedule after every alarm, so the window keeps rolling forward. configJson
 * reports the stored settings back, partly under different key names.
 */
package com.alvazo.salat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/** Computes the prayer times for the next few days locally and schedules a one-shot alarm for
 *  each (sunrise excluded). When exact alarms are allowed, the next prayer gets an alarm-clock
 *  slot and the rest get exact (setExactAndAllowWhileIdle) one-shots. The inexact
 *  setAndAllowWhileIdle path is only a fallback when canScheduleExactAlarms() is false or
 *  exact scheduling is refused. */
public class AlarmScheduler {
    public static final String PREFS = "alvazo";
    /**
     * plan covers day offsets 0 to 6, and cancelAll clears offsets 0 to 7.
     */
    static final int DAYS = 7;
    /**
     * NAMES, KEYS and PrayerCalc's hours array share indexes 0 to 5; index 1 is sunrise, which is
     * never scheduled.
     */
    static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};
    static final String[] KEYS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    /**
     * Request codes that are only ever cancelled, never armed, by this class.
     */
    static final int[] LEGACY_REQ = {100, 110, 120, 130, 140, 150};

    /** Persist the app config from a JSON string, then reschedule. */
    public static void saveConfig(Context ctx, String json) {
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            // Each missing JSON field falls back to the same default that schedule uses when
            // reading.
            e.putFloat("lat", (float) o.optDouble("lat", 31.2136));
            e.putFloat("lng", (float) o.optDouble("lng", 31.3572));
            e.putFloat("fajrAngle", (float) o.optDouble("fajrAngle", 19.5));
            e.putFloat("ishaAngle", (float) o.optDouble("ishaAngle", 17.5));
            e.putInt("ishaMin", o.optInt("ishaMin", 0));
            e.putInt("asr", o.optInt("asr", 1));
            e.putBoolean("sound", o.optBoolean("sound", true));
            e.putBoolean("enabled", o.optBoolean("enabled", true));
            e.putString("city", o.optString("city", ""));
            int aid = o.optInt("adhanId", 1);
            // Out-of-range ids are clamped, for example 9 or 0 become 1.
            e.putInt("adhanId", (aid < 1 || aid > Notifier.ADHAN_COUNT) ? 1 : aid);
            JSONObject mute = o.optJSONObject("mute");
            StringBuilder sb = new StringBuilder();
            // Example: mute {"fajr":true,"isha":true} is stored as "fajr,isha,". The trailing
            // comma lets contains(k + ",") match a whole key.
            for (String k : KEYS) if (mute != null && mute.optBoolean(k, false)) sb.append(k).append(',');
            e.putString("mute", sb.toString());
            JSONObject adj = o.optJSONObject("adj");
            // The per-prayer minute adjustment is stored as adj_fajr, adj_dhuhr and so on,
            // defaulting to 0 when absent.
            for (String k : KEYS) e.putInt("adj_" + k, adj == null ? 0 : adj.optInt(k, 0));
            e.apply();
            // apply() updates the in-memory preferences at once, so schedule reads the new values
            // even before they reach disk.
            schedule(ctx);
        } catch (Throwable t) { Log.w("alvazo", "saveConfig", t); }
    }

    /** The current config as a JSON string. */
    public static String configJson(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject o = new JSONObject();
            o.put("lat", p.getFloat("lat", 31.2136f));
            o.put("lng", p.getFloat("lng", 31.3572f));
            o.put("city", p.getString("city", ""));
            o.put("asr", p.getInt("asr", 1));
            // The sound preference is reported as "adhan" and enabled as "notif". The method is
            // fixed, and the two twilight angles and ishaMin are not included.
            o.put("adhan", p.getBoolean("sound", true));
            o.put("adhanId", p.getInt("adhanId", 1));
            JSONObject mute = new JSONObject();
            String ms = p.getString("mute", "");
            for (String k : KEYS) if (ms.contains(k + ",")) mute.put(k, true);
            o.put("mute", mute);
            o.put("notif", p.getBoolean("enabled", true));
            o.put("method", "egypt");
            JSONObject adj = new JSONObject();
            for (String k : KEYS) adj.put(k, p.getInt("adj_" + k, 0));
            o.put("adj", adj);
            return o.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Returns the adjustments in KEYS order, the order PrayerCalc.times receives them.
     */
    static int[] adjustments(SharedPreferences p) {
        int[] a = new int[6];
        for (int i = 0; i < 6; i++) a[i] = p.getInt("adj_" + KEYS[i], 0);
        return a;
    }

    public static int adhanId(Context ctx) {
        try {
            int id = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("adhanId", 1);
            // Applies the same clamp as saveConfig in case a stored value is out of range.
            return (id < 1 || id > Notifier.ADHAN_COUNT) ? 1 : id;
        } catch (Throwable t) { return 1; }
    }

    /** Every upcoming prayer (ts, idx, dayOffset) for the next {@code days} days, sorted by time. */
    static List<long[]> plan(double lat, double lng, double fajr, double isha, int ishaMin, int asr,
                             int[] adj, long nowMs, int days) {
        List<long[]> out = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        for (int dd = 0; dd < days; dd++) {
            // Each day is offset from one fixed "now", so the loop yields consecutive calendar
            // dates.
            Calendar t = (Calendar) now.clone();
            t.add(Calendar.DAY_OF_MONTH, dd);
            // Calendar months are zero-based, so 1 is added here and utcMidnight subtracts it
            // again.
            int y = t.get(Calendar.YEAR), m = t.get(Calendar.MONTH) + 1, d = t.get(Calendar.DAY_OF_MONTH);
            double[] hrs = PrayerCalc.times(y, m, d, lat, lng, fajr, isha, ishaMin, asr, adj);
            long midnight = utcMidnight(y, m, d);
            for (int i = 0; i < 6; i++) {
                if (i == 1 || Double.isNaN(hrs[i])) continue;
                // The timestamp is the UTC midnight of that date plus the hours in ms; for
                // example, 12.5 hours adds 45,000,000 ms.
                long ts = midnight + (long) (hrs[i] * 3600000.0);
                // Times less than 20 seconds ahead are dropped. Each entry is {timestamp, prayer
                // index, day offset}.
                if (ts > nowMs + 20_000L) out.add(new long[]{ts, i, dd});
            }
        }
        // Sorting puts the soonest prayer at index 0, which schedule gives the alarm-clock slot.
        Collections.sort(out, new Comparator<long[]>() {
            public int compare(long[] a, long[] b) { return Long.compare(a[0], b[0]); }
        });
        return out;
    }

    static long utcMidnight(int y, int m, int d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, including milliseconds, so the result is exactly midnight.
        c.clear();
        c.set(y, m - 1, d, 0, 0, 0);
        return c.getTimeInMillis();
    }

    /** Reschedules all alarms. MUST NOT throw. */
    public static void ensureScheduled(Context ctx) {
        try { schedule(ctx); } catch (Throwable t) { Log.w("alvazo", "ensure", t); }
    }

    /** Cancel, then arm every upcoming prayer. MUST NOT throw. */
    public static void schedule(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Cancelling comes before the enabled check, so turning notifications off removes
            // every armed alarm.
            cancelAll(ctx, am);
            if (!p.getBoolean("enabled", true)) return;

            double lat = p.getFloat("lat", 31.2136f), lng = p.getFloat("lng", 31.3572f);
            double fajr = p.getFloat("fajrAngle", 19.5f), isha = p.getFloat("ishaAngle", 17.5f);
            int ishaMin = p.getInt("ishaMin", 0), asr = p.getInt("asr", 1);
            boolean sound = p.getBoolean("sound", true);
            String mute = p.getString("mute", "");
            String city = p.getString("city", "");
            int adhanId = adhanId(ctx);

            List<long[]> list = plan(lat, lng, fajr, isha, ishaMin, asr, adjustments(p),
                    System.currentTimeMillis(), DAYS);
            boolean canExact;
            // Before API 31 there is no runtime check, and exact alarms are treated as allowed.
            if (Build.VERSION.SDK_INT >= 31) {
                try { canExact = am.canScheduleExactAlarms(); } catch (Throwable t) { canExact = false; }
            } else canExact = true;

            for (int aidx = 0; aidx < list.size(); aidx++) {
                long[] e = list.get(aidx);
                int idx = (int) e[1];
                int dd = (int) e[2];
                Intent i = new Intent(ctx, AdhanReceiver.class);
                i.putExtra("name", NAMES[idx]);
                i.putExtra("idx", idx);
                // A prayer sounds only if sound is on globally and its key is not in the mute
                // list.
                i.putExtra("sound", sound && !mute.contains(KEYS[idx] + ","));
                i.putExtra("city", city);
                i.putExtra("adhanId", adhanId);
                // Each (day, prayer) pair gets a distinct code, so alarms do not replace one
                // another. FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode(dd, idx), i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                setAlarm(ctx, am, e[0], pi, canExact, aidx == 0);
            }
            Log.i("alvazo", "scheduled " + list.size() + " alarms, exact=" + canExact);
        } catch (Throwable t) { Log.w("alvazo", "schedule", t); }
    }

    static void setAlarm(Context ctx, AlarmManager am, long ts, PendingIntent pi, boolean canExact,
                         boolean first) {
        try {
            // Inexact fallback only when exact alarms are not allowed.
            if (!canExact) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi); return; }
            // Only the soonest prayer uses setAlarmClock, which carries an intent that opens the
            // app from the system's alarm display.
            if (first) {
                PendingIntent show = Notifier.openApp(ctx, 202);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(ts, show), pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi);
            }
        } catch (SecurityException se) {
            // If exact scheduling is refused with a SecurityException, the alarm is still armed
            // inexactly.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, ts, pi); } catch (Throwable ignored) {}
        } catch (Throwable t) { Log.w("alvazo", "setAlarm", t); }
    }

    static void cancelAll(Context ctx, AlarmManager am) {
        // Covers codes 200 to 275, then the legacy codes.
        for (int dd = 0; dd <= DAYS; dd++)
            for (int i = 0; i < 6; i++)
                cancel(ctx, am, reqCode(dd, i));
        for (int r : LEGACY_REQ) cancel(ctx, am, r);
    }

    static void cancel(Context ctx, AlarmManager am, int requestCode) {
        try {
            Intent i = new Intent(ctx, AdhanReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) { am.cancel(pi); pi.cancel(); }
        } catch (Throwable ignored) {}
    }

    /**
     * Example: day offset 2 and asr (index 3) give 200 + 20 + 3 = 223.
     */
    static int reqCode(int dayOffset, int idx) { return 200 + dayOffset * 10 + idx; }
}
