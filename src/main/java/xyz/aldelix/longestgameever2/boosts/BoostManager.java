/*
 * Keeps the player's circuits balance and the per-boost levels, and builds one BoostElement for
 * each row of the BoostTypes table. The constructor joins the saved level array with the table
 * rows and resumes any unlock that was in progress. Circuit changes go through updateCircuits,
 * which animates the counter, pushes the new whole-number total to every element and saves the
 * balance online. The unlock methods keep the unlocking id, its start timestamp and the level list
 * together, with -1 meaning no unlock, and save them online.
 */
package xyz.aldelix.longestgameever2.boosts;

import android.database.Cursor;
import android.util.Pair;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.custom_views.PercentLayoutHelper;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.OnlineData;

public class BoostManager {
    /**
     * Id of the boost being unlocked, or -1 when none is; it is 1-based like the table IDs.
     */
    private int mBoostUnlocking;
    private long mBoostStartedUnlocking;
    private List<Integer> mBoosts;
    /**
     * Each element paired with its MENU_POSITION, stored in query order so that index id-1 holds
     * the boost with that ID while IDs run 1, 2, 3 without gaps.
     */
    private List<Pair<BoostElement, Integer>> mBoostElements;

    private double mCircuits;
    /**
     * Balance last shown by the counter; the gap between this and mCircuits is what the next
     * animation adds.
     */
    private double mCircuitsBeforeAnimate;
    private final CircuitsCounter mCircuitsCounter;

