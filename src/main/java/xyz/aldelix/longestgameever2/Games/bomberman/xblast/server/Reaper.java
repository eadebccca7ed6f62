/*
 * Runs a boss that hunts player 1. Its attack sequence holds NOTHING for a wait, then ATK1; on
 * ATK1 a breadth-first search from the boss cell gives each cell a distance and predecessor, and
 * walking back from player 1's cell finds the boss's next step. If that step is the player's cell,
 * player 1 starts losing a life and the boss jumps to (13, 6); otherwise it moves one cell. Each
 * call returns a new GameState holding a new Reaper, with attack and image sequences advanced
 * together; gotHit makes it DEAD and startGame builds the first state.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.BossElements;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;

public final class Reaper extends Boss {

    /**
     * Ticks between attacks: SPEED_MIN is the longest wait, used while all protections remain, and
     * SPEED_MAX the shortest.
     */
    private final static int SPEED_MIN = 30;
    private final static int SPEED_MAX = 18;
    /**
     * Image shown between the two fades and whenever the image sequence is empty.
     */
    private final static int IMAGES_NUMBER = 3;
    /**
     * Number of ticks each fade at the start and end of a wait lasts.
     */
    private final static int FADE_TIME = 5;

    /**
     * Kept as float so the ratio of remaining to initial protections in attack is a float
     * division.
     */
    private final float mInitialProtections;
    private final int mMinSpeed, mMaxSpeed;

    public Reaper(Cell position,
                  List<Protection> protections,
                  State state,
                  int deadTicks,
                  Sq<Attack> attacks,
                  Sq<Integer> images,
                  int minSpeed,
                  int maxSpeed){
        // Takes the current number of protections as the initial count; gotHit uses this
        // constructor, so a dead Reaper's count is its protections at death.
        this(position, protections, state, deadTicks, attacks, images, minSpeed, maxSpeed, protections.size());
    }

    private Reaper(Cell position,
                   List<Protection> protections,
                   State state,
                   int deadTicks,
                   Sq<Attack> attacks,
                   Sq<Integer> images,
                   int minSpeed,
                   int maxSpeed,
                   float initialProtections){
        super(position, protections, state, deadTicks, attacks, images);

        // Carried over from the first Reaper. attack divides the protections passed to it by
        // this count.
        mInitialProtections = initialProtections;
        mMinSpeed = minSpeed;
        mMaxSpeed = maxSpeed;
    }

    @Override
    public int getImage() {
        return mImages.isEmpty()?IMAGES_NUMBER:mImages.head();
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public List<Protection> getProtections() {
        return mProtections;
    }

    @Override
    public Cell getPosition() {
        return mPosition;
    }

    @Override
    public Sq<Attack> getAttacks() {
        return mAttacks;
    }

    @Override
    public int getDeadTicks() {
        return mDeadTicks;
    }

    @Override
    public GameState attack(int ticks,
                            Board board,
                            List<Player> players,
                            List<Bomb> bombs,
                            List<Bomb> nucBombs,
                            List<Sq<Sq<Cell>>> blastsBombs,
                            List<Sq<Sq<Cell>>> blastsNuc,
                            List<Sq<Sq<Cell>>> blastsBoss,
                            List<Sq<Cell>> blastedCellsBombs,
                            List<Sq<Cell>> blastedCellsNuc,
                            List<Sq<Cell>> blastedCellsBoss,
                            Portal portal,
                            List<Protection> protections,
                            boolean gameOver,
                            int currentLevel,
                            int numberOfPlayers,
                            int totalLevels){

        // Only ATK1 acts; any other head, such as NOTHING, leaves the boss in place and advances
        // both sequences by one.
        switch(mAttacks.head()){
            case ATK1:
                // Finds PLAYER_1's index in the list; if it is missing, the index equals the list
                // size and players.get throws IndexOutOfBoundsException.
                int player = 0;
                for (Player player1 : players) {
                    if (player1.id() == PlayerID.PLAYER_1) {
                        break;
                    }
                    player++;
                }
                Cell playerPosition = players.get(player).position().containingCell();
                Map<Cell, Path> distance = createPath(board, portal, playerPosition);
                // Records whether the search has already been rerun with an empty Portal.
                boolean b = false;
                Cell cell = playerPosition;
                // Walk back from the player towards the boss; retry without portals if no path exists
                while(!((distance.get(cell).getCell()!=null) && distance.get(cell).getCell().equals(mPosition))){
                    Cell c = distance.get(cell).getCell();
                    if(c == null && !b) {
                        // The player's cell was not reached, so the search is rerun once with an
                        // empty Portal and the walk restarts from the player.
                        distance = createPath(board, new Portal(), playerPosition);
                        cell = playerPosition;
                        b = true;
                    }else if(c==null){
                        cell = playerPosition;
                        break;
                    }else {
                        cell = c;
                    }
                }
                // With 30 and 18, the wait is 18 + 12 × remaining/initial: all protections give
                // 30, a third gives 22 and none give 18. The cast truncates.
                int speed = mMaxSpeed + (int)((mMinSpeed - mMaxSpeed)*(((float)protections.size())/mInitialProtections));
                // The first step from the boss is the player's own cell, so the player is adjacent
                // and is caught.
                if (cell.equals(playerPosition)) {
                    Player players2[] = new Player[4];
                    // Rebuilds player 1 with statesForNextLife and the passed portal, keeping its
                    // positions, bomb count, range and nuclear bombs; the outer Player copies the
                    // inner one's two sequences, so both hold the same values.
                    players2[0] = new Player(PlayerID.PLAYER_1, new Player(PlayerID.PLAYER_1, players.get(player).statesForNextLife(),players.get(player).directedPositions(), players.get(player).maxBombs(),players.get(player).bombRange(),players.get(player).nucBombs(),portal).lifeStates(),new Player(PlayerID.PLAYER_1, players.get(player).statesForNextLife(),players.get(player).directedPositions(), players.get(player).maxBombs(),players.get(player).bombRange(),players.get(player).nucBombs(),portal).directedPositions(), players.get(player).maxBombs(),players.get(player).bombRange(),players.get(player).nucBombs(),portal);
                    // The other slots are filled by rotating from player 1's index modulo 4, so
                    // the list must hold four players; player 1 ends at index 0 and the others
                    // keep their cyclic order.
                    players2[1] = players.get((player + 1)%4);
                    players2[2] = players.get((player + 2)%4);
                    players2[3] = players.get((player + 3)%4);
                    // Arrays.asList gives a fixed-size list backed by the array.
                    List<Player> updatedPlayers = Arrays.asList(players2);
                    // After a catch the boss restarts at (13, 6). The next ATK1 comes speed ticks
                    // after the rest of the attack sequence, and nextImages(speed) has the same
                    // length, so images stay in step; for speed 18 they are 8, 7, 6, 5, 4, eight
                    // 3s, then 3, 4, 5, 6, 7.
                    return new GameState(ticks,
                            board,
                            updatedPlayers,
                            bombs,
                            nucBombs,
                            blastsBombs,
                            blastsNuc,
                            blastsBoss,
                            blastedCellsBombs,
                            blastedCellsNuc,
                            blastedCellsBoss,
                            portal,
                            new Reaper(
                                    new Cell(13, 6),
                                    protections,
                                    State.INVULNERABLE,
                                    mDeadTicks,
                                    mAttacks.tail().concat(Sq.repeat(speed-1, Attack.NOTHING).concat(Sq.repeat(1, Attack.ATK1))),
                                    mImages.tail().concat(nextImages(speed)),
                                    mMinSpeed,
                                    mMaxSpeed,
                                    mInitialProtections),
                            currentLevel,
                            numberOfPlayers,
                            totalLevels);
                } else {
                    // Not caught: the boss moves to the first cell of the path and schedules its
                    // next ATK1 the same way.
                    return new GameState(ticks,
                            board,
                            players,
                            bombs,
                            nucBombs,
                            blastsBombs,
                            blastsNuc,
                            blastsBoss,
                            blastedCellsBombs,
                            blastedCellsNuc,
                            blastedCellsBoss,
                            portal,
                            new Reaper(
                                    cell,
                                    protections,
                                    Boss.State.INVULNERABLE,
                                    mDeadTicks,
                                    mAttacks.tail().concat(Sq.repeat(speed-1, Boss.Attack.NOTHING).concat(Sq.repeat(1, Boss.Attack.ATK1))),
                                    mImages.tail().concat(nextImages(speed)),
                                    mMinSpeed,
                                    mMaxSpeed,
                                    mInitialProtections),
                            currentLevel,
                            numberOfPlayers,
                            totalLevels);
                }
            default:
                // Keeps the position and drops one element from each sequence, so one NOTHING is
                // used up per tick.
                return new GameState(ticks,
                        board,
                        players,
                        bombs,
                        nucBombs,
                        blastsBombs,
                        blastsNuc,
                        blastsBoss,
                        blastedCellsBombs,
                        blastedCellsNuc,
                        blastedCellsBoss,
                        portal,
                        new Reaper(
                                mPosition,
                                protections,
                                State.INVULNERABLE,
                                mDeadTicks,
                                mAttacks.tail(),
                                mImages.tail(),
                                mMinSpeed,
                                mMaxSpeed,
                                mInitialProtections),
                        currentLevel,
                        numberOfPlayers,
                        totalLevels);
        }
    }

    // Breadth-first search from the boss position; each Path stores the distance and the previous cell
    private Map<Cell, Path> createPath(Board board, Portal portal, Cell playerPosition) {
        // Maps every cell that is not an indestructible wall to a Path; wall cells get no entry.
        Map<Cell, Path> distance = new HashMap<>();
        for (Cell cell : Cell.ROW_MAJOR_ORDER) {
            if(board.blockAt(cell) == Block.INDESTRUCTIBLE_WALL){
                continue;
            }
            List<Direction> directions = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                // Keeps only directions whose neighbor, found with the portal, is not an
                // indestructible wall.
                if(board.blockAt(cell.neighbor(Direction.values()[i], portal)) != Block.INDESTRUCTIBLE_WALL) {
                    directions.add(Direction.values()[i]);
                }
            }
            distance.put(cell, new Path(directions, Integer.MAX_VALUE, null));
        }
        ArrayList<Cell> toProcess = new ArrayList<>();
        // The boss cell is the source at distance 0 and keeps its open directions.
        distance.put(mPosition, new Path(distance.get(mPosition).getDirections(), 0, null));
        // The player's cell gets no directions, so the search can reach it but never passes
        // through it, and no path runs beyond the player.
        distance.put(playerPosition, new Path(Collections.<Direction>emptyList(), Integer.MAX_VALUE, null));

        toProcess.add(mPosition);

        // toProcess works as a FIFO queue, taken from the front and added at the back. A neighbor
        // is queued again whenever the route through c is shorter than its stored distance, and c
        // becomes its predecessor.
        while (!toProcess.isEmpty()) {
            Cell c = toProcess.get(0);
            for (Direction d : distance.get(toProcess.get(0)).mDirections) {
                Cell destination = toProcess.get(0).neighbor(d, portal);
                if(distance.get(destination).getValue() > distance.get(c).getValue() + 1){
                    toProcess.add(destination);
                    distance.put(destination, new Path(distance.get(destination).getDirections(), distance.get(c).getValue() + 1, c));
                }
            }
            toProcess.remove(0);
        }
        return distance;
    }

    /**
     * Search record for one cell: its open directions, its distance from the boss
     * (Integer.MAX_VALUE when unreached) and its predecessor (null for the boss and for unreached
     * cells).
     */
    public final class Path {

        private final int mValue;
        private final List<Direction> mDirections;
        private final Cell mCell;

        public Path(List<Direction> directions, int value, Cell c){
            mValue = value;
            mDirections = directions;
            mCell = c;
        }

        public int getValue() {
            return mValue;
        }

        public List<Direction> getDirections() {
            return mDirections;
        }

        public Cell getCell(){
            return mCell;
        }
    }

    @Override
    public boolean isDead() {
        return mState == Boss.State.DEAD;
    }

    @Override
    public GameState gotHit(int ticks,
                        Board board,
                        List<Player> players,
                        List<Bomb> bombs,
                        List<Bomb> nucBombs,
                        List<Sq<Sq<Cell>>> blastsBombs,
                        List<Sq<Sq<Cell>>> blastsNuc,
                        List<Sq<Sq<Cell>>> blastsBoss,
                        List<Sq<Cell>> blastedCellsBombs,
                        List<Sq<Cell>> blastedCellsNuc,
                        List<Sq<Cell>> blastedCellsBoss,
                        List<Protection> protections,
                        Portal portal,
                        int currentLevel,
                        int numberOfPlayers,
                        int totalLevels){

        // Whatever the current state, a hit gives a DEAD Reaper at the same position with both
        // sequences advanced by one; this method takes protections before portal, unlike attack.
        return new GameState(ticks,
                board,
                players,
                bombs,
                nucBombs,
                blastsBombs,
                blastsNuc,
                blastsBoss,
                blastedCellsBombs,
                blastedCellsNuc,
                blastedCellsBoss,
                portal,
                new Reaper(
                    mPosition,
                    protections,
                    State.DEAD,
                    mDeadTicks,
                    mAttacks.tail(),
                    mImages.tail(),
                    mMinSpeed,
                    mMaxSpeed),
                currentLevel,
                numberOfPlayers,
                totalLevels);
    }

    /**
     * Builds speed images: a fade of FADE_TIME images counting down from 8, then speed - 10 copies
     * of IMAGES_NUMBER, then a fade counting up from 3. For speed 30 that is 8 to 4, twenty 3s,
     * then 3 to 7.
     */
    private static Sq<Integer> nextImages(int speed){
        Sq<Integer> imagesPattern1 = Sq.empty();
        Sq<Integer> imagesPattern2 = Sq.empty();
        for(int i = 0; i < FADE_TIME; i++){
            imagesPattern1 = imagesPattern1.concat(Sq.repeat(1, 8 - i));
            imagesPattern2 = imagesPattern2.concat(Sq.repeat(1, 3 + i));
        }
        return imagesPattern1.concat(Sq.repeat(speed - 2*FADE_TIME, IMAGES_NUMBER).concat(imagesPattern2));
    }

    public static GameState startGame(int consecutiveWins,
                                  int lives,
                                  BossElements bossElements,
                                  int numberOfPlayers,
                                  int totalLevels){
        // Uses the default waits of 30 and 18 ticks.
        return startGame(consecutiveWins, lives, bossElements, numberOfPlayers, totalLevels, SPEED_MIN, SPEED_MAX);
    }

    public static GameState startGame(int consecutiveWins,
                                  int lives,
                                  BossElements bossElements,
                                  int numberOfPlayers,
                                  int totalLevels,
                                  int minSpeed,
                                  int maxSpeed){

        // The first ATK1 comes on tick minSpeed, after minSpeed - 1 NOTHING ticks, with images of
        // matching length.
        Sq<Attack> attacks = Sq.repeat(minSpeed - 1, Attack.NOTHING).concat(Sq.repeat(1, Attack.ATK1));
        Sq<Integer> images = nextImages(minSpeed);


        Cell bossPosition = bossElements.getBossPosition();
        // Player 1 starts at the level's player cell with the given lives, one bomb and range 2.
        List<Player> boardPlayers = BossElements.makePlayerList(new Player(PlayerID.PLAYER_1, lives, bossElements.getPlayerPosition(),1,2));
        // The boss starts REBORN with zero dead ticks at the level's boss cell, holding the
        // level's protections.
        return new GameState(bossElements.getBoard(),
                boardPlayers,
                new Reaper(
                        bossPosition,
                        bossElements.getProtections(),
                        Boss.State.REBORN,
                        0,
                        attacks,
                        images,
                        minSpeed,
                        maxSpeed),
                        consecutiveWins,
                        numberOfPlayers,
                        totalLevels);
    }

}
