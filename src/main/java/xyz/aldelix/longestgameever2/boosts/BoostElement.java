/*
 * Holds one boost type's level and drives its BoostView through the buy-and-unlock cycle. Level
 * data (price in circuits, next bonus, XP, unlock duration) is read from the BoostLevels table
 * into fields that the view, dialogs and timers all share. A click on a boost that is not maxed
 * opens a purchase dialog; confirming calls setUnlocking, which records the start time from
 * TimeHelper and hands off to continueUnlocking. There a countdown or a coin payment ends in
 * increaseBoostLevel, which reloads the fields and restores the purchase click handler. Bonus
 * changes are pushed to registered listeners, and each element listens to the time boost so that
 * its displayed unlock time includes that bonus.
 */
package xyz.aldelix.longestgameever2.boosts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.annimon.stream.Stream;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.bosses.BossElement;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

public class BoostElement {

    /**
     * Preference key under which the id of the boost with a pending unlock alarm is stored; it is
     * also the type_id extra on the alarm intent.
     */
    public static final String NOTIFICATION_BOOST = "boost_unlocking";
    /**
     * Value stored in the next-level fields once the boost is maxed.
     */
    public static final int UNDEFINED = -1;

    private final Database mAdapter;
    private final int mId;
    private final String mTitle;

    /**
     * Next-level values: the price, the bonus after upgrading, the XP handed to the boost manager
     * on upgrade, and the unlock duration in seconds before the time boost is applied.
     */
    private int mCurrentPriceCircuits;
    private int mCurrentBonus;
    private int mNextBonus;

    private boolean mIsMaxed;
    private int mCurrentTotalLevel;
    private int mTimeToUnlock;
    private int mXp;
    /**
     * Start of the current unlock, in seconds from TimeHelper; set to -1 after an upgrade.
     */
    private long mTimeStartedUnlocking;
    /**
     * Bonus listeners keyed by an id string; registering an id that is already present replaces
     * the earlier listener.
     */
    private final Map<String, Consumer<Integer>> mListeners;
    private String mUuidBoostListener;
    private final BoostView mBoostView;

    public BoostElement(final Context context, int boostId, int currentLevel, String name, String description, String descriptionExtra) {

        mId = boostId;
        mTitle = name;
        mCurrentTotalLevel = currentLevel;
        // Must exist before updateCoreElements runs, because that method notifies the listeners.
        mListeners = new HashMap<>();


        mAdapter = new Database(context);
        // The fields are loaded before the view is built, since the view's initial state is taken
        // from them.
        updateCoreElements(ViewUtilityFunctions.getActivity(context));

        mBoostView = new BoostView(context, mCurrentTotalLevel, mIsMaxed,
                false, mCurrentPriceCircuits,
                mCurrentBonus, mNextBonus, mXp, mTimeToUnlock,
                name, description, descriptionExtra);
        setDefaultClickEvents();

        // Posted to the view's queue so it runs after construction. The listener redraws the whole
        // view with the time boost's current bonus applied to the unlock duration, and registering
        // it calls it once right away.
        mBoostView.post(() -> {
            mUuidBoostListener = UUID.randomUUID().toString();
            BoostElement timeBoost = BoostType.getBoost(BoostType.BOOST_ID_TIME_BOOSTS);
            Consumer<Integer> l = i -> mBoostView.updateBoostInformation(mCurrentTotalLevel, mIsMaxed,
                    hasEnoughMoney(GameManager.getInstance().getGameState().getBoostManager()), mCurrentPriceCircuits,
                    mCurrentBonus, mNextBonus, mXp, (int) applyBoost(mTimeToUnlock, timeBoost.getBoostBonus()));
            timeBoost.registerNewListener(mUuidBoostListener, l);
        });

    }

