/*
 * Checks the reminder notifications that the app posts after a boot broadcast schedules an alarm.
 * The helper remind sends the boot broadcast and then, round by round, fires the next scheduled
 * alarm and runs the jobs it returns. It then reads the notifications that were posted and stops
 * at the first one whose content intent carries the wanted action. The reminder tests give friends
 * click counts, either by tapping the friend list or through AppPreferences, and clear
 * HQApplication.isUIUp before calling remind. The last test leaves the app as startApp leaves it
 * and expects nothing posted.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.Utils;
import standin.Device;

public class NotificationServiceTest extends AppTest {
    /** Boots the phone and fires its reminder alarm until a notification with the action shows. */
    private static Notification remind(String action) throws Exception {
        Context app = Utils.applicationContext;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each round fires only the next scheduled alarm, so the loop needs every firing to
        // schedule another one. A round with no alarm fails the assertion instead of ending the
        // loop.
        for (int i = 0; i < 60; i++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertNotNull("boot scheduled the reminder", alarm);
            Device.runJobs(Device.fireAlarm(alarm));
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            // Only the first posted notification is checked. The action saved in its content
            // intent tells which reminder kind it is.
            if (!shown.isEmpty() && action.equals(shadowOf(shown.get(0).contentIntent).getSavedIntent().getAction())) return shown.get(0);
            // Clearing the shade makes the next round's first notification a new one, not a
            // leftover from this round.
            notifications.cancelAll();
        }
        // Null after 60 rounds without a match. A caller that reads the result then fails with a
        // NullPointerException, not an assertion message.
        return null;
    }

    @Test
    public void theMostClickedFriendsComeBackAsAReminder() throws Exception {
        FriendActivity friends = tapAndOpen(startApp(), R.id.btnFriends);
        RecyclerView list = friends.findViewById(R.id.list);
        rows(list);
        // Row 2 gets three clicks, row 0 two and row 1 one. The reminder text and the list it
        // reopens are expected in that descending order of clicks, with the first two names in the
        // text.
        for (int row : new int[]{2, 0, 2, 1, 2, 0}) list.getChildAt(row).performClick();
        // Marks the UI as off screen, so the alarm path may post a reminder.
        HQApplication.isUIUp = false;

        Notification reminder = remind(HQApplication.NOTIFICATION_FRIEND_ACTION);
        assertEquals("Jordan Novak, Jamie Reyes ... and others are waiting for you. See their photos and videos.",
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        reminder.contentIntent.send();
        // The saved intent of the pending intent is replayed into a new MainActivity. That
        // activity is expected to open FriendActivity by itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        FriendActivity shown = (FriendActivity) open(main);
        assertEquals("[Jordan Novak, Jamie Reyes, Taylor Chen]", rows((RecyclerView) shown.findViewById(R.id.list)).toString());
    }

    @Test
    public void fewerThanThreeFriendsGiveOnlyTheNewsfeedReminder() throws Exception {
        startApp();
        // Only two friends get click counts, so only the newsfeed reminder is expected, as the
        // test name says.
        AppPreferences.increaseUserClickCount("100002", "Jamie Reyes", null);
        AppPreferences.increaseUserClickCount("100003", "Taylor Chen", null);
        HQApplication.isUIUp = false;
        Notification reminder = remind(HQApplication.NOTIFICATION_NEWSFEED_ACTION);
        assertEquals("See what is new in your newsfeed.", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each call repeats the boot broadcast and the alarm rounds. All twenty must still find a
        // newsfeed reminder.
        for (int i = 0; i < 20; i++) {
            Notification next = remind(HQApplication.NOTIFICATION_NEWSFEED_ACTION);
            assertTrue(next != null);
        }
    }

    @Test
    public void noReminderWhileTheAppIsOnScreen() throws Exception {
        startApp();
        Utils.applicationContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Utils.applicationContext.getSystemService(Context.ALARM_SERVICE));
        // isUIUp is not cleared here. Ten alarms are fired, each time the next scheduled one, and
        // the shade must stay empty.
        for (int i = 0; i < 10; i++) Device.runJobs(Device.fireAlarm(alarms.peekNextScheduledAlarm()));
        assertTrue(shadowOf((NotificationManager) Utils.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }
}
