/*
 * Bundles one game snapshot for the client: bitmaps for the board, bombs and protections, players
 * with positions and lives, portals and a boss placed on cells, a lives count, a timer array and
 * an options int. The Builder collects these parts, checks that the required ones are set and
 * calls the constructor. The constructor copies the lists into read-only lists. Player, Portal and
 * Boss are small value holders that pair a position with an image.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.client;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.SubCell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;

public final class GameState {

    /**
     * ACTIVATE_PORTAL_AND_NUC equals ACTIVATE_NUC | ACTIVATE_PORTAL, so these values can be
     * combined and tested as two bits.
     */
    public static final int ACTIVATE_NONE = 0;
    public static final int ACTIVATE_NUC = 1;
    public static final int ACTIVATE_PORTAL = 2;
    public static final int ACTIVATE_PORTAL_AND_NUC = 3;


    private final List<Bitmap> mBoard;
    private final List<Player> mPlayers;
    private final List<Bitmap> mBombs;
    private final int[] mRemainingTime;
    private final List<Bitmap> mProtections;
    private final List<Portal> mPortal;
    private final int mOptionsFlag;
    private final int mLives;
    private final Boss mBoss;


    /**
     * Players, board, bombs and portals are copied into unmodifiable lists, so later changes to
     * the caller's lists do not show through; a null for any of them, or for timer, throws
     * NullPointerException from the copy.
     */
    public GameState(List<Player> players, List<Bitmap> board, List<Bitmap> bombs, int lives, int[] timer, List<Portal> portals, int options, Boss boss, List<Bitmap> protections){
        mPlayers = Collections.unmodifiableList(new ArrayList<>(players));
        mBoard = Collections.unmodifiableList(new ArrayList<>(board));
        mBombs = Collections.unmodifiableList(new ArrayList<>(bombs));
        mPortal = Collections.unmodifiableList(new ArrayList<>(portals));
        // Cloning detaches the stored timer from the caller's array.
        mRemainingTime = timer.clone();
        mOptionsFlag = options;
        mLives = lives;
        mBoss = boss;
        mProtections = protections;
    }

    public List<Player> players() {
        return mPlayers;
    }

    public List<Bitmap> board() {
        return mBoard;
    }

    public List<Bitmap> bombs() {
        return mBombs;
    }

    public int lives() {
        return mLives;
    }

    public List<Portal> portals() {
        return mPortal;
    }

    public List<Bitmap> protections() {
        return mProtections;
    }

    public Boss boss() {
        return mBoss;
    }

    public int[] remainingTime() {
        return mRemainingTime;
    }


    /**
     * Collects the parts of a GameState through chained setters; each setter stores the reference
     * as given, and all copying happens in the constructor that build calls.
     */
    public final static class Builder {
        private List<Player> mPlayers;
        private List<Bitmap> mBoard;
        private List<Bitmap> mBombs;
        private List<Bitmap> mProtections;
        /**
         * Defaults to an empty list so portals may be left unset, since the constructor would
         * throw on null.
         */
        private List<Portal> mPortal = Collections.emptyList();
        private int[] mRemainingTime;
        private int mLives;
        private int mOptionsFlag;
        private Boss mBoss;

        public Builder() {
        }

        public Builder setPlayers(List<Player> players) {
            mPlayers = players;
            return this;
        }

        public Builder setBoard(List<Bitmap> board){
            mBoard = board;
            return this;
        }

        public Builder setBombs(List<Bitmap> bombs) {
            mBombs = bombs;
            return this;
        }

        public Builder setLives(int lives) {
            mLives = lives;
            return this;
        }

        /**
         * Only the reference is kept here; the array is cloned when build runs, so any edits made
         * to it before build are included.
         */
        public Builder setTimer(int[] time) {
            mRemainingTime = time;
            return this;
        }

        public Builder setProtections(List<Bitmap> protections) {
            mProtections = protections;
            return this;
        }

        public Builder setPortals(List<Portal> portals) {
            // Passing null here replaces the empty default and makes build throw
            // NullPointerException.
            mPortal = portals;
            return this;
        }

        public Builder setOptions(int options) {
            mOptionsFlag = options;
            return this;
        }

        public Builder setBoss(Boss boss) {
            mBoss = boss;
            return this;
        }

        public GameState build(){
            // Players, board, bombs and timer are required; unset lives and options stay 0, unset
            // portals are none and an unset boss stays null.
            if(mPlayers != null && mBoard != null && mBombs != null && mRemainingTime != null){
                return new GameState(mPlayers, mBoard, mBombs, mLives, mRemainingTime, mPortal, mOptionsFlag, mBoss, mProtections);
            }
            throw new IllegalArgumentException("Builder incomplete !");
        }

    }


    /**
     * A portal sits on a whole cell, built here from x and y, and carries its own image.
     */
    public final static class Portal{
        private final Cell mCell;
        private final Bitmap mImage;

        public Portal(int x, int y, Bitmap image){
            this.mCell = new Cell(x,y);
            this.mImage = image;
        }

        public Cell position(){
            return mCell;
        }

        public Bitmap getImage(){ return mImage; }

    }

    /**
     * Unlike Portal and Boss, a player's position is a SubCell passed in, not built from
     * coordinates.
     */
    public final static class Player{
        private final PlayerID mPlayerId;
        private final int mNbLives;
        private final SubCell mPosition;
        private final Bitmap mImage;
        private final int mNbNucBombs;

        public Player(PlayerID playerId, int nbLives, SubCell position, int nbNucBombs, Bitmap image) {
            mPlayerId = playerId;
            mNbLives = nbLives;
            mPosition = position;
            mImage = image;
            mNbNucBombs = nbNucBombs;
        }

        public PlayerID playerId() {
            return mPlayerId;
        }

        public int nbLives() {
            return mNbLives;
        }

        public SubCell position() {
            return mPosition;
        }

        public Bitmap image() {
            return mImage;
        }
    }

    /**
     * Same shape as Portal: a Cell made from x and y plus one image.
     */
    public final static class Boss{
        private final Cell mCell;
        private final Bitmap mImage;

        public Boss(int x, int y, Bitmap image){
            this.mCell = new Cell(x,y);
            this.mImage = image;
        }

        public Cell position(){
            return mCell;
        }

        public Bitmap getImage(){ return mImage; }

    }

}
