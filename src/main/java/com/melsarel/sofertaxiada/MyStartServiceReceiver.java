package com.melsarel.sofertaxiada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that MyScheduleReceiver sets: starts the app's service.
 */
public class MyStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, MyFirebaseMessagingService.class));
    }
}
