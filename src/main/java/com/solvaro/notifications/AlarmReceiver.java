/*
 * Passes each alarm's intent to NotificationJobIntentService.enqueueWork, which queues a job for
 * that service, so the notification is built there rather than in onReceive.
 */
package com.solvaro.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms set by LocalNotificationPlugin and hands them to NotificationJobIntentService.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationJobIntentService.enqueueWork(context, intent);
    }
}
