/*
 * Schedules and cancels local notifications for the Unity side through AlarmManager broadcasts
 * aimed at AlarmReceiver. register decodes a Base64 UTF-8 message, stores it in the intent with an
 * offset request code, and picks an exact or a windowed alarm from the platform level and the
 * force_exact flag. cancel rebuilds a matching PendingIntent from the same offset code. Both read
 * the application context from UnityPlayer.currentActivity, so an activity must be current when
 * they run.
 */
package com.solvaro.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class LocalNotificationPlugin 
{
	public static final String TAG = "LocalNotificationPlugin";

	/**
	 * Added to every caller request code in both register and cancel, so caller code 3 becomes
	 * alarm request code 103; both must apply the same offset for cancel to find the alarm.
	 */
	public static final int REQUEST_ID = 100;
	public static final String REQUEST_EXTRA = "requestCode";
	public static final String MESSAGE_EXTRA = "message";

	private static Intent getNotificationIntent(Context context)
	{
		return new Intent(context , AlarmReceiver.class);
	}
		
	private static PendingIntent getPendingIntent(Intent intent, int requestCode) 
	{
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same intent and request
		// code and replaces its extras, so registering the same code again swaps the message and
		// reschedules that one alarm.
		return PendingIntent.getBroadcast( UnityPlayer.currentActivity.getApplicationContext() , requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Register new local notification
	 */
	public static void register(String message64, float delay, float period, int requestCode){
		register(message64, delay, period, requestCode, false);
	}

	/**
	 * Register new local notification
	 */
	public static void register(String message64, float delay, float period, int requestCode, boolean force_exact)
	{
		requestCode += REQUEST_ID;
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		
		Intent notificationIntent = getNotificationIntent(context);

		byte[] utf8 = Base64.decode(message64, Base64.DEFAULT);
		try {
			notificationIntent.putExtra(MESSAGE_EXTRA, new String(utf8, "UTF-8"));
			notificationIntent.putExtra(REQUEST_EXTRA, requestCode);

			PendingIntent pendingIntent = getPendingIntent(notificationIntent, requestCode);

			Calendar calendar = Calendar.getInstance();
			// delay is in hours and is rounded to whole minutes, so 1.5 gives an alarm 90 minutes
			// from now.
			calendar.add(Calendar.MINUTE, Math.round(60.0f * delay));

			AlarmManager alarmManager = (AlarmManager) (context.getSystemService(Context.ALARM_SERVICE));

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			}
			else
			{
				if(force_exact)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					}
					else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					}
				}
				else
				{
					Calendar endCalendar = Calendar.getInstance();

					// With period > 0 the delivery window runs from delay to delay plus period
					// hours: delay 1.5 and period 0.5 give a start at +90 minutes and an end at
					// +120, a 30-minute window; otherwise the system may deliver anywhere in the
					// following year.
					if(period > 0.0f) {
						endCalendar.add(Calendar.MINUTE, Math.round(60.0f * (delay + period)));
					} else {
						endCalendar.add(Calendar.HOUR, 24 * 365);   // one year window
					}

					alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), endCalendar.getTimeInMillis() - calendar.getTimeInMillis(), pendingIntent);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancel registered notification
	 */
	public static void cancel(int requestCode)
	{
		requestCode += REQUEST_ID;
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		
		AlarmManager alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
	    Intent notificationIntent = getNotificationIntent(context);

		try {
	    	// This intent carries no extras, but PendingIntent matching ignores extras, so only
	    	// the component and the offset request code have to equal those used at registration.
	    	alarmManager.cancel(getPendingIntent(notificationIntent, requestCode));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