    /**
     * Installs the purchase click handler, or removes any handler once the boost is maxed; it is
     * also called after each upgrade to replace the countdown handler set by continueUnlocking.
     */
    private void setDefaultClickEvents() {
        if (mIsMaxed) {
            // no more click event to be set!
            mBoostView.setOnClickListener(null);
            return;
        }
        mBoostView.setOnClickListener(view -> {
            final Context context = mBoostView.getContext();
            BoostManager boostManager = GameManager.getInstance().getGameState().getBoostManager();
            PrefabDialog prefabDialog = new PrefabDialog(context);
            prefabDialog.setCancelable(true);
            // Only one boost can unlock at a time, so this check comes before the money check.
            if (boostManager.isUnlocking()){
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context,"boosts_already_unlocking"));
                prefabDialog.setPositiveButton();
            }
            else if (!hasEnoughMoney(boostManager)) {
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context,"boosts_not_enough_credits"));
                prefabDialog.setPositiveButton();
            }
            else {
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context,"boosts_unlock_confirmation1")+
                        mCurrentPriceCircuits+OtherUtilityFunctions.getStringID(context,"boosts_unlock_confirmation2"));
                prefabDialog.setPositiveButton(view1 -> setUnlocking());
                prefabDialog.setNegativeButton();
            }
            prefabDialog.show();
        });
    }


    /**
     * Reloads the current bonus and the next level's row, and notifies listeners of the new bonus
     * on the UI thread. The next level is mCurrentTotalLevel + 1. When no such row exists,
     * moveToFirst leaves the cursor out of range, the first getInt throws, and the catch marks the
     * boost maxed with UNDEFINED values.
     */
    private void updateCoreElements(@NonNull Activity activity) {
        mCurrentBonus = getCurrentBonus();
        activity.runOnUiThread(() -> Stream.of(mListeners.values()).forEach(integerConsumer -> integerConsumer.accept(mCurrentBonus)));
        mAdapter.open();
        try {
            Cursor c = mAdapter.complexSelectQuery("* FROM BoostLevels WHERE BOOST_TYPE_ID=" + mId +
                    " AND BOOST_LEVEL=" + (mCurrentTotalLevel + 1) + ";");
            c.moveToFirst();
            mCurrentPriceCircuits = c.getInt(c.getColumnIndex("UPGRADE_CIRCUITS"));
            mNextBonus = c.getInt(c.getColumnIndex("BOOST_BONUS"));
            mXp = c.getInt(c.getColumnIndex("XP"));
            // Durations are stored in hours, so 1.5 becomes 5400 seconds.
            mTimeToUnlock = (int) Math.round(c.getDouble(c.getColumnIndex("UPGRADE_DURATION")) * 3600);
            mIsMaxed = false;
            c.close();
        } catch (CursorIndexOutOfBoundsException exception) {
            mCurrentPriceCircuits = UNDEFINED;
            mNextBonus = UNDEFINED;
            mXp = UNDEFINED;
            mTimeToUnlock = UNDEFINED;
            mIsMaxed = true;
        }
        mAdapter.close();
    }


    /**
     * Order matters here: the level is raised before updateCoreElements so the queries read the
     * new current and next levels, and the click handler is reset last so it sees the new maxed
     * state.
     */
    private void increaseBoostLevel(@NonNull BoostManager boostManager, @NonNull GameState gameState) {
        gameState.getAchievementManager().addUpgradedBoost();
        boostManager.resetUnlockingAndUpgradeBoost(mId, mXp, gameState);
        mCurrentTotalLevel += 1;
        mTimeStartedUnlocking = -1;

        updateCoreElements(ViewUtilityFunctions.getActivity(gameState.getContext()));

        mBoostView.updateBoostInformation(mCurrentTotalLevel, mIsMaxed,
                hasEnoughMoney(boostManager), mCurrentPriceCircuits,
                mCurrentBonus, mNextBonus, mXp,
                (int) applyBoost(mTimeToUnlock, BoostType.getBoost(BoostType.BOOST_ID_TIME_BOOSTS, boostManager).getBoostBonus()));
        setDefaultClickEvents();
    }


    /**
     * Always false when maxed, because the UNDEFINED price of -1 would otherwise pass any balance.
     */
    private boolean hasEnoughMoney(@NonNull BoostManager boostManager){
        return !mIsMaxed && boostManager.getCircuits()>=mCurrentPriceCircuits;
    }

    /**
     * Starts an unlock from the purchase dialog: marks the manager as unlocking, fetches the start
     * time in seconds, saves the start time and price, schedules the notification, logs analytics
     * and starts the countdown. If the time fetch throws, a retry dialog with no retry action is
     * shown and nothing is saved.
     */
    private void setUnlocking(){

        GameState gameState = GameManager.getInstance().getGameState();
        BoostManager boostManager = gameState.getBoostManager();

        if (boostManager.isUnlocking()){
            return;
        }

        boostManager.setUnlocking(mId);

        final Context context = gameState.getContext();

        long timeStart;
        try{
            timeStart = TimeHelper.getTimeStamper().getTimeStampMillis()/1000;
        }
        catch (Exception e){
            ((Activity)context).runOnUiThread(()->{
                TimeHelper.noInternetRetryDialog(null,context);
            });
            return;
        }

        boostManager.setSaveUnlocking(mId,timeStart,mCurrentPriceCircuits);
        sendNotification();
        SaveFirebaseAnalytics.sendUnlockingBoost(gameState,mTitle,mCurrentTotalLevel,mCurrentPriceCircuits);


        continueUnlocking(timeStart,boostManager,gameState);

    }

    /**
     * Also resumes a saved unlock from its stored start time. The remaining time is the boosted
     * duration minus the seconds elapsed since the start, both taken from TimeHelper; if the time
     * fetch fails, the retry dialog calls this method again.
     */
    public void continueUnlocking(long timeStarted, @NonNull BoostManager boostManager, @NonNull GameState gameState){
        mTimeStartedUnlocking = timeStarted;
        final Context context = mBoostView.getContext();

        long timeStamp;
        try{
            timeStamp = TimeHelper.getTimeStamper().getTimeStampMillis()/1000;
        }
        catch (Exception e){
            ((Activity)context).runOnUiThread(()->{
                TimeHelper.noInternetRetryDialog(view -> continueUnlocking(mTimeStartedUnlocking,boostManager,gameState),context);
            });
            return;
        }
        // Example: 3600 s with a time-boost bonus of 50 gives 5400; started at 1000 and now 1600,
        // so 600 s are spent and 4800 s are left.
        long timeEnd = (long) applyBoost(mTimeToUnlock, BoostType.getBoost(BoostType.BOOST_ID_TIME_BOOSTS,boostManager).getBoostBonus());

        long timeSpentOnBoost = timeStamp - mTimeStartedUnlocking;
        long timeLeftOnBoost = timeEnd - timeSpentOnBoost;
        if (timeLeftOnBoost < 0){
            // if user went offline (airplane mode for example) and came back
            // after more time than needed we increase boost level now
            increaseBoostLevel(boostManager, gameState);
            return;
        }

        // Shared by the timer's onFinish and the pay button, so the level goes up only once,
        // whichever fires first.
        final boolean[] increaseBoostCalled = {false};

        mBoostView.setUnlockingTime((int) timeLeftOnBoost);

        CountDownTimer countDownTimer = new CountDownTimer(timeLeftOnBoost*1000,1000) {
            @Override
            public void onTick(long l) {
                int timeLeft = (int) (l/1000);
                // Ticks during a pause don't update the display, but the timer keeps running.
                if (!GameManager.getInstance().isGameOnPause()) {
                    mBoostView.setUnlockingTime(timeLeft);
                }
            }

            @Override
            public void onFinish() {
                synchronized (increaseBoostCalled) {
                    if (!increaseBoostCalled[0]) {
                        increaseBoostCalled[0] = true;
                        increaseBoostLevel(boostManager,gameState);
                    }
                }
            }
        };
        countDownTimer.start();

        // Blocks a second dialog while one is open; it is reset on dismiss, by the no-money button
        // and by the retry dialog.
        final boolean[] handlingClick = {false};
        mBoostView.setOnClickListener(view -> {

            if (handlingClick[0]) return;
            handlingClick[0] = true;

            long timeStampClicked;
            long timeStartedClicked;
            try{
                timeStampClicked = TimeHelper.getTimeStamper().getTimeStampMillis()/1000;
                timeStartedClicked = mTimeStartedUnlocking;
            }
            catch (Exception e){
                ((Activity)context).runOnUiThread(()->{
                    TimeHelper.noInternetRetryDialog(v ->handlingClick[0]=false,context);
                });
                return;
            }
            // The remaining time is recomputed from a fresh timestamp rather than read from the
            // countdown.
            int timeLeftOnBoostClicked = (int) (applyBoost(mTimeToUnlock,
                    BoostType.getBoost(BoostType.BOOST_ID_TIME_BOOSTS, boostManager).getBoostBonus())
                    - (int)(timeStampClicked - timeStartedClicked));

            int coins = BossElement.coinsToFastOpen(timeLeftOnBoostClicked);
            PrefabDialog prefabDialog = new PrefabDialog(context);
            // With too few coins, the button switches Home's pager to page 0, so the context must
            // be a Home.
            if (coins > gameState.getCoins()) {
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context, "no_money"));
                prefabDialog.setPositiveButton(z -> {
                    ((Home)context).getViewPager().setCurrentItem(0);
                    handlingClick[0] = false;
                });
            }
            else{
                prefabDialog.setText(OtherUtilityFunctions.getStringID(context, "pay_to_unlock_boost",String.valueOf(coins)));

                // Paying cancels the countdown before upgrading, then clears the pending
                // notification id.
                prefabDialog.setPositiveButton(unused -> {
                    synchronized (increaseBoostCalled) {
                        if (!increaseBoostCalled[0]) {
                            increaseBoostCalled[0] = true;
                            countDownTimer.cancel();
                            gameState.addCoins(-coins);
                            increaseBoostLevel(boostManager, gameState);
                            cancelNotification();
                            SaveFirebaseAnalytics.sendPayToAccelerateBoostEvent(gameState,mTitle,coins,timeLeftOnBoostClicked);
                        }
                    }
                });
            }

            prefabDialog.setNegativeButton();
            prefabDialog.setOnDismissListener(x -> handlingClick[0] = false);
            prefabDialog.show();

        });

    }


    // returns the bonus of this boost at its current level, 0 if the level has none
    private int getCurrentBonus(){

        mAdapter.open();
        Cursor c = mAdapter.complexSelectQuery("* FROM BoostLevels WHERE BOOST_TYPE_ID=" + mId +
                " AND BOOST_LEVEL=" + mCurrentTotalLevel + ";");
        int bonus = 0;
        if (c.moveToFirst()){
            bonus = c.getInt(c.getColumnIndex("BOOST_BONUS"));
        }
        mAdapter.close();
        return bonus;
    }

    @NonNull
    public BoostView getBoostView() {
        return mBoostView;
    }


    public void updateTotalCircuits(int totalCircuits){
        if (!mIsMaxed) {
            mBoostView.updateCostCircuits(totalCircuits >= mCurrentPriceCircuits, mCurrentPriceCircuits);
        }
    }

    public int getBoostBonus(){
        return mCurrentBonus;
    }

    /**
     * Calls the listener at once with the current bonus, so it starts with the current value.
     */
    public void registerNewListener(String uuid, Consumer<Integer> listener){
        mListeners.put(uuid,listener);
        listener.accept(mCurrentBonus);
    }

    public void removeListener(String id){
        mListeners.remove(id);
    }

    /**
     * Schedules a wake-up alarm that broadcasts to IntentReceiver after mTimeToUnlock seconds, the
     * duration before the time boost. The fixed request code 1000 with FLAG_UPDATE_CURRENT reuses
     * one PendingIntent, so a later call replaces the earlier alarm. API 31 and up require an
     * explicit mutability flag.
     */
    public void sendNotification(){

        final Context context = mBoostView.getContext();

        Intent notificationIntent = new Intent(context, IntentReceiver.class);
        notificationIntent.putExtra("description",OtherUtilityFunctions.getStringID(context,"boost_notif_done_unlocking"));
        notificationIntent.putExtra("type_id_expected","" + mId);
        notificationIntent.putExtra("type_id",NOTIFICATION_BOOST);
        // used to indicate that once the intent is fired it's not expired
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(NOTIFICATION_BOOST, "" + mId);
        editor.apply();
        PendingIntent pending = PendingIntent.getBroadcast(
                context, 1000, notificationIntent, Build.VERSION.SDK_INT >= 31  ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE: PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Objects.requireNonNull(alarmManager).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mTimeToUnlock*1000, pending);

    }
    /**
     * Writes "-1" so the stored id no longer equals this boost's id.
     */
    public void cancelNotification(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mBoostView.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(NOTIFICATION_BOOST, "-1");
        editor.apply();
    }

    /**
     * Returns only the change: applyBoostDiff(100, 50) = 150 - 100 = 50.
     */
    public static double applyBoostDiff(double toApplyOn, int boost){
        return applyBoost(toApplyOn,boost) - toApplyOn;
    }

    /**
     * Scales the value by a percentage: applyBoost(3600, 50) = 5400 and applyBoost(3600, -25) =
     * 2700.
     */
    public static double applyBoost(double toApplyOn, int boost){
        return toApplyOn*((double)boost/100 + 1);
    }
}
