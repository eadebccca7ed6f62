/*
 * Shows one achievement as a row. It inflates a layout, fills in the title, image, description and
 * the coin and XP rewards, and keeps a progress bar and an "n/max" counter in step with a counter
 * fed by increment. When the counter reaches the maximum, the element is marked done, the stats
 * tab is highlighted and the unlock is sent to Google Play Games when a URL is set; the bar is
 * then swapped for a claim button. Claiming grants the coins and XP, marks the element
 * acknowledged and asks the achievement manager for a next element. Animations play only while the
 * achievement menu is open; otherwise the same end state is set at once. Methods that touch views
 * rely on setLayout having filled mRootView, mBarIncrement and mTextIncrement.
 */
package xyz.aldelix.longestgameever2.stats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;

import java.util.Objects;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.animations.ResizeFormatAnimation;
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;

public class AchievementElement extends PercentRelativeLayout {

    /**
     * Length in milliseconds of the counter and bar animation in setProgression, and also the
     * delay before their end state is written.
     */
    private static final int INCREMENT_DURATION = 1000;
    private static final int FADEIN_DURATION = 500;
    private static final int FADEOUT_DURATION = 500;
    /**
     * Numeric id sent with the analytics event on claim; separate from mGroupID, which equalsID
     * and getID use.
     */
    private final int mID;
    /**
     * When true, setLayout shows "???" until setDoneElements, setAckElements or setToAck writes
     * the real description.
     */
    private final boolean mHidden;
    private PercentRelativeLayout mRootView;
    private ImageView mBarIncrement;
    private TextView mTextIncrement;

    /**
     * Name of a drawable resource, resolved with getIdentifier in setLayout.
     */
    private final String mImageID;

    private final String mTitle;
    private final String mDescription;
    /**
     * Google Play Games achievement id to unlock; null or empty skips the unlock.
     */
    private final String mURL;

    /**
     * Raised by increment and not capped here; setProgression decides how much of it is shown.
     */
    private int mCurrentValue = 0;
    private int mMaxIncrement;

    private final int mCoins;
    private final int mXp;

    private final String mGroupID;

    /**
     * Done means the maximum was reached; acknowledged means the rewards were claimed. Done but
     * not acknowledged is the state that shows the claim button.
     */
    private boolean mIsDone;
    private boolean mIsAck;

    private final GameState mGameState;

    /**
     * Set by setLayout; until then increment only updates the counter and the done state, not the
     * views.
     */
    private boolean mHasBeenInitialized;

    /**
     * Lets setProgression drop a call made while an animation is running; cleared by the delayed
     * end step.
     */
    private boolean mIsProgressionRunning;

    private AchievementBuilder mBuilder;
    /**
     * Makes setToDone run at most once, since setLayout and the delayed step of setProgression can
     * both reach it.
     */
    private boolean mSetToDoneCalled = false;

    public AchievementElement(final String groupID, final Context context, final String title,
                              final String description, final String imageID, final String url,
                              final int coins, final int xp, final boolean hidden,
                              final boolean isAck, final boolean isDone,
                              final GameState gameState, final AchievementBuilder builder,
                              final int maxIncrement, final int id) {
        super(context);

        mIsAck = isAck;
        mIsDone = isDone;
        // An element loaded as done but unclaimed raises the highlight again and resends the
        // unlock before any layout exists. Neither call needs the row's views.
        if (mIsDone && !mIsAck) {
            setNotification();
            setAchievementDoneGoogle(url, context);
        }
        mGroupID = groupID;
        mGameState = gameState;
        mCoins = coins;
        mXp = xp;

        mImageID = imageID;

        mTitle = title;
        mDescription = description;
        mURL = url;

        mBuilder = builder;

        mMaxIncrement = maxIncrement;
        mHasBeenInitialized = false;

        mIsProgressionRunning = false;

        mID = id;
        mHidden = hidden;
    }

