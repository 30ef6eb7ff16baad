/*
 * Re-arms all prayer alarms through AlarmScheduler.schedule whenever its broadcast arrives, and
 * ignores any failure.
 */
package com.alvazo.salat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent in) {
        try { AlarmScheduler.schedule(ctx); } catch (Throwable ignored) {}
    }
}
