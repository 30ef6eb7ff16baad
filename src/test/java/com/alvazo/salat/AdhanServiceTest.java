/*
 * Robolectric tests that follow the adhan path from alarm to playback. An alarm is armed through
 * AlarmScheduler, its saved intent is broadcast, and the service that the broadcast starts is then
 * built from that same intent. Setup registers a 60-second media entry for every adhan resource
 * and captures each created MediaPlayer, so tests can check its data source, audio usage and
 * state. Advancing the main looper with idle reaches the end of playback or the time cap. Player
 * errors, muted prayers and the stop action are covered too.
 */
package com.alvazo.salat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {
    /**
     * Milliseconds per second, used both for media durations and for how far the looper clock is
     * advanced.
     */
    static final int SECONDS = 1000;
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The most recently created MediaPlayer, set by the create listener, so after a service starts
     * it holds the player that service made unless something creates another later.
     */
    MediaPlayer player;

    /**
     * Runs before each test, so every test starts with all adhans playable and the player capture
     * in place.
     */
    @Before
    public void tellTheHostAboutTheAdhans() throws Exception {
        // Robolectric's MediaPlayer plays only sources it is told of: each raw adhan by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Ids run from 1 to ADHAN_COUNT inclusive; each gets a 60-second duration and zero
        // preparation delay, so prepare completes at once.
        for (int id = 1; id <= Notifier.ADHAN_COUNT; id++)
            ShadowMediaPlayer.addMediaInfo(source(Notifier.rawFor(id)), new MediaInfo(60 * SECONDS, 0));
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    /**
     * Builds the same key the player will see for a raw resource; closing the descriptor
     * afterwards is harmless because the transform keys only on the offset.
     */
    DataSource source(int raw) throws Exception {
        try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(raw)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** The first armed alarm, with its extras changed as given, delivered to AdhanReceiver. */
    Intent fireAlarm(String mute, int adhanId) {
        // commit is synchronous, so schedule reads these values on the next line.
        app.getSharedPreferences(AlarmScheduler.PREFS, Context.MODE_PRIVATE).edit()
                .putString("city", "Cairo").putString("mute", mute).putInt("adhanId", adhanId).commit();
        AlarmScheduler.schedule(app);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
        Intent fired = AlarmSchedulerTest.intentOf(alarm);
        // Clearing every alarm before delivery means any alarm present afterwards was armed again
        // by the delivery path, which the tests at 83 and 137 check.
        AlarmScheduler.cancelAll(app, am);
        app.sendBroadcast(fired);
        // The broadcast is queued on the main looper and only runs when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return fired;
    }

    /**
     * Takes the next start recorded by the shadow application, checks that it targets
     * AdhanService, and runs onCreate and onStartCommand with flags 0 and startId 1.
     */
    ServiceController<AdhanService> startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(AdhanService.class, started).create().startCommand(0, 1);
    }

    /**
     * Advancing the looper clock runs time-based callbacks, such as playback completion and a
     * delayed stop.
     */
    void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void alarmWithSoundPlaysTheAdhanInTheForegroundUntilItEnds() throws Exception {
        // An empty mute list leaves every prayer audible, so the alarm carries sound and starts
        // the service.
        Intent fired = fireAlarm("", 4);
        assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        ServiceController<AdhanService> c = startService();
        AdhanService s = c.get();
        assertEquals(AdhanService.NOTIF_ID, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(Notifier.CH_SERVICE, n.getChannelId());
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).contains(fired.getStringExtra("name")));
        // The notification's first action must be a PendingIntent that sends ACTION_STOP back to
        // AdhanService.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());
        assertEquals(AdhanService.class.getName(), stop.getComponent().getClassName());

        assertEquals(source(R.raw.adhan4), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        // The media lasts 60 seconds: the service still runs at 59 s and has stopped itself by 61
        // s, after completion.
        idle(59 * SECONDS);
        assertFalse(shadowOf(s).isStoppedBySelf());
        idle(2 * SECONDS);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void unknownAdhanPlaysTheFirstAndTheTimeCapStopsIt() throws Exception {
        // Lengthening adhan1 to 600 s keeps completion from stopping the service, so only the cap
        // can stop it.
        ShadowMediaPlayer.addMediaInfo(source(R.raw.adhan1), new MediaInfo(600 * SECONDS, 0));
        // Id 9 lies outside the registered adhans; the assertion below shows that adhan1 is played
        // instead.
        Intent i = new Intent(app, AdhanService.class).putExtra(AdhanService.EXTRA_ID, 9);
        AdhanService s = Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1).get();
        assertEquals(source(R.raw.adhan1), shadowOf(player).getDataSource());
        // The stop comes between 359 and 361 seconds, long before the 600-second end.
        idle(359 * SECONDS);
        assertFalse(shadowOf(s).isStoppedBySelf());
        idle(2 * SECONDS);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void playerErrorPostsTheFallbackAndStops() {
        fireAlarm("", 2);
        AdhanService s = startService().get();
        // A simulated playback error must make the service stop itself and post a notification on
        // the channel for adhan 2.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(shadowOf(s).isStoppedBySelf());
        Notification fallback = null;
        // Keeps the last notification found on that adhan's sound channel.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (Notifier.chSound(2).equals(n.getChannelId())) fallback = n;
        assertNotNull(fallback);
        assertTrue(fallback.extras.getString(Notification.EXTRA_TITLE).endsWith("Cairo"));
    }

    @Test
    public void alarmWithoutSoundPostsASilentNotification() {
        // Naming all five prayers, each followed by a comma, mutes every one, so the alarm fires
        // without sound.
        Intent fired = fireAlarm("fajr,dhuhr,asr,maghrib,isha,", 1);
        assertFalse(fired.getBooleanExtra("sound", true));
        // A silent alarm posts its notification directly and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(Notifier.CH_SILENT, n.getChannelId());
        String title = n.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title.contains(fired.getStringExtra("name")) && title.endsWith("Cairo"));
        assertFalse(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void stopActionEndsTheServiceAndReleasesEverything() throws Exception {
        fireAlarm("", 1);
        ServiceController<AdhanService> c = startService();
        AdhanService s = c.get();
        // Kept before stopping so the state check after destroy looks at the instance that was
        // playing.
        MediaPlayer playing = player;
        // Sending the action's PendingIntent records a service start, which is then delivered as a
        // second start command with startId 2.
        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.ACTION_STOP, stop.getAction());
        c.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Destroying the service must release the player (state END), leave the foreground and
        // remove its notification.
        c.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(AdhanService.NOTIF_ID));

        // The static stop helper must issue the same ACTION_STOP start.
        AdhanService.stop(app);
        assertEquals(AdhanService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }
}