    /**
     * Compares on the group id; a null argument throws.
     */
    public boolean equalsID(final String groupID) {
        return groupID.equals(mGroupID);
    }

    public String getID() {
        return mGroupID;
    }

    public int getCurrentValue() { return mCurrentValue; }

    /**
     * Shows the real description and the claim button, then wires the button after its fade-in
     * ends, or right away when the menu is closed.
     */
    protected void setDoneElements() {

        ((TextView)mRootView.findViewById(R.id.description)).setText(mDescription);
        final Button buttonClaimRewards = mRootView.findViewById(R.id.claim_button);
        buttonClaimRewards.setVisibility(View.VISIBLE);
        final Runnable afterAnim = () -> {
            // A one-element array so the lambda can flip the flag; together with clearing the
            // listener, it keeps a second tap from granting the rewards twice.
            final boolean[] rewardsClaimed = {false};
            buttonClaimRewards.setOnClickListener(view -> {
                synchronized (rewardsClaimed) {
                    if (!rewardsClaimed[0]) {
                        // Clears the tab and button highlights on pager item 4 (the
                        // StatsFragment), grants coins and XP, then calls setToAck, which saves
                        // and moves on.
                        SaveFirebaseAnalytics.sendAchievementReceivedEvent(mGameState, mID);
                        ((Home)getContext()).setTabNotHighlighted(4);
                        ((StatsFragment)((Home)getContext()).getPagerAdapter().getItem(4)).setAchievementButtonNotHighlighted();
                        buttonClaimRewards.setOnClickListener(null);
                        rewardsClaimed[0] = true;
                        mGameState.addCoins(mCoins);
                        mGameState.addXp(mXp);
                        setToAck();
                    }
                }
            });
        };

        if (isAchievementMenuOpen()) {
            final Animation fadein = new AlphaAnimation(0f, 1f);
            fadein.setDuration(FADEIN_DURATION);
            fadein.setAnimationListener(new Animation.AnimationListener() {
                // endedOnce runs afterAnim a single time even if the end callback fires again; the
                // listener is also detached on the first end.
                Boolean endedOnce = false;

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    synchronized(endedOnce) {
                        if (endedOnce) {
                            return;
                        }
                        endedOnce = true;
                        fadein.setAnimationListener(null);
                        afterAnim.run();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            buttonClaimRewards.startAnimation(fadein);
        } else {
            afterAnim.run();
        }
    }

    /**
     * Fades out the claim button and both reward labels with their logos, plus the title and
     * description when asked. The views are removed after FADEOUT_DURATION, so they vanish as the
     * fade finishes. One AlphaAnimation instance is shared by all of these views.
     */
    protected void removeOnAck(final boolean removeTitleDescription) {

        final View buttonClaimRewards = mRootView.findViewById(R.id.claim_button);
        final View xp = mRootView.findViewById(R.id.xp);
        final View xpLogo = mRootView.findViewById(R.id.xp_logo);
        final View coins = mRootView.findViewById(R.id.coins);
        final View coinsLogo = mRootView.findViewById(R.id.coins_logo);
        final Animation fadeout = new AlphaAnimation(1f, 0f);
        fadeout.setDuration(FADEOUT_DURATION);
        buttonClaimRewards.startAnimation(fadeout);
        xp.startAnimation(fadeout);
        xpLogo.startAnimation(fadeout);
        coins.startAnimation(fadeout);
        coinsLogo.startAnimation(fadeout);
        final View textTitle;
        final View textDescription;
        if (removeTitleDescription) {
            textTitle = mRootView.findViewById(R.id.title);
            textDescription = mRootView.findViewById(R.id.description);
            textTitle.startAnimation(fadeout);
            textDescription.startAnimation(fadeout);
        } else {
            // Null only when the flag is false, and the removal step checks the same flag before
            // using them.
            textTitle = null;
            textDescription = null;
        }

        postDelayed(() -> {
            mRootView.removeView(buttonClaimRewards);
            mRootView.removeView(xp);
            mRootView.removeView(xpLogo);
            mRootView.removeView(coins);
            mRootView.removeView(coinsLogo);
            if (removeTitleDescription) {
                mRootView.removeView(textTitle);
                mRootView.removeView(textDescription);
            }
        }, FADEOUT_DURATION);
    }

    /**
     * Applies the acknowledged look: done drawables on the parent background and the bar parts, a
     * fade-in of the bar group, then setProgression for the final counter and width. setLayout
     * hides these parts for done elements, so the end step makes them visible again.
     */
    private void setAckElements() {

        ((TextView) mRootView.findViewById(R.id.description)).setText(mDescription);

        ((View)mRootView.getParent()).setBackground(getResources().getDrawable(R.drawable.background_achievement_done));
        final Resources res = mRootView.getResources();
        final View xpLeft = mRootView.findViewById(R.id.bar_xp_left);
        xpLeft.setBackground(res.getDrawable(R.drawable.achievements_xp_bar_left_done));
        final View xpRight = mRootView.findViewById(R.id.bar_xp_right);
        xpRight.setBackground(res.getDrawable(R.drawable.achievements_xp_bar_right_done));
        final View background = mRootView.findViewById(R.id.bar_xp_background_achievements);

        mBarIncrement.setBackground(res.getDrawable(R.drawable.achievements_xp_bar_middle_done));

        final Animation fadein = new AlphaAnimation(0f, 1f);
        fadein.setDuration(FADEIN_DURATION);
        final Runnable afterAnim = () -> {
            xpLeft.setVisibility(View.VISIBLE);
            xpRight.setVisibility(View.VISIBLE);
            background.setVisibility(View.VISIBLE);
            mBarIncrement.setVisibility(View.VISIBLE);
            mBarIncrement.setVisibility(View.VISIBLE);
            mTextIncrement.setVisibility(View.VISIBLE);
        };
        fadein.setAnimationListener(new Animation.AnimationListener() {
            Boolean endedOnce = false;

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                synchronized(endedOnce) {
                    if (endedOnce) {
                        return;
                    }
                    endedOnce = true;
                    fadein.setAnimationListener(null);
                    afterAnim.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        xpLeft.startAnimation(fadein);
        xpRight.startAnimation(fadein);
        background.startAnimation(fadein);
        mBarIncrement.startAnimation(fadein);
        mTextIncrement.startAnimation(fadein);

        // Runs right away, not after the fade; for an acknowledged element the counter shows
        // mCurrentValue uncapped.
        setProgression();
    }

    /**
     * Marks the element done and tells the builder without touching views, which lets increment
     * reach it before setLayout.
     */
    private void setDone() {
        setNotification();
        setAchievementDoneGoogle();
        mIsDone = true;
        mBuilder.setToDone();
    }

    /**
     * Highlights tab 4 and the achievement button on the UI thread; while GameManager is not
     * initialised, it retries every 1000 ms.
     */
    private void setNotification() {
        Home home = (Home) getContext();
        home.runOnUiThread(() -> {
            if (GameManager.isInit()) {
                home.setTabHighlighted(4);
                ((StatsFragment)home.getPagerAdapter().getItem(4)).setAchievementButtonHighlighted();
            } else {
                postDelayed(() -> setNotification(), 1000);
            }
        });
    }

    private void setAchievementDoneGoogle() {
        setAchievementDoneGoogle(mURL, getContext());
    }

    /**
     * Unlocks only when the URL is non-empty and GameManager reports the games scope; a missing
     * signed-in account makes requireNonNull throw.
     */
    public static void setAchievementDoneGoogle(String url, Context context) {
        if (url != null && !url.isEmpty() && GameManager.hasGameScope(context)) {
            try {
                final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                Objects.requireNonNull(account);
                Games.getAchievementsClient(context, account).unlock(url);
            } catch(Error e) {
                e.printStackTrace();
                Log.e("google client", e.toString());
            }
        }
    }

    public boolean isDone() {
        return mIsDone;
    }

    public boolean isAck() {
        return mIsAck;
    }

    public void setLayout() {
        setLayout(false);
    }

    /**
     * Inflates single_achievement, adds it as a child and fills it by state. Rewards are shown
     * only while unclaimed and the bar is hidden once done. A done, unclaimed element gets the
     * claim button; an acknowledged one gets setAckElements. With fadein true the whole group
     * fades in, and setProgression is not called here.
     */
    public void setLayout(final boolean fadein) {

        final Context context = getContext();

        mHasBeenInitialized = true;

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View rootView = inflater.inflate(R.layout.single_achievement, null);
        // mRootView is the inner fade group, not the inflated root; most lookups go through it.
        mRootView = rootView.findViewById(R.id.fadein_group_animation);

        addView(rootView);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        requestLayout();

        // Resolves the drawable by resource name; an unknown name gives id 0, which getDrawable
        // rejects with an exception.
        rootView.findViewById(R.id.image).setBackground(getResources().getDrawable(getResources().getIdentifier(mImageID, "drawable", context.getPackageName())));

        final TextView title = mRootView.findViewById(R.id.title);
        title.setText(mTitle);

        final TextView description = mRootView.findViewById(R.id.description);
        if (mHidden) {
            description.setText("???");
        } else {
            description.setText(mDescription);
        }

        final TextView coins = mRootView.findViewById(R.id.coins);
        final TextView xp = mRootView.findViewById(R.id.xp);

        // Acknowledged elements have already granted their rewards, so the reward texts and logos
        // are taken out of the layout.
        if (!mIsAck) {
            coins.setText(mCoins + "");
            xp.setText(mXp + "");
        } else {
            mRootView.removeView(coins);
            mRootView.removeView(xp);
            mRootView.removeView(mRootView.findViewById(R.id.coins_logo));
            mRootView.removeView(mRootView.findViewById(R.id.xp_logo));
        }

        mBarIncrement = mRootView.findViewById(R.id.bar_xp);
        mTextIncrement = mRootView.findViewById(R.id.text_increment);


        if (mIsDone) {
            mTextIncrement.setVisibility(View.GONE);
            mBarIncrement.setVisibility(View.GONE);
            mRootView.findViewById(R.id.bar_xp_left).setVisibility(View.GONE);
            mRootView.findViewById(R.id.bar_xp_right).setVisibility(View.GONE);
            mRootView.findViewById(R.id.bar_xp_background_achievements).setVisibility(View.GONE);
        }

        // setToDone itself skips the fade when fadein is false or the menu is closed.
        if (mIsDone && !mIsAck) {
            setToDone(fadein);
        } else if (mIsAck) {
            setAckElements();
        }

        // Sizes scale with screen width against a 360-unit design width; at a width of 1080, ratio
        // is 3 and the title gets 15.7 × 3 = 47.1 px.
        final float widthDP = 360;
        final float ratio = (float)(OtherUtilityFunctions.getScreenWidth(getContext()) / widthDP);

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15.7f * ratio);
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.8f * ratio);
        if (!mIsAck) {
            coins.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 11.3f);
            xp.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 11.3f);
        }

        // Only elements that still show the bar get counter text sizing and, without fadein, an
        // immediate setProgression.
        if (!mIsDone || mIsAck) {
            mTextIncrement.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 11.3f);
            if (!fadein) {
                setProgression();
            }
        }

        if (!mIsAck) {
            final Button button = mRootView.findViewById(R.id.claim_button);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio * 11.3f);
            button.setText(OtherUtilityFunctions.getStringID(context, "claim_rewards"));
        }

        if (fadein) {
            final Animation fadeinAnimation = new AlphaAnimation(0f, 1f);
            fadeinAnimation.setDuration(FADEIN_DURATION);
            mRootView.findViewById(R.id.fadein_group_animation).startAnimation(fadeinAnimation);
        }
    }

