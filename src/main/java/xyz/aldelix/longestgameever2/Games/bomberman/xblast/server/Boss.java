package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.List;
import java.util.Random;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;

/**
 * All state is final, so a boss change shows up as a returned GameState rather than a mutated
 * boss.
 */
public abstract class Boss {
    /**
     * A single Random instance is shared by every boss instance and subclass.
     */
    protected static final Random random = new Random();
    protected final Cell mPosition;
    protected final State mState;
    protected final int mDeadTicks;
    protected final List<Protection> mProtections;
    protected final Sq<Attack> mAttacks;
    protected final Sq<Integer> mImages;

    /**
     * @param pPosition a single element that represents
     * the position of the boss
     * */
    public Boss(final Cell pPosition,
                final List<Protection> pProtections,
                final State pState,
                int pDeadTicks,
                final Sq<Attack> pAttacks,
                final Sq<Integer> pImages) {
        mPosition = pPosition;
        // The list is stored as given, so changes made by the caller remain visible.
        mProtections = pProtections;
        mState = pState;
        mDeadTicks = pDeadTicks;
        // The attack sequence is stored as given and exposed through getAttacks.
        mAttacks = pAttacks;
        mImages = pImages;
    }

    // TODO vide pour le moment
    private GameState setLevel(List<Player> players) {
        return null;
    }

    /*
    * ---------------------------------------
    * Abstract Methods :
    */

    public abstract int getImage();

    public abstract Cell getPosition();

    public abstract boolean isDead();

    public abstract State getState();

    // Return the sequence of attacks.
    public abstract Sq<Attack> getAttacks();

    public abstract int getDeadTicks();

    public abstract List<Protection> getProtections();

    /**
     *
     * @param tick represents the tick on which the attack
     *             will be throw
     * @return the GameState after the attack is throw
     */
    public abstract GameState attack(int tick, Board board,
                                     List<Player> players,
                                     List<Bomb> bombs,
                                     List<Bomb> nuclear,
                                     List<Sq<Sq<Cell>>> explosions,
                                     List<Sq<Sq<Cell>>> explosionsA,
                                     List<Sq<Sq<Cell>>> explosionsN,
                                     List<Sq<Cell>> blasts,
                                     List<Sq<Cell>> blastsC,
                                     List<Sq<Cell>> blastsA,
                                     Portal portal,
                                     List<Protection> protections,
                                     boolean nuke,
                                     int attack,
                                     int imageBossFight,
                                     int maxPassiveTicks);

    /**
     *
     * @return the GameState getted when a Bomb explode on the
     *         body of the boss. Useful to forward this method when
     *         an explosion is computed
     */
    public abstract GameState gotHit(int tick, Board board,
           List<Player> players,
           List<Bomb> bombs,
           List<Bomb> nuclear,
           List<Sq<Sq<Cell>>> explosions,
           List<Sq<Sq<Cell>>> explosionsA,
           List<Sq<Sq<Cell>>> explosionsN,
           List<Sq<Cell>> blasts,
           List<Sq<Cell>> blastsC,
           List<Sq<Cell>> blastsA,
           List<Protection> bossProtections,
           Portal portal,
           int attack,
           int imageBossFight,
           int maxPassiveTicks);

    /*
    * ---------------------------------------
    * Inner class :
    */
    public enum State {
        INVULNERABLE,
        VULNERABLE,
        DYING,
        DEAD,
        REBORN;
    }

    /**
     * NOTHING stands apart from the numbered attacks ATK1 to ATK5.
     */
    public static enum Attack {
        NOTHING,
        ATK1,
        ATK2,
        ATK3,
        ATK4,
        ATK5
    }
}
