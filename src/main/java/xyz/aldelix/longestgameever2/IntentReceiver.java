/*
 * onReceive reads the extras and drops the alarm unless notifications are on and the preference
 * under type_id still equals type_id_expected; otherwise it posts a notification titled with the
 * app's label and showing the description. On Android 8 and later it first creates the
 * game_notifications channel. isNotificationsEnabled and setNotificationsEnable read and write the
 * on/off switch that onReceive checks, in the same default shared preferences that hold the
 * type_id values.
 */
package xyz.aldelix.longestgameever2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Target of the game's alarms. The extras are "description" (the text), "type_id" (a preference
 * key) and "type_id_expected" (the value the alarm's sender stored under that key). The
 * notification shows only while that preference still holds the expected value, so a newer
 * alarm or a cancelled one silences the old, and only while notifications are enabled.
 */
public class IntentReceiver extends BroadcastReceiver {

    /**
     * Read with a default of true, so notifications are on until turned off.
     */
    private static final String NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String CHANNEL_ID = "game_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String typeId = intent.getStringExtra("type_id");
        // A missing preference under typeId reads as null, which never equals expected, so an
        // alarm whose key was removed shows nothing.
        String expected = intent.getStringExtra("type_id_expected");
        // Every sender stores the expected value as a String.
        if (!isNotificationsEnabled(context) || !expected.equals(preferences.getString(typeId, null))) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists keeps that one channel, so this runs on
            // every alarm without adding channels.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        // A tap opens the launcher activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification;
        // FLAG_IMMUTABLE is required from Android 12.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String description = intent.getStringExtra("description");
        // BigTextStyle lets a long description expand past one line; auto-cancel removes the
        // notification once it is tapped.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(appName)
                .setContentText(description)
                .setStyle(new Notification.BigTextStyle().bigText(description))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // One notification per type: a newer one of the same type replaces the older.
        notificationManager.notify(typeId.hashCode(), builder.build());
    }

    public static boolean isNotificationsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public static void setNotificationsEnable(boolean enabled, Context context) {
        // apply writes in the background, while the new value is readable at once from the same
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply();
    }
}