    /**
     * Adds value to the counter. When the counter reaches mMaxIncrement on a not-yet-done element,
     * it marks the element done and saves achievements online. Before setLayout, setDone is posted
     * to the game state's activity UI thread; after it, setDone runs directly and setProgression
     * updates the views. Example: max 10, counter 8, increment(3) gives 11 ≥ 10, so setDone runs,
     * and setProgression then finds a done, unclaimed element and switches to the claim button.
     */
    public void increment(final int value) {

        mCurrentValue += value;

        if (!mIsDone) {
            if (mHasBeenInitialized) {
                if (mCurrentValue >= mMaxIncrement) {
                    setDone();
                    mGameState.getAchievementManager().saveAchievementOnline();
                }
            } else if (mCurrentValue >= mMaxIncrement) {
                ViewUtilityFunctions.getActivity(mGameState.getContext()).runOnUiThread(() -> setDone());
                mGameState.getAchievementManager().saveAchievementOnline();
            }
        }

        if (mHasBeenInitialized) {
            setProgression();
        }
    }

    /**
     * The bar width is the capped progress fraction times 0.693 of the scaled 324.48-unit width.
     * Example: with ratio 3 and counter 5 of 10, 0.5 × 0.693 × 973.44 ≈ 337 px.
     */
    private void setProgression() {
        final float widthDP = 360;
        final float ratio = (float)(OtherUtilityFunctions.getScreenWidth(getContext()) / widthDP);
        final float widthButtonDP = 324.48f;

        // Until the rewards are claimed, the counter text stops at the maximum; acknowledged
        // elements show the raw count, which can exceed it.
        final int currentValue = mIsAck ? mCurrentValue : Math.min(mMaxIncrement, mCurrentValue);

        final Home context = (Home) getContext();
        // The float cast keeps the division from truncating to 0, and min(1, …) keeps the bar at
        // full width even when the counter passes the maximum.
        final int widthProgressionBar = (int)(Math.min(1, 1 * mCurrentValue / (float) mMaxIncrement) * 0.693f * (ratio * widthButtonDP));

        if (isAchievementMenuOpen()) {
            // A call made during a running animation does nothing; the delayed end step writes the
            // values captured by the first call.
            if (mIsProgressionRunning) {
                return;
            }
            mIsProgressionRunning = true;
            final String textIncrementString = mTextIncrement.getText().toString();
            // The start value is parsed from the current "n/max" text, so that text must begin
            // with an integer followed by a slash, or parsing throws.
            final int oldCurrentValue = Integer.parseInt(textIncrementString.substring(0, textIncrementString.indexOf('/')));
            final TextChangeAnimation fade = new TextChangeAnimation(mTextIncrement, oldCurrentValue, currentValue, "", "/" + mMaxIncrement);
            fade.setDuration(INCREMENT_DURATION);

            final ResizeFormatAnimation an = new ResizeFormatAnimation(mBarIncrement, LayoutParams.MATCH_PARENT, widthProgressionBar);
            an.setDuration(INCREMENT_DURATION);

            context.runOnUiThread(() -> {
                mTextIncrement.startAnimation(fade);
                mBarIncrement.startAnimation(an);
                // The text is reset to the old value while the text animation counts from the old
                // value to the new one.
                mTextIncrement.setText(oldCurrentValue + "/" + mMaxIncrement);
                // After INCREMENT_DURATION the end state is written: a done, unclaimed element
                // switches to the claim button, and any other element stores the new width and
                // counter.
                mTextIncrement.postDelayed(() -> {
                    if (mIsDone && !mIsAck) {
                        setToDone(true);
                    } else {
                        mBarIncrement.getLayoutParams().width = widthProgressionBar;
                        mTextIncrement.setText(currentValue + "/" + mMaxIncrement);
                    }
                    mIsProgressionRunning = false;
                }, INCREMENT_DURATION);
            });
        } else {
            // Menu closed: no animation, and the end state is set at once.
            if (mIsDone && !mIsAck) {
                setToDone(false);
            } else {
                mTextIncrement.setText(currentValue + "/" + mMaxIncrement);
                mBarIncrement.getLayoutParams().width = widthProgressionBar;
            }
        }
    }

