/*
 * Holds one boss group's data, answers unlock queries from the player's highest level and an
 * optional prerequisite boss, and builds a BossElement once through getElement. After that call,
 * title, context and buttons are cleared and every checkBuilder-guarded method throws Error.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.content.Context;

import java.util.List;

import xyz.aldelix.longestgameever2.home.LevelLoader;

public class BossBuilder
{
    private final int mLevelToUnlock;
    private final int mLevelRefToUnlock;
    private final int mBossToUnlock;
    private final int mBossGroupId;
    private final String mBossImage;

    private List<BossButtonBuilder> mButtons;
    private Context mContext;
    private String mTitle;

    public BossBuilder(String title,
                       Context context,
                       List<BossButtonBuilder> buttons,
                       int levelRefToUnlock,
                       int bossGroupId,
                       int bossGroupToUnlock,
                       String bossImage)
    {
        this.mTitle = title;

        this.mContext = context;
        this.mButtons = buttons;

        this.mLevelRefToUnlock = levelRefToUnlock;
        // The level reference is turned into a level number here, once, so later unlock checks
        // compare plain numbers.
        this.mLevelToUnlock = LevelLoader.getLevelFromRef(levelRefToUnlock, context);
        this.mBossGroupId = bossGroupId;
        this.mBossToUnlock = bossGroupToUnlock;
        this.mBossImage = bossImage;
    }

    public BossElement getElement()
    {
        checkBuilder();

        BossElement boss = new BossElement(mTitle, mContext, mButtons, mBossGroupId, mBossImage);
        // Clearing mTitle marks the builder as used, since checkBuilder tests only that field.
        mTitle = null;
        mContext = null;
        mButtons = null;

        return boss;
    }

    public int getBossGroupId()
    {
        return mBossGroupId;
    }

    public int getLevel()
    {
        checkBuilder();
        return mLevelToUnlock;
    }

    public int getLevelRef()
    {
        checkBuilder();
        return mLevelRefToUnlock;
    }

    public boolean isUnlocked(int maxLevel, BossManager bossManager, int idUnlocking)
    {
        checkBuilder();

        int bossID = mButtons.get(0).getBossID();
        // Example: unlock level 5, max level 7 and no prerequisite (-1) gives true; otherwise the
        // saved state of the first button's boss, or that boss being the one unlocking, still
        // unlocks it.
        return (maxLevel >= mLevelToUnlock && (mBossToUnlock == -1 || bossManager.isBossDone(mBossToUnlock)))
                || bossManager.bossState(bossID, true) || bossID == idUnlocking;
    }

    public boolean isUnlocked(int maxLevel, int bossCompleted)
    {
        checkBuilder();

        // Saved boss state is ignored here; the prerequisite must equal bossCompleted.
        return (maxLevel >= mLevelToUnlock && (mBossToUnlock == -1 || bossCompleted == mBossToUnlock));
    }

    private void checkBuilder()
    {
        if(mTitle == null)
            throw new Error("getElement has been called, builder cannot be used anymore!");
    }
}
