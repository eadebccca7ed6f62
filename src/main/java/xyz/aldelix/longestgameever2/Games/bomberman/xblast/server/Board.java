/*
 * Holds an immutable 13 by 15 grid of block sequences, stored row-major in 195 entries, where each
 * cell's current block is the head of its sequence. Three factories build a board from full rows,
 * from walled inner rows, or from a mirrored north-west quadrant, and each one narrows down to the
 * next. Each factory checks the dimensions of its input before building.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Lists;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;

public final class Board {
    private final List<Sq<Block>> mBoard;

    public Board(List<Sq<Block>> pList) {
        // 195 is 13 rows times 15 columns.
        if (pList.size() != 195)
            throw new IllegalArgumentException("The sequences list have to contain exactly 195 elements in order to create properly the board.");

        // The list is copied before being wrapped, so later changes to pList cannot reach the
        // board.
        mBoard = Collections.unmodifiableList(new ArrayList<>(pList));
    }

    public Sq<Block> blocksAt(Cell pCell) {
        // Relies on rowMajorIndex matching the row-by-row order used by ofRows.
        return mBoard.get(pCell.rowMajorIndex());
    }

    public Block blockAt(Cell pCell) {
        return blocksAt(pCell).head();
    }

    public static Board ofRows(List<List<Block>> pRows) {
        blocksArraysChecker(pRows, 13, 15);

        // Every block becomes a constant sequence, so a board built this way never changes its
        // blocks over time.
        List<Sq<Block>> blocks = new ArrayList<>(195);

        for (List<Block> row : pRows)
            for (Block block : row)
                blocks.add(Sq.constant(block));

        return new Board(blocks);
    }

    public static Board ofInnerBlocksWalled(List<List<Block>> pInnerRows) {
        blocksArraysChecker(pInnerRows, 11, 13);

        // The capacity is only a hint; the list ends up with 13 rows, the 11 inner rows plus the
        // top and bottom walls.
        List<List<Block>> rows = new ArrayList<>(195);

        // Top and bottom rows are solid walls. Each inner row gets a wall at both ends, which
        // widens 13 blocks to 15.
        rows.add(Collections.nCopies(15, Block.INDESTRUCTIBLE_WALL));

        for (List<Block> innerRow : pInnerRows) {
            List<Block> row = new ArrayList<>(15);
            row.add(Block.INDESTRUCTIBLE_WALL);
            row.addAll(innerRow);
            row.add(Block.INDESTRUCTIBLE_WALL);
            rows.add(row);
        }

        rows.add(Collections.nCopies(15, Block.INDESTRUCTIBLE_WALL));
        return ofRows(rows);
    }

    public static Board ofQuadrantNWBlocksWalled(List<List<Block>> pNW) {
        blocksArraysChecker(pNW, 6, 7);

        List<List<Block>> innerBlocks = new ArrayList<>(13);

        for (List<Block> block : pNW)
            innerBlocks.add(Lists.mirrored(block));

        // Rows are mirrored individually and then the list of rows is mirrored.
        // ofInnerBlocksWalled then requires 11 rows of 13 blocks from the 6 by 7 quadrant.
        return ofInnerBlocksWalled(Lists.mirrored(innerBlocks));
    }

    /**
     * Checks the row count first, then each row's length. It throws IllegalArgumentException on
     * the first mismatch.
     */
    private static void blocksArraysChecker(List<List<Block>> pBlckArray, int pExpectedRows, int pExpectedCols) {
        if (pBlckArray.size() != pExpectedRows)
            throw new IllegalArgumentException("The Rows list have to contain exactly " + pExpectedRows + " Lists!");


        for (List<Block> row : pBlckArray)
            if (row.size() != pExpectedCols)
                throw new IllegalArgumentException("The Rows list have to contain exatly " + pExpectedCols + " Blocks!");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < mBoard.size(); i++) {
            Block block = mBoard.get(i).head();
            // Bonus blocks match no case and add no text, which shortens their row in the output.
            switch (block) {
                case INDESTRUCTIBLE_WALL:
                    sb.append("XX ");
                    break;
                case DESTRUCTIBLE_WALL:
                    sb.append("xx ");
                    break;
                case CRUMBLING_WALL:
                    sb.append("~~ ");
                    break;
                case FREE:
                    sb.append("__ ");
                    break;
            }
            // A newline follows every 15th cell, for example indices 14, 29 and so on.
            if (i % 15 == 14)
                sb.append("\n");
        }
        return sb.toString();
    }
}