    /**
     * Hides the counter and bar group, fading it when the menu is open and fade is true, then
     * shows the claim button through setDoneElements. While mBarIncrement is null, the bar step is
     * skipped and only setDoneElements runs.
     */
    private void setToDone(boolean fade) {

        if (mSetToDoneCalled) {
            return;
        }
        mSetToDoneCalled = true;
        final Activity context = ViewUtilityFunctions.getActivity(getContext());
        context.runOnUiThread(() -> {
            if (mBarIncrement != null) {
                final View left = mRootView.findViewById(R.id.bar_xp_left);
                final View right = mRootView.findViewById(R.id.bar_xp_right);
                final View background = mRootView.findViewById(R.id.bar_xp_background_achievements);
                final Runnable afterAnim = () -> {
                    mTextIncrement.setVisibility(View.GONE);
                    mBarIncrement.setVisibility(View.GONE);
                    left.setVisibility(View.GONE);
                    right.setVisibility(View.GONE);
                    background.setVisibility(View.GONE);
                    setDoneElements();
                };
                if (isAchievementMenuOpen() && fade) {
                    final Animation fadeout = new AlphaAnimation(1f, 0f);
                    fadeout.setDuration(FADEOUT_DURATION);
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        Boolean endedOnce = false;

                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            synchronized(endedOnce) {
                                if (endedOnce) {
                                    return;
                                }
                                endedOnce = true;
                                fadeout.setAnimationListener(null);
                                afterAnim.run();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    mBarIncrement.startAnimation(fadeout);
                    mTextIncrement.startAnimation(fadeout);
                    left.startAnimation(fadeout);
                    right.startAnimation(fadeout);
                    background.startAnimation(fadeout);
                } else {
                    afterAnim.run();
                }
            } else {
                setDoneElements();
            }
        });
    }

    /**
     * Records the acknowledgement on the UI thread, saves online and asks the manager for a next
     * element. With a next element, the reward views fade out and the acknowledged bar look is
     * shown; without one, the title and description fade out too.
     */
    public void setToAck() {
        final Activity context = ViewUtilityFunctions.getActivity(getContext());
        context.runOnUiThread(() -> {
            ((TextView) mRootView.findViewById(R.id.description)).setText(mDescription);
            mIsAck = true;
            mBuilder.setToAck();
            mGameState.getAchievementManager().saveAchievementOnline();
            // The manager receives this element and FADEOUT_DURATION; its boolean result picks
            // which branch runs below.
            final boolean hasNext = mGameState.getAchievementManager().setNext(this, FADEOUT_DURATION);
            if (hasNext) {
                removeOnAck(false);
                setAckElements();
            } else {
                removeOnAck(true);
            }
        });
    }

    /**
     * Reads the menu state from the StatsFragment at pager index 4, so the context must be a Home.
     */
    private boolean isAchievementMenuOpen() {
        return ((StatsFragment)((Home)getContext()).getPagerAdapter().getItem(4)).isAchievementMenuOpen();
    }

    /**
     * Writes margin into the percent layout info of the parent of mRootView, so setLayout must
     * have run first.
     */
    public void setMarginTopPercent (final int margin) {
        final PercentRelativeLayout parent = ((PercentRelativeLayout) mRootView.getParent());
        final PercentRelativeLayout.LayoutParams layout = (PercentRelativeLayout.LayoutParams) parent.getLayoutParams();
        layout.getPercentLayoutInfo().topMarginPercent = margin;
    }
}
