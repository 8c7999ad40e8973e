/*
 * On any broadcast it receives, schedules an inexact repeating RTC wake-up alarm. The alarm starts
 * two seconds from now and fires MyStartServiceReceiver at a two-second interval.
 */
package com.melsarel.sofertaxiada;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class MyScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        intent = new Intent(context, MyStartServiceReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same
        // intent, so repeated calls replace the previous alarm instead of adding another one.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 2);
        try {
            // The alarm is inexact, so the system may shift deliveries, and failures while
            // scheduling are ignored.
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(),
                    2 * 1000, alarmIntent);
        } catch (Exception ignored) {
        }
    }
}
