/*
 * Stores the parameters of one boss button and creates the BossButton once; clearing mContext
 * after creation marks the builder used, after which both getElement and getBossID throw Error.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.content.Context;

public class BossButtonBuilder
{
    private final double mTimeToUnlock;
    private final int mXp;
    private final int mCircuits;
    private final int mIndex;
    private final int mBossID;

    private Context mContext;

    public BossButtonBuilder(double timeToUnlock, int xp, int circuits, int index, int bossGroupID, Context context)
    {
        this.mTimeToUnlock = timeToUnlock;
        this.mXp = xp;
        this.mCircuits = circuits;
        this.mIndex = index;
        // The bossGroupID argument is stored as the button's boss ID.
        this.mBossID = bossGroupID;

        this.mContext = context;
    }

    public int getBossID()
    {
        if(mContext == null)
            throw new Error("getElement() has already been called");

        return mBossID;
    }

    public BossButton getElement()
    {
        if(mContext == null)
            throw new Error("getElement() can only be called once");

        BossButton button = new BossButton(mTimeToUnlock, mXp, mCircuits, mIndex, mBossID, mContext);
        // Nulling the context is the single-use mark that both guards test.
        mContext = null;

        return button;
    }
}
