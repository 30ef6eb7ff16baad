/*
 * Handles a fired prayer alarm. It starts the adhan service when sound is on, or only posts a
 * notification when it is off, then reschedules all alarms because each alarm fires once.
 */
package com.alvazo.salat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String name = intent.getStringExtra("name");
        if (name == null) name = "الصلاة";
        boolean playSound = intent.getBooleanExtra("sound", true);
        String city = intent.getStringExtra("city");
        int adhanId = intent.getIntExtra("adhanId", 1);
        try {
            if (playSound) {
                AdhanService.start(ctx, name, city, adhanId, 0);
            } else {
                Notifier.show(ctx, name, false, city, adhanId);
            }
        } catch (Throwable t) {
            Log.w("alvazo", "adhan start failed", t);
            // If starting the service or notification throws, a notification is still tried,
            // keeping the alarm's own sound flag.
            try { Notifier.show(ctx, name, playSound, city, adhanId); } catch (Throwable ignored) {}
        }
        try { AlarmScheduler.schedule(ctx); } catch (Throwable ignored) {}
    }
}
