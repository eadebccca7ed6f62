/*
 * Loads drawables once and scales them to a block size derived from the given width. It stores
 * them in a map under keys made of a category name and a running index, such as block0 or
 * player12. image looks a key up, and the getters expose the derived sizes and the sub-cell and
 * player offsets, all scaled from the same block width.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.client;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

import xyz.aldelix.longestgameever2.R;

public final class ImageCollection {

    public static final int PLAYER_WIDTH = 48;
    public static final int PLAYER_HEIGHT = 69;
    public static final int BOSS_WIDTH = 128;
    public static final int BOSS_HEIGHT = 128;
    public static final int PLAYER_IMAGES = 14;

    public static final int TIMER_BLOCS = 60;

    public static final int TIME_BLOCK_DIMENSION = 16;

    /**
     * Each key is a category constant followed by an index that restarts at 0 for each category.
     */
    private Map<String, Bitmap> mImages = new HashMap<>();
    private final double mBlockWidth;
    private final double mBlockHeight;
    private final int mPlayerWidth;
    private final int mPlayerHeight;
    private final int mBossWidth;
    private final int mBossHeight;
    private final double mSubCellWidth;
    private final double mSubCellHeight;
    private final int mPlayerXOffset;
    private final int mPlayerYOffset;

    private static final int SUB_CELL_WIDTH = 4;
    private static final int SUB_CELL_HEIGHT = 3;
    private static final int PLAYER_X_OFFSET = 24;
    private static final int PLAYER_Y_OFFSET = 52;

    public final static int BLOCK_WIDTH = 64;
    public final static int BLOCK_HEIGHT = 48;
    public final static String BLOCK = "block";
    public final static String EXPLOSIONS = "explosions";
    public final static String PLAYER = "player";
    public final static String PORTAL = "portal";
    public final static String PROTECTION = "protection";
    public final static String BOSS = "boss";

    public double getBlockWidth() {
        return mBlockWidth;
    }

    public double getBlockHeight() {
        return mBlockHeight;
    }

    public int getPlayerWidth() {
        return mPlayerWidth;
    }

    public int getPlayerHeight() {
        return mPlayerHeight;
    }

    public int getBossWidth() { return mBossWidth; }

    public int getBossHeight() { return mBossHeight; }

    public ImageCollection(Resources res, int nbPlayers, int width){
        // width/15 is integer division done before widening, so a width of 1000 gives 66.0, not
        // 66.67; the height keeps the 64 by 48 ratio, so 48 * 66.0 / 64 = 49.5, cast to 49 for the
        // bitmaps.
        mBlockWidth = width/15;
        mBlockHeight = BLOCK_HEIGHT * mBlockWidth/ BLOCK_WIDTH;

        // blocks

        int blockID = R.drawable.b_000_iron_floor;
        int count = 0;

        // Walks consecutive resource ids from the first drawable of the range to the last, so each
        // range's ids must be contiguous and in order; every loop here relies on this.
        while(blockID <= R.drawable.b_025_indispensable_flowers3){
            // Passing false as the filter flag scales without bilinear filtering.
            mImages.put(BLOCK + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), (int)mBlockWidth, (int)mBlockHeight, false));
            blockID++;
            count++;
        }

        // explosions

        blockID = R.drawable.e_000;
        count = 0;

        while(blockID <= R.drawable.e_030_se){
            mImages.put(EXPLOSIONS + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), (int)mBlockWidth, (int)mBlockHeight, false));
            blockID++;
            count++;
        }

        // portals

        blockID = R.drawable.x_000_portal;
        count = 0;

        while(blockID <= R.drawable.x_030_portal26){
            mImages.put(PORTAL + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), (int)mBlockWidth, (int)mBlockHeight, false));
            blockID++;
            count++;
        }

        // protections

        blockID = R.drawable.pr_000;
        count = 0;

        while(blockID <= R.drawable.pr_005_71){
            mImages.put(PROTECTION + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), (int)mBlockWidth, (int)mBlockHeight, false));
            blockID++;
            count++;
        }

        // players

        mPlayerWidth = (int)mBlockWidth * 48/64 ;
        // In both sizes the cast applies to mBlockWidth only, then integer math runs left to
        // right. A 72 block gives 72 * 48 / 64 = 54 wide and 72 * 69 / 64 = 77 high, the same
        // ratios as PLAYER_WIDTH and PLAYER_HEIGHT to BLOCK_WIDTH.
        mPlayerHeight = (int)mBlockWidth * 69/64;

        blockID = R.drawable.p_000_p1_n0;
        count = 0;

        // Fourteen images per player, the value of PLAYER_IMAGES, are read in id order; two
        // players give keys player0 to player27.
        int totalPlayers = 14 * nbPlayers;

        for(int i=0;i<totalPlayers;i++){
            mImages.put(PLAYER + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), mPlayerWidth, mPlayerHeight, false));
            blockID++;
            count++;
        }

        // shared player images are numbered after the per-player ones
        blockID = R.drawable.p_080_p_n0;

        // For two players these keys begin at player28, since count carries on from 14 *
        // nbPlayers.
        while(blockID <= R.drawable.p_164_p_w3){
            mImages.put(PLAYER + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), mPlayerWidth, mPlayerHeight, false));
            blockID++;
            count++;
        }

        // Boss

        mBossWidth = (int)mBlockWidth * 128/64 ;
        // A 72 block gives a boss image 144 pixels square.
        mBossHeight = (int)mBlockWidth * 128/64;

        blockID = R.drawable.bo_000;
        count = 0;

        while(blockID <= R.drawable.bo_010){
            mImages.put(BOSS + count, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, blockID), mBossWidth, mBossHeight, false));
            blockID++;
            count++;
        }

        // Computed in doubles: a 72 block gives sub-cells of 4.5 by 3.375 and player offsets of 27
        // and 58 after truncation.
        mSubCellWidth = mBlockWidth * SUB_CELL_WIDTH/64;
        mSubCellHeight = mBlockWidth * SUB_CELL_HEIGHT/64;

        mPlayerXOffset = (int) (PLAYER_X_OFFSET * mBlockWidth/64);
        mPlayerYOffset = (int) (PLAYER_Y_OFFSET * mBlockWidth/64);

    }

    public Bitmap image(String name) {
        // An unknown key throws instead of returning null, so a misspelled name fails at the
        // lookup.
        if(!mImages.containsKey(name)){
            throw new IllegalArgumentException("The image with name " + name + " does not exist!");
        }
        return mImages.get(name);
    }

    public double getSubCellWidth() {
        return mSubCellWidth;
    }

    public double getSubCellHeight() {
        return mSubCellHeight;
    }

    public int getPlayerXOffset() {
        return mPlayerXOffset;
    }

    public int getPlayerYOffset() {
        return mPlayerYOffset;
    }

}
