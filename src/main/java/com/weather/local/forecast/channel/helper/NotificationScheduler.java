/*
 * Drives two groups of alarms through AlarmManager. The first is a repeating 15-minute alarm that
 * starts NotificationService under request code 1122. The second is three daily alarms near 06:00,
 * 12:00 and 18:00 that start AlarmService under request codes 111, 112 and 113, with the hour
 * passed as an extra. Cancelling works by rebuilding a PendingIntent with the same target class
 * and request code. On API 26 and later the PendingIntents start foreground services, and
 * startForegroundCompat supplies the startForeground call and low-importance channel those
 * services need.
 */
package com.weather.local.forecast.channel.helper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.ibendev.weather.forecast.local.accurateweather.widget.R;
import com.weather.local.forecast.channel.service.AlarmService;
import com.weather.local.forecast.channel.service.NotificationService;

import java.util.Calendar;
import java.util.Random;

public class NotificationScheduler {

    private static int FOREGROUND_NOTIFICATION_ID = 102;

    /**
     * The service is started once immediately; later runs come from the alarm.
     */
    public static void startNotificationService(Context context) {
        Intent openServiceIntent = new Intent(context, NotificationService.class);
        context.startService(openServiceIntent);
        scheduleNotificationAlarm(context);
    }

    public static void stopNotificationService(Context context) {
        // Cancels notification id 1122 and the 15-minute alarm; the service itself is not stopped
        // here.
        androidx.core.app.NotificationManagerCompat.from(context).cancel(1122);
        cancelNotificationAlarm(context);
    }

    /**
     * Rebuilds the same PendingIntent as scheduleNotificationAlarm (same service class, request
     * code 1122, same API split) so AlarmManager can match and cancel it. Exceptions are only
     * printed.
     */
    private static void cancelNotificationAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, NotificationService.class);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pendingIntent = PendingIntent.getForegroundService(context, 1122, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                pendingIntent = PendingIntent.getService(context, 1122, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scheduleNotificationAlarm(Context context) {
        // Cancels any earlier alarm for the same intent before setting the new one.
        cancelNotificationAlarm(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationService.class);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 1122, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 1122, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // The first trigger is 15 * 60 * 1000 = 900000 ms from now on the elapsed-realtime clock,
        // then every 900000 ms. That clock counts time since boot, including sleep, so wall-clock
        // changes do not shift the alarm, and the WAKEUP type wakes the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15 * 60 * 1000L, 15 * 60 * 1000L, pendingIntent);
    }

    /**
     * Each alarm gets a random minute 0..4 and second 0..59, so it fires within five minutes after
     * the hour, e.g. 06:03:27. Request codes 111, 112 and 113 must match those in cancelAlarms.
     */
    public static void scheduleDailyAlarms(Context context) {
        cancelAlarms(context);
        // set alarm to 6am
        scheduleAlarm(context, 111, 6, new Random().nextInt(5), new Random().nextInt(60));
        // set alarm to 12pm
        scheduleAlarm(context, 112, 12, new Random().nextInt(5), new Random().nextInt(60));
        // set alarm to 6pm
        scheduleAlarm(context, 113, 18, new Random().nextInt(5), new Random().nextInt(60));
    }

    /**
     * The requestCode keeps the three daily PendingIntents distinct. Their intents otherwise
     * compare equal, because extras play no part in that comparison.
     */
    public static void scheduleAlarm(Context context, int requestCode, int hourOfDay, int min, int secs) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Today at the given time, or tomorrow if that time has passed, so the first trigger never
        // lies in the past (AlarmManager would fire it at once).
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, secs);
        // Example: at 14:00, hour 12 gives today at 12:xx, which has passed, so the first trigger
        // moves to tomorrow; hour 18 stays today. setInexactRepeating with INTERVAL_DAY lets the
        // system batch deliveries, so actual times can drift from the set minute.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Rebuilds the PendingIntents for request codes 111, 112 and 113 with the same class and API
     * split as scheduleAlarm. The HOUR_OF_DAY extra is omitted because extras do not affect
     * matching.
     */
    public static void cancelAlarms(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        PendingIntent pendingIntent;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.cancel(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.cancel(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The channel id and name are both "ForegroundService", with minimum importance and no badge.
     * Creating a channel that already exists does not duplicate it, so this runs on every call.
     */
    private static void createForegroundServiceChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ForegroundService";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * On API 26 and later, a service started with startForegroundService must call startForeground
     * soon after. This does so with a bare notification on the channel above. Below API 26 it does
     * nothing.
     */
    public static void startForegroundCompat(Service context, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ForegroundService";
            createForegroundServiceChannel(context);

            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher);
            final Notification notification = builder.build();
            context.startForeground(notificationId, notification);
        }
    }
}
