/*
 * Represents an immutable bomb holding its owner, cell, fuse sequence, range, nuclear flag and
 * portal. bombForNextState produces the next tick's bomb by dropping one fuse value. explosion
 * builds one arm per direction, where each arm repeats the same path of cells for the explosion's
 * duration.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.ArgumentChecker;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.EntityID;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Ticks;

public final class Bomb {
    private final EntityID mOwnerID;
    private final Cell mPosition;
    private final Sq<Integer> mFuseLength;
    private final int mRange;
    private final boolean mIsNuc;
    private final Portal mPortal;

    public Bomb(EntityID pOwnerID, Cell pPosition, Sq<Integer> pFLS, int pRange, boolean nuc, Portal portal) {
        // requireNonNull returns its argument, so the null check and the empty check happen in one
        // expression.
        if (ArgumentChecker.requireNonNull(pFLS).isEmpty())
            throw new IllegalArgumentException("The fuse sequence of a bomb cannot be empty!");

        mOwnerID = ArgumentChecker.requireNonNull(pOwnerID);
        mPosition = ArgumentChecker.requireNonNull(pPosition);
        mFuseLength = pFLS;
        mRange = ArgumentChecker.requireNonNegative(pRange);
        mIsNuc = nuc;
        mPortal = portal;
    }

    public Bomb(EntityID pOwnerID, Cell pPosition, int pFL, int pRange, boolean nuc, Portal portal) {
        // Builds a countdown from pFL, limited to BOMB_FUSE_TICKS values; for example, pFL 5 gives
        // 5, 4, 3 and so on.
        this(pOwnerID, pPosition, Sq.iterate(ArgumentChecker.requireNonNegative(pFL), (x) -> x - 1)
                .limit(Ticks.BOMB_FUSE_TICKS), ArgumentChecker.requireNonNegative(pRange), nuc, portal);
    }

    public EntityID ownerId() {
        return mOwnerID;
    }

    public Cell position() {
        return mPosition;
    }

    public Sq<Integer> fuseLengths() {
        return mFuseLength;
    }

    /**
     * Returns the head minus one, so a head of 5 gives 4.
     */
    public int fuseLength() {
        return mFuseLength.head() - 1;
    }

    public int range() {
        return mRange;
    }

    public boolean isNuclear() {
        return mIsNuc;
    }

    public Bomb bombForNextState(Portal portal) {
        // When only one fuse value is left, the tail is empty and the constructor throws
        // IllegalArgumentException. The portal is replaced by the one supplied for the next state.
        return new Bomb(mOwnerID, mPosition, mFuseLength.tail(), mRange, mIsNuc, portal);
    }

    public List<Sq<Sq<Cell>>> explosion() {
        List<Sq<Sq<Cell>>> explosion = new ArrayList<>(Direction.values().length);

        // Nuclear bombs spread along every Direction value, while ordinary bombs use only the main
        // directions.
        if (mIsNuc) {
            for (Direction dir : Direction.values()) {
                explosion.add(explosionArmToward(dir));
            }
        } else {
            Stream.of(Arrays.asList(Direction.values()))
                    .filter(Direction::isMainDirection)
                    .forEach((dir) -> explosion.add(explosionArmToward(dir)));

        }
        return explosion;
    }

    private Sq<Sq<Cell>> explosionArmToward(Direction dir) {
        return explosionArmToward(dir, mPosition, mRange, mPortal);
    }

    public static Sq<Sq<Cell>> explosionArmToward(Direction dir, Cell position, int range, Portal portal) {
        // Each path starts at the bomb's own cell, so limit(range) gives range cells, with the
        // bomb included. That path is repeated EXPLOSION_TICKS times, one element per tick of the
        // explosion.
        return Sq.repeat(Ticks.EXPLOSION_TICKS, Sq.iterate(position, (c) -> c.neighbor(dir, portal)).limit(range));
    }

    public Portal getPortal() {
        return mPortal;
    }
}
