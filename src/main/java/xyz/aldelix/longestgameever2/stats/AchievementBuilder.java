/*
 * Holds one achievement's reward and state data and builds its AchievementElement lazily. The
 * first getElement call reads the title, description, url and hidden flag from the Achievements
 * row with this id, using the current language's columns. It then creates the element, passing the
 * builder itself. The context, game state, group and image id are dropped afterwards, so the
 * element is built at most once. closeElement releases the element and marks the builder used,
 * after which getElement throws; the done and ack flags stay readable and settable.
 */
package xyz.aldelix.longestgameever2.stats;

import android.content.Context;
import android.database.Cursor;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;

public class AchievementBuilder {
    /**
     * Null until the first getElement call, and null again after closeElement.
     */
    private AchievementElement mElement;
    private final int mID;
    /**
     * Once set by closeElement it is never reset, so a closed builder cannot be reopened.
     */
    private boolean mUsed = false;
    private boolean mIsDone;
    private boolean mIsAck;
    private GameState mGameState;
    private final int mCoins;
    private final int mXp;
    private final int mIncremental;
    private String mGroup;
    private String mImageID;
    private Context mContext;

    /**
     * @param id             id of the achievement in the database
     * @param group          group of the achievement
     * @param context        context of the achievements view
     * @param imageID        id of the related image
     * @param coins          coins rewarded
     * @param xp             xp rewarded
     * @param acknowledge    whether the achievement has been acknowledged
     * @param isDone         whether the achievement is done
     * @param gameState      current game state
     * @param maxIncremental maximum incremental value
     */
    public AchievementBuilder(int id, String group, Context context, String imageID, int coins, int xp, boolean acknowledge, boolean isDone, GameState gameState, int maxIncremental) {
        mIsDone = isDone;
        mIsAck = acknowledge;
        mGameState = gameState;
        mCoins = coins;
        mXp = xp;
        mIncremental = maxIncremental;
        mGroup = group;
        mID = id;
        mImageID = imageID;
        mContext = context;

    }

    public AchievementElement getElement() {
        // Checked before the cache so that a closed builder never rebuilds its element.
        if (mUsed)
            throw new IllegalStateException("Element has been closed and shouldn't be get anymore!");
        if (mElement == null) {
            Database database = new Database(mContext);
            database.open();
            // Reads the first row whose ID matches this achievement.
            Cursor c = database.simpleSelectWhereQuery("Achievements", "ID", mID);
            c.moveToFirst();
            String languageString = GameManager.getLanguageShortString();
            // The language string picks the columns, so a value xx reads description_xx and
            // name_xx.
            String desc = c.getString(c.getColumnIndex("description_" + languageString));
            String title = c.getString(c.getColumnIndex("name_" + languageString));
            String url = c.getString(c.getColumnIndex("url"));
            int hiddenColumnIndex = c.getColumnIndex("hidden");
            // A NULL hidden column counts as not hidden; any positive value counts as hidden.
            boolean hidden = !c.isNull(hiddenColumnIndex)
                    && c.getInt(hiddenColumnIndex) > 0;
            database.close();
            mElement = new AchievementElement(mGroup, mContext, title, desc, mImageID, url, mCoins
                    , mXp, hidden, mIsAck, mIsDone, mGameState, this, mIncremental, mID);
            // Free some memory
            mGameState = null;
            mImageID = null;
            mGroup = null;
            mContext = null;
        }
        return mElement;
    }

    public int getMaxIncremental() {
        return mIncremental;
    }

    public boolean isAck() {
        return mIsAck;
    }

    public boolean isDone() {
        return mIsDone;
    }

    /**
     * Release the element; getElement() must not be called afterwards
     */
    public void closeElement() {
        // Drops the builder's reference to the element; mUsed then stops a rebuild.
        mElement = null;
        mUsed = true;
    }

    public boolean isUsed() {
        return mUsed;
    }

    /**
     * Only these two setters change the flags after construction, and only from the package or
     * subclasses.
     */
    protected void setToDone() {
        mIsDone = true;
    }

    protected void setToAck() {
        mIsAck = true;
    }
}
