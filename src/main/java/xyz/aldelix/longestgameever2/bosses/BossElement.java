/*
 * Shows one group of bosses as a card that can be expanded and collapsed. The constructor counts
 * the group's unlocked and done bosses from the BossManager, then draws a three-part frame and a
 * header. The layout is built inside post(), because every size comes from getWidth(), which is
 * zero before the first layout pass. Expanding builds the boss buttons and a detail panel once;
 * changeSelectedButton and the set...Information methods then fill that panel for a chosen index.
 * The start button starts a fight, starts a timed unlock, or sells a faster unlock for coins, and
 * a CountDownTimer refreshes the time left while the panel is shown.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.animations.ResizeFormatAnimation;
import xyz.aldelix.longestgameever2.custom_views.PercentLayoutHelper;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.util.Map.entry;
import static xyz.aldelix.longestgameever2.OtherUtilityFunctions.getStringID;

/**
 * The card is three stacked views: fixed-height top and bottom caps around mMiddlePart.
 * mMiddlePart holds the header row (mTopInfo) and, after the first expansion, the buttons and the
 * detail widgets. Expanding and collapsing only animate mMiddlePart's height, between 0.798824 and
 * 0.06111 of the card width.
 */
public class BossElement extends PercentRelativeLayout {

    public static final int MILLISECONDS_PER_SECOND = 1000;
    public final static int SECONDS_PER_MINUTE = 60;
    public final static int SECONDS_PER_HOUR = 3600;
    /**
     * 86400 seconds.
     */
    public final static int SECONDS_PER_DAY = 60 * 60 * 24;
    /**
     * 604800 seconds.
     */
    public final static int SECONDS_PER_WEEK = 60 * 60 * 24 * 7;
    /**
     * Coin prices at the one-minute, one-hour, one-day and one-week anchors, which coinsToFastOpen
     * interpolates between.
     */
    private final static int PRICE_MINUTE = 1;
    private final static int PRICE_HOUR = 10;
    private final static int PRICE_DAY = 130;
    private final static int PRICE_WEEK = 500;

    private final int mBossGroupId;
    private final String mBossImageRef;
    private final String mTitle;
    private final String mTitleLower;
    private final PercentRelativeLayout mTopInfo;
    /**
     * Fixed at construction as the number of builders, so it is also the size of mButtons once
     * built.
     */
    private final int mTotalBoss;
    /**
     * Counts every boss for which bossState(id, true) holds, whether or not those bosses are
     * consecutive. It is used as a button index in addBossDone.
     */
    private int mHighestBossUnlocked;
    /**
     * Used both for the "(done/total)" title text and as the index of the first undone boss when
     * the card opens.
     */
    private int mHighestBossDone;
    /**
     * Holds at most one running timer; it is null whenever none runs, so the unlock panel can tell
     * whether it must create one.
     */
    private CountDownTimer mCountDownTimer = null;
    private int mBossIndexClicked;
    /**
     * Keeps expandedInitialization from adding the buttons and detail widgets a second time.
     */
    private boolean mHasExpandedOnce = false;
    /**
     * -1 until a button is chosen; changeSelectedButton skips resetting a previous background
     * while it is negative.
     */
    private int mCurrentSelected = -1;
    private boolean mGroupDone;
    private boolean mIsSelected;
    private boolean mIsHighlighted;

    /**
     * Set to null after the buttons are built, so before expansion only the builders exist and
     * after it only mButtons.
     */
    private List<BossButtonBuilder> mButtonBuilders;
    private List<BossButton> mButtons;

    private View mTopPart;
    private PercentRelativeLayout mMiddlePart;
    private View mBottomPart;

    private ImageView mBossImage;
    private TextView mBossTitle;

    private TextView mLevel;
    private TextView mDescription;
    private TextView mCircuits;
    private TextView mXps;
    private TextView mAlreadyReceived;

    private PrefabButton mStart;

    /**
     * Badge created on first use by setHighlighted or setUnHighlighted and only hidden or shown
     * after that.
     */
    private ImageView mHighlightening;
    /**
     * Formatted remaining unlock time; onUnselected resets it to null.
     */
    String mTimeLeft;
    int mCoinsToFastOpenInt;

