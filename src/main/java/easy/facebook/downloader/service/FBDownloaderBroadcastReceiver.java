package easy.facebook.downloader.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class FBDownloaderBroadcastReceiver extends BroadcastReceiver {

    public static final String ALARM_NOTIF_INTENT = "qh.notification.intent";

    @Override
    public void onReceive(Context context, Intent intent) {
        // After a reboot the system drops scheduled alarms, so the schedule is set up again here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            startTheAlarm(context);
            return;
        }

        if (ALARM_NOTIF_INTENT.equals(intent.getAction())) {
            NotificationService.enqueueWork(context, intent);
            return;
        }
    }

    public static void startTheAlarm(Context context) {
        //Get the current time from calendar instance
        Calendar calendar = Calendar.getInstance();
        //Add the time interval you wanted it to trigger to current calender time
        calendar.add(Calendar.SECOND, 15);
        // The hour is set after adding 15 seconds, so the first trigger is at 20h with the current
        // minute. Example: at 09:30:10 it gives 20:30:25 today. At 22:05:50 it gives 20:06:05,
        // already past today, so the next day's.
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, FBDownloaderBroadcastReceiver.class);
        myIntent.setAction(ALARM_NOTIF_INTENT);
        // The fixed request code with FLAG_CANCEL_CURRENT replaces any earlier alarm intent, so
        // repeated calls keep a single schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1234, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 2, pendingIntent);
    }
}
