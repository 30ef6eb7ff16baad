/*
 * Creates the Android notification channels for six bundled adhan sounds, plus a silent channel
 * and a full-screen channel, and builds or posts prayer-time notifications on them. Each entry
 * point first calls ensureChannels, which on API 26+ deletes the ids in OLD_CHANNELS and creates
 * the current ones. Below API 26 the same sound and priority are set on each builder instead.
 * Adhan numbers go through safeId, so any out-of-range number becomes 1 before it picks a channel
 * id, raw resource or MUAZZIN label. show, showTest and ensureChannels swallow every Throwable, so
 * a failure means nothing is created or posted, and no exception reaches the caller.
 */
package com.alvazo.salat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/**
 * Builds the adhan notifications and their channels.
 *
 * A channel's sound can't be changed once it exists, so the channel ids carry a
 * version suffix (_v3) and channels from earlier versions are deleted.
 */
public class Notifier {

    /**
     * A sound channel id is this prefix plus the adhan number, so chSound(3) gives "adhan_v3_3".
     * If the prefix changes, the previous ids must go into OLD_CHANNELS or those channels remain.
     */
    public static final String CH_PREFIX = "adhan_v3_";
    public static final String CH_SILENT = "adhan_silent_v3";
    public static final String CH_SERVICE = "adhan_service_v3";
    /**
     * Bounds safeId, the channel loop and AlarmScheduler's adhanId clamp. MUAZZIN needs at least
     * this many entries and rawFor needs a case for each number up to it.
     */
    static final int ADHAN_COUNT = 6;

    // channel ids from earlier versions; deleted in ensureChannels
    static final String[] OLD_CHANNELS = {
            "adhan_sound", "adhan_silent",
            "adhan_sound_1", "adhan_sound_2", "adhan_sound_3",
            "adhan_sound_4", "adhan_sound_5", "adhan_sound_6",
            "adhan_v2_1", "adhan_v2_2", "adhan_v2_3", "adhan_v2_4",
            "adhan_v2_5", "adhan_v2_6", "adhan_silent_v2"
    };

    /**
     * Labels are indexed by adhan number minus one, so adhan 1 uses MUAZZIN[0]. Channel names and
     * the test title read them after safeId, which keeps the index in 0..5.
     */
    static final String[] MUAZZIN = {
            "أذان مصري",
            "أذان استوديو",
            "أذان الحرم المكي",
            "أذان مسجد الحسن الثاني",
            "أذان الشيخ صباح فخري",
            "أذان مسجد كوالالمبور"
    };

    /**
     * The number is sanitized first, so chSound(0) and chSound(9) both return the channel id for
     * adhan 1.
     */
    static String chSound(int a) { return CH_PREFIX + safeId(a); }

