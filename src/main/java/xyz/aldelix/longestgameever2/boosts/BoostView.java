/*
 * Builds the card for one boost from an inflated layout: picture, title, description, price,
 * unlock time, bonus percentages and XP reward. Text sizes are set after the first layout, so they
 * scale with the card's width. A price of -1 switches the card to a max-level message, and
 * setUnlockingTime switches it to a countdown with a coin price for opening early. The current
 * level picks the rank colour of the star and frame drawables and how many stars are shown, and
 * every non-maxed card also swaps its frame while pressed.
 */
package xyz.aldelix.longestgameever2.boosts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.Games.LoadGames.UtilityFunctions;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.bosses.BossElement;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

public class BoostView extends PercentRelativeLayout {
    public final static int MAX_STARS_PER_RANK = 5;
    /**
     * Each rank spans six levels, showing 0 to 5 stars, before the colour moves on to the next
     * RankColor.
     */
    public final static int MAX_LEVELS_PER_RANK = 6;
    private final PercentRelativeLayout mRootView;

    public BoostView(Context context, int currentLevel, boolean isMaxed, boolean canUpgrade, int priceInCircuits, int bonusAmount, int bonusAmountUponUpgrade, int xpRewarded, int unlockingTime, String title, String imageId, String description) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        mRootView = (PercentRelativeLayout) inflater.inflate(
                R.layout.single_boost,
                null
        );
        addView(mRootView);
        updateBoostInformation(currentLevel, isMaxed, canUpgrade, priceInCircuits, bonusAmount, bonusAmountUponUpgrade, xpRewarded, unlockingTime);

        // The drawable is found by name, boost_ plus the image id from the database row.
        int id =  context.getResources().getIdentifier("boost_" + imageId, "drawable", context.getPackageName());
        ImageView image = mRootView.findViewById(R.id.boost_image);
        image.setImageDrawable(context.getResources().getDrawable(id));

        // The width is known only after layout, so sizes are set in a posted task; k scales a
        // 360-pixel design, so a 720-pixel card gets a 76-pixel title.
        post(() -> {
            float k = getWidth() / 360f;

            TextView tmp = mRootView.findViewById(R.id.boost_title);
            tmp.setText(title);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38 * k);

            tmp = mRootView.findViewById(R.id.boost_description);
            tmp.setText(description);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23 * k);

