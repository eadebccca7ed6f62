/*
 * Models a sliding-puzzle grid holding 1..n-1 plus an empty cell 0, stored as
 * mBoard[first][second] with the first dimension sized by width. The public constructor deals
 * random permutations until isSolvable accepts one or the deal is already won. Moves go through
 * next, which returns a new MainGame that shares and mutates the same array; only the hole
 * position differs between instances. The hole is tracked as pos = second * width + first and
 * decoded by get_i and get_j. isWon, mode and the deal all walk the array with the first index
 * outermost.
 */
package xyz.aldelix.longestgameever2.Games.taquin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainGame {

    private final int height;
    private final int width;
    private final int pos_cell;
    private final int[][] mBoard;

    public MainGame(int height, int width) {
        this.height = height;
        this.width = width;

        mBoard = new int[width][height];
        List<Integer> tab = new ArrayList<>();
        for (int i = 1; i < height * width; i++) {
            tab.add(i);
        }
        // Zero, the hole, comes last, so the winning order is 1..n-1 followed by the hole.
        tab.add(0);
        int pos_z = 0;
        do {
            Collections.shuffle(tab);
            int grid_index = 0;
            // Fills cells with the first index outermost and records the hole as row * width +
            // column.
            for (int column = 0; column < width; column++) {
                for (int row = 0; row < height; row++) {
                    int num = tab.get(grid_index++);
                    mBoard[column][row] = num;
                    if (num == 0) {
                        pos_z = row * width + column;
                    }
                }
            }
        } while (!(this.isSolvable() || this.isWon()));
        this.pos_cell = pos_z;
    }

    /**
     * Every step mutates the shared array, so this instance's board changes too; the returned game
     * holds the final hole position.
     */
    public MainGame shuffle(int n) {
        MainGame grid = this;
        for (int i = 0; i < n; i++) {
            grid = grid.next(Direction.randomDir());
        }
        return grid;
    }

    public int getPos() {
        return this.pos_cell;
    }

    public int[][] getBoard() {
        return this.mBoard;
    }

    /**
     * With width 4, pos 6 gives i = 2 here and j = 1 from get_j.
     */
    public int get_i(int pos) {
        return pos % this.width;
    }

    public int get_j(int pos) {
        return pos / this.width;
    }

    private MainGame(int height, int width, int pos_cell, int[][] mBoard) {
        this.width = width;
        this.height = height;
        this.pos_cell = pos_cell;
        this.mBoard = mBoard;
    }

    /**
     * RIGHT and LEFT move the hole along the second index, TOP and BOTTOM along the first; each
     * one is refused only at its matching edge.
     */
    public boolean canMove(Direction dir) {
        switch (dir) {
            case RIGHT: {
                return get_j(pos_cell) != height - 1;
            }
            case LEFT: {
                return get_j(pos_cell) != 0;
            }
            case TOP: {
                return get_i(pos_cell) != 0;
            }
            case BOTTOM: {
                return get_i(pos_cell) != width - 1;
            }
        }
        return false;
    }

    /**
     * A refused move leaves pos equal to pos_cell, so the two writes copy the hole onto itself and
     * the grid stays unchanged.
     */
    public MainGame next(Direction dir) {
        int pos = pos_cell;
        int[][] board = mBoard;
        if (this.canMove(dir)) {
            switch (dir) {
                case RIGHT: {
                    pos += width;
                    break;
                }
                case LEFT: {
                    pos -= width;
                    break;
                }
                case TOP: {
                    pos -= 1;
                    break;
                }
                case BOTTOM: {
                    pos += 1;
                    break;
                }
            }
        }
        // Copies the target tile into the old hole, then marks the target as the new hole.
        board[this.get_i(this.pos_cell)][this.get_j(this.pos_cell)] = board[this.get_i(pos)][this.get_j(pos)];
        board[this.get_i(pos)][this.get_j(pos)] = 0;
        return new MainGame(height, width, pos, board);
    }

    /**
     * Zero counts as Integer.MAX_VALUE, so the values must not decrease and the hole can only be
     * last: 1 2 3 / 4 5 6 / 7 8 0 wins, while 1 2 3 / 4 5 6 / 7 0 8 fails at 8.
     */
    public boolean isWon() {
        int number = 0;
        for (int column = 0; column < width; column++) {
            for (int row = 0; row < height; row++) {
                int next = mBoard[column][row];
                if (next == 0) {
                    next = Integer.MAX_VALUE;
                }
                if (next < number) {
                    return false;
                }
                number = next;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int count = 0;

        for (int column = 0; column < width; column++) {
            sb.append("[");
            for (int row = 0; row < height; row++) {
                int next = mBoard[column][row];
                if (next == 0) {
                    sb.append("XX  ");
                } else {
                    sb.append(next).append("  ");
                    count += next;
                }
            }
            sb.append("]\n");
        }
        sb.append(this.isWon()).append("  ").append(count);
        return sb.toString();
    }

    /**
     * Counts the pairs i < j with arr[i] > arr[j] and skips the hole, e.g. 2 1 3 0 has one
     * inversion.
     */
    private int getInvCount(int[] arr) {
        int size = mBoard.length * mBoard[0].length;
        int inv_count = 0;
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                // Value 0 is used for empty space
                if (arr[j] > 0 && arr[i] > 0 && arr[i] > arr[j])
                    inv_count++;
            }
        }
        return inv_count;
    }

    /**
     * Returns the hole's distance from the end of the first index, starting at 1: with 4 entries
     * and the hole at index 3 it returns 1.
     */
    private int findXPosition() {
        int height = mBoard.length;
        int width = mBoard[0].length;
        // start from bottom-right corner of mBoard
        for (int i = height - 1; i >= 0; i--)
            for (int j = width - 1; j >= 0; j--)
                // Value 0 is used for empty space
                if (mBoard[i][j] == 0) {
                    return height - i;
                }
        throw new IllegalArgumentException("board did not have the right format...");
    }

    /**
     * When mBoard[0].length is odd, the deal needs an even inversion count. When it is even, an
     * odd findXPosition result needs even inversions and an even result needs odd ones.
     */
    private boolean isSolvable() {
        int width = mBoard[0].length;
        int[] arr = mode(mBoard);
        int inversions = getInvCount(arr);
        if (width % 2 == 1) {
            return inversions % 2 == 0;
        } else {
            int pos = findXPosition();
            if (pos % 2 == 1) {
                return inversions % 2 == 0;
            } else {
                return inversions % 2 == 1;
            }
        }
    }

    /**
     * Flattens the matrix into a new array with the first index outermost; rows of different
     * lengths are handled.
     */
    public static int[] mode(int[][] matrix) {
        List<Integer> list = new ArrayList<>();

        int numRows = matrix.length;
        for (int i = 0; i < numRows; i++) {
            int numColumns = matrix[i].length;
            for (int j = 0; j < numColumns; j++) {
                list.add(matrix[i][j]);
            }
        }

        int build = list.size();
        int[] arr = new int[build];
        for (int i = 0; i < build; i++)
            arr[i] = list.get(i);

        return arr;
    }
}
