package xyz.aldelix.longestgameever2.bosses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Objects;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.IntentReceiver;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.boosts.BoostElement;
import xyz.aldelix.longestgameever2.boosts.BoostType;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;

/**
 * A button is in one of four states: done, unlocked, being unlocked or locked. Each state sets its
 * own pair of backgrounds and its own click listener.
 */
@SuppressLint({ "AppCompatCustomView", "ViewConstructor" })
public class BossButton extends AppCompatButton
{

    // ID under which this button registers its listener on the boss time boost
    private static final String BOOST_LISTENER_ID = "BossButtonListenerId";

    private final double mInitialTimeToUnlock; // We need to save this value for later (boost modification)
    private final int mXp;
    private final int mCircuits;
    private final int mBossID;
    private final int mIndex;
    private final Context mContext;

    private boolean mIsDone;

    // Remaining unlock time in seconds, with -1 when no countdown is running.
    int mTimeLeftToUnlock = -1;
    private CountDownTimer mBeingUnlockTimer = null;
    private Drawable mBackground;
    private Drawable mOnClickBackground;

    public BossButton(double timeToUnlock, int xp, int circuits, final int index, int bossID, Context context)
    {
        super(context);
        this.mContext = context;

        this.mInitialTimeToUnlock = timeToUnlock;
        this.mXp = xp;
        this.mCircuits = circuits;
        this.mBossID = bossID;
        this.mIndex = index;

        GameState gameState = GameManager.getInstance().getGameState();
        Home home = (Home)context;
        // The context must be Home, and page 3 of its pager must be the BossFragment; otherwise
        // these casts throw.
        BossFragment bossFragment = (BossFragment) home.getPagerAdapter().getItem(3);

        bossFragment.fillBossIdToButtons(bossID, this);

        BossManager bossManager = gameState.getBossManager();

        // We don't care about unlocking bosses or boss circuits that are already done
        if(bossManager.bossState(bossID, false))
            setToDone();
        else if(bossManager.bossState(bossID, true))
        {
            mIsDone = false;
            setToUnlock();
        }
        else
        {
            mIsDone = false;

            int bossBeingUnlockedID = gameState.getBossIdUnlocking();

            if(bossBeingUnlockedID == bossID) // The boss fight is currently being unlocked
            {
                // The remaining time is fetched off the UI thread. Only the view changes are
                // posted back to the UI thread.
                new Thread(() -> {

                    final int tmpTimeLeftToUnlock = gameState.timeLeftToUnlock(getTimeToUnlock()); // Fetch time left on the current thread to check if
                    // the boss is well unlocked (the manager thread might has failed)

                    ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> {
                        // Zero means the unlock finished while the game was closed, so the unlock
                        // popup is forced.
                        if(tmpTimeLeftToUnlock == 0)
                            setDoneUnlocking(true); // When the game is opened again while the boss has finished unlocking
                        else
                            setBeingUnlocked();

                        // Clicking runs the listener that the line above just installed, so this
                        // boss is selected in its parent.
                        callOnClick();
                    });

                }).start();
            }
            else // The boss is locked
            {
                setBackground(R.drawable.boss_locked0, R.drawable.boss_locked1);
                setOnClickListener(v -> {
                    BossElement parent = getParentElement();
                    parent.setBossUnlockInformation(getTimeToUnlock(), mIsDone, circuits, xp, mBossID, index);
                    parent.changeSelectedButton(index);
                    setClickedBackground();
                });
            }
        }