            tmp = mRootView.findViewById(R.id.boost_price_amount);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * k);

            tmp = mRootView.findViewById(R.id.boost_time_information);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * k);

            tmp = mRootView.findViewById(R.id.boost_time_information_unlocking);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * k);

            tmp = mRootView.findViewById(R.id.boost_maxed_information);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * k);

            tmp = mRootView.findViewById(R.id.boost_higher_percent);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * k);

            tmp = mRootView.findViewById(R.id.boost_lower_percent);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * k);

            tmp = mRootView.findViewById(R.id.boost_xp_reward_amount);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * k);

        });

    }

    public void updateBoostInformation(int currentLevel, boolean isMaxedOut, boolean canUpgrade, int priceInCircuits, int bonusAmount, int bonusAmountUponUpgrade, int xpRewarded, int unlockingTime) {

        updateBackgroundAndStars(currentLevel, isMaxedOut);

        // The max-level case is chosen by the price alone, not by isMaxedOut; it shows only the
        // current bonus after the max-level text.
        if (priceInCircuits == -1) { // Boost maxed out
            mRootView.findViewById(R.id.boost_bonus_upon_upgrade_layout).setVisibility(View.GONE);
            mRootView.findViewById(R.id.boost_time_information).setVisibility(View.GONE);
            mRootView.findViewById(R.id.boost_price_info).setVisibility(View.GONE);
            mRootView.findViewById(R.id.boost_time_information_unlocking).setVisibility(View.GONE);
            TextView maxedOutView = mRootView.findViewById(R.id.boost_maxed_information);
            maxedOutView.setVisibility(View.VISIBLE);
            maxedOutView.setText(OtherUtilityFunctions.getStringID(getContext(), "boosts_max_level") + bonusAmount + "%");
        } else {
            // Calling updateUnlockingTime here also restores the idle layout after a countdown had
            // replaced the price and time rows.
            updateCostCircuits(canUpgrade, priceInCircuits);
            updateUnlockingTime(unlockingTime);

            TextView bonus = mRootView.findViewById(R.id.boost_lower_percent);
            bonus.setText(bonusAmount + "%");

            bonus = mRootView.findViewById(R.id.boost_higher_percent);
            bonus.setText(bonusAmountUponUpgrade + "%");

            bonus = mRootView.findViewById(R.id.boost_xp_reward_amount);
            bonus.setText(String.valueOf(xpRewarded));


        }
    }

    private void updateUnlockingTime(int unlockingTime) {
        // Hides the countdown row and shows the price row and idle unlock time, the reverse of
        // setUnlockingTime.
        mRootView.findViewById(R.id.boost_time_information_unlocking).setVisibility(View.GONE);
        mRootView.findViewById(R.id.boost_price_info).setVisibility(View.VISIBLE);
        TextView unlockingTimeView = mRootView.findViewById(R.id.boost_time_information);
        unlockingTimeView.setVisibility(View.VISIBLE);
        unlockingTimeView.setText(OtherUtilityFunctions.getStringID(getContext(), "unlock")
                + TimeHelper.timestampFormat(unlockingTime));
    }

    public void setUnlockingTime(int unlockingTimeSeconds) {
        // The coin price for opening early uses the boss formula from the same remaining seconds.
        int coins = BossElement.coinsToFastOpen(unlockingTimeSeconds);
        String finalString = TimeHelper.timestampFormat(unlockingTimeSeconds)
                + OtherUtilityFunctions.getStringID(getContext(), "boss_or")
                + coins
                + "   <img src=\"coin_small\" width=\"7%\">";
        TextView unlockingTime = mRootView.findViewById(R.id.boost_time_information_unlocking);

        if (unlockingTime.getText().toString().equals(unlockingTime)) {
            return;
        }
        // Countdown mode shows only the countdown row, hiding the price and the idle time.
        unlockingTime.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.boost_price_info).setVisibility(View.GONE);
        mRootView.findViewById(R.id.boost_time_information).setVisibility(View.GONE);

        Context context = getContext();
        // The text is parsed as HTML so that the img tag renders the small coin inline, sized from
        // the smaller screen dimension.
        unlockingTime.setText(
                Html.fromHtml(
                        finalString, new UtilityFunctions.ImageGetter(
                                context.getResources(),
                                context.getPackageName(),
                                finalString,
                                Math.min(OtherUtilityFunctions.getScreenWidth(context),
                                        OtherUtilityFunctions.getScreenHeight(context))), null),
                null
        );
    }

    public void updateCostCircuits(boolean canUpgrade, int priceInCircuits) {
        TextView price = mRootView.findViewById(R.id.boost_price_amount);
        price.setText(String.valueOf(priceInCircuits));
        // The number is always shown, but its colour tells whether the player can afford it.
        if (canUpgrade) {
            price.setTextColor(getResources().getColor(R.color.text_color_circuits));
        } else {
            price.setTextColor(getResources().getColor(R.color.text_color_not_available));
        }
    }

    private int getStarAmount(int currentLevel) {
        // Gives 0 to 5, for example level 14 shows 2 stars.
        return currentLevel % MAX_LEVELS_PER_RANK;
    }

    private String getRankColor(int currentLevel) {
        RankColor[] values = RankColor.values();
        // With six levels per rank the last allowed level is rank count times 6 minus 1; anything
        // higher throws rather than indexing past the colours.
        if (currentLevel >= values.length * MAX_LEVELS_PER_RANK) {
            throw new IllegalStateException("Max level for a boost is " + (values.length * MAX_LEVELS_PER_RANK - 1) + " and you are " + currentLevel);
        }
        // Level 14 gives index 2, the third rank colour.
        return RankColor.getRessourceName(values[currentLevel / MAX_LEVELS_PER_RANK]);
    }


    private void updateBackgroundAndStars(int currentLevel, boolean isMaxedOut) {
        Context context = getContext();
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        String color = getRankColor(currentLevel);
        String identifier;
        int id;

        // Stars

        View fiveStars = mRootView.findViewById(R.id.five_stars);
        View fourStars = mRootView.findViewById(R.id.four_stars);
        View threeStars = mRootView.findViewById(R.id.three_stars);
        View twoStars = mRootView.findViewById(R.id.two_stars);
        View oneStar = mRootView.findViewById(R.id.one_star);

        identifier = "boost_star_" + color;
        id = res.getIdentifier(identifier, "drawable", packageName);
        Drawable star = res.getDrawable(id);

        // Odd amounts combine the 5/3/1 star rows, even amounts the 4/2 star rows
        switch (getStarAmount(currentLevel)) {

            // A level at the start of a rank, such as 6 or 12, hides every star row.
            case 0: {
                fiveStars.setVisibility(View.GONE);
                fourStars.setVisibility(View.GONE);
                threeStars.setVisibility(View.GONE);
                twoStars.setVisibility(View.GONE);
                oneStar.setVisibility(View.GONE);
                break;
            }

            // Five stars show the 5, 3 and 1 rows together by running on into the next two cases
            // before the break.
            case 5: {
                mRootView.findViewById(R.id.star_5_2).setBackground(star);
                mRootView.findViewById(R.id.star_5_1).setBackground(star);
                fiveStars.setVisibility(View.VISIBLE);
            }
            case 3: {
                mRootView.findViewById(R.id.star_3_2).setBackground(star);
                mRootView.findViewById(R.id.star_3_1).setBackground(star);
                threeStars.setVisibility(View.VISIBLE);
            }
            case 1: {
                oneStar.setBackground(star);
                oneStar.setVisibility(View.VISIBLE);
                twoStars.setVisibility(View.GONE);
                fourStars.setVisibility(View.GONE);
                break;
            }
            // Four stars show the 4 and 2 rows by running on into case 2, which hides the odd
            // rows.
            case 4: {
                mRootView.findViewById(R.id.star_4_2).setBackground(star);
                mRootView.findViewById(R.id.star_4_1).setBackground(star);
                fourStars.setVisibility(View.VISIBLE);
            }
            case 2: {
                mRootView.findViewById(R.id.star_2_2).setBackground(star);
                mRootView.findViewById(R.id.star_2_1).setBackground(star);
                twoStars.setVisibility(View.VISIBLE);
                fiveStars.setVisibility(View.GONE);
                threeStars.setVisibility(View.GONE);
                oneStar.setVisibility(View.GONE);
                break;
            }
        }

        View frame = mRootView.findViewById(R.id.boost_frame);
        // The frame and the star share the rank colour in their drawable names.
        identifier = "boost_frame_" + color;
        id = res.getIdentifier(identifier, "drawable", packageName);
        Drawable frameDrawable = res.getDrawable(id);
        frame.setBackground(frameDrawable);

        if (isMaxedOut) {
            // Maxed cards lose the touch listener, so they give no pressed feedback.
            this.setOnTouchListener(null);
        } else {

            // The pressed frame is the normal frame name with _clicked appended; two callbacks
            // restore the normal frame and one shows the pressed one.
            identifier = identifier + "_clicked";
            id = res.getIdentifier(identifier, "drawable", packageName);
            Drawable clicked = res.getDrawable(id);

            this.setOnTouchListener(
                    ViewUtilityFunctions.createOnTouchListener(
                            () -> frame.setBackground(frameDrawable),
                            () -> frame.setBackground(frameDrawable),
                            () -> frame.setBackground(clicked),
                            true
                    )
            );
        }

    }


}
