/*
 * Pairs each tile image with the Block it shows. BoardPainter names images by ordinal, so
 * reordering or inserting constants renames every later image; IRON_FLOOR_S is the shadowed
 * variant of free floor.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Block;

public enum BlockImage {
    IRON_FLOOR(Block.FREE),
    IRON_FLOOR_S(Block.FREE),
    DARK_BLOCK(Block.INDESTRUCTIBLE_WALL),
    EXTRA(Block.DESTRUCTIBLE_WALL),
    EXTRA_O(Block.CRUMBLING_WALL),
    BONUS_BOMB(Block.BONUS_BOMB),
    BONUS_RANGE(Block.BONUS_RANGE),
    BONUS_NUC(Block.BONUS_NUC);

    private final Block mAssociatedBlock;

    BlockImage(Block associatedBlock) {
        mAssociatedBlock = associatedBlock;
    }

    public Block associatedBlock() {
        return mAssociatedBlock;
    }
}
