/*
 * Checks how LocalNotificationPlugin.register and cancel turn into AlarmManager alarms. The alarms
 * are read back through Robolectric's shadow alarm manager and the intents saved in their
 * PendingIntents. The static helpers base64 and intentOf are also used by the other notification
 * tests.
 */
package com.solvaro.notifications;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.solvaro.vortex.VortexActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationPluginTest {
    private static final long MINUTE = 60_000L;
    private ShadowAlarmManager alarms;

    /**
     * register expects Base64 of the message's UTF-8 bytes. Encoding here lets tests pass accented
     * and symbol text and check that it decodes unchanged.
     */
    static String base64(String message) {
        return Base64.getEncoder().encodeToString(message.getBytes(UTF_8));
    }

    /**
     * Robolectric's shadow PendingIntent keeps the intent it was built from, so extras can be read
     * without firing the alarm.
     */
    static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Before
    public void startGame() {
        // Starting the activity sets UnityPlayer.currentActivity in onCreate before any plugin
        // call.
        VortexActivity activity = Robolectric.buildActivity(VortexActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void registerSetsAWindowedAlarmForTheReceiverWithTheDecodedMessage() {
        long before = System.currentTimeMillis();
        // A delay of 2 gives a trigger 120 minutes ahead, a period of 0.5 gives a 30-minute
        // window, and code 5 gives request 105. Without forceExact the alarm is windowed.
        LocalNotificationPlugin.register(base64("Ta récolte est prête ✓"), 2f, 0.5f, 5);
        long after = System.currentTimeMillis();

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The plugin reads the clock itself, so the trigger is bracketed by times taken before and
        // after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 120 * MINUTE && alarm.getTriggerAtMs() <= after + 120 * MINUTE);
        assertEquals(30 * MINUTE, alarm.getWindowLengthMs(), 1000);
        Intent intent = intentOf(alarm);
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Ta récolte est prête ✓", intent.getStringExtra(LocalNotificationPlugin.MESSAGE_EXTRA));
        assertEquals(105, intent.getIntExtra(LocalNotificationPlugin.REQUEST_EXTRA, 0));
    }

    @Test
    public void forceExactIsExactWhileIdleAndPeriodZeroKeepsTheWindowOpenAYear() {
        // A delay of 1.5 with forceExact true gives an exact alarm that may fire while the device
        // idles.
        LocalNotificationPlugin.register(base64("exact"), 1.5f, 0f, 1, true);
        ScheduledAlarm exact = alarms.getNextScheduledAlarm();
        assertTrue(exact.isAllowWhileIdle());
        assertEquals(0, exact.getWindowLengthMs());

        LocalNotificationPlugin.register(base64("year"), 1.5f, 0f, 2);
        ScheduledAlarm year = alarms.getNextScheduledAlarm();
        assertFalse(year.isAllowWhileIdle());
        // With period 0 the window runs from the trigger to one year from now: 365 days minus the
        // 90-minute delay.
        assertEquals(365 * 24 * 60 * MINUTE - 90 * MINUTE, year.getWindowLengthMs(), 1000);
    }

    @Test
    public void registeringACodeAgainReplacesItsAlarmAndMessage() {
        LocalNotificationPlugin.register(base64("first"), 1f, 0f, 3);
        LocalNotificationPlugin.register(base64("second"), 2f, 0f, 3);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The same code gives the same request code, so the second registration replaces the first
        // alarm instead of adding one.
        assertEquals(1, scheduled.size());
        assertEquals("second", intentOf(scheduled.get(0)).getStringExtra(LocalNotificationPlugin.MESSAGE_EXTRA));
    }

    @Test
    public void cancelRemovesOnlyThatCode() {
        LocalNotificationPlugin.register(base64("one"), 1f, 0f, 1);
        LocalNotificationPlugin.register(base64("two"), 1f, 0f, 2);

        LocalNotificationPlugin.cancel(1);
        // Cancelling code 9, which has no alarm, changes nothing. The remaining request 102 shows
        // that code 2 survived.
        LocalNotificationPlugin.cancel(9);

        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(102, intentOf(scheduled.get(0)).getIntExtra(LocalNotificationPlugin.REQUEST_EXTRA, 0));
    }
}
