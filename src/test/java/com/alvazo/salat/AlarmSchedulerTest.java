/*
 * Robolectric tests that write settings into AlarmScheduler's shared preferences, call schedule,
 * and inspect what the shadow AlarmManager holds. Each alarm's PendingIntent is opened to read its
 * extras (index, name, city, adhan and sound) and its request code. The tests cover a week of
 * alarms with distinct codes, the soonest alarm set as an alarm clock, replacement on re-arming,
 * clearing when disabled, inexact alarms when exact ones are not allowed, and re-arming after
 * boot.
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
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);

    List<ScheduledAlarm> alarms() { return shadowOf(am).getScheduledAlarms(); }

    /**
     * Returns the intent saved in an alarm's PendingIntent; AdhanServiceTest and MainActivityTest
     * also use it to read alarm extras.
     */
    static Intent intentOf(ScheduledAlarm a) { return shadowOf(a.operation).getSavedIntent(); }

    @Test
    public void aWeekOfPrayersIsArmedWithTheirExtras() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.getSharedPreferences(AlarmScheduler.PREFS, Context.MODE_PRIVATE).edit()
                .putString("city", "Cairo").putInt("adhanId", 4).putString("mute", "asr,").commit();
        AlarmScheduler.schedule(app);
        List<ScheduledAlarm> list = alarms();
        Set<Integer> codes = new HashSet<>();
        long first = Long.MAX_VALUE;
        for (ScheduledAlarm a : list) {
            Intent i = intentOf(a);
            int idx = i.getIntExtra("idx", -1);
            // Index 1 must never be armed, and every other index maps to its entry in NAMES.
            assertTrue(idx >= 0 && idx != 1);
            assertEquals(AlarmScheduler.NAMES[idx], i.getStringExtra("name"));
            assertEquals("Cairo", i.getStringExtra("city"));
            assertEquals(4, i.getIntExtra("adhanId", 0));
            assertEquals(idx != 3, i.getBooleanExtra("sound", true));
            codes.add(shadowOf(a.operation).getRequestCode());
            first = Math.min(first, a.triggerAtTime);
        }
        // Equal sizes mean no two alarms share a request code; PendingIntents with the same code
        // and intent would replace each other.
        assertEquals(list.size(), codes.size());
        // Days 1 to 6 lie wholly ahead: five prayers each; today keeps those still to come.
        for (int dd = 1; dd < AlarmScheduler.DAYS; dd++)
            for (int idx : new int[]{0, 2, 3, 4, 5})
                assertTrue(codes.contains(AlarmScheduler.reqCode(dd, idx)));
        // Six whole days of five prayers make 30 alarms, plus from 0 to 5 still ahead today,
        // giving a range of 30 to 35.
        assertTrue(list.size() >= 30 && list.size() <= 35);
        // The soonest is the alarm clock, the rest exact.
        for (ScheduledAlarm a : list) {
            // Only the alarm at the earliest trigger time carries AlarmClockInfo, and a zero
            // window means every alarm is exact.
            assertEquals(a.triggerAtTime == first, a.getAlarmClockInfo() != null);
            assertEquals(0, a.getWindowLengthMs());
        }
    }

    @Test
    public void rearmingReplacesAndNotificationsOffClears() {
        AlarmScheduler.schedule(app);
        int n = alarms().size();
        // Scheduling twice must give the same count, so re-arming replaces alarms rather than
        // adding to them.
        AlarmScheduler.schedule(app);
        assertEquals(n, alarms().size());
        app.getSharedPreferences(AlarmScheduler.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", false).commit();
        AlarmScheduler.schedule(app);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void withoutExactAlarmsEveryAlarmIsInexact() {
        // Without exact-alarm permission, every alarm must be inexact: no alarm clock, allowed
        // while idle, and a nonzero window.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmScheduler.schedule(app);
        assertFalse(alarms().isEmpty());
        for (ScheduledAlarm a : alarms()) {
            assertNull(a.getAlarmClockInfo());
            assertTrue(a.isAllowWhileIdle());
            assertTrue(a.getWindowLengthMs() != 0);
        }
    }

    @Test
    public void bootCompletedRearmsTheAlarms() {
        // Limiting the broadcast to this package reaches the app's boot receiver; idling the
        // looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alarms().isEmpty());
        assertNotNull(intentOf(alarms().get(0)).getStringExtra("name"));
    }
}
