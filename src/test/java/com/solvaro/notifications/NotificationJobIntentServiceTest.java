/*
 * Follows an alarm's intent through to a posted notification. This covers AlarmReceiver queuing
 * the job, NotificationJobIntentService building the notification from resources and app
 * meta-data, and the foreground check that suppresses it. Each test starts the game resumed,
 * registers code 7 one hour ahead and keeps that alarm's intent. handleWork then feeds the intent
 * to a freshly created service's onHandleWork, bypassing JobScheduler.
 */
package com.solvaro.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solvaro.feartherock.resources.R;
import com.solvaro.vortex.VortexActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobIntentServiceTest {
    private ActivityController<VortexActivity> game;
    private Context context;
    private NotificationManager notifications;
    private Intent alarmIntent;

    @Before
    public void scheduleOne() {
        // setup() leaves the activity resumed, so a test must pause it before expecting a post.
        game = Robolectric.buildActivity(VortexActivity.class).setup();
        context = game.get().getApplicationContext();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalNotificationPlugin.register(LocalNotificationPluginTest.base64("Ton village t'attend"), 1f, 0f, 7);
        ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        alarmIntent = LocalNotificationPluginTest.intentOf(alarm);
    }

    private void handleWork() {
        Robolectric.buildService(NotificationJobIntentService.class).create().get().onHandleWork(alarmIntent);
    }

    private String tapTarget() {
        // Expects at least one notification; otherwise get(0) throws and the test fails.
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        return shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void alarmIsQueuedForTheServiceWhichPostsTheNotification() {
        new AlarmReceiver().onReceive(context, alarmIntent);
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // This only shows that a job for the service is pending; the job never runs, so handleWork
        // does the work.
        assertEquals(NotificationJobIntentService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // Pausing makes isForeground false, which lets the service post.
        game.pause();
        handleWork();

        assertEquals(1, shadowOf(notifications).size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // Expected texts are read through context.getString, so the test follows the resource
        // values rather than fixed text.
        assertEquals(context.getString(R.string.localNotification_title), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.localNotification_ticker), posted.tickerText.toString());
        assertEquals("Ton village t'attend", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.small_icon, posted.getSmallIcon().getResId());
        // With auto-cancel, tapping the notification also removes it.
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(NotificationJobIntentService.PRIVATE_MESSAGES_CHANNEL_ID, posted.getChannelId());
        assertEquals(context.getString(R.string.localNotification_channelName),
                notifications.getNotificationChannel(posted.getChannelId()).getName().toString());
        assertEquals(VortexActivity.class.getName(), tapTarget());
    }

    @Test
    public void nothingIsPostedWhileTheGameIsInTheForegroundAndAGoneGameIsOpenedByName() {
        // The game is still resumed here, so the service posts nothing.
        handleWork();
        assertEquals(0, shadowOf(notifications).size());

        game.pause();
        // A finished game still gets a notification whose tap opens VortexActivity.
        game.get().finish();
        handleWork();
        assertEquals(VortexActivity.class.getName(), tapTarget());

        notifications.cancelAll();
        // Even with no current activity at all, the tap target is still VortexActivity.
        UnityPlayer.currentActivity = null;
        handleWork();
        assertEquals(VortexActivity.class.getName(), tapTarget());
    }

    @Test
    public void titleIsRequiredAndAChannelWithoutConfiguredNameIsNamedDefault() {
        game.pause();
        // The title and channel name depend on application meta-data, which the test edits through
        // the shadow package manager.
        Bundle metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        // Without the channelName meta-data the channel is named "Default".
        metaData.remove("localNotification.channelName");
        handleWork();
        assertEquals("Default", notifications.getNotificationChannel(NotificationJobIntentService.PRIVATE_MESSAGES_CHANNEL_ID).getName());

        notifications.cancelAll();
        // Without the title meta-data nothing is posted.
        metaData.remove("localNotification.title");
        handleWork();
        assertEquals(0, shadowOf(notifications).size());
    }
}
