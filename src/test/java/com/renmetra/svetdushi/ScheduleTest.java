/*
 * Drives MainActivity's schedule and reminder features through the page's JavaScript bridge under
 * Robolectric. It checks the exact alarms that get set, the intents they carry, and the
 * notifications ScheduleReceiver and ReminderReceiver post when a test fires those alarms by hand.
 * Alarms are found by their PendingIntent request code. Firing one drains the main looper, so a
 * receiver's notifications, toasts and follow-up alarms exist before the assertions run.
 */
package com.renmetra.svetdushi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.VibratorManager;

import app.bridge.JsBridge;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** Schedules and reminders: from the page's bridge to the alarms that the host delivers. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    private MainActivity activity;
    private JsBridge bridge;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() {
        // The static field outlives one activity, so it is cleared before each launch to keep the
        // activity from taking a WebView kept from an earlier test.
        MainActivity.retainedWebView = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the object the page reaches under the name "Android"; tests call its methods
        // directly, as the page's script would.
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        alarms = activity.getSystemService(AlarmManager.class);
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent used the given request code, or null
     * when none matches; tests use null to show an alarm was cancelled or never set.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Draining the main looper after firing lets the receiver finish posting and rescheduling
     * before the caller inspects anything.
     */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares day of year, hour and minute in the default time zone against today shifted by
     * dayOffset; an event at 0:00 that already passed gives dayOffset 1, hour 0 and minute 0.
     */
    private static void assertAt(long triggerAt, int dayOffset, int hour, int minute) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, dayOffset);
        Calendar actual = Calendar.getInstance();
        actual.setTimeInMillis(triggerAt);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), actual.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, actual.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, actual.get(Calendar.MINUTE));
    }

    /** The repeat was set from a time between before and now. */
    private static void assertSetSince(long before, long setAt) {
        // The upper bound is read when the assertion runs, after the receiver set the alarm, so
        // any time taken during the firing falls in range.
        assertTrue(setAt >= before && setAt <= System.currentTimeMillis());
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so a
        // wrong key fails as an unequal value.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Schedules one event at a time that has passed today, so its alarm is tomorrow. */
    private ScheduledAlarm scheduleOnePastEvent(String strictness) {
        // 0:00 has passed today by the time the test runs, so the alarm lands tomorrow; the first
        // event in the list gets request code 10000.
        bridge.scheduleNotifications("[{\"id\":\"lunch\",\"time\":\"0:00\",\"title\":\"Обед\",\"icon\":\"🥗\"}]", strictness);
        return alarm(10000);
    }

    @Test
    public void scheduleSetsOneExactAlarmPerEnabledEvent() {
        long now = System.currentTimeMillis();
        // Of the four events, walk is disabled and journal has notify false, so only lunch and
        // mine get alarms; request codes follow list position, so they get 10000 and 10003.
        bridge.scheduleNotifications("[{\"id\":\"lunch\",\"time\":\"13:05\",\"title\":\"Обед\",\"icon\":\"🥗\"},"
                + "{\"id\":\"walk\",\"time\":\"7:00\",\"title\":\"Прогулка\",\"enabled\":false},"
                + "{\"id\":\"journal\",\"time\":\"21:00\",\"title\":\"Дневник\",\"notify\":false},"
                + "{\"id\":\"mine\",\"time\":\"0:30\",\"title\":\"Своё\"}]", "moderate");
        assertEquals("✅ Расписание обновлено", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        ScheduledAlarm lunch = alarm(10000);
        // 13:05 lands today if it is still ahead and tomorrow otherwise; either way it falls
        // within one day after now.
        assertTrue("today or tomorrow", lunch.triggerAtTime > now && lunch.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(lunch.triggerAtTime);
        assertEquals(13, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        Intent intent = intentOf(lunch);
        assertEquals(ScheduleReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("🥗 Обед", intent.getStringExtra("title"));
        // Lunch's message is picked from a set of two, so either text is accepted.
        assertTrue(List.of("Обеденный перерыв 🥗", "Время восстановить силы").contains(intent.getStringExtra("message")));
        assertEquals("lunch", intent.getStringExtra("eventId"));
        assertEquals("moderate", intent.getStringExtra("strictnessLevel"));
        assertEquals("13:05", intent.getStringExtra("originalTime"));

        // An event with no icon gets the alarm-clock icon in its title and a generic message.
        Intent mine = intentOf(alarm(10003));
        assertEquals("⏰ Своё", mine.getStringExtra("title"));
        assertEquals("Время для запланированного события ⏰", mine.getStringExtra("message"));

        // A new schedule cancels the old alarms first.
        scheduleOnePastEvent("gentle");
        // Only the new lunch alarm remains, so the earlier 10003 alarm is gone as well.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertAt(alarm(10000).triggerAtTime, 1, 0, 0);
    }

    @Test
    public void aBrokenScheduleShowsTheErrorToast() {
        // Text that is not JSON fails to parse and shows the error toast.
        bridge.scheduleNotifications("not json", "gentle");
        assertEquals("❌ Ошибка обновления расписания", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A time without minutes, "7", is rejected the same way.
        bridge.scheduleNotifications("[{\"id\":\"wake\",\"time\":\"7\",\"title\":\"Подъём\"}]", "gentle");
        assertEquals("❌ Ошибка обновления расписания", ShadowToast.getTextOfLatestToast());
        // Neither bad input leaves any alarm behind.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelAllRemovesTheAlarmsAndTheNotifications() {
        // Firing lunch posts its notification and sets tomorrow's alarm under the id hash; the
        // next schedule call replaces the schedule alarms.
        fire(scheduleOnePastEvent("gentle"));
        bridge.scheduleNotifications("[{\"id\":\"wake\",\"time\":\"7:00\",\"title\":\"Подъём\"}]", "gentle");
        bridge.setReminder(7, 30, "Практика", "Время дышать");
        // The one notification is lunch's, because setting the reminder posts nothing until its
        // alarm fires.
        assertEquals(1, shadowOf(notifications).size());

        bridge.cancelAllNotifications();
        // 10000 is the wake event's alarm and 730 is the 7:30 reminder's; both must be gone after
        // cancelAll.
        assertNull(alarm(10000));
        assertNull(alarm(730));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("✅ Уведомления отключены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDailyReminderPostsItsNotification() {
        bridge.setReminder(7, 30, "Практика", "Время дышать");
        ScheduledAlarm reminder = alarm(730);
        // The reminder is a repeating alarm with a one-day interval, handled by ReminderReceiver.
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.interval);
        assertEquals(ReminderReceiver.class.getName(), intentOf(reminder).getComponent().getClassName());

        fire(reminder);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("svet_dushi_reminders", posted.getChannelId());
        assertEquals("Практика", text(posted, Notification.EXTRA_TITLE));
        assertEquals("Время дышать", text(posted, Notification.EXTRA_TEXT));

        // With an empty intent the receiver falls back to the app name as the title and a default
        // practice text.
        new ReminderReceiver().onReceive(activity, new Intent());
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        // The fallback notification is searched for among all posted ones rather than taken by
        // position.
        assertTrue(all.stream().anyMatch(n -> text(n, Notification.EXTRA_TITLE).equals("Свет Души")
                && text(n, Notification.EXTRA_TEXT).equals("Время для практики")));
    }

    @Test
    public void gentleIsOneDismissableNotificationAndComesBackTomorrow() {
        fire(scheduleOnePastEvent("gentle"));
        // Schedule notifications are keyed by the event id's hashCode, so later posts for the same
        // event replace the earlier one.
        Notification posted = shadowOf(notifications).getNotification("lunch".hashCode());
        assertEquals("svet_dushi_schedule_gentle", posted.getChannelId());
        assertEquals("🥗 Обед", text(posted, Notification.EXTRA_TITLE));
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertFalse((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The vibrator's last pattern must be the receiver's gentle pattern.
        assertArrayEquals(ScheduleReceiver.gentleVibrationPattern, vibratorPattern());

        // Repeats use the id hash plus 5000 as their request code; gentle sets none.
        assertNull("no repeat", alarm("lunch".hashCode() + 5000));
        // Firing re-arms the event for the next day under the id hash and carries the original
        // time and the strictness.
        ScheduledAlarm tomorrow = alarm("lunch".hashCode());
        assertAt(tomorrow.triggerAtTime, 1, 0, 0);
        assertEquals("0:00", intentOf(tomorrow).getStringExtra("originalTime"));
        assertEquals("gentle", intentOf(tomorrow).getStringExtra("strictnessLevel"));
    }

    @Test
    public void moderateRepeatsInFiveMinutesThroughScheduleReceiver() {
        ScheduledAlarm alarm = scheduleOnePastEvent("moderate");
        // The message is read before firing, because the posted text must equal what the alarm
        // carried.
        String message = intentOf(alarm).getStringExtra("message");
        long before = System.currentTimeMillis();
        fire(alarm);
        Notification posted = shadowOf(notifications).getNotification("lunch".hashCode());
        assertEquals(message, text(posted, Notification.EXTRA_TEXT));
        assertEquals("svet_dushi_schedule_moderate", posted.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, posted.priority);
        assertArrayEquals(ScheduleReceiver.moderateVibrationPattern, vibratorPattern());

        ScheduledAlarm repeat = alarm("lunch".hashCode() + 5000);
        // Subtracting the five-minute delay recovers when the repeat was set, which must fall
        // between just before firing and now.
        assertSetSince(before, repeat.triggerAtTime - 5 * 60 * 1000L);
        // Each repeat re-arms itself under the same request code, so a second lookup finds a fresh
        // alarm.
        fire(repeat);
        // After a second repeat the text carries the reminder prefix once, not stacked.
        fire(alarm("lunch".hashCode() + 5000));
        posted = shadowOf(notifications).getNotification("lunch".hashCode());
        assertEquals("⚠️ Напоминание: " + message, text(posted, Notification.EXTRA_TEXT));
    }

    @Test
    public void strictIsOngoingUntilAccepted() throws Exception {
        ScheduledAlarm alarm = scheduleOnePastEvent("strict");
        long before = System.currentTimeMillis();
        fire(alarm);
        int id = "lunch".hashCode();
        Notification posted = shadowOf(notifications).getNotification(id);
        assertEquals("svet_dushi_schedule_strict", posted.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, posted.priority);
        assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertArrayEquals(ScheduleReceiver.strictVibrationPattern, vibratorPattern());
        ScheduledAlarm repeat = alarm(id + 5000);
        // Strict repeats after three minutes instead of moderate's five, and the repeat's message
        // already has the prefix.
        assertSetSince(before, repeat.triggerAtTime - 3 * 60 * 1000L);
        assertTrue(intentOf(repeat).getStringExtra("message").startsWith("⚠️ Напоминание: "));

        assertEquals("✓ Принято", posted.actions[0].title.toString());
        // Sending the Accept action's PendingIntent and draining the looper runs its handler,
        // which removes the notification and cancels the pending repeat.
        posted.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(id));
        assertNull("the repeat is cancelled", alarm(id + 5000));
    }

    private long[] vibratorPattern() {
        // Reads the last pattern played on the default vibrator, as recorded by Robolectric's
        // shadow.
        return shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator()).getPattern();
    }
}
