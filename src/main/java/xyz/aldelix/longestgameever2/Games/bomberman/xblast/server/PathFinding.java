package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;

/**
 * PathFinding class for common methods such as Dijkstra and A*
 */
public final class PathFinding {
    public static Map<Cell, Path> DIJKSTRA_GRAPH;
    public static Map<Cell, Path> DIJKSTRA_GRAPH_NO_BLAST;

    /**
     * Random instance
     */
    private static final Random RANDOM = new Random();

    /**
     * Dijkstra implementation
     *
     * @param target    target Cell
     * @param from      origin Cell
     * @param pos       Map of cell to path
     * @param portals   the portals of the board
     * @return Direction, or Direction.STOP if none;
     */
    public static Direction dijkstra(Cell target, Cell from, Map<Cell, Path> pos, Portal portals) {

        // Breadth-first search over the directions stored in pos, where every step costs one. It
        // returns the first step of a shortest path, through portals included. pos must hold an
        // entry for from and for every cell reached, or getDirections() is called on null.
        if (target.equals(from))
            return Direction.STOP;

        Set<Cell> visited = new HashSet<>();
        // The copy keeps pos's entries in place. However, new Path shuffles the same direction
        // lists in place, so their order in pos changes on every call.
        Map<Cell, Path> adj = new HashMap<>(pos);
        List<Cell> queue = new LinkedList<>();

        // The start gets a null parent cell, which ends any backtrack.
        adj.put(from, new Path(adj.get(from).getDirections(), null, Direction.STOP));
        queue.add(from);
        visited.add(from);
        int before = 0;

        boolean found = false;

        while (!queue.isEmpty() && !found) {

            Cell tmp = queue.get(0);

            // Neighbours
            for (Direction d : adj.get(queue.get(0)).mDirections) {

                Cell tmp2 = queue.get(0).neighbor(d, portals);

                // A cell is marked when it is queued, so it is queued once and keeps the first
                // parent found, which lies on a shortest path.
                if (!visited.contains(tmp2)) { // if doesn't contains
                    visited.add(tmp2);

                    // The search stops after the rest of this cell's neighbours are handled.
                    if (tmp2.equals(target)) {
                        found = true;
                    }

                    queue.add(tmp2);
                    adj.put(tmp2, new Path(adj.get(tmp2).getDirections(), tmp, d));
                }
            }
            queue.remove(0);
        }

        // This walks parent links back from the target until the parent is from. For from→B→C, C
        // leads to B, B's parent is from, and B's direction is returned.
        while (found) {

            Cell cell = adj.get(target).getCell();

            if (cell == null || cell.equals(from)) {
                return adj.get(target).getDir();
            }

            Log.d("looping", "normal "+before);

            before++;

            target = cell;
        }

        // An unreachable target gives STOP.
        return Direction.STOP;
    }

    /**
     * Dijkstra implementation
     * Go to the closest cell
     *
     * @param target    target Cell
     * @param distance  maximum number of cells explored
     * @param from      origin Cell
     * @param pos       Map of cell to path
     * @param portals   the portals of the board
     * @return Direction, or Direction.STOP if none;
     */
    public static Direction dijkstraGoClosest(Cell target, int distance, Cell from, Map<Cell, Path> pos, Portal portals) {

        // This is the same search, but max counts expanded cells rather than path length. A
        // distance of 1 expands only from.
        Set<Cell> visited = new HashSet<>();
        Map<Cell, Path> adj = new HashMap<>(pos);
        List<Cell> queue = new LinkedList<>();

        adj.put(from, new Path(adj.get(from).getDirections(), null, Direction.STOP));
        queue.add(from);
        visited.add(from);
        int before = 0;

        boolean found = false;
        int max = 0;

        while (!queue.isEmpty() && !found && distance>max) {

            Cell tmp = queue.get(0);

            // Neighbours
            for (Direction d : adj.get(queue.get(0)).mDirections) {

                Cell tmp2 = queue.get(0).neighbor(d, portals);

                if (!visited.contains(tmp2)) { // if doesn't contains

                    visited.add(tmp2);

                    if (tmp2.equals(target)) {
                        found = true;
                    }

                    queue.add(tmp2);
                    adj.put(tmp2, new Path(adj.get(tmp2).getDirections(), tmp, d));
                }
            }
            queue.remove(0);

            max++;
        }

        // The visited cell with the smallest distanceTo(target) is chosen. Ties go to whichever
        // comes first in HashSet iteration, which has no set order.
        Cell good = from;
        int goodDist = Integer.MAX_VALUE;
        for (Cell c : visited) {
            int goodDist2 = c.distanceTo(target);

            if (goodDist2 < goodDist) {
                good = c;
                goodDist = goodDist2;
            }
        }
        // If no visited cell is closer than from, the player stays.
        if (good.equals(from)) {
            return Direction.STOP;
        }

        //backtrace
        Direction d = Direction.STOP;
        // This backtracks as in dijkstra to find the first step towards good.
        while (true) {

            Cell cell = adj.get(good).getCell();

            if (cell == null || cell.equals(from)) {
                d = adj.get(good).getDir();
                break;
            }

            Log.d("looping", "Closest "+before);

            before++;

            good = cell;
        }

        return d;
    }

