/*
 * Checks that LocalNotifications turns a scheduled entry into one exact wake-up alarm, and that
 * the alarm's saved intent, handed to LocalNotificationAlarmReceiver, posts a notification that
 * opens the Unity activity. The tests read alarms from Robolectric's AlarmManager shadow. They
 * track the pending count through scheduling, replacement, firing and cancelling.
 */
package com.velratec.base.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.unity3d.player.UnityPlayerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import ru.rendano.splash.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

  /**
   * The AlarmManager shadow is looked up again on every call, so each assertion sees the alarms
   * the code under test has set up to that point.
   */
  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void scheduledNotificationFiresAndOpensTheGame() {
    GameHarness.launch();
    // One minute ahead keeps the alarm in the future, so it is still pending when the test reads
    // it back.
    long at = System.currentTimeMillis() + 60_000;
    LocalNotifications.schedule("daily", "Bonus", "Collect your gold", at - 1000);
    // The second schedule reuses the id "daily", so it replaces the first. That leaves one alarm,
    // set at `at` rather than `at - 1000`, and a count of 1.
    LocalNotifications.schedule("daily", "Bonus", "Collect your gold", at);
    assertEquals(1, alarms().getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(at, alarm.getTriggerAtMs());
    assertEquals(1, LocalNotifications.count());

    Context context = RuntimeEnvironment.getApplication();
    // The PendingIntent's saved intent is what the alarm would deliver. Passing it straight to
    // onReceive plays the part of the alarm going off.
    Intent fired = shadowOf(alarm.operation).getSavedIntent();
    new LocalNotificationAlarmReceiver().onReceive(context, fired);
    // The notification is looked up by its tag, the schedule id, and the id 0.
    Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("daily", 0);
    assertEquals("Bonus", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Collect your gold", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(UnityPlayerActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // Firing removes the entry, so the count drops back to 0.
    assertEquals(0, LocalNotifications.count());
  }

  @Test
  public void untitledNotificationTakesTheAppLabel() {
    GameHarness.launch();
    LocalNotifications.schedule("quiet", null, "text", System.currentTimeMillis() + 1000);
    Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
    // A null title is already replaced by the app label in the alarm's "Title" extra at schedule
    // time, before anything fires.
    assertEquals("Splash", fired.getStringExtra("Title"));
  }

  @Test
  public void unscheduleCancelsOneAndUnscheduleAllCancelsAll() {
    GameHarness.launch();
    long at = System.currentTimeMillis() + 60_000;
    LocalNotifications.schedule("a", "A", "a", at);
    LocalNotifications.schedule("b", "B", "b", at);
    LocalNotifications.schedule("c", "C", "c", at);
    assertEquals(3, LocalNotifications.count());
    LocalNotifications.unschedule("b");
    assertEquals(2, LocalNotifications.count());
    // unschedule must cancel the AlarmManager entry as well as drop the bookkeeping. The loop then
    // checks that neither remaining alarm carries "b" as its "Id" extra.
    assertEquals(2, alarms().getScheduledAlarms().size());
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
      assertEquals(false, "b".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("Id")));
    }
    LocalNotifications.unscheduleAll();
    assertEquals(0, LocalNotifications.count());
    // After unscheduleAll, the AlarmManager holds no alarm at all.
    assertNull(alarms().getNextScheduledAlarm());
  }
}