    static Uri adhanUri(Context ctx, int adhanNumber) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + ctx.getPackageName() + "/" + rawFor(safeId(adhanNumber)));
    }

    /**
     * Alarm usage plays the sound on the alarm stream. Both the API 26+ channels and the pre-26
     * builder in show use these attributes, so the two paths sound the same.
     */
    static AudioAttributes attrs() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /** Creates (and versions) all channels. Safe to call repeatedly. */
    static void ensureChannels(Context ctx) {
        try {
            // Channels exist only from API 26. Older devices return here, and show attaches the
            // sound to each notification instead.
            if (Build.VERSION.SDK_INT < 26) return;
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // remove old channels so stale sounds can't linger
            for (String old : OLD_CHANNELS) {
                // Each delete has its own try, so one failing id doesn't stop the remaining
                // deletions or the channel creation below.
                try { nm.deleteNotificationChannel(old); } catch (Throwable ignored) {}
            }
            // Channel i gets sound i and the label MUAZZIN[i - 1]. That matches chSound(a) in show
            // after safeId, so the sound played matches the adhan that was asked for.
            for (int i = 1; i <= ADHAN_COUNT; i++) {
                NotificationChannel ch = new NotificationChannel(chSound(i),
                        "أذان — " + MUAZZIN[i - 1],
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("صوت الأذان عند دخول وقت الصلاة");
                ch.setSound(adhanUri(ctx, i), attrs());
                ch.enableVibration(true);
                ch.setShowBadge(true);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            NotificationChannel silent = new NotificationChannel(CH_SILENT,
                    "تنبيه صامت", NotificationManager.IMPORTANCE_DEFAULT);
            silent.setDescription("تنبيه بدون صوت");
            // A null sound with null attributes makes the channel post without any tone.
            silent.setSound(null, null);
            nm.createNotificationChannel(silent);

            // Channel for the full-screen adhan notification. The sound is played by
            // the app, so the channel itself is silent; IMPORTANCE_HIGH and
            // VISIBILITY_PUBLIC let it show with its content on the lock screen.
            NotificationChannel svc = new NotificationChannel(CH_SERVICE,
                    "أذان — شاشة كاملة", NotificationManager.IMPORTANCE_HIGH);
            svc.setDescription("إشعار الأذان اللي بيظهر على شاشة القفل (الصوت بيتشغّل من التطبيق)");
            svc.setSound(null, null);
            svc.enableVibration(true);
            svc.setShowBadge(false);
            svc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(svc);
        } catch (Throwable ignore) { }
    }

    /** PendingIntent that opens the app. */
    static PendingIntent openApp(Context ctx, int reqCode) {
        // NEW_TASK is required when the context is not an Activity, and CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another.
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code keeps PendingIntents for the same Intent apart: 200 opens the app from
        // the content tap and 201 is the full-screen intent. UPDATE_CURRENT refreshes an existing
        // one, and IMMUTABLE is required on newer API levels.
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds (WITHOUT notifying) the ongoing full-screen adhan notification for a
     * prayer, with a "إيقاف الأذان" action that sends the stop action to
     * {@link AdhanService}. The channel is silent; the sound is not set here.
     */
    static Notification adhanNotification(Context ctx, String prayer, String subtitle, int adhanNumber) {
        // CH_SERVICE must exist before the API 26+ builder below posts to it.
        ensureChannels(ctx);
        String title = "حان الآن وقت صلاة " + prayer;
        // A null or blank subtitle makes text equal to the title. Otherwise text is "title —
        // subtitle".
        String sub = subtitle == null ? "" : subtitle.trim();
        String text = sub.length() > 0 ? (title + " — " + sub) : title;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CH_SERVICE);
        else b = new Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX);

        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text + "\nالله أكبر، الله أكبر. حي على الصلاة."))
         .setColor(0xFFF5B301)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         // Ongoing: the user can't swipe it away.
         .setOngoing(true)
         .setAutoCancel(false)
         .setShowWhen(true)
         .setWhen(System.currentTimeMillis())
         .setContentIntent(openApp(ctx, 200));
        // If the launcher bitmap can't be decoded, the notification is still built, just without a
        // large icon.
        try { b.setLargeIcon(android.graphics.BitmapFactory.decodeResource(
                ctx.getResources(), R.mipmap.ic_launcher)); } catch (Throwable ignored) {}

        // Explicit "Stop" action button on the lock screen / shade.
        try {
            Intent stop = new Intent(ctx, AdhanService.class).setAction(AdhanService.ACTION_STOP);
            int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Request code 205 keeps this service PendingIntent apart from the 200 and 201
            // activity intents.
            PendingIntent stopPi = PendingIntent.getService(ctx, 205, stop, f);
            b.addAction(new Notification.Action.Builder(R.drawable.ic_stat, "إيقاف الأذان", stopPi).build());
        } catch (Throwable ignored) {}

        // Also register a full-screen intent so it can fill the locked screen.
        try { b.setFullScreenIntent(openApp(ctx, 201), true); } catch (Throwable ignored) {}
        // The notification is only built here. Posting it, for example as a foreground
        // notification, is left to the caller.
        return b.build();
    }

    /** Posts the adhan notification for a prayer, on the sound channel when withSound is set. */
    public static void show(Context ctx, String prayer, boolean withSound, String subtitle, int adhanNumber) {
        try {
            // Normalized once, so the channel id and the pre-26 sound URI both refer to the same
            // adhan.
            int a = safeId(adhanNumber);
            ensureChannels(ctx);
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            String sub = subtitle == null ? "" : subtitle.trim();
            String title = sub.length() > 0
                    ? "حان الآن وقت صلاة " + prayer + " — " + sub
                    : "حان الآن وقت صلاة " + prayer;
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                // The sound comes from the channel on API 26+, so choosing between chSound(a) and
                // CH_SILENT is all that withSound controls there.
                b = new Notification.Builder(ctx, withSound ? chSound(a) : CH_SILENT);
            } else {
                b = new Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX);
            }
            // Older devices have no channels, so the sound and vibration go on the notification
            // itself, and only when withSound is set.
            if (Build.VERSION.SDK_INT < 26 && withSound) {
                b.setSound(adhanUri(ctx, a), attrs());
                b.setDefaults(Notification.DEFAULT_VIBRATE);
            }
            b.setSmallIcon(R.drawable.ic_stat)
             .setContentTitle(title)
             .setContentText("الله أكبر، الله أكبر. حي على الصلاة.")
             .setStyle(new Notification.BigTextStyle()
                    .bigText(title + "\nالله أكبر، الله أكبر. حي على الصلاة."))
             .setColor(0xFFF5B301)
             .setCategory(Notification.CATEGORY_ALARM)
             .setVisibility(Notification.VISIBILITY_PUBLIC)
             .setAutoCancel(true)
             .setWhen(System.currentTimeMillis())
             .setContentIntent(openApp(ctx, 200));
            // also register a full-screen intent
            try { b.setFullScreenIntent(openApp(ctx, 201), true); } catch (Throwable ignored) {}

            // The id falls in 300..349. The remainder lies strictly between -50 and 50, so
            // Math.abs can't overflow. Posting the same prayer name again replaces the earlier
            // notification, while different names can share an id. A null prayer throws here, the
            // catch swallows it, and nothing is posted.
            nm.notify(300 + (Math.abs(prayer.hashCode() % 50)), b.build());
        } catch (Throwable ignore) { }
    }

    /** Posts a silent test notification naming the selected adhan. */
    public static void showTest(Context ctx, int adhanNumber) {
        try {
            // a is always 1..6 here, so MUAZZIN[a - 1] stays in bounds.
            int a = safeId(adhanNumber);
            ensureChannels(ctx);
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CH_SILENT);
            else b = new Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX);
            b.setSmallIcon(R.drawable.ic_stat)
             .setContentTitle("اختبار الأذان — " + MUAZZIN[a - 1])
             .setContentText("ده نفس الصوت اللي هيشتغل عند وقت الصلاة")
             .setColor(0xFFF5B301)
             .setCategory(Notification.CATEGORY_ALARM)
             .setAutoCancel(true)
             .setContentIntent(openApp(ctx, 200));
            // The fixed id 999 makes a repeated test replace the previous one instead of piling
            // up.
            nm.notify(999, b.build());
        } catch (Throwable ignore) { }
    }

    /** Maps an adhan number to its raw audio resource; anything else falls back to adhan1. */
    static int rawFor(int adhanNumber) {
        switch (adhanNumber) {
            case 1: return R.raw.adhan1;
            case 2: return R.raw.adhan2;
            case 3: return R.raw.adhan3;
            case 4: return R.raw.adhan4;
            case 5: return R.raw.adhan5;
            case 6: return R.raw.adhan6;
            default: return R.raw.adhan1;
        }
    }

    static int safeId(int a) {
        // For example 0, -1 and 7 all become 1, while 1..ADHAN_COUNT pass through unchanged.
        return (a >= 1 && a <= ADHAN_COUNT) ? a : 1;
    }
}
