/*
 * Drives the whole notification flow under Robolectric and prints what happens instead of
 * asserting. It starts VortexActivity, registers and cancels notifications from the notify and
 * cancel properties, and lists the resulting alarms. It then puts the game into the state named by
 * the game property and fires each alarm in turn. For each alarm it runs
 * NotificationJobIntentService on that alarm's intent and prints whatever was posted. The base64
 * and intentOf helpers come from LocalNotificationPluginTest.
 */
package com.solvaro.notifications;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.solvaro.vortex.VortexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the game's part (Unity and its C# scripts are not here) under Robolectric.
 * -Dnotify="code,delay,period,force_exact,message;..." -Dcancel="code,..." -Dgame=foreground|paused|finished
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() {
        // setup() runs create, start and resume, so any dialog printed next was shown while the
        // activity started.
        ActivityController<VortexActivity> game = Robolectric.buildActivity(VortexActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Play services error dialog showing: " + (dialog != null && dialog.isShowing()));

        for (String entry : System.getProperty("notify", "").split(";")) {
            // The limit of 5 keeps commas inside the message. "3,1.5,0,false,Hi, there" gives code
            // 3, delay 1.5, period 0, force_exact false and the message "Hi, there". Entries with
            // fewer fields are skipped, including the single empty entry when notify is unset.
            String[] f = entry.split(",", 5);
            if (f.length < 5) continue;
            // register takes the message as Base64 and its arguments in a different order from the
            // property. Float.parseFloat ignores surrounding spaces but Integer.parseInt does not,
            // hence trim(). Any force_exact other than "true" (in any case) is false.
            LocalNotificationPlugin.register(LocalNotificationPluginTest.base64(f[4]), Float.parseFloat(f[1]),
                    Float.parseFloat(f[2]), Integer.parseInt(f[0].trim()), Boolean.parseBoolean(f[3]));
        }
        for (String code : System.getProperty("cancel", "").split(",")) {
            // isBlank skips the empty default and empty pieces left by stray commas.
            if (!code.isBlank()) LocalNotificationPlugin.cancel(Integer.parseInt(code.trim()));
        }

        Context context = game.get().getApplicationContext();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A window length of 0 marks an exact alarm, which force_exact produces. Adding 30_000
            // before dividing by 60_000 rounds to the nearest minute, so 5,380,000 ms (89 min 40
            // s) prints 90.
            System.out.println("Alarm " + describe(alarm) + (alarm.getWindowLengthMs() == 0 ? ", exact" : "")
                    + ", starts in " + (alarm.getTriggerAtMs() - now + 30_000) / 60_000 + " min"
                    + (alarm.getWindowLengthMs() == 0 ? "" : ", window ends in "
                    + (alarm.getTriggerAtMs() + alarm.getWindowLengthMs() - now + 30_000) / 60_000 + " min"));
        }

        // Every value except "foreground" pauses the game, and only "finished" also finishes and
        // destroys it.
        String state = System.getProperty("game", "paused");
        if (!state.equals("foreground")) game.pause();
        if (state.equals("finished")) {
            game.get().finish();
            game.stop().destroy();
        }
        System.out.println("Game: " + state);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs and notifications are cleared before each alarm, so the pending-job check and the
        // listing below reflect this alarm alone.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            jobs.cancelAll();
            notifications.cancelAll();
            alarms.fireAlarm(alarm);
            // Idling the main looper delivers the broadcast to AlarmReceiver, which queues the
            // job.
            shadowMainLooper().idle();
            System.out.println("Alarm " + describe(alarm) + " fired; work queued for the service: " + !jobs.getAllPendingJobs().isEmpty());
            // The queued job is never run by the scheduler. The service is created directly and
            // given the same intent, so whether it posts depends on the game state set above.
            Robolectric.buildService(NotificationJobIntentService.class).create().get()
                    .onHandleWork(LocalNotificationPluginTest.intentOf(alarm));
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                System.out.println("  Posted: title \"" + n.extras.getString(Notification.EXTRA_TITLE)
                        + "\", text \"" + n.extras.getString(Notification.EXTRA_TEXT) + "\", ticker \"" + n.tickerText
                        + "\", channel " + n.getChannelId() + " \"" + notifications.getNotificationChannel(n.getChannelId()).getName()
                        + "\", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            }
            if (shadowOf(notifications).size() == 0) System.out.println("  Nothing posted");
        }
    }

    private static String describe(ScheduledAlarm alarm) {
        Intent intent = LocalNotificationPluginTest.intentOf(alarm);
        // The request extra is REQUEST_ID plus the code (the tests expect 105 for code 5), so
        // subtracting gives back the code.
        return (intent.getIntExtra(LocalNotificationPlugin.REQUEST_EXTRA, 0) - LocalNotificationPlugin.REQUEST_ID)
                + " \"" + intent.getStringExtra(LocalNotificationPlugin.MESSAGE_EXTRA) + "\"";
    }
}