        setUnclickedBackground();
    }

    public void setToUnlock()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        // This key is shared with sendNotification() and cancelNotification().
        if("-1".equals(preferences.getString("boss_unlocking", "-1")))
            editor.putString("boss_unlocking", "" + mBossID);

        editor.apply();

        setBackground(R.drawable.boss_unlocked0, R.drawable.boss_unlocked1);
        setOnClickListener(v -> {
            BossElement parent = getParentElement();
            parent.setBossStartInformation(mIsDone, mCircuits, mXp, mBossID, mIndex);
            parent.changeSelectedButton(mIndex);
            setClickedBackground();
        });
    }

    public void setToDone()
    {
        mIsDone = true;
        setBackground(R.drawable.boss_done0, R.drawable.boss_done1);
        setOnClickListener(v -> {
            BossElement parent = getParentElement();
            parent.setBossStartInformation(mIsDone, mCircuits, mXp, mBossID, mIndex);
            parent.changeSelectedButton(mIndex);
            setClickedBackground();
        });
    }

    public boolean isDone()
    {
        return mIsDone;
    }

    // GUI operations

    private void setBackground(int unclickID, int clickID)
    {
        // Both drawables are kept so the clicked and unclicked looks can be swapped later without
        // reloading them.
        mBackground = getResources().getDrawable(unclickID);
        mOnClickBackground = getResources().getDrawable(clickID);

        ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> setBackground(mBackground));
    }

    public void setUnclickedBackground()
    {
        setBackground(mBackground);
    }

    public void setClickedBackground()
    {
        ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() -> setBackground(mOnClickBackground));
    }

    public void setBeingUnlocked()
    {
        setBackground(R.drawable.boss_unlocking0, R.drawable.boss_unlocking1);
        setClickedBackground();
        GameState gameState = GameManager.getInstance().getGameState();

        setOnClickListener(v -> {
            BossElement parent = getParentElement();
            parent.setBossUnlockInformation(getTimeToUnlock(), mIsDone, mCircuits, mXp, mBossID, mIndex);
            parent.changeSelectedButton(mIndex);
            setClickedBackground();
        });

        // Seconds, since the countdown below multiplies it by 1000 to get milliseconds.
        mTimeLeftToUnlock = gameState.timeLeftToUnlock(getTimeToUnlock()); // Allows to know how much time has to be elapsed

        BoostElement boostElement = BoostType.getBoost(BoostType.BOOST_ID_TIME_BOSSES);

        // A one-element array lets the lambda update the last boost value it has seen.
        final int[] boostValue = new int[] { boostElement.getBoostBonus() };

        Activity activity = ViewUtilityFunctions.getActivity(gameState.getContext());

        // Adjusts the remaining time and restarts the countdown when the boost value changes
        boostElement.registerNewListener(BOOST_LISTENER_ID, boost -> {
            // The delta is old boost minus new boost. For example, old 10 and new 20 give -10. The
            // hours returned for that delta are converted to seconds and subtracted from the
            // remaining time.
            int boostDiff = boostValue[0] - boost;

            boostValue[0] = boost;
            mTimeLeftToUnlock = (int) (mTimeLeftToUnlock - BoostElement.applyBoostDiff(mInitialTimeToUnlock, boostDiff) * 3600.0);

            // Due to boosts, we need to reset the timer each time their value change.
            if(mBeingUnlockTimer != null) // If the sequence just started, it is null
                mBeingUnlockTimer.cancel();

            ViewUtilityFunctions.getActivity(getContext()).runOnUiThread(() ->{
                // The duration is computed in int arithmetic, so it holds up to 2,147,483 seconds
                // of remaining time.
                mBeingUnlockTimer = new CountDownTimer(1000 * mTimeLeftToUnlock, 1000 /* timer tick (ms) */)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // One decrement per 1000 ms tick keeps getTimeLeftToUnlock() in step with
                        // the timer.
                        --mTimeLeftToUnlock;
                    }

                    @Override
                    public void onFinish()
                    {
                        boostElement.removeListener(BOOST_LISTENER_ID); // Once the sequence is done, there is no need to keep the listener alive

                        new Thread(() -> {
                            // If time still remains, setBeingUnlocked() registers the listener
                            // again and restarts the countdown.
                            int tmpTimeLeftToUnlock = gameState.timeLeftToUnlock(getTimeToUnlock()); // Fetch time left on the current thread to check if
                                                                                                  // the boss is well unlocked (the manager thread might has failed)

                            // The unlocking is over
                            if(tmpTimeLeftToUnlock <= 0)
                            {
                                mTimeLeftToUnlock = -1;

                                activity.runOnUiThread(() -> {
                                    // The popup is forced only while the game is paused.
                                    setDoneUnlocking(GameManager.getInstance().isGameOnPause());
                                });
                            }
                            else // Time is still left, restart the countdown
                                activity.runOnUiThread(BossButton.this::setBeingUnlocked);

                        }).start();
                    }
                }.start();
            });
        });
    }

    public void setDoneUnlocking(boolean forcePopup)
    {
        unlockedOperations(forcePopup);
    }

    public int getTimeLeftToUnlock()
    {
        return mTimeLeftToUnlock;
    }

    // Used when a boss is unlocked

    public void unlockedOperations(boolean forcePopup)
    {
        if(mBeingUnlockTimer != null) // Cancel the timer before all operations just to make sure
        {
            mBeingUnlockTimer.cancel();
            // The listener is removed along with the timer, so a later boost change cannot restart
            // the countdown.
            BoostType.getBoost(BoostType.BOOST_ID_TIME_BOSSES).removeListener(BOOST_LISTENER_ID);
        }

        GameState gameState = GameManager.getInstance().getGameState();
        gameState.getBossManager().onBossUnlocked(mBossID);
        // This switches the click listener to the start-fight information before the button is
        // selected below.
        setToUnlock();
        BossElement bossElement = getParentElement();
        bossElement.increaseBossUnlocked();
        BossFragment bossFragment = (BossFragment) ((Home)gameState.getContext()).getPagerAdapter().getItem(3);

        if(forcePopup)
            bossFragment.popupBossUnlocked(bossElement, true);

        // The boss is always highlighted, even when no popup is shown.
        bossFragment.highlightBoss(bossElement);
        bossElement.setBossStartInformation(mIsDone, mCircuits, mXp, mBossID, mIndex);
        bossElement.changeSelectedButton(mIndex);
        setClickedBackground();
    }

    public int getIndex()
    {
        return mIndex;
    }

    public int getBossID()
    {
        return mBossID;
    }

    public BossElement getParentElement()
    {
        // button --> linear layout --> boss_element
        return (BossElement) getParent().getParent();
    }

    // Push an alarm to be notified when the boss have finished to unlock
    public void sendNotification()
    {
        Intent intent = new Intent(mContext, IntentReceiver.class);

        intent.putExtra("description", OtherUtilityFunctions.getStringID(mContext, "boss_notif_done_unlocking"));
        intent.putExtra("type_id_expected", "" + mBossID);
        intent.putExtra("type_id", "boss_unlocking");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("boss_unlocking", "" + mBossID);

        editor.apply();

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= 31)
            flags += 33554432;

        // With a fixed request code and FLAG_UPDATE_CURRENT, a new call reuses the same
        // PendingIntent. Only one boss alarm is therefore pending at a time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 1000, intent, flags);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Hours are converted to milliseconds, so 1.5 hours becomes 5,400,000 ms from now.
        Objects.requireNonNull(alarmManager).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (int) (getTimeToUnlock() * 3600 * 1000), pendingIntent);
    }

    // Clears the stored ID of the boss being unlocked
    public void cancelNotification()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        // "-1" records that no boss is stored as unlocking.
        editor.putString("boss_unlocking", "-1");

        editor.apply();
    }

    // The value is in hours and is recomputed on every call, so the current boost bonus always
    // applies.
    final double getTimeToUnlock()
    {
        return BoostElement.applyBoost(mInitialTimeToUnlock, BoostType.getBoost(BoostType.BOOST_ID_TIME_BOSSES).getBoostBonus());
    }

    @Override
    public boolean equals(@Nullable Object obj)
    {
        // Buttons are equal when their boss IDs match, so searching a list by ID finds the button.
        if(obj instanceof BossButton) // Allows to find a boss button for a specific level
            return ((BossButton) obj).getBossID() == getBossID();

        return false;
    }
}