    /**
     * A* implementation
     * Go to the closest cell
     *
     * @param blastsToAvoid the cells which are imminent to explode
     * @param bombs     the cells where a bomb has been set
     * @param board     The current state of the board
     * @param from      origin Cell
     * @param target    target Cell
     * @param distance  maximum search depth
     * @param portals   the portals of the board
     * @return Direction, or Direction.STOP if none;
     */
    public static Direction AStarGoClosest(Set<Cell> blastsToAvoid, Set<Cell> bombs, Board board, Cell from, Cell target, int distance, Portal portals) {

        // A non-positive budget or already being at the target gives STOP.
        if (distance<=0 || from.equals(target)) {
            return Direction.STOP;
        }

        Set<Cell> visited = new HashSet<>();
        visited.add(from);
        // Entries hold (estimate, ((cell, steps left), first direction)) and are polled lowest
        // estimate first.
        PriorityQueue<Pair<Integer, Pair<Pair<Cell, Integer>, Direction>>> pq = new PriorityQueue<Pair<Integer, Pair<Pair<Cell, Integer>, Direction>>>(1, new Comparator<Pair<Integer, Pair<Pair<Cell, Integer>,Direction>>>() {
            @Override
            public int compare(Pair<Integer, Pair<Pair<Cell, Integer>,Direction>> o, Pair<Integer, Pair<Pair<Cell, Integer>,Direction>> t1) {
                return o.first - t1.first;
            }
        });
        // minDist starts at from's own distance, so only strictly closer cells set dir. If none is
        // found, STOP is returned.
        int minDist = target.distanceTo(from);
        Direction dir = Direction.STOP;

        // init first row
        int remaining = distance - 1;
        // The first ring spends one step of the budget. Each entry keeps the direction taken from
        // from, and that direction is what is returned.
        for (int i = 0; i < 4; i++) {
            Direction d = Direction.VALUES[i];
            Cell n = from.neighbor(d, portals);

            // is it a valid cell ?
            if (!visited.contains(n) && AIBoss.isCellFreeBlast(n, blastsToAvoid, bombs, board)) {
                int dist = target.distanceTo(n);

                // the target has been found
                if (dist == 0) {
                    // A neighbour on the target returns at once.
                    return d;
                }

                if (dist < minDist) {
                    minDist = dist;
                    dir = d;
                }

                // is it valid to add it to the queue ?
                if (remaining > 0) {
                    // A cell is marked only while budget remains, so one reached on its last step
                    // is scored but can be reached again. The estimate val = dist - remaining is
                    // the best distance still reachable from there: dist 5 with 3 steps left gives
                    // 2. The cell is queued only if that estimate beats minDist.
                    visited.add(n);

                    // the estimated distance of the current cell
                    int val = dist - remaining;

                    // if it is lower than the dist, add it
                    if (val < minDist) {
                        pq.add(new Pair<>(val, new Pair<>(new Pair<>(n, remaining), d)));
                    }
                }

            }
        }

        while (!pq.isEmpty()) {

            Pair<Integer, Pair<Pair<Cell, Integer>, Direction>> pair = pq.remove();

            // The queue is ordered by estimate, so once the smallest one cannot beat minDist, none
            // can.
            if (pair.first >= minDist) {// no need to continue
                break;
            }

            // The first step taken from from is carried down unchanged.
            Direction d = pair.second.second;
            Cell posi = pair.second.first.first;
            // Neighbours of this cell get one step less than it had.
            remaining = pair.second.first.second - 1;

            for (int i = 0; i < 4; i++) {
                Cell n = posi.neighbor(Direction.VALUES[i], portals);

                // is it a valid cell ?
                if (!visited.contains(n) && AIBoss.isCellFreeBlast(n, blastsToAvoid, bombs, board)) {
                    int dist = target.distanceTo(n);

                    // the target has been found
                    if (dist == 0) {
                        return d;
                    }

                    if (dist < minDist) {
                        minDist = dist;
                        dir = d;
                    }

                    // is it valid to add it to the queue ?
                    if (remaining > 0) {
                        visited.add(n);

                        // the estimated distance of the current cell
                        int val = dist - remaining;

                        // if it is lower than the dist, add it
                        if (val < minDist) {
                            pq.add(new Pair<>(val, new Pair<>(new Pair<>(n, remaining), d)));
                        }
                    }

                }
            }
        }

        // dir
        return dir;
    }

