/*
 * Robolectric tests of what happens when a player leaves Home and when the game asks for a rating.
 * Each test builds a Home through Steps, either as a new player or from a saved record, then
 * drives its lifecycle with the ActivityController. It checks the scheduled alarms, the posted
 * notifications, the dialogs, the started intents and the user record read back. The helpers at
 * the end prepare state: addLevel250 extends the level table, atLevelRef builds a returning
 * player's record, and reminder finds a scheduled alarm by its type_id extra.
 */
package xyz.aldelix.longestgameever2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.TestSupport;
import xyz.aldelix.longestgameever2.database.BookDatabase;
import xyz.aldelix.longestgameever2.home.GameOpinion;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LeavingAndRatingTest {

    /**
     * The last factor is long, so every product with DAY is computed as long. For example, 30 *
     * DAY is 2,592,000,000, which would overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void leavingSchedulesRemindersShownOnlyWhileCurrentAndNotificationsOn() throws Exception {
        ActivityController<Home> controller = Steps.newPlayer("Away1");
        Home home = controller.get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        // The time of leaving is read just before pause schedules the reminders. Each trigger must
        // fall within 5000 ms of left + days * DAY, which allows for the time between this read
        // and the scheduling.
        long left = System.currentTimeMillis();
        controller.pause();
        for (int days : new int[]{2, 7, 30}) {
            ShadowAlarmManager.ScheduledAlarm alarm = reminder(alarms, days);
            assertTrue(Math.abs(alarm.getTriggerAtMs() - left - days * DAY) < 5000);
        }
        // Firing delivers the saved intent to IntentReceiver, and idling runs that broadcast, so
        // exactly one notification with the 2-day text is expected.
        alarms.fireAlarm(reminder(alarms, 2));
        TestSupport.idle();
        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals(Steps.text(home, "no_connection_2_days"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // leaving again replaces the reminders: the older one stays silent
        Intent older = new Intent(shadowOf(reminder(alarms, 7).operation).getSavedIntent());
        long stored = Long.parseLong(older.getStringExtra("type_id_expected"));
        // Waiting until the clock passes the stored value means the next pause stores a larger
        // value than the one the old intent carries.
        TestSupport.waitFor(() -> System.currentTimeMillis() > stored);
        // Coming back removes the notification already shown, and leaving again reschedules all
        // three reminders.
        controller.resume().pause();
        assertEquals(0, notifications.size());
        // The older intent is sent directly and posts nothing, because its stored value is no
        // longer the one expected.
        home.sendBroadcast(older);
        TestSupport.idle();
        assertEquals(0, notifications.size());
        alarms.fireAlarm(reminder(alarms, 7));
        TestSupport.idle();
        assertEquals(1, notifications.size());
        // With notifications turned off, the 30-day alarm posts nothing and the count stays at 1.
        IntentReceiver.setNotificationsEnable(false, home);
        alarms.fireAlarm(reminder(alarms, 30));
        TestSupport.idle();
        assertEquals(1, notifications.size());
    }

    @Test
    public void likingAtRef300LeadsToTheStoreAndItsCoinsAfterMoreThanFiveSecondsAway() throws Exception {
        // A returning player at level ref 300 is asked the rating question.
        ActivityController<Home> controller = Steps.returning(atLevelRef(300));
        Home home = controller.get();
        TestSupport.waitFor(() -> Steps.dialogText().contains(Steps.text(home, "rate_game_question")));
        Steps.click(Steps.text(home, "rate_game_like"));
        assertTrue(Steps.dialogText().contains(Steps.text(home, "review_google_play")));
        Steps.click(Steps.text(home, "review_google_play_yes"));
        // Answering yes starts an activity whose data is the store page of this package.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());

        // back at once: asked again
        controller.pause().resume();
        TestSupport.idle();
        assertTrue(Steps.dialogText().contains(Steps.text(home, "review_google_play")));
        Steps.click(Steps.text(home, "review_google_play_yes"));
        // The time away is measured with TimeHelper's stamp, and the wait lasts until more than
        // 5000 ms have passed on it.
        long away = TimeHelper.getTimeStamper().getTimeStampMillis();
        TestSupport.waitFor(() -> TimeHelper.getTimeStamper().getTimeStampMillis() - away > 5000);
        controller.pause().resume();
        TestSupport.waitFor(() -> Steps.dialogText().contains(Steps.text(home, "review_google_play_reviewed")));
        Steps.click(Steps.text(home, "ok"));
        // Idling the main looper for 2 seconds lets the coin reward land. The counter shows 15,
        // and the record holds 15 coins, has_reviewed_google_play true and game_opinion 0.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("15", Steps.textOf(home, R.id.money_counter));
        DataSnapshot record = Steps.read(Steps.user());
        assertEquals(15L, record.child("coins").getValue());
        assertEquals(true, record.child("has_reviewed_google_play").getValue());
        assertEquals(0L, record.child("game_opinion").getValue());

        // the callback ran once and was removed
        controller.pause().resume();
        TestSupport.idle();
        assertEquals("", Steps.dialogText());
    }

    @Test
    public void dislikingAtLevel250LeadsToTheEmailAndTheQuestionNeverComesBack() throws Exception {
        // The extra row makes level ref 9250 resolve to level 250.
        addLevel250();
        Home home = Steps.returning(atLevelRef(9250)).get();
        TestSupport.waitFor(() -> Steps.dialogText().contains(Steps.text(home, "rate_game_question")));
        Steps.click(Steps.text(home, "rate_game_dislike"));
        Steps.click(Steps.text(home, "rate_game_dislike_yes"));
        // The started activity carries the mail intent inside EXTRA_INTENT, and that intent's text
        // includes the player's UID.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Steps.UID));
        assertEquals(2L, Steps.read(Steps.user()).child("game_opinion").getValue());

        // After a full restart the rating question is not shown, because game_opinion 2 is stored.
        Home again = Steps.home(Steps.restart()).get();
        TestSupport.idle();
        assertFalse(Steps.dialogText().contains(Steps.text(again, "rate_game_question")));
    }

    @Test
    public void aPlayerWhoLikesTheGameGetsTheInAppReviewAtLevel250() throws Exception {
        addLevel250();
        // The record sets game_opinion to the LIKES ordinal, so the question is skipped.
        Map<String, Object> record = atLevelRef(9250);
        record.put("game_opinion", GameOpinion.LIKES.ordinal());
        // The launch count is read before Home starts, so the wait needs exactly one new in-app
        // review.
        int launched = ReviewManager.launchedForTests();
        Home home = Steps.returning(record).get();
        TestSupport.waitFor(() -> ReviewManager.launchedForTests() == launched + 1);
        assertFalse(Steps.dialogText().contains(Steps.text(home, "rate_game_question")));
    }

    // the data's levels end before 250: one more, a copy of the first level's row
    private static void addLevel250() {
        Context app = RuntimeEnvironment.getApplication();
        // Opening and closing through BookDatabase first lets it prepare game_data.db before the
        // file is opened directly by its path.
        new BookDatabase(app).openDataBase().close();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("game_data.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The copy goes through a temporary table so the row can be rewritten before
            // insertion: fromRef becomes 9250, toRef 0 and REAL_LEVEL 250. The temporary table
            // ends when try-with-resources closes the connection.
            db.execSQL("CREATE TEMP TABLE Level250 AS SELECT * FROM Levels WHERE fromRef = 1");
            db.execSQL("UPDATE Level250 SET fromRef = ?, toRef = 0, REAL_LEVEL = ?", new Object[]{9250, 250});
            db.execSQL("INSERT INTO Levels SELECT * FROM Level250");
        }
    }

    /**
     * The record has the same levelref and max easy level ref, plus a saved ads choice, so no ads
     * question comes before the rating question.
     */
    private static Map<String, Object> atLevelRef(int ref) {
        Map<String, Object> record = new HashMap<>();
        record.put("pseudo", "Rater1");
        record.put("levelref", ref);
        record.put("maxlevelref_easy", ref);
        record.put("personalized_ads", "PERSONALIZED");
        return record;
    }

    /**
     * The alarms are scanned for one whose saved intent has type_id "no_connection_<days>_days",
     * and its target must be IntentReceiver. If none matches, the AssertionError fails the test
     * and names the missing day count.
     */
    private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms, int days) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (("no_connection_" + days + "_days").equals(intent.getStringExtra("type_id"))) {
                assertEquals(IntentReceiver.class.getName(), intent.getComponent().getClassName());
                return alarm;
            }
        }
        throw new AssertionError("no " + days + "-day reminder");
    }
}
