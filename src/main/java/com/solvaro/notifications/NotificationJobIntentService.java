/*
 * Builds and posts a local notification from an intent carrying the message and request code set
 * by LocalNotificationPlugin, run as queued JobIntentService work. It drops the work when the
 * current Unity activity reports itself in the foreground. Otherwise it reads the title, ticker,
 * icons, channel name and main activity class name from the application's manifest meta-data. A
 * tap reopens the main activity through a PendingIntent keyed by the alarm's request code, and on
 * Android O and later the channel is created once before posting.
 */
package com.solvaro.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationJobIntentService extends JobIntentService {
    public static final String TAG = LocalNotificationPlugin.TAG;

    public static final String PRIVATE_MESSAGES_CHANNEL_ID = "NotificationChannel";

    /**
     * Added on top of the alarm's request code for the tap PendingIntent, so alarm code 103 gives
     * activity code 1103, keeping the two kinds of PendingIntent on separate codes.
     */
    public static final int REQUEST_ID = 1000;

    private static final int JOB_ID = 2008;

    /**
     * All work uses JOB_ID 2008, so every call is queued into this one service's work queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NotificationJobIntentService.class, JOB_ID, work);
    }

    /**
     * Bundle.getInt yields 0 when the key is absent, and each caller reads 0 as not configured;
     * the catch only runs when metaData is null, which happens when the application declares no
     * meta-data at all.
     */
    private int GetResourceId(Bundle metaData, String resourceName) {
        int id = 0;
        try {
            id = metaData.getInt(resourceName);
        } catch (Exception e) {
            Log.w(TAG, "Don't forget to configure <meta-data android:name=\"" + resourceName + "\" android:resource=\"@resourceName\"/> in your AndroidManifest.xml file.");
        }
        return id;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(TAG, "onReceive");

        // Check if mainActivity is running and foreground
        ILocalNotificationActivity mainActivity = null;
        if (UnityPlayer.currentActivity instanceof ILocalNotificationActivity)
            mainActivity = (ILocalNotificationActivity) UnityPlayer.currentActivity;
        if (UnityPlayer.currentActivity != null && mainActivity == null)
            Log.w(TAG, "mainActivity should implements ILocalNotificationActivity to avoid notification if application is in foreground");
        // While the app is visible the message is dropped rather than posted; when the activity
        // does not implement the interface, the check cannot run and the notification is always
        // posted.
        if (mainActivity != null && mainActivity.isForeground()) {
            Log.d(TAG, "mainActivity is foreground, notification skipped");
            return;
        }

        // The component is this service, so this resolves to the app's own package.
        String packageName = intent.getComponent().getPackageName();
        Context context = getApplicationContext();

        // Retrieve metadata from application
        Bundle metaData;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            metaData = ai.metaData;
        } catch (Exception e) {
            Log.w(TAG, "Cannot find metadata in unity application");
            e.printStackTrace();
            return;
        }

        // Retrieve unity main activity class
        Class mainActivityClass;
        // A live, non-finishing current activity is reused as the tap target; otherwise the class
        // is loaded by name, e.g. package a.b with meta-data name Main gives a.b.Main.
        if (mainActivity != null && !UnityPlayer.currentActivity.isFinishing())
            mainActivityClass = UnityPlayer.currentActivity.getClass();
        else {
            String activityClassName = packageName + "." + metaData.getString("localNotification.mainActivityName");

            try {
                mainActivityClass = Class.forName(activityClassName);

            } catch (ClassNotFoundException e) {
                Log.w(TAG, "Cannot find unity main activity class " + activityClassName);
                e.printStackTrace();
                return;
            }
        }

        // Create intent and pending intent used to start unity main activity on click
        Intent launchIntent = new Intent(context, mainActivityClass);
        // NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP with
        // CLEAR_TOP brings back an existing instance instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Falls back to 100 when the extra is missing.
        int requestCode = intent.getIntExtra(LocalNotificationPlugin.REQUEST_EXTRA, LocalNotificationPlugin.REQUEST_ID);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode + REQUEST_ID, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "miscellaneous");
        // The builder's channel id is replaced by PRIVATE_MESSAGES_CHANNEL_ID on O and later;
        // auto-cancel removes the notification once it is tapped.
        notificationBuilder.setAutoCancel(true);

        // retrieve notification title from metadata
        int title = GetResourceId(metaData, "localNotification.title");
        // Title and small icon are required and the job ends without a notification if either is
        // missing; the ticker falls back to the title and the large icon is optional.
        if (title != 0) {
            notificationBuilder.setContentTitle(getResources().getString(title));
        } else {
            Log.e(TAG, "Title is mandatory, Don't forget to configure <meta-data android:name=\"localNotification.title\" android:resource=\"@resourceName\"/> in your AndroidManifest.xml file.");
            return;
        }

        // retrieve notification ticker from metadata
        int ticker = GetResourceId(metaData, "localNotification.ticker");
        if (ticker != 0) {
            notificationBuilder.setTicker(getResources().getString(ticker));
        } else {
            notificationBuilder.setTicker(getResources().getString(title));
        }

        // retrieve notification content from registered notification's message
        notificationBuilder.setContentText(intent.getStringExtra(LocalNotificationPlugin.MESSAGE_EXTRA));

        // retrieve small icon from metadata
        int smallIcon = GetResourceId(metaData, "localNotification.smallIcon");
        if (smallIcon != 0) {
            notificationBuilder.setSmallIcon(smallIcon);
        } else {
            Log.e(TAG, "Small Icon is mandatory, Don't forget to configure <meta-data android:name=\"localNotification.smallIcon\" android:resource=\"@resourceName\"/> in your AndroidManifest.xml file.");
            return;
        }

        // retrieve large icon from metadata
        int largeIcon = GetResourceId(metaData, "localNotification.largeIcon");
        if (largeIcon != 0) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }

        // Retrieve NotificationManager use to build Notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int channelNameId = GetResourceId(metaData, "localNotification.channelName");

        // Retrieve channel name from metadata
        String channelName = "Default";
        // The name only matters on O and later, where the channel is created only when absent, so
        // the name in place at the first post stays even if the meta-data changes later.
        if (channelNameId == 0) {
            Log.e(TAG, "Channel name is mandatory for android O+, Don't forget to configure <meta-data android:name=\"localNotification.channelName\" android:resource=\"@resourceName\"/> in your AndroidManifest.xml file.");
        } else {
            channelName = getResources().getString(channelNameId);
        }

        //Build the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create default channel if not exists
            if (notificationManager.getNotificationChannel(PRIVATE_MESSAGES_CHANNEL_ID) == null)
                notificationManager.createNotificationChannel(new NotificationChannel(PRIVATE_MESSAGES_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT));

            // Send notification
            Notification notification = notificationBuilder.setContentIntent(contentIntent).setChannelId(PRIVATE_MESSAGES_CHANNEL_ID).build();
            // Every notification is posted under the same id 100, so a new one replaces any still
            // shown from this app instead of adding another.
            notificationManager.notify(LocalNotificationPlugin.REQUEST_ID, notification);
        } else {
            // Bypass channel system
            notificationManager.notify(LocalNotificationPlugin.REQUEST_ID, notificationBuilder.setContentIntent(contentIntent).build());
        }

        stopSelf();
    }
}