    public BoostManager(GameState gameState, Home home, int boostUnlocking, long boostStartedUnlocking, int[] boosts, double circuits) {
        mBoostUnlocking = boostUnlocking;
        mBoostStartedUnlocking = boostStartedUnlocking;

        mCircuits = circuits;
        mCircuitsBeforeAnimate = circuits;
        mCircuitsCounter = new CircuitsCounter(home, circuits);

        Database database = new Database(home);
        database.open();
        Cursor cursor = database.complexSelectQuery("* FROM BoostTypes ORDER BY ID ASC;");

        mBoosts = new ArrayList<>();
        mBoostElements = new ArrayList<>();

        String lang = GameManager.getLanguageShortCapitalizedString();

        int boostInfo, id;
        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("ID"));
            // A saved array shorter than the table leaves newer boosts at level 0, for example ID
            // 6 with a 5-entry array.
            boostInfo = (id <= boosts.length) ? boosts[id-1] : 0;
            mBoosts.add(boostInfo);
            BoostElement boostElement = new BoostElement(
                    home,
                    cursor.getInt(cursor.getColumnIndex("ID")),
                    boostInfo,
                    cursor.getString(cursor.getColumnIndex("NAME_" + lang)),
                    cursor.getString(cursor.getColumnIndex("IMAGE_ID")),
                    cursor.getString(cursor.getColumnIndex("DESCRIPTION_" + lang))
            );
            // Each element is seeded with the truncated starting balance so its price colour is
            // right before any circuits change.
            boostElement.updateTotalCircuits(getCircuits());
            mBoostElements.add(new Pair<>(
                    boostElement,
                    cursor.getInt(cursor.getColumnIndex("MENU_POSITION"))
            ));

        }
        cursor.close();
        database.close();

        // A pending unlock is resumed only when both the id and the start time were saved; it is
        // looked up by id-1, so the id must match a table row.
        if (mBoostUnlocking != -1 && mBoostStartedUnlocking != -1) {
            mBoostElements.get(mBoostUnlocking - 1).first.continueUnlocking(mBoostStartedUnlocking, this, gameState);
        }

    }

    public void attachBoostsToView(PercentRelativeLayout viewToAttachAt) {
        Pair<BoostElement, Integer> x;
        PercentRelativeLayout.LayoutParams params;
        PercentLayoutHelper.PercentLayoutInfo info;
        BoostView boostView;
        float mDefaultWidth = 0.4667f;
        float mDefaultHeight = 0.605f;
        float mDefaultMargin = 0.0222f;
        for (Pair<BoostElement, Integer> applyMono : mBoostElements) {
            x = applyMono;
            boostView = x.first.getBoostView();
            // MENU_POSITION is 1-based; even positions go in the left column and odd ones in the
            // right column, two per row.
            int position = x.second - 1;
            params = new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            info = params.getPercentLayoutInfo();
            info.widthPercent = mDefaultWidth;
            info.heightPercent = mDefaultHeight;
            // Two columns: the second one starts one width plus one margin further
            info.leftMarginPercent = (position % 2) * 0.48889998f + mDefaultMargin;
            // Rows are one card height apart, for example MENU_POSITION 4 gives position 3, row 1,
            // a top margin of 0.605 and a left margin of 0.5111.
            info.topMarginPercent = (position / 2) * mDefaultHeight;
            boostView.setLayoutParams(params);
            // A view can have only one parent, so the card is detached from an earlier container
            // before being added again.
            if (boostView.getParent() != null) {
                ((PercentRelativeLayout)boostView.getParent()).removeView(boostView);
            }
            viewToAttachAt.addView(boostView);
        }
    }

    public boolean isUnlocking() {
        // Only the id is checked, so setUnlocking alone makes this true without a start time.
        return mBoostUnlocking != -1;
    }

    public void setUnlocking(int boostTypeId) {
        mBoostUnlocking = boostTypeId;
    }

    /**
     * Clears both unlock markers, raises the boost at index id-1 by one level, grants the XP and
     * saves the markers with the whole level list in one update.
     */
    public void resetUnlockingAndUpgradeBoost(int boostTypeId, int xp, GameState gameState) {
        mBoostUnlocking = -1;
        mBoostStartedUnlocking = -1;
        mBoosts.set(boostTypeId-1, mBoosts.get(boostTypeId-1)+1);
        gameState.addXp(xp);
        Map<String, Object> updates = new HashMap<>();
        updates.put("boost_unlocking", mBoostUnlocking);
        updates.put("boost_started_unlocking", mBoostStartedUnlocking);
        updates.put("boosts", mBoosts);

        OnlineData.saveValues(gameState.getUserId(), updates);
    }

    /**
     * Records the unlock and charges its price through payCircuits, whose result is not checked
     * here; only the two unlock values are saved in this call.
     */
    public void setSaveUnlocking(int boostTypeId, long timestamp, int totalCircuits) {
        mBoostUnlocking = boostTypeId;
        mBoostStartedUnlocking = timestamp;
        payCircuits(totalCircuits);
        Map<String, Object> updates = new HashMap<>();
        updates.put("boost_unlocking", mBoostUnlocking);
        updates.put("boost_started_unlocking", mBoostStartedUnlocking);

        OnlineData.saveValues(GameManager.getInstance().getGameState().getUserId(), updates);
    }

    public BoostElement getBoostById(int boostId) {
        return mBoostElements.get(boostId - 1).first;
    }


    /**
     * With display false the change is held back, so +10 hidden then +5 shown animates 15 at once.
     */
    public void updateCircuits(double amount, boolean display) {
        mCircuits += amount;
        if (display) {
            mCircuitsCounter.animateWithCircuits(mCircuits - mCircuitsBeforeAnimate);
            mCircuitsBeforeAnimate = mCircuits;
        }

        int totalCircuits = getCircuits();
        for (Pair<BoostElement, Integer> pair : mBoostElements) {
            pair.first.updateTotalCircuits(totalCircuits);
        }

        OnlineData.saveValue(GameManager.getInstance().getGameState().getUserId(), "circuits", mCircuits);
    }

    /**
     * Shows any change held back by earlier calls that did not display it.
     */
    public void updateCircuitsDisplay() {
        mCircuitsCounter.animateWithCircuits(mCircuits - mCircuitsBeforeAnimate);
        mCircuitsBeforeAnimate = mCircuits;
    }

    public void updateCircuits(double amount) {
        updateCircuits(amount, true);

        GameState gameState = GameManager.getInstance().getGameState();
        if (gameState.getLevelRef() == 1) {
            // The achievement is checked against the truncated balance after the change, and only
            // on level reference 1.
            if (gameState.getBoostManager().getCircuits() == 7805) {
                gameState.getAchievementManager().setNotIncrementalAchievementToCompleted("special9");
            }
        }

        // Only gains count towards the achievement total, so payments made through payCircuits are
        // left out.
        if (amount > 0) {
            gameState.getAchievementManager().addCircuits(amount);
        }
    }

    /**
     * A balance lower than the cost leaves all state as it was and returns false; otherwise the
     * cost is taken through the animated path with its achievement check.
     */
    public boolean payCircuits(double cost) {
        if (mCircuits >= cost) {
            updateCircuits(-cost);
            return true;
        }
        return false;
    }

    public void keepAnimationUp(boolean keepUp) {
        mCircuitsCounter.keepAnimationUp(keepUp);
    }

    public int getCircuits() {
        // Truncates toward zero, so a balance of 12.9 is reported as 12.
        return (int) mCircuits;
    }

}