    /**
     * Dijkstra implementation of the avoid blast method
     *
     * @param noAccessCells     the cells where a bomb has been set
     * @param blasts    the cells which are imminent to explode
     * @param board     The current state of the board
     * @param from      origin Cell
     * @param portals   the portals of the board
     * @return Direction, or Direction.STOP if none;
     */
    public static Direction dijkstraAvoidBlast(Set<Cell> noAccessCells, Set<Cell> blasts, Board board, Cell from, Portal portals) {

        // obviously, it is safe, lol.
        if (AIBoss.isCellFreeBlast(from, blasts, noAccessCells, board)) {
            // If from already passes the full check, blasts included, the player stays.
            return Direction.STOP;
        }

        Set<Cell> visited = new HashSet<>();
        visited.add(from);
        LinkedList<Pair<Cell, Direction>> queue = new LinkedList<>();

        // init, starting from a random direction
        int start, cur;
        // A random start direction breaks ties among the first steps. The do-while visits all four
        // once: start 2 gives 2, 3, 0, 1.
        cur = start = new Random().nextInt(4);
        do {

            Direction d = Direction.VALUES[cur];
            Cell n = from.neighbor(d, portals);

            // dont board a visited cell
            if (!visited.contains(n)) {

                // is it interesting ?
                if (AIBoss.isCellFreeBlast(n, blasts, noAccessCells, board)) {
                    // The first neighbour passing the full check is returned at once.
                    return d;
                }

                visited.add(n);
                // A cell that fails the full check is still crossed if it passes the
                // three-argument check.
                if (AIBoss.isCellFreeBlast(n, noAccessCells, board)) {
                    queue.addLast(new Pair<>(n, d));
                }
            }

            // loop
            cur++;
            cur %= 4;
        } while (cur != start);

        // while convinient, search for a path
        while (!queue.isEmpty()) {
            // The queue is FIFO, so the first cell to pass the full check is at the fewest steps.
            // Its first direction is returned.
            Pair<Cell, Direction> pair = queue.pollFirst();

            Cell c = pair.first;

            // is it interesting ?
            if (AIBoss.isCellFreeBlast(c, blasts, noAccessCells, board)) {
                return pair.second;
            }

            // neighbours
            for (int i = 0; i < 4; i++) {
                Direction d = Direction.VALUES[i];
                Cell n = c.neighbor(d, portals);

                // dont board a visited cell
                if (visited.contains(n)) {
                    continue;
                }
                visited.add(n);

                if (AIBoss.isCellFreeBlast(n, noAccessCells, board)) {
                    queue.addLast(new Pair<>(n, pair.second));
                }
            }
        }

        // When no cell passing the full check is reachable, the result is STOP.
        return Direction.STOP;
    }

    /**
     * With probability factor, the player turns left or right of dir; otherwise dir is kept. A
     * factor of 0 or less never turns. When both sides are open and neither is the way back (the
     * opposite of lastWalkDir), the choice is 50/50. The way back is taken only when it is the
     * only side open. path must hold an entry for cell.
     */
    public static Direction randomiseDir(Cell cell, Map<Cell, Path>path, Direction dir, Direction lastWalkDir, double factor) {
        Direction d;
        double a = RANDOM.nextDouble();

        if (a < factor) {
            Set<Direction> neighbours = new HashSet<>(path.get(cell).getDirections());
            Direction next = lastWalkDir.opposite();

            Log.d("prop1", (next != dir.left() && neighbours.contains(dir.left())
                    && next != dir.right() && neighbours.contains(dir.right()))+"");
            Log.d("prop2", (neighbours.contains(dir.left()) && (next == dir.right() || !neighbours.contains(dir.right())))+"");
            Log.d("prop3", ((next == dir.left() || !neighbours.contains(dir.left())) && neighbours.contains(dir.right()))+"");

            if (next != dir.left() && neighbours.contains(dir.left())
                    && next != dir.right() && neighbours.contains(dir.right())) {
                if (RANDOM.nextDouble() < .5) {
                    d = dir.left();
                } else {
                    d = dir.right();
                }
            } else if (neighbours.contains(dir.left())
                    && (next != dir.left() || !neighbours.contains(dir.right()))) {
                d = dir.left();
            } else if ((next != dir.right() || !neighbours.contains(dir.left()))
                    && neighbours.contains(dir.right())) {
                d = dir.right();
            } else {
                d = dir;
            }
        } else {
            d = dir;
        }


        return d;
    }

    /**
     * The path, an internal representation of the path.
     * It's like a cons-list
     */
    public final static class Path {
        /**
         * A parent link: mCell and mDir give the previous cell and the step taken from it, and a
         * null mCell marks the start.
         */
        private final Cell mCell;
        private final List<Direction> mDirections;
        private final Direction mDir;

        /**
         * Constructor of a Path
         *
         * @param d      the directions available from the cell, shuffled
         * @param cell   the cell it comes from
         * @param parent the direction taken from the previous cell
         */
        public Path(List<Direction> d, Cell cell, Direction parent) {

            // A null list becomes an empty one, so getDirections() never returns null.
            if (d == null) {
                mDirections = new ArrayList<>();
            } else {
                mDirections = d;
                // The caller's list is shuffled in place and kept as is. This varies which of
                // several equal-length paths the searches return.
                Collections.shuffle(d);
            }
            mCell = cell;
            mDir = parent;
        }

        /**
         * return the parent Direction
         *
         * @return the parent Direction
         */
        public Direction getDir() {
            return mDir;
        }

        /**
         * return the list of Direction
         *
         * @return the list of Direction
         */
        public List<Direction> getDirections() {
            return mDirections;
        }

        /**
         * return the Cell of this path
         *
         * @return the Cell of this path
         */
        public Cell getCell() {
            return mCell;
        }
    }
}