    public BossElement(final String title, Context context, List<BossButtonBuilder> buttonElements,
                       final int groupId, String bossImageRef) {
        super(context);
        mBossImageRef = bossImageRef;

        mGroupDone = false;
        mIsSelected = false;
        mIsHighlighted = false;
        // Lower-cased in a fixed locale, so equals compares titles without regard to case and
        // gives the same result whatever the device locale.
        mTitleLower = title.toLowerCase(Locale.FRANCE);
        mTitle = title;
        mTotalBoss = buttonElements.size();
        mButtonBuilders = buttonElements;
        mBossGroupId = groupId;

        mTopPart = new View(context);
        mMiddlePart = new PercentRelativeLayout(context);
        mBottomPart = new View(context);
        mBossImage = new ImageView(context);
        mBossTitle = new TextView(context);
        mTopInfo = new PercentRelativeLayout(context);

        BossManager bossManager = GameManager.getInstance().getGameState().getBossManager();

        mHighestBossUnlocked = 0;
        mHighestBossDone = 0;

        // Each boss is checked twice with the flag set to true and then false, adding to the
        // unlocked and done counts respectively; a boss may add to both.
        for (BossButtonBuilder bbb : buttonElements) {
            if (bossManager.bossState(bbb.getBossID(), true))
                mHighestBossUnlocked += 1;
            if (bossManager.bossState(bbb.getBossID(), false))
                mHighestBossDone += 1;
        }
        // The text looks like "Title (2/5)"; addBossDone later rewrites the "(2/" part in place.
        mBossTitle.setText(title + " (" + mHighestBossDone + "/" + mTotalBoss + ")");
        // A completed group takes the done styling at once, before the deferred layout below runs.
        // Otherwise it gets the general frame and the image resource looked up by name as "boss_"
        // plus the image ref.
        if (mHighestBossDone == mTotalBoss)
            setAllDoneBackground();
        else {
            mTopPart.setBackground(getResources().getDrawable(R.drawable.top_general_box));
            mMiddlePart.setBackground(getResources().getDrawable(R.drawable.middle_general_box));
            mBottomPart.setBackground(getResources().getDrawable(R.drawable.bottom_general_box));

            mBossImage.setImageResource(context.getResources().getIdentifier("boss_" + mBossImageRef,
                    "drawable", context.getPackageName()));
        }

        // Deferred until the view has been laid out, since getWidth() supplies the pixel height of
        // the middle part and the title text size.
        post(() -> {
            // A size of 0,0 leaves width and height to the percent values filled in below.
            PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(0, 0);
            PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
            info.leftMarginPercent = 0.02777f;
            info.topMarginPercent = 0.03056f;
            info.heightPercent = 0.04166f;
            info.widthPercent = 0.94444f;
            addView(mTopPart, params);
            mTopPart.setId(ViewUtilityFunctions.generateViewId());

            // WRAP_CONTENT params whose height is then overridden with the collapsed pixel height.
            // onUnselected restores this same 0.06111 factor, so the collapsed size always
            // matches.
            params = new PercentRelativeLayout.LayoutParams(-2, -2);
            info = params.getPercentLayoutInfo();
            params.addRule(BELOW, mTopPart.getId());
            info.leftMarginPercent = 0.02777f;
            info.widthPercent = 0.94444f;
            params.height = (int) (getWidth() * 0.06111f);
            addView(mMiddlePart, params);
            mMiddlePart.setId(ViewUtilityFunctions.generateViewId());

            params = new PercentRelativeLayout.LayoutParams(0, 0);
            info = params.getPercentLayoutInfo();
            params.addRule(BELOW, mMiddlePart.getId());
            info.leftMarginPercent = 0.02777f;
            info.widthPercent = 0.94444f;
            info.heightPercent = 0.04166f;
            addView(mBottomPart, params);

            // MATCH_PARENT width, so the header row spans the middle part.
            params = new PercentRelativeLayout.LayoutParams(-1, -2);
            mMiddlePart.addView(mTopInfo, params);

            params = new PercentRelativeLayout.LayoutParams(0, 0);
            info = params.getPercentLayoutInfo();
            info.leftMarginPercent = 0.03823f;
            info.widthPercent = 0.06471f;
            info.heightPercent = 0.06471f;
            mTopInfo.addView(mBossImage, params);

            params = new PercentRelativeLayout.LayoutParams(-2, -2);
            info = params.getPercentLayoutInfo();
            info.leftMarginPercent = 0.15f;
            info.topMarginPercent = 0.0f;
            info.heightPercent = 0.05882f;
            mTopInfo.addView(mBossTitle, params);
            // Text size in pixels, 4.444% of the card width; a 1080 px card gives 47 px.
            mBossTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getWidth() * 0.04444f));
            mBossTitle.setTextColor(Color.parseColor("#FFFFFF"));
            mBossTitle.setTextAppearance(getContext(), R.style.font_robot_medium);

            // A header click first clears the highlight badge. If onSelected returns false, it has
            // already closed this card through removeBossInfo(this), and the fragment is then also
            // called with null.
            OnClickListener onClickListener = v -> {
                setUnHighlighted();
                boolean mustClose = onSelected();
                if (!mustClose) {
                    BossFragment bossFragment = (BossFragment) ((Home) getContext()).getPagerAdapter()
                            .getItem(3);
                    bossFragment.removeBossInfo(null);
                }
            };
            mTopPart.setOnClickListener(onClickListener);
            mTopInfo.setOnClickListener(onClickListener);
            // The bottom cap only toggles; it neither clears the highlight nor makes the extra
            // removeBossInfo(null) call.
            mBottomPart.setOnClickListener(v -> onSelected());

            // -1 means that no boss is being unlocked.
            int bossUnlocking = GameManager.getInstance().getGameState().getBossIdUnlocking();

            // expand right away when one of this group's bosses is being unlocked
            if (bossUnlocking != -1) {
                for (BossButtonBuilder bbb : mButtonBuilders) {
                    if (bbb.getBossID() == bossUnlocking) {
                        expandedInitialization();
                        break;
                    }
                }

            }

        });
    }

    /**
     * Marks the group done and swaps in the done frame, the "_done" image and a green tick in the
     * middle part. Each call adds a new tick view.
     */
    public void setAllDoneBackground() {
        mGroupDone = true;
        mTopPart.setBackground(getResources().getDrawable(R.drawable.top_boss_box));
        mMiddlePart.setBackground(getResources().getDrawable(R.drawable.middle_boss_box));
        mBottomPart.setBackground(getResources().getDrawable(R.drawable.bottom_boss_box));

        mBossImage.setImageResource(getContext().getResources().getIdentifier("boss_" + mBossImageRef + "_done",
                "drawable", getContext().getPackageName()));

        PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(0, 0);
        PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();

        ImageView tickDone = new ImageView(getContext());
        mMiddlePart.addView(tickDone);
        // The percent info belongs to the params already attached, so the values set after
        // setLayoutParams still apply when the tick is measured.
        tickDone.setLayoutParams(params);

        info.topMarginPercent = 0.015f;
        info.leftMarginPercent = 0.90588f;
        info.widthPercent = 0.04118f;
        info.heightPercent = 0.04118f;
        tickDone.setImageResource(R.drawable.tick_green);
    }

    public String getTitle(boolean lowerCase) {
        return lowerCase ? mTitleLower : mTitle;
    }

    /**
     * The regex matches "(" followed by one digit and "/". It replaces that with the incremented
     * done count, so "(3/5)" becomes "(4/5)".
     */
    public void addBossDone() {
        mBossTitle.setText(mBossTitle.getText().toString().replaceAll("[(][0-9][/]",
                "(" + (++mHighestBossDone) + "/"));
        // Clamped to the last button. With 5 bosses and 4 unlocked, index 4 is chosen; with 5
        // unlocked it is still min(4, 5) = 4.
        mCurrentSelected = min(mTotalBoss - 1, mHighestBossUnlocked);
        BossButton nextElement = mButtons.get(mCurrentSelected);
        // The button is clicked once after its next layout pass and once immediately below.
        nextElement.post(nextElement::performClick);
        nextElement.requestLayout();
        mButtons.get(mCurrentSelected).performClick();
        // Checked after the increment, so finishing the last boss turns the card to its done
        // styling.
        if (mHighestBossDone == mTotalBoss) {
            setAllDoneBackground();
        }
    }

    /**
     * Moves the selection one button to the right, but never past the last one. With 5 bosses and
     * index 4 selected, it clicks index 4 again.
     */
    public void bossReDone() {
        int nextIndex = min(mTotalBoss - 1, mCurrentSelected + 1);
        BossButton nextElement = mButtons.get(nextIndex);
        nextElement.performClick();
        mCurrentSelected = nextIndex;
    }

    /**
     * Returns false when the fragment reports that removing this card's info closed it, and true
     * after opening it. Opening builds the buttons on first use, clicks the first undone boss and
     * animates the middle part to its expanded height.
     */
    public boolean onSelected() {
        BossFragment bossFragment = (BossFragment) ((Home) getContext()).getPagerAdapter()
                .getItem(3);
        if (bossFragment.removeBossInfo(this))
            return false;
        mIsSelected = true;
        if (!mHasExpandedOnce)
            expandedInitialization();

        mBossIndexClicked = mHighestBossDone;
        // The done count clamped to 0..total-1, plus one for selectBoss's 1-based index. With 2 of
        // 5 done this is 3, meaning button 2; with 5 of 5 done it is min(4, 5) + 1 = 5, meaning
        // button 4.
        int mBossIndexClicked2 = min(mTotalBoss - 1, max(mBossIndexClicked, 0)) + 1;
        selectBoss(mBossIndexClicked2);

        post(() -> {
            ResizeFormatAnimation anim = new ResizeFormatAnimation(mMiddlePart,
                    (int) (getWidth() * 0.798824f), LayoutParams.MATCH_PARENT);
            anim.setDuration(300);
            startAnimation(anim);
            // Runs after the 300 ms animation ends and fixes the layout height at the animated
            // target, so the next layout pass keeps it.
            postDelayed(() ->
                            mMiddlePart.getLayoutParams().height = (int) (getWidth() * 0.798824f)
                    , 300);
        });
        return true;
    }

    /**
     * Takes a 1-based index; callOnClick runs the button's click listener directly.
     */
    public void selectBoss(int indexPlusOne) {
        mButtons.get(indexPlusOne - 1).callOnClick();
    }

    /**
     * Text sizes use the current width, so the view must already be laid out. The constructor
     * calls this from its posted block.
     */
    private void expandedInitialization() {
        mHasExpandedOnce = true;

        final int width = getWidth();

        mButtons = new ArrayList<>();

        PercentRelativeLayout.LayoutParams params;
        PercentLayoutHelper.PercentLayoutInfo info;

        // Buttons are 0.14118 wide and placed every 0.15882, which leaves a gap of 0.01764. The
        // third button, for example, starts at 0.03235 + 2 × 0.15882 = 0.34999.
        float lastLeftMargin = 0.03235f;
        for (BossButtonBuilder bbb : mButtonBuilders) {
            params = new PercentRelativeLayout.LayoutParams(0, 0);
            info = params.getPercentLayoutInfo();
            info.widthPercent = 0.14118f;
            info.heightPercent = 0.15294f;
            info.leftMarginPercent = lastLeftMargin;
            lastLeftMargin += 0.15882f;
            info.topMarginPercent = 0.12059f;
            BossButton button = bbb.getElement();
            mMiddlePart.addView(button);
            mButtons.add(button);
            button.setLayoutParams(params);
        }
        // Releases the builders; the loop in the constructor breaks right after this call, so it
        // never iterates the null list.
        mButtonBuilders = null;

        params = new PercentRelativeLayout.LayoutParams(-2, -2);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03529f;
        info.topMarginPercent = 0.30588f;
        mLevel = new TextView(getContext());
        mMiddlePart.addView(mLevel, params);
        mLevel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04118f * width);
        mLevel.setTextAppearance(getContext(), R.style.font_robot_medium);
        mLevel.setTextColor(getResources().getColor(R.color.text_color));


        params = new PercentRelativeLayout.LayoutParams(0, 0);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03529f;
        info.topMarginPercent = 0.37059f;
        info.heightPercent = 0.12647f;
        info.widthPercent = 0.92941f;
        mDescription = new TextView(getContext());
        mMiddlePart.addView(mDescription, params);
        mDescription.setTextAppearance(getContext(), R.style.font_robot_regular);
        mDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04706f);
        mDescription.setTextColor(getResources().getColor(R.color.text_color_light));

        params = new PercentRelativeLayout.LayoutParams(-2, -2);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03529f;
        info.topMarginPercent = 0.51765f;
        TextView rewards = new TextView(getContext());
        mMiddlePart.addView(rewards, params);
        rewards.setTextAppearance(getContext(), R.style.font_robot_medium);
        rewards.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.04118f * width);
        rewards.setTextColor(getResources().getColor(R.color.text_color));
        rewards.setText(getStringID(getContext(), "rewards"));

        params = new PercentRelativeLayout.LayoutParams(-2, -2);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03529f;
        info.topMarginPercent = 0.59412f;
        mCircuits = new TextView(getContext());
        mMiddlePart.addView(mCircuits, params);
        mCircuits.setTextColor(Color.parseColor("#64DCA0"));
        mCircuits.setTextAppearance(getContext(), R.style.font_robot_bold);
        mCircuits.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04706f);
        // Ids are assigned so the rewards row can chain RIGHT_OF rules: circuits, circuit icon,
        // xp, xp icon, then the "already received" label.
        mCircuits.setId(ViewUtilityFunctions.generateViewId());

        params = new PercentRelativeLayout.LayoutParams(0, 0);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.01912f;
        info.topMarginPercent = 0.59412f;
        info.heightPercent = 0.07059f;
        info.widthPercent = 0.07231f;
        params.addRule(RelativeLayout.RIGHT_OF, mCircuits.getId());
        ImageView circuitSymbol = new ImageView(getContext());
        mMiddlePart.addView(circuitSymbol, params);
        circuitSymbol.setImageResource(R.drawable.circuit);
        circuitSymbol.setId(ViewUtilityFunctions.generateViewId());

        params = new PercentRelativeLayout.LayoutParams(-2, -2);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03435f;
        info.topMarginPercent = 0.59412f;
        params.addRule(RelativeLayout.RIGHT_OF, circuitSymbol.getId());
        mXps = new TextView(getContext());
        mMiddlePart.addView(mXps, params);
        mXps.setTextAppearance(getContext(), R.style.font_robot_bold);
        mXps.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04706f);
        mXps.setId(ViewUtilityFunctions.generateViewId());
        mXps.setTextColor(getResources().getColor(R.color.text_color));

        params = new PercentRelativeLayout.LayoutParams(0, 0);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.02112f;
        info.topMarginPercent = 0.59412f;
        info.heightPercent = 0.07059f;
        info.widthPercent = 0.06176f;
        params.addRule(RelativeLayout.RIGHT_OF, mXps.getId());
        ImageView xpComplete = new ImageView(getContext());
        mMiddlePart.addView(xpComplete, params);
        xpComplete.setImageResource(R.drawable.xp_no_border);
        xpComplete.setId(ViewUtilityFunctions.generateViewId());

        params = new PercentRelativeLayout.LayoutParams(-2, -2);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03435f;
        info.topMarginPercent = 0.59412f;
        params.addRule(RelativeLayout.RIGHT_OF, xpComplete.getId());
        mAlreadyReceived = new TextView(getContext());
        mMiddlePart.addView(mAlreadyReceived, params);
        mAlreadyReceived.setTextAppearance(getContext(), R.style.font_robot_bold);
        mAlreadyReceived.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04706f);
        mAlreadyReceived.setId(ViewUtilityFunctions.generateViewId());
        mAlreadyReceived.setTextColor(getResources().getColor(R.color.text_color));
        mAlreadyReceived.setText(getStringID(getContext(), "already_received"));

        params = new PercentRelativeLayout.LayoutParams(0, 0);
        info = params.getPercentLayoutInfo();
        info.leftMarginPercent = 0.03529f;
        info.topMarginPercent = 0.72353f;
        info.widthPercent = 0.92941f;
        info.heightPercent = 0.12941f;
        // The start button's text and listener stay unset here; setBossStartInformation or
        // setBossUnlockInformation assigns them for each selected boss.
        mStart = new PrefabButton(getContext());
        mMiddlePart.addView(mStart, params);
        mStart.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.04706f);

    }

    /**
     * Collapses the middle part. The end step fixes the collapsed height and stops any unlock
     * countdown, so no tick refreshes a closed panel.
     */
    public void onUnselected() {
        mIsSelected = false;
        Runnable endRunnable = () -> {
            mMiddlePart.getLayoutParams().height = (int) (getWidth() * 0.06111f);
            mTimeLeft = null;
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
        };
        // An invisible card skips the animation and is collapsed at once.
        if (getVisibility() == VISIBLE) {
            ResizeFormatAnimation anim = new ResizeFormatAnimation(mMiddlePart,
                    (int) (getWidth() * 0.06111f), LayoutParams.MATCH_PARENT);
            anim.setDuration(300);
            startAnimation(anim);
            postDelayed(endRunnable, 300);
        } else {
            endRunnable.run();
        }
    }

    /**
     * Fills the panel for a locked boss and picks one of four start-button behaviours. If this
     * boss is the one being unlocked, it shows the countdown and a coin shortcut. If another boss
     * is unlocking and not yet unlocked, it shows a refusal. Otherwise it starts the unlock when
     * the previous boss is done, or warns that the previous boss must be finished first.
     */
    public void setBossUnlockInformation(final double hours, boolean alreadyDone, int circuitsReward, int xpReward, final int bossID, final int indexClicked) {
        setGenericBossInfo(alreadyDone, circuitsReward, xpReward, bossID, indexClicked);
        BossButton buttonClicked = mButtons.get(indexClicked);

        Context context = getContext();
        final GameState gameState = GameManager.getInstance().getGameState();

        final int bossUnlocking = gameState.getBossIdUnlocking();
        if (bossUnlocking == bossID) {
            int timestamp = buttonClicked.getTimeLeftToUnlock();
            // A negative time left returns after the generic info is set, leaving the start
            // button's previous text and listener in place.
            if (timestamp < 0)
                return;
            mStart.setOnClickListener(view -> {


                // The time and price are recomputed when the button is tapped, so the player is
                // charged for the time actually left, not the time shown when the panel was drawn.
                int currentTimeStamp = gameState.timeLeftToUnlock(hours);
                int coins = coinsToFastOpen(currentTimeStamp);


                int myCoins = gameState.getCoins();
                // Without enough coins, the dialog's positive button moves the pager to page 0
                // instead of paying.
                if (coins > myCoins) {
                    PrefabDialog prefabDialog = new PrefabDialog(context);
                    prefabDialog.setText(getStringID(context, "no_money"));
                    prefabDialog.setPositiveButton(view2 -> ((Home) context).getViewPager().setCurrentItem(0));
                    prefabDialog.setNegativeButton();
                    prefabDialog.show();
                } else {
                    PrefabDialog prefabDialog = new PrefabDialog(context);
                    prefabDialog.setText(getStringID(context, "pay_to_unlock1") + coins +
                            getStringID(context, "pay_to_unlock2"));

                    // Paying removes the coins, stops this card's countdown and makes the button
                    // run its unlocked steps and cancel its notification. An analytics event
                    // records the boss, price and time left.
                    prefabDialog.setPositiveButton(view2 -> {
                        gameState.addCoins(-coins);
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                            mCountDownTimer = null;
                        }
                        buttonClicked.unlockedOperations(false);
                        buttonClicked.cancelNotification();
                        SaveFirebaseAnalytics.sendPayToAccelerateEvent(gameState, bossID, coins, currentTimeStamp);
                    });
                    prefabDialog.setNegativeButton();

                    prefabDialog.show();
                }

            });

            mTimeLeft = TimeHelper.timestampFormat(timestamp);
            // With 7200 seconds left the price is 10 + 120 × 3600 / 82800 = 10 + 5 = 15 coins, the
            // division truncating 5.2 to 5.
            mCoinsToFastOpenInt = coinsToFastOpen(timestamp);
            String res = mTimeLeft
                    + getStringID(context, "boss_or") + mCoinsToFastOpenInt
                    + "   <img src=\"coin_small\" width=\"6%\">";
            mStart.setText(res);


            // Only one timer is created. Each tick calls this method again, which re-reads the
            // time left and rebuilds the label; the timer field is not null then, so no second
            // timer starts.
            if (mCountDownTimer == null) {
                mCountDownTimer = new CountDownTimer(timestamp * MILLISECONDS_PER_SECOND,
                        MILLISECONDS_PER_SECOND) {
                    public void onTick(long millisUntilFinished) {
                        // Refreshes only while the boss that started the timer is still the
                        // selected button.
                        if (indexClicked == mCurrentSelected)
                            setBossUnlockInformation(hours, alreadyDone, circuitsReward,
                                    xpReward, bossID, indexClicked);
                    }

                    // Clearing the field lets a later call to this method start a new timer.
                    public void onFinish() {
                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                            mCountDownTimer = null;
                        }
                    }
                }.start();
            }
        } else if (bossUnlocking != -1 && !gameState.getBossManager().bossState(bossUnlocking, true)) { // another element unlocking
            // Even while blocked, the unlock duration is shown for a boss whose predecessor is
            // done; otherwise the time is hidden behind "???".
            if (isBossUnlockable(indexClicked)) {
                mStart.setText(getStringID(context, "unlock") +
                        TimeHelper.timestampFormat((int) Math.round(hours * SECONDS_PER_HOUR)));
            } else {
                mStart.setText(getStringID(context, "unlock") + "???");
            }

            mStart.setOnClickListener(v -> {
                PrefabDialog prefabDialog = new PrefabDialog(context);
                prefabDialog.setText(getStringID(context, "already_unlocking"));
                prefabDialog.setPositiveButton();
                prefabDialog.show();
            });
        } else if (isBossUnlockable(indexClicked)) {
            // The duration is hours converted to seconds and rounded; 1.5 hours gives 5400 seconds
            // before formatting.
            mStart.setText(getStringID(context, "unlock") +
                    TimeHelper.timestampFormat((int) Math.round(hours * SECONDS_PER_HOUR)));

            // The unlock itself is left to GameState, which receives this card so it can report
            // back.
            mStart.setOnClickListener(v -> gameState.startUnlocking(bossID, buttonClicked, hours, circuitsReward, xpReward, indexClicked, BossElement.this));
        } else {
            mStart.setText(getStringID(context, "unlock") + "???");

            mStart.setOnClickListener(v -> {
                PrefabDialog prefabDialog = new PrefabDialog(context);
                prefabDialog.setText(getStringID(context, "finish_last_boss_first_message"));
                prefabDialog.setPositiveButton();
                prefabDialog.show();
            });
        }
    }

    /**
     * Sends the unlock notification, then marks the button as being unlocked on a new thread. It
     * then returns to the UI thread to redraw the panel in its countdown state with alreadyDone
     * false.
     */
    public void afterStartedUnlocking(BossButton bossButton, double hours, int circuits, int xps, int bossID, int indexClicked) {
        bossButton.sendNotification();
        new Thread(() -> {
            bossButton.setBeingUnlocked();
            Activity activity = ViewUtilityFunctions.getActivity(GameManager.getInstance().getGameState().getContext());
            activity.runOnUiThread(() -> setBossUnlockInformation(hours, false, circuits, xps, bossID, indexClicked));

        }).start();

    }

    /**
     * Fills the panel for an unlocked boss. If the level wait counter is running, the start button
     * first asks for confirmation before starting the fight; otherwise it starts the fight
     * directly.
     */
    public void setBossStartInformation(boolean alreadyDone, int circuitsReward, int xpReward,
                                        final int bossBaseInfoID, int indexClicked) {
        setGenericBossInfo(alreadyDone, circuitsReward, xpReward, bossBaseInfoID, indexClicked);
        mStart.setText(getStringID(getContext(), "start_boss"));

        mStart.setOnClickListener(view -> {
            GameState gameState = GameManager.getInstance().getGameState();
            if (gameState.isWaitLevelCounterRunning()) {
                Context context = getContext();
                PrefabDialog prefabDialog = new PrefabDialog(context);
                prefabDialog.setText(getStringID(context, "boss_wait_game_running"));
                prefabDialog.setPositiveButton(getStringID(context, "start_boss"),
                        view13 -> gameState.getBossManager().startFight(bossBaseInfoID));
                prefabDialog.setNegativeButton();
                prefabDialog.setCancelable(true);
                prefabDialog.show();
            } else {
                gameState.getBossManager().startFight(bossBaseInfoID);
            }
        });
    }

    /**
     * Reads mButtons, so the card must have been expanded.
     */
    public boolean isDone(int i) {
        return mButtons.get(i).isDone();
    }

    /**
     * Linear interpolation between the price anchors, with integer division truncating. Examples:
     * 30 s costs 1 coin; 1830 s costs 1 + 9 × 1770 / 3540 = 5; exactly one day costs 130; exactly
     * one week costs 500. Past a week the price keeps rising on the last slope without a cap.
     */
    public static int coinsToFastOpen(int timeStamp) {
        if (timeStamp < 0)
            throw new IllegalArgumentException("time left cannot be < 0 or the boss should be unlocked already!");
        // 130 per day
        if (timeStamp <= SECONDS_PER_MINUTE) {
            return PRICE_MINUTE;
        } else if (timeStamp <= SECONDS_PER_HOUR) {
            // Multiplying before dividing keeps the fractional progress through the segment, which
            // dividing first would round to zero.
            return PRICE_MINUTE + (PRICE_HOUR - PRICE_MINUTE) * (timeStamp - SECONDS_PER_MINUTE)
                    / (SECONDS_PER_HOUR - SECONDS_PER_MINUTE);
        } else if (timeStamp <= SECONDS_PER_DAY) {
            return PRICE_HOUR + (PRICE_DAY - PRICE_HOUR) * (timeStamp - SECONDS_PER_HOUR) / (SECONDS_PER_DAY - SECONDS_PER_HOUR);
        } else {
            return PRICE_DAY + (PRICE_WEEK - PRICE_DAY) * (timeStamp - SECONDS_PER_DAY) / (SECONDS_PER_WEEK - SECONDS_PER_DAY);
        }
    }

    /**
     * Shared by both panel variants: a 1-based level label, the description and the reward
     * numbers. Rewards already received are struck through and marked with the label.
     */
    private void setGenericBossInfo(boolean alreadyDone, int circuitsReward, int xpReward,
                                    final int bossBaseInfoID, int indexClicked) {
        mLevel.setText(getStringID(getContext(), "level") + (indexClicked + 1));

        setDescription(bossBaseInfoID, indexClicked);

        if (alreadyDone) {
            // The flag is OR'ed in here and masked out below, so repeated calls toggle it cleanly
            // and never stack.
            mXps.setPaintFlags(mXps.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mCircuits.setPaintFlags(mCircuits.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mAlreadyReceived.setVisibility(VISIBLE);
        } else {
            mXps.setPaintFlags(mXps.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mCircuits.setPaintFlags(mCircuits.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mAlreadyReceived.setVisibility(GONE);
        }

        mXps.setText(xpReward + "");
        mCircuits.setText(circuitsReward + "");
    }

    /**
     * The description is read from the database only for an unlockable boss, using the column that
     * matches the current language; a locked boss shows "???".
     */
    private void setDescription(int bossBaseInfoID, int indexClicked) {
        if (isBossUnlockable(indexClicked)) {
            Database db = new Database(getContext());
            db.open();
            String wantedLanguage = Map.ofEntries(
                    entry(GameManager.Language.ENGLISH, "ENGLISH_DESCRIPTION"),
                    entry(GameManager.Language.FRENCH, "FRENCH_DESCRIPTION"),
                    entry(GameManager.Language.SPANISH, "SPANISH_DESCRIPTION")
            ).get(GameManager.getLanguage());
            // The query is built from the language column name and the numeric boss id.
            Cursor cursor = db.complexSelectQuery(wantedLanguage + " FROM Boss WHERE BOSS_ID = " + bossBaseInfoID + ";");

            if (cursor.moveToFirst()) {
                String description = cursor.getString(cursor.getColumnIndex(wantedLanguage));
                db.close();
                mDescription.setText(description);
            } else {
                // A missing row is treated as a fatal inconsistency and thrown as an Error, not an
                // Exception.
                throw new Error("BOSS_ID with id " + bossBaseInfoID + " not found in the database");
            }
        } else {
            mDescription.setText("???");
        }
    }

    /**
     * Only resets the previously selected button's background; any highlighting of the new button
     * is left to the caller.
     */
    public void changeSelectedButton(int newButton) {
        if (mCurrentSelected >= 0)
            mButtons.get(mCurrentSelected).setUnclickedBackground();
        mCurrentSelected = newButton;
    }

    @Override
    public boolean equals(Object rhs) {
        // Two cards are equal when their titles match ignoring case, through the lower-cased copy.
        return rhs instanceof BossElement && ((BossElement) rhs).mTitleLower.equals(mTitleLower);
    }

    public boolean isGroupDone() {
        return mGroupDone;
    }

    public int getBossGroupId() {
        return mBossGroupId;
    }

    /**
     * While the card is closed, shows the badge on its header and highlights pager tab 3. While it
     * is open, only the tab is highlighted, and only if page 3 is not the current one.
     */
    public void setHighlighted() {
        if (!mIsSelected) {
            mIsHighlighted = true;
            ((Home) getContext()).setTabHighlighted(3);
            if (mHighlightening == null) {
                mHighlightening = new ImageView(getContext());
                mHighlightening.setImageResource(R.drawable.notif_tab_alone);

                PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(0, 0);
                PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
                info.leftMarginPercent = 0.08823f;
                info.widthPercent = 0.02471f;
                info.heightPercent = 0.02471f;

                mTopInfo.addView(mHighlightening, params);
                // Brought to front after layout so the badge draws over the boss image it
                // overlaps.
                mHighlightening.post(() -> mHighlightening.bringToFront());
            } else {
                mHighlightening.setVisibility(VISIBLE);
            }
        } else if (((Home) getContext()).getCurrentFragment() != 3) {
            mIsHighlighted = true;
            ((Home) getContext()).setTabHighlighted(3);
        }
    }

    /**
     * Acts only when highlighted. It hides the badge, creating it hidden if it never existed, and
     * clears tab 3's highlight.
     */
    public void setUnHighlighted() {
        if (mIsHighlighted) {
            mIsHighlighted = false;
            if (mHighlightening == null) {
                mHighlightening = new ImageView(getContext());
                mHighlightening.setImageResource(R.drawable.notif_tab_alone);

                PercentRelativeLayout.LayoutParams params = new PercentRelativeLayout.LayoutParams(0, 0);
                PercentLayoutHelper.PercentLayoutInfo info = params.getPercentLayoutInfo();
                info.leftMarginPercent = 0.08823f;
                info.widthPercent = 0.02471f;
                info.heightPercent = 0.02471f;

                mTopInfo.addView(mHighlightening, params);
                mHighlightening.post(() -> mHighlightening.bringToFront());
                mHighlightening.setVisibility(GONE);
            } else {
                mHighlightening.setVisibility(GONE);
            }
            ((Home) getContext()).setTabNotHighlighted(3);
        }
    }

    /**
     * Only bumps the count; the title text and buttons are not updated here.
     */
    public void increaseBossUnlocked() {
        ++mHighestBossUnlocked;
    }

    public int getHighestBossUnlocked() {
        return mHighestBossUnlocked;
    }

    /**
     * The first boss is always unlockable; any other needs the previous button done. This reads
     * mButtons, so the card must have been expanded.
     */
    public boolean isBossUnlockable(int index) {
        return index == 0 || mButtons.get(index - 1).isDone();
    }
}
