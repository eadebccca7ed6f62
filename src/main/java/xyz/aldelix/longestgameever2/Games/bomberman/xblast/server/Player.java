/*
 * Holds one bomberman player as an immutable value: its id, a sequence of life states and a
 * sequence of directed positions whose heads give the current tick's values, bomb limits, a
 * nuclear bomb count and a Portal. Every constructor ends in the seven-argument one, and each with
 * method builds a fresh Player through it, so the caps on bomb count and range apply to updates
 * too. newBomb and newNucBomb drop bombs on the cell under the player, and statesForNextLife
 * supplies the dying-then-respawn sequence used when the player is hit.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.ArgumentChecker;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.SubCell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Ticks;

public final class Player {
    private final PlayerID mPlayerID;
    private final Sq<LifeState> mLifeState;
    private final Sq<DirectedPosition> mDirectedPosition;
    private final int mMaxBombs;
    private final int mBombRange;
    private final int mNucBombs;
    private final Portal mPortal;

    public Player(PlayerID playerID,
                  Sq<LifeState> lifeState,
                  Sq<DirectedPosition> directedPosition,
                  int maxBombs,
                  int bombRange,
                  int nucBombs,
                  Portal portal){

        mPlayerID = ArgumentChecker.requireNonNull(playerID);
        mLifeState = ArgumentChecker.requireNonNull(lifeState);
        mDirectedPosition = ArgumentChecker.requireNonNull(directedPosition);
        // Values above 9 are cut to 9 before the non-negative check, so 12 is stored as 9, while
        // -1 still reaches requireNonNegative.
        mMaxBombs = ArgumentChecker.requireNonNegative(maxBombs >  9? 9 : maxBombs);
        mBombRange = ArgumentChecker.requireNonNegative(bombRange > 9?9 : bombRange);
        // nucBombs and portal are stored as given, with no check.
        mNucBombs = nucBombs;
        mPortal = portal;
    }

    public Player(PlayerID playerID,
                  Sq<LifeState> lifeState,
                  Sq<DirectedPosition> directedPosition,
                  int maxBombs,
                  int bombRange){

        // Starts with no nuclear bombs and a Portal with no cells placed.
        this(playerID, lifeState,directedPosition,maxBombs,bombRange,0, new Portal());
    }

    public Player(PlayerID playerID,
                  int lives,
                  Cell position,
                  int maxBombs,
                  int bombRange){

        // Zero lives gives a player that is DEAD for good; otherwise it is INVULNERABLE for
        // Ticks.PLAYER_INVULNERABLE_TICKS ticks and VULNERABLE after, with the same lives. It
        // stands still on the central sub-cell of the given cell, facing south. The lives check
        // runs only in the non-zero branch.
        this(playerID,
                lives == 0 ? Sq.constant(new LifeState(lives, LifeState.State.DEAD)) : Sq.repeat(Ticks.PLAYER_INVULNERABLE_TICKS,
                        (new LifeState(ArgumentChecker.requireNonNegative(lives), LifeState.State.INVULNERABLE)))
                        .concat(Sq.constant(new LifeState(lives, LifeState.State.VULNERABLE))),
                Player.DirectedPosition.stopped(new DirectedPosition(SubCell.centralSubCellOf(ArgumentChecker.requireNonNull(position)), Direction.S)),
                maxBombs,
                bombRange);

    }

    public Player(PlayerID playerID){

        // Builds an ABSENT player with zero lives, fixed at sub-cell (0, 0) facing south, with no
        // bombs and an empty Portal.
        this(playerID, Sq.constant(new LifeState(0, LifeState.State.ABSENT)),
                Sq.constant(new DirectedPosition(new SubCell(0, 0), Direction.S)),
                0,0,0, new Portal());
    }

    public final static class DirectedPosition {
        private final SubCell mPosition;
        private final Direction mDirection;

        public DirectedPosition(SubCell position, Direction direction) {
            mPosition = ArgumentChecker.requireNonNull(position);
            mDirection = ArgumentChecker.requireNonNull(direction);
        }

        public static Sq<DirectedPosition> stopped(DirectedPosition p) {
            return Sq.constant(p);
        }

        public static Sq<DirectedPosition> moving(DirectedPosition p, Portal portal) {
            // Each step moves the position one sub-cell along its own direction, passing the
            // portal to neighbor; withPosition keeps the direction, so it never changes along the
            // sequence.
            return Sq.iterate(p, pos -> pos.withPosition(pos.mPosition.neighbor(pos.direction(), portal)));
        }

        public SubCell position() {
            return mPosition;
        }

        public Direction direction() {
            return mDirection;
        }

        public DirectedPosition withPosition(SubCell newPosition) {
            return new DirectedPosition(newPosition, mDirection);
        }

        public DirectedPosition withDirection(Direction newDirection) {
            return new DirectedPosition(mPosition, newDirection);
        }
    }

    public final static class LifeState {
        private final int mLives;
        private final State mState;

        public LifeState(int lives, State state) {
            mLives = ArgumentChecker.requireNonNegative(lives);
            mState = ArgumentChecker.requireNonNull(state);
        }

        public int lives() {
            return mLives;
        }

        public State state() {
            return mState;
        }

        public enum State {
            INVULNERABLE,
            VULNERABLE,

            DYING,
            DEAD,
            ABSENT;
        }

        /**
         * Only INVULNERABLE and VULNERABLE players can move; DYING, DEAD and ABSENT cannot.
         */
        public boolean canMove() {
            return mState == LifeState.State.VULNERABLE || mState == LifeState.State.INVULNERABLE;
        }
    }

    @Override
    public String toString() {
        return id().toString();
    }

    public PlayerID id(){
        return mPlayerID;
    }

    public Sq<LifeState> lifeStates(){
        return mLifeState;
    }

    public LifeState lifeState(){
        return lifeStates().head();
    }

    /**
     * Stays DYING for Ticks.PLAYER_DYING_TICKS ticks with the current lives, then follows
     * afterLoosingLive with one life fewer. With 3 lives that is DYING at 3, then INVULNERABLE and
     * VULNERABLE at 2; with 1 life it ends DEAD at 0.
     */
    public Sq<LifeState> statesForNextLife() {
        return Sq.repeat(Ticks.PLAYER_DYING_TICKS, new LifeState(ArgumentChecker.playerAlreadyDead(lifeState().lives()), LifeState.State.DYING))
                .concat(afterLoosingLive(lives()-1));
    }

    public int lives(){
        return lifeState().lives();
    }

    public int nucBombs(){
        return mNucBombs;
    }

    /**
     * Counts lives only, so a DYING player with lives left is still alive.
     */
    public boolean isAlive(){
        return lives() > 0;
    }

    public Sq<DirectedPosition> directedPositions(){
        return mDirectedPosition;
    }

    public SubCell position(){
        return directedPositions().head().position();
    }

    public Direction direction(){
        return directedPositions().head().direction();
    }

    public int maxBombs(){
        return mMaxBombs;
    }

    /**
     * Goes through the main constructor, so a new limit of 15 is stored as 9; withBombRange is
     * capped the same way.
     */
    public Player withMaxBombs(int newMaxBombs){
        return new Player(mPlayerID,mLifeState, mDirectedPosition, newMaxBombs, mBombRange, mNucBombs, mPortal);
    }

    public Player withNucBombs(int nucBombs){
        return new Player(mPlayerID,mLifeState, mDirectedPosition, mMaxBombs, mBombRange, nucBombs, mPortal);
    }

    public int bombRange(){
        return mBombRange;
    }

    public Player withBombRange(int newBombRange){
        return new Player(mPlayerID, mLifeState, mDirectedPosition, mMaxBombs, newBombRange, mNucBombs, mPortal);
    }

    /**
     * Fused for Ticks.BOMB_FUSE_TICKS with the player's range; the false flag marks it
     * non-nuclear, while newNucBomb passes true.
     */
    public Bomb newBomb(){
        return new Bomb(mPlayerID, position().containingCell(), Ticks.BOMB_FUSE_TICKS, mBombRange, false, mPortal);
    }

    public Bomb newNucBomb(){
        return new Bomb(mPlayerID, position().containingCell(), Ticks.BOMB_FUSE_TICKS, mBombRange, true, mPortal);
    }

    /**
     * Same shape as the life sequence in the lives-based constructor: zero lives means DEAD
     * forever.
     */
    private static Sq<LifeState> afterLoosingLive(int nbLives){
        return nbLives == 0 ? Sq.constant(new LifeState(nbLives, LifeState.State.DEAD)) : Sq.repeat(Ticks.PLAYER_INVULNERABLE_TICKS,
                (new LifeState(nbLives, LifeState.State.INVULNERABLE)))
                .concat(Sq.constant(new LifeState(nbLives, LifeState.State.VULNERABLE)));
    }

}
