/*
 * Plays the chosen adhan inside a foreground service. start() launches it with the prayer details
 * as extras, and onStartCommand promotes it to the foreground before calling play(). Normal
 * completion, a player error, the timeout runnable or an ACTION_STOP command all end in stopSelf,
 * and onDestroy then releases the player, audio focus, foreground state and notification. The
 * player, the pending timeout and the last prayer details are fields shared by these callbacks,
 * and the timeout runs on the main looper's handler.
 */
package com.alvazo.salat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

/** Foreground service that plays the adhan (MediaPlayer, audio focus + wake lock) and stops
 *  itself when playback ends, fails, or the time limit is reached. */
public class AdhanService extends Service {
    /**
     * Sent by stop(); onStartCommand treats an intent with this action as a request to end the
     * service instead of playing.
     */
    public static final String ACTION_STOP = "com.alvazo.salat.action.STOP";
    /**
     * Used both for startForeground and for the explicit cancel in onDestroy.
     */
    static final int NOTIF_ID = 771;
    static final String EXTRA_NAME = "name";
    static final String EXTRA_CITY = "city";
    static final String EXTRA_ID = "adhanId";
    /**
     * Value in seconds; zero or less selects the default six-minute cap in play().
     */
    static final String EXTRA_TEST_SECONDS = "testSeconds";

    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so releasePlayer can remove a pending timeout before a new playback starts or when the
     * service is destroyed.
     */
    private Runnable timeout;
    /**
     * Details of the most recent start, read by the error paths so their fallback notification
     * names the same prayer, city and adhan.
     */
    private final Info last = new Info();

    static class Info { String name = "الصلاة"; String city = ""; int adhanId = 1; }

    /**
     * On API 26+ startForegroundService requires the service to call startForeground promptly,
     * which onStartCommand does before playing. If launching throws, a notification with sound set
     * to true is posted instead.
     */
    public static void start(Context ctx, String name, String city, int adhanId, int testSeconds) {
        try {
            Intent i = new Intent(ctx, AdhanService.class);
            i.putExtra(EXTRA_NAME, name);
            i.putExtra(EXTRA_CITY, city);
            i.putExtra(EXTRA_ID, adhanId);
            i.putExtra(EXTRA_TEST_SECONDS, testSeconds);
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable t) {
            Log.w("alvazo", "AdhanService.start", t);
            try { Notifier.show(ctx, name, true, city, adhanId); } catch (Throwable ignored) {}
        }
    }

    public static void stop(Context ctx) {
        try {
            // The stop request goes through onStartCommand as an ACTION_STOP command rather than
            // through stopService.
            ctx.startService(new Intent(ctx, AdhanService.class).setAction(ACTION_STOP));
        } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // A null intent falls back to the same defaults AdhanReceiver uses.
            String name = intent == null ? "الصلاة" : intent.getStringExtra(EXTRA_NAME);
            String city = intent == null ? "" : intent.getStringExtra(EXTRA_CITY);
            int adhanId = intent == null ? 1 : intent.getIntExtra(EXTRA_ID, 1);
            int testSeconds = intent == null ? 0 : intent.getIntExtra(EXTRA_TEST_SECONDS, 0);
            if (name == null) name = "الصلاة";
            last.name = name;
            last.city = city == null ? "" : city;
            last.adhanId = adhanId;

            Notifier.ensureChannels(this);
            Notification n = Notifier.adhanNotification(this, name, city, adhanId);
            // Foreground promotion happens before the synchronous prepare() in play(), so it is
            // done even when playback setup is slow or fails.
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29+ declares the media-playback foreground type; older versions use the
                // untyped overload.
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }

            play(adhanId, testSeconds);
        } catch (Throwable t) {
            Log.w("alvazo", "AdhanService.onStart", t);
            stopSelf();
        }
        // Not sticky: if the process is killed, the system does not restart the service to play
        // the adhan again.
        return START_NOT_STICKY;
    }

    private void play(int adhanId, int testSeconds) {
        // Releasing first lets a second start replace the current playback and its pending
        // timeout.
        releasePlayer();
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) {
                try {
                    // Transient focus on the alarm stream with no listener, so later focus changes
                    // are not observed. The result is ignored and playback goes ahead either way.
                    am.requestAudioFocus(null, AudioManager.STREAM_ALARM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                } catch (Throwable ignored) {}
            }

            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // safeId and then rawFor turn the stored adhanId into a raw audio resource.
            AssetFileDescriptor afd = getResources().openRawResourceFd(Notifier.rawFor(Notifier.safeId(adhanId)));
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor may be closed once setDataSource has returned.
            afd.close();
            player.setVolume(1f, 1f);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // A normal end of the recording stops the service, and onDestroy does the cleanup.
                @Override public void onCompletion(MediaPlayer mp) { stopSelf(); }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                    try { Notifier.show(AdhanService.this, last.name, true, last.city, last.adhanId); } catch (Throwable ignored) {}
                    stopSelf();
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener.
                    return true;
                }
            });
            // The player keeps the CPU awake only while it is playing.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

            player.prepare();
            player.start();

            // Example: testSeconds 30 gives 30000 ms; testSeconds 0 gives 360000 ms, a six-minute
            // cap on playback.
            int stopAfterMs = testSeconds > 0 ? testSeconds * 1000 : 360000;
            timeout = new Runnable() { @Override public void run() { stopSelf(); } };
            handler.postDelayed(timeout, stopAfterMs);
        } catch (Throwable t) {
            Log.w("alvazo", "play", t);
            // Any failure while setting up or starting playback still leaves the user a
            // notification, then ends the service.
            try { Notifier.show(this, last.name, true, last.city, last.adhanId); } catch (Throwable ignored) {}
            stopSelf();
        }
    }

    private void releasePlayer() {
        try {
            if (timeout != null) { handler.removeCallbacks(timeout); }
            if (player != null) {
                // The player is stopped only if it is playing, but it is always released and
                // nulled so a later play() starts fresh.
                try { if (player.isPlaying()) player.stop(); } catch (Throwable ignored) {}
                player.release();
                player = null;
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am != null) am.abandonAudioFocus(null);
        } catch (Throwable ignored) {}
        try {
            // API 24+ uses the flag form; older versions use the boolean form. Both remove the
            // foreground notification.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) {}
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIF_ID);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
