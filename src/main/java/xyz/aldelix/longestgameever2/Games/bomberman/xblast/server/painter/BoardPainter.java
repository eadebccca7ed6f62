/*
 * Turns a board cell into a tile image name: free cells shadowed from the west get the
 * shadowed-floor image passed to the constructor, every other block is looked up in the palette,
 * and the chosen image is named by its ordinal.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter;

import java.util.Map;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Block;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Board;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;

public final class BoardPainter {
    private final Map<Block, BlockImage> mPalette;
    private final BlockImage mIronFloorS;

    public BoardPainter(Map<Block, BlockImage> palette, BlockImage ironFloorS) {
        mPalette = palette;
        mIronFloorS = ironFloorS;
    }

    public String imageForCell(Board board, Cell cell) {
        Block block = board.blockAt(cell);

        BlockImage image;
        // A free cell is shadowed when the block to its west casts a shadow
        if (block.isFree() && board.blockAt(cell.neighbor(Direction.W, null)).castsShadow()) {
            image = mIronFloorS;
        } else {
            // A block missing from the palette yields null, and ordinal() below then throws
            // NullPointerException.
            image = mPalette.get(block);
        }
        // E.g. DARK_BLOCK, ordinal 2, gives "block2".
        return "block" + image.ordinal();
    }
}
