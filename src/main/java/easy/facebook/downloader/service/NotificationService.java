/*
 * Shows a periodic reminder notification from queued background work, choosing at random between a
 * fixed newsfeed message and one built from the friends clicked most often. onHandleWork picks the
 * branch, reads and ranks the stored click counts, loads three profile images and hands text,
 * image and action to showNotification. showNotification builds the notification whose tap opens
 * MainActivity with that action and, for the friend branch, the ranked list as JSON.
 */
package easy.facebook.downloader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.facebook.downloader.apidownload.models.Friend;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import easy.facebook.downloader.HQApplication;
import easy.facebook.downloader.MainActivity;
import easy.facebook.downloader.R;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class NotificationService extends JobIntentService {

    private static final int JOB_ID = 1000;

    /**
     * When HQApplication.isUIUp is true the intent is dropped and no work is queued, so no
     * notification follows.
     */
    public static void enqueueWork(Context context, Intent intent) {
        if (HQApplication.isUIUp) {
            return;
        }
        enqueueWork(context, NotificationService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Random random = new Random();
        // nextInt(10) yields 0 to 9, so only 8 or 9 take the newsfeed branch, about 2 times in 10.
        int imageTag = random.nextInt(10);
        if (imageTag > 7) {
            showNotification("", getString(R.string.notif_message_newsfeed), BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background), "NOTIFICATION_NEWSFEED_ACTION", null);
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Utils.applicationContext);
            String jsonUserClickCount = sharedPref.getString("USER_CLICK_COUNT_KEY", null);
            Gson gson = new Gson();
            // A missing or empty click-count entry ends the work with no notification.
            if (TextUtils.isEmpty(jsonUserClickCount)) {
                return;
            }
            ArrayList<Friend> userClickCountList = gson.fromJson(jsonUserClickCount, new TypeToken<ArrayList<Friend>>() {
            }.getType());
            // Sorts by clickCount, highest first; counts 3, 9, 5 become 9, 5, 3.
            Collections.sort(userClickCountList, new Comparator<Friend>() {
                @Override
                public int compare(Friend o1, Friend o2) {
                    return o2.clickCount - o1.clickCount;
                }
            });

            for (Friend friend : userClickCountList) {
                Log.e("USER_CLICK_COUNT", "user " + friend.getLowerName() + "\tcount: " + friend.clickCount);
            }

            // Fewer than three friends ends the work, which also keeps the get(0) to get(2) calls
            // below in range.
            if (userClickCountList.size() < 3) {
                // Ít nhất là 3 user
                return;
            }
            // Keeps only the ten highest counts, and this capped list is what goes into the tap
            // intent as JSON.
            if (userClickCountList.size() > 10) {
                userClickCountList = new ArrayList<Friend>(userClickCountList.subList(0, 10));
            }
            String userJsonFinal = gson.toJson(userClickCountList);
            String message = null;
            Bitmap image = null;
            try {
                Friend friend1 = userClickCountList.get(0);
                Friend friend2 = userClickCountList.get(1);
                Friend friend3 = userClickCountList.get(2);
                // The text names only the top two friends; the third appears only in the combined
                // image.
                message = getString(R.string.notif_message, friend1.getName() + ", " + friend2.getName() + " ...");
                // Each image comes from the friend's thumbSrc when it is non-empty, otherwise from
                // a URL built from the friend's id.
                Bitmap bitmap1 = Utils.getImage(!TextUtils.isEmpty(friend1.getThumbSrc()) ? friend1.getThumbSrc() : Utils.getImageURLForIdLarge(friend1.getId()));
                Bitmap bitmap2 = Utils.getImage(!TextUtils.isEmpty(friend2.getThumbSrc()) ? friend2.getThumbSrc() : Utils.getImageURLForIdLarge(friend2.getId()));
                Bitmap bitmap3 = Utils.getImage(!TextUtils.isEmpty(friend3.getThumbSrc()) ? friend3.getThumbSrc() : Utils.getImageURLForIdLarge(friend3.getId()));
                image = Utils.combine3Bitmap(bitmap1, bitmap2, bitmap3);

            } catch (Exception e) {
            }

            // If any step in the try block throws, image stays null and the launcher background
            // drawable is shown instead.
            showNotification("", message, image == null ? BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_background) : image, "NOTIFICATION_FRIEND_ACTION", userJsonFinal);
        }
    }

    private void showNotification(String title, String content, Bitmap bitmap, String action, String userJsonFinal) {
        String CHANNEL_ID = "facebook_download_2";

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must belong to a channel, so the channel is registered before
        // building; older versions pass the id without using it.
        if (Build.VERSION.SDK_INT >= 26) {
            // Create the NotificationChannel
            CharSequence name = "Facebook downloading";
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
            CHANNEL_ID = mChannel.getId();
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(Utils.isEmpty(title) ? "Facebook Downloader" : title)
                        .setContentText(content)
                        .setWhen(Calendar.getInstance().getTimeInMillis())
                        .setGroupSummary(false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setLargeIcon(bitmap);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(action);
        if ("NOTIFICATION_FRIEND_ACTION".equals(action)) {
            intent.putExtra("NOTIFICATION_FRIEND_JSON", userJsonFinal);
        }
        // The request code is the low 32 bits of the current time plus one, so each notification
        // gets its own PendingIntent rather than reusing an earlier one with other extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis() + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(contentIntent);

        // The fixed id means each new notification replaces the previous one instead of stacking.
        int notifyID = 1234;
        mNotificationManager.notify(notifyID, mBuilder.build());

    }
}
