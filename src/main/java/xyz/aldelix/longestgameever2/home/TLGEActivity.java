/*
 * A base activity that ties screen lifecycle to the shared GameManager and ConnectionChecker.
 * Pausing marks the game paused and schedules three inactivity reminders. Resuming restarts the
 * game through Home when GameManager is not initialized, clears the pause flag and starts the
 * connection checker for this activity. Subclasses can override the two empty connection hooks.
 */
package xyz.aldelix.longestgameever2.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.online_related.ConnectionChecker;

public abstract class TLGEActivity extends AppCompatActivity {

    @Override
    protected void onPause() {
        super.onPause();
        sendNotificationNotActive();
        GameManager.getInstance().setGameOnPause(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!GameManager.isInit()) {
            Home.restartGame(this);
        }
        GameManager.getInstance().setGameOnPause(false);
        // The checker stops its polling when it finds the game paused, so each resume calls this
        // to restart polling and to point its dialogs at this activity.
        ConnectionChecker.getInstance().setContinuousConnectionChecker2(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameManager.getInstance().setGameDetroyed();

    }

    /**
     * Runs on every pause. Each PendingIntent uses a fixed request code (4000, 4001, 4002) with
     * FLAG_UPDATE_CURRENT, so a new pause replaces the matching earlier alarm instead of adding
     * another one.
     */
    public void sendNotificationNotActive(){

        long timestamp = System.currentTimeMillis();
        int pendingIntentFlags;

        // Android 12 (S) and later require an explicit mutability flag on PendingIntents. Older
        // versions get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        Intent intent2Days = new Intent(this, IntentReceiver.class);
        intent2Days.putExtra("description", OtherUtilityFunctions.getStringID(this,"no_connection_2_days"));
        // The same timestamp is also saved in preferences below, under the key used as type_id.
        // This lets each alarm's value be matched against the most recent pause.
        intent2Days.putExtra("type_id_expected", "" + timestamp);
        intent2Days.putExtra("type_id", "no_connection_2_days");
        PendingIntent pending2Days = PendingIntent.getBroadcast(this, 4000, intent2Days, pendingIntentFlags);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The delay is 1000 × 24 × 60 × 60 × 2 = 172,800,000 ms, which is two days. The 1000L
        // literal makes the whole product a long.
        Objects.requireNonNull(alarms).set(AlarmManager.RTC_WAKEUP, timestamp + 1000L *24 * 60 * 60 * 2, pending2Days);

        Intent intent7Days = new Intent(this, IntentReceiver.class);
        intent7Days.putExtra("description", OtherUtilityFunctions.getStringID(this,"no_connection_7_days"));
        intent7Days.putExtra("type_id_expected", "" + timestamp);
        intent7Days.putExtra("type_id", "no_connection_7_days");
        PendingIntent pending7Days = PendingIntent.getBroadcast(this, 4001, intent7Days, pendingIntentFlags);
        alarms.set(AlarmManager.RTC_WAKEUP, timestamp + 1000L *24 * 60 * 60 * 7, pending7Days);

        Intent intent30Days = new Intent(this, IntentReceiver.class);
        intent30Days.putExtra("description", OtherUtilityFunctions.getStringID(this,"no_connection_30_days"));
        intent30Days.putExtra("type_id_expected", "" + timestamp);
        intent30Days.putExtra("type_id", "no_connection_30_days");
        PendingIntent pending30Days = PendingIntent.getBroadcast(this, 4002, intent30Days, pendingIntentFlags);

        // The same 30-day product in another order: 1000 × 60 × 24 × 60 × 30 = 2,592,000,000 ms.
        // That exceeds the int range, so the 1000L is required here.
        alarms.set(AlarmManager.RTC_WAKEUP, timestamp + 1000L * 60 * 24 * 60 * 30, pending30Days);

        SharedPreferences.Editor writer = PreferenceManager.getDefaultSharedPreferences(this).edit();
        writer.putString("no_connection_2_days", "" + timestamp);
        writer.putString("no_connection_7_days", "" + timestamp);
        writer.putString("no_connection_30_days", "" + timestamp);

        // commit writes synchronously, so the three timestamps are stored before onPause returns.
        writer.commit();
    }

    public void onConnectionResume(){}
    public void onConnectionLost(){}

}
