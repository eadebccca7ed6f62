/*
 * Holds one immutable snapshot of a bomberman-style round and derives the following snapshot, one
 * tick later, from the players' input events. next() first advances the ordinary, nuclear and boss
 * blasts and turns their head cells into blasted-cell sets. It then builds the next board from
 * these sets, ages the bombs and explosions, and sets off any bomb a blast reaches. When option
 * bit 0x2 is set it handles portals, and it finally moves the players and updates their lives,
 * bonuses and nuclear bomb counts. With a Boss present, the resulting state comes from the Boss's
 * attack or gotHit methods once its protections are updated.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.ArgumentChecker;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Lists;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.SubCell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Ticks;
import xyz.aldelix.longestgameever2.home.Pair;

/**
 * Each list is copied into an unmodifiable list at construction, so a built state cannot be
 * changed through these fields; exactly four players are required.
 */
public class GameState {

    /**
     * Sub-cell distance from a cell's centre used in nextPlayers: a player on a bombed cell at
     * exactly this distance is held if his next step would bring him closer to the centre, so he
     * can walk away from the bomb but not back onto it.
     */
    private static final int BOMB_RADIUS = 6;
    /**
     * Every ordering of PlayerID.values(); next() picks one by tick modulo their count, so the
     * order in which players claim bonuses, bomb cells and portals cycles as ticks go by.
     */
    private static final List<List<PlayerID>> PLAYERS_PERMUTATIONS =
            Lists.permutations(Arrays.asList(PlayerID.values()));
    /**
     * Shared and unseeded, so which block a crumbled wall leaves behind differs from run to run.
     */
    private static final Random RANDOM = new Random();

    /**
     * Number of ticks elapsed since the initial state, which has 0.
     */
    private final int mTicks;
    private final Board mBoard;
    private final List<Player> mPlayers;
    private final List<Bomb> mBombs;
    private final List<Bomb> mNucBombs;

    /**
     * Each explosion is a sequence of blast particles; every tick its head becomes a new particle
     * in mBlasts and its tail is kept for the next tick.
     */
    private final List<Sq<Sq<Cell>>> mExplosions;
    private final List<Sq<Sq<Cell>>> mNucExplosions;
    private final List<Sq<Cell>> mNucBlasts;
    private final List<Sq<Sq<Cell>>> mBossExplosions;
    private final List<Sq<Cell>> mBossBlasts;

    /**
     * Each blast particle is a sequence of cells whose head is the cell it occupies in this tick.
     */
    private final List<Sq<Cell>> mBlasts;
    /**
     * Stored as given, unlike the lists, which are copied.
     */
    private final Portal mPortal;
    private final Boss mBoss;
    /**
     * Bit 0x1 lets crumbled walls yield nuclear bonuses; bit 0x2 enables portals in next().
     */
    private final int mOptions;
    /**
     * Milliseconds per tick, as used by remainingTime to get seconds.
     */
    private final int mTicksDuration;
    /**
     * Tick limit of the round; 0 means no limit.
     */
    private final int mTotalTicks;

    public GameState(int ticks, Board board, 
                     List<Player> players, 
                     List<Bomb> bombs, 
                     List<Bomb> nucBombs, 
                     List<Sq<Sq<Cell>>> explosions,
                     List<Sq<Sq<Cell>>> nuclearExplosions,
                     List<Sq<Sq<Cell>>> bossExplosions,
                     List<Sq<Cell>> blasts,
                     List<Sq<Cell>> nucBlasts,
                     List<Sq<Cell>> bossBlasts,
            Portal sq, Boss boss, int mOptions, int mTicksDuration, int mTotalTicks) {
        if (players.size() != 4)
            throw new IllegalArgumentException("The Number of players in the game have to be 4. Actual: " + players.size());
        // Fails on a negative tick count or a null board before any list is copied.
        mTicks = ArgumentChecker.requireNonNegative(ticks);
        mBoard = ArgumentChecker.requireNonNull(board);
        mPlayers = Collections.unmodifiableList(new ArrayList<>(players));
        mBombs = Collections.unmodifiableList(new ArrayList<>(bombs));
        mNucBombs = Collections.unmodifiableList(new ArrayList<>(nucBombs));
        mExplosions = Collections.unmodifiableList(new ArrayList<>(explosions));
        mNucExplosions = Collections.unmodifiableList(new ArrayList<>(nuclearExplosions));
        mNucBlasts = Collections.unmodifiableList(new ArrayList<>(nucBlasts));
        mBossExplosions = Collections.unmodifiableList(new ArrayList<>(bossExplosions));
        mBossBlasts = Collections.unmodifiableList(new ArrayList<>(bossBlasts));
        mBlasts = Collections.unmodifiableList(new ArrayList<>(blasts));
        mPortal = sq;
        mBoss = boss;
        this.mOptions = mOptions;
        this.mTicksDuration = mTicksDuration;
        this.mTotalTicks = mTotalTicks;
    }

    /**
     * Initial state: tick 0, no bombs, explosions or blasts, and a fresh Portal.
     */
    public GameState(Board board, 
                     List<Player> players, Boss boss, int mOptions, int mTicksDuration, int mTotalTicks) {
        this(0, board, players, Collections.<Bomb>emptyList(), Collections.<Bomb>emptyList(),
                Collections.<Sq<Sq<Cell>>>emptyList(), 
                    Collections.<Sq<Sq<Cell>>>emptyList(), 
                    Collections.<Sq<Sq<Cell>>>emptyList(),
                    Collections.<Sq<Cell>>emptyList(),
                    Collections.<Sq<Cell>>emptyList(),
                    Collections.<Sq<Cell>>emptyList(),
                    new Portal(),
                    boss, mOptions, mTicksDuration, mTotalTicks);
    }

    public int ticks() {
        return mTicks;
    }

    /**
     * Lost when PLAYER_1 has no lives left, or when a time limit exists and has run out; the -1.0
     * check keeps unlimited rounds from ever ending this way.
     */
    public boolean isGameLost() {
        boolean player1Lost = false;
        for (Player p : mPlayers) {
            if (p.id() == PlayerID.PLAYER_1) {
                if (p.lives() == 0)
                    player1Lost = true;
                break;
            }
        }
        double remainingTime = remainingTime();
        return player1Lost || (remainingTime != -1.0 && remainingTime == 0.0);
    }

    /**
     * Walks the whole remaining path of every ordinary blast particle of the next tick, not only
     * its head, so the set holds every cell these particles can still reach; nuclear and boss
     * blasts are not included.
     */
    public Set<Cell> getSoonBlastedCells() {
        List<Sq<Cell>> nextBlast = nextBlasts(mBlasts, mBoard, mExplosions);
        Set<Cell> list = new HashSet<>();
        Stream.of(nextBlast).forEach(s -> {
            while (!s.isEmpty()) {
                list.add(s.head());
                s = s.tail();
            }
        });
        return list;
    }

    /**
     * With a boss the round is won only by its death; otherwise it is won once every player except
     * PLAYER_1 is either absent or dead, whatever PLAYER_1's own state.
     */
    public boolean isGameWon() {
        if (mBoss != null) {
            return mBoss.getState() == Boss.State.DEAD;
        } else {
            for (Player p : mPlayers) {
                if (p.id() != PlayerID.PLAYER_1) {
                    if (p.lifeState().state() == Player.LifeState.State.ABSENT)
                        continue;
                    if (p.isAlive()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Seconds left, clamped at 0, or -1 when there is no limit; e.g. 1200 total ticks, 200 elapsed
     * and 50 ms per tick give 1000 * 50 / 1000 = 50.0.
     */
    public double remainingTime() {
        return mTotalTicks == 0 ?
                -1 :  Math.max((double)(mTotalTicks - mTicks) * mTicksDuration / 1000.0, 0);
    }
    public Boss getBoss () {
        return mBoss;
    }

    /**
     * NONE both when several players are alive and when nobody is.
     */
    public PlayerID winner() {
        List<Player> alive = alivePlayers();
        return alive.size() != 1 ? PlayerID.NONE : alive.get(0).id();
    }

    public Board board() {
        return mBoard;
    }

    public List<Player> players() {
        return mPlayers;
    }

    /**
     * Builds a new list on each call, in the order of mPlayers.
     */
    public List<Player> alivePlayers() {
        return Stream.of(mPlayers).filter(Player::isAlive).collect(Collectors.toList());
    }

    public int options() {
        return mOptions;
    }

    protected Portal portal() {
        return mPortal;
    }

    /**
     * Nuclear bombs are put after ordinary ones, so on a shared cell the nuclear bomb is the one
     * mapped.
     */
    public Map<Cell, Bomb> bombedCellsType() {
        Map<Cell, Bomb> stringBombMap = bombedCellsType(mBombs);
        stringBombMap.putAll(bombedCellsType(mNucBombs));
        return stringBombMap;
    }

    public Set<Cell> bombedCells() {
        Set<Cell> cells =  Stream.of(mBombs).map(Bomb::position).collect(Collectors.toSet());
        cells.addAll(Stream.of(mNucBombs).map(Bomb::position).collect(Collectors.toSet()));
        return cells;
    }

    protected static Map<Cell, Bomb> bombedCellsType(List<Bomb> bombs) {
        return Stream.of(bombs).collect(Collectors.toMap(Bomb::position, b -> b));
    }
    
    /**
     * Union of the cells under an ordinary, nuclear or boss blast in this tick.
     */
    public Set<Cell> blastedCells() {
        Set<Cell> blasted = blastedCells(mBlasts);
        blasted.addAll(blastedCells(mNucBlasts));
        blasted.addAll(blastedCells(mBossBlasts));
        return blasted;
    }

    /**
     * Takes only each particle's head, i.e. the cell it is on now, not its future path.
     */
    public static Set<Cell> blastedCells (List<Sq<Cell> > blasts) {
        return Stream.of(blasts).map(Sq::head).collect(Collectors.toSet());
    }

    /**
     * Drops at most one bomb per player. The player must be alive, must have asked, must have
     * fewer bombs of this kind than maxBombs and must not be on a portal cell. His cell must not
     * already hold a bomb of this list. The bombs taken into account include those dropped earlier
     * in this same pass, so the first player in the given order wins a shared cell.
     */
    private static List<Bomb> newlyDroppedBombs(List<Player> players, 
                                                Set<PlayerID> bombDropEvents, 
                                                List<Bomb> bombs,
                                                boolean nuclear, Portal portals) {
        List<Bomb> newBombs = new ArrayList<>();
        Set<Cell> bombPosition = new HashSet<>();
        Stream.of(bombs).forEach(b -> bombPosition.add(b.position()));

        Stream.of(players).filter(p -> p.isAlive() &&
                                       bombDropEvents.contains(p.id()) && 
                                       !bombPosition.contains(p.position().containingCell()) &&
                                       Stream.of(bombs).filter(b -> b.ownerId() == p.id()).count() < p.maxBombs() &&
                (portals.getPortal1() == null || !p.position().containingCell().equals(portals.getPortal1())) &&
                (portals.getPortal2() == null || !p.position().containingCell().equals(portals.getPortal2()))
        ).forEach(p -> {
            // A nuclear drop is skipped when the player has no nuclear bombs left.
            if (nuclear && p.nucBombs() != 0) {
                newBombs.add(p.newNucBomb());
            } else if (!nuclear) {
                newBombs.add(p.newBomb());
            }
            // The cell is marked even when a nuclear drop was skipped, which blocks a later
            // player's drop on that cell in this tick.
            bombPosition.add(p.position().containingCell());
        });
        return newBombs;
    }

    public GameState next(Map<PlayerID, Direction> speedChangeEvents,
                          Set<PlayerID> bombDropEvent,
                          Set<PlayerID> nuclearBombDropEvent,
                          Set<PlayerID> portalDroppedEvent) {
        Set<Cell> bonusCell = new HashSet<>();
        Map<PlayerID, Bonus> bonusMap = new HashMap<>();
        List<List<PlayerID> > permu = PLAYERS_PERMUTATIONS;
        // The permutation for this tick decides the order in which players are processed below.
        List<PlayerID> sorted  = permu.get(mTicks % permu.size());
        List<Player> sortedPlayers = new ArrayList<>(mPlayers);
        Collections.sort(sortedPlayers , (o1, o2) -> {
            return Integer.compare(sorted.indexOf(o1.id()), sorted.indexOf(o2.id()));
        });
        // Blasts are advanced against the current board and explosions, before the board itself is
        // advanced.
        List<Sq<Cell> > nextBlast = nextBlasts(mBlasts, mBoard, mExplosions);
        Set<Cell> blasted = blastedCells(nextBlast);
        List<Sq<Cell>> nextNuclearBlasts = nextNucBlasts(mNucBlasts, mNucExplosions);
        Set<Cell> nuclearBlasted = blastedCells(nextNuclearBlasts);
        List<Sq<Cell>> nextBossBlasts = nextBossBlasts(mBossBlasts, mBoard, mBossExplosions);
        Set<Cell> bossBombExplosion = blastedCells(nextBossBlasts);
        // Process Bonus
        Stream.of(sortedPlayers).filter(p -> p.isAlive() &&
                                             p.position().isCentral() &&
                mBoard.blockAt(p.position().containingCell()).isBonus()  &&
                !bonusCell.contains(p.position().containingCell())).forEach(p -> {
            // Only a centred, living player claims a bonus; the first one in tick order takes it,
            // and bonusCell keeps a second player on the same cell from getting it too.
            bonusCell.add(p.position().containingCell());
            bonusMap.put(p.id(),
                    mBoard.blockAt(p.position().containingCell()).associatedBonus());
        });


        // Claimed bonus cells become free and blasted walls and bonuses start to change; each
        // blast kind is passed separately because they affect blocks differently.
        Board board = nextBoard(mBoard, bonusCell, blasted, nuclearBlasted, bossBombExplosion, mOptions);

        // Explosions drop the particle they just emitted, and each bomb whose fuse reached 0 in
        // the current state adds its explosion; nextBombs below leaves such bombs out.
        List<Sq<Sq<Cell> > > nextExplosions = nextExplosions(mExplosions);
        Stream.of(mBombs).filter(b -> b.fuseLength() == 0).forEach(b -> {
            nextExplosions.addAll(b.explosion());
        });
        List<Sq<Sq<Cell>>> nextNucExplosion = nextExplosions(mNucExplosions);

        Stream.of(mNucBombs).filter(b -> b.fuseLength() == 0).forEach(b -> {
            nextNucExplosion.addAll(b.explosion());
        });

        List<Sq<Sq<Cell>>> nextBossBombBlast = nextExplosions(mBossExplosions);

        // New bombs come first and are not aged this tick; surviving bombs are aged by
        // bombForNextState.
        List<Bomb> nextBombs = newlyDroppedBombs(sortedPlayers, bombDropEvent, mBombs, false, mPortal);
        nextBombs.addAll(nextBombs(mBombs, mPortal));
        List<Bomb> nextNucBombs = newlyDroppedBombs(sortedPlayers, nuclearBombDropEvent, mNucBombs, true, mPortal);
        nextNucBombs.addAll(nextBombs(mNucBombs, mPortal));

        List<Bomb> newBombs = new ArrayList<>(nextBombs);
        newBombs.addAll(nextNucBombs);

        // A new or surviving bomb under any blast explodes at once, so blasts chain from bomb to
        // bomb; it leaves its list and its explosion starts emitting next tick.
        Stream.of(newBombs).filter(b ->  blasted.contains(b.position()) ||
                                         nuclearBlasted.contains(b.position()) ||
                                         bossBombExplosion.contains(b.position())).forEach(b -> {
            if (b.isNuclear()) {
                nextNucExplosion.addAll(b.explosion());
                nextNucBombs.remove(b);
            } else {
                nextExplosions.addAll(b.explosion());
                nextBombs.remove(b);
            }
        });

        // Cells holding a bomb after chain explosions; used to stop portals and to hold players
        // near bombs.
        Set<Cell> allBombedCells = new HashSet<>(bombedCellsType(nextBombs).keySet());
        allBombedCells.addAll(bombedCellsType(nextNucBombs).keySet());
        // The blast kinds are merged only now, so the player update treats them alike while
        // nextBoard received them separately.
        blasted.addAll(nuclearBlasted);
        blasted.addAll(bossBombExplosion);

        // Update the portal
        Portal portal = mPortal;
        // Without portals the players keep the order of mPlayers; with portals the list returned
        // follows the tick's permutation order.
        List<Player> newPlayer = mPlayers;
        // Portal handling runs only with option bit 0x2 set.
        if ((mOptions & 0x2) == 0x2) {
            // rules with portal enabled
            Pair<Portal, List<Player>> portalPlayerPair = newlyDroppedPortals(sortedPlayers, portalDroppedEvent, allBombedCells, mPortal);
            portal = portalPlayerPair.getLeft();
            newPlayer = portalPlayerPair.getRight();
        }

        // Without a boss the next state is built directly and keeps a null boss.
        if (mBoss == null) {
        // BUILD CANDIDATE FOR NEXT GAME STATE
            return new
                    GameState(mTicks + 1,
                    board,
                    nextPlayers(newPlayer, 
                                bonusMap,
                                allBombedCells,
                                board,
                                blasted,
                                speedChangeEvents,
                                nextNucBombs, portal, portalDroppedEvent),
                    nextBombs,
                    nextNucBombs,
                    nextExplosions,
                    nextNucExplosion,
                    nextBossBombBlast,
                    nextBlast,
                    nextNuclearBlasts,
                    nextBossBlasts,
                    portal,
                    null,
                            mOptions, mTicksDuration, mTotalTicks);
        } else {
            // Players move before the boss acts, so nextBoss sees their new positions.
            List<Player> players = nextPlayers(newPlayer,
                    bonusMap,
                    allBombedCells,
                    board, 
                    blasted,
                    speedChangeEvents,
                    nextNucBombs, portal,
                            portalDroppedEvent);
            // Hands every updated collection to nextBoss, which builds the next state through the
            // boss.
            return nextBoss(board,
                    players,
                    nextBombs,
                    nextNucBombs,
                    nextExplosions,
                    nextNucExplosion,
                    nextBossBombBlast,
                    nextBlast,
                    nextNuclearBlasts,
                    nextBossBlasts,
                    portal,
                    mTicksDuration,
                    mTotalTicks);
        }
    }

    /**
     * Updates each boss protection, then lets the boss attack or take a hit. A protection whose
     * max down ticks is 0 and which is not activated is left out of the updated list. A triggered
     * protection is reset to its max down ticks. Any other protection counts down by one towards
     * 0, with a flag that becomes true once the count drops to 1 or less. For example, 3 becomes 2
     * with a false flag, 1 becomes 0 with a true flag, and 0 stays 0 with a true flag.
     */
    private GameState nextBoss (Board board, 
                                List<Player> players, 
                                List<Bomb> newBombs, 
                                List<Bomb> newNucBombs, 
                                List<Sq<Sq<Cell>>> newExplosions,
                                List<Sq<Sq<Cell>>> newNucExplosion, 
                                List<Sq<Sq<Cell>>> newBossBombBlast, 
                                List<Sq<Cell>> blast, 
                                List<Sq<Cell>> nuclearBlast,
                                List<Sq<Cell>> mBossBlast,
                                Portal portal,
                                int tickDuration, 
                                int totalTicks) {

        List<Protection> updateProtections = new ArrayList<>();
        // Stays true only if every protection kept in the list was either triggered or still
        // counting down; an empty protection list leaves it true.
        boolean allProtectionBroken = true;
        for (Protection protection :
                mBoss.getProtections()) {
            boolean processed = false;
            if (protection.getMaxDownTicks() == 0 && !protection.isActivated())
                continue;
            switch (protection.getCondition()) {
                case PUSHED_BY_PLAYER:
                    for (Player p :
                            players) {
                        // Any player, alive or not, standing on the protection's cell triggers it.
                        if (protection.getPosition().equals(p.position().containingCell())) {
                            processed = true;
                            updateProtections.add(protection.updateProtection(protection.getMaxDownTicks(), false));
                            break;
                        }
                    }
                    break;
                case PUSHED_BY_BOMB:
                    // Only ordinary bombs are checked; nuclear bombs never push a protection.
                    for (Bomb b : newBombs) {
                        if (protection.getPosition().equals(b.position())) {
                            processed = true;
                            updateProtections.add(protection.updateProtection(protection.getMaxDownTicks(),false));
                            break;
                        }
                    }
                    break;
                case DESTROYED:
                    // Only ordinary blast heads destroy a protection; nuclear and boss blasts are
                    // ignored.
                    if (blastedCells(blast).contains(protection.getPosition())) {
                        processed = true;
                        updateProtections.add(protection.updateProtection(protection.getMaxDownTicks(), false));
                    }
                    break;
            }
            if (!processed) {
                // A protection that was not triggered and has no down ticks left means the boss is
                // not fully exposed.
                if (protection.getDownTicks() == 0)
                    allProtectionBroken = false;
                updateProtections.add(protection.updateProtection(protection.getDownTicks() > 0 ? protection.getDownTicks() - 1 : protection.getDownTicks(), protection.getDownTicks() - 1 <= 0));
            }
        }

        // PROCESS Boss HIT
        if (!allProtectionBroken || !blastedCells(blast).contains(mBoss.getPosition())) {
            // The boss takes a hit only when every protection is broken and an ordinary blast head
            // lies on its cell; otherwise it attacks. Both calls receive the next tick number.
            return mBoss.attack(1 + mTicks, 
                    board, 
                    players, 
                    newBombs, 
                    newNucBombs, newExplosions, 
                    newNucExplosion, 
                    newBossBombBlast,
                    blast, 
                    nuclearBlast, 
                    mBossBlast,
                    portal,
                    updateProtections,
                    allProtectionBroken,
                    mOptions,
                    tickDuration,
                    totalTicks);
        } else {
            return mBoss.gotHit(1 + mTicks, 
                            board, 
                            players, 
                            newBombs, 
                            newNucBombs, 
                            newExplosions,
                            newNucExplosion,
                            newBossBombBlast,
                            blast,
                            nuclearBlast,mBossBlast,
                            updateProtections,
                            portal,
                            mOptions,
                            tickDuration,
                            totalTicks);
        }
    }

    /**
     * Lets at most one player, the first eligible one in the given order, place a portal per tick.
     * He must be alive and have asked, and his cell must hold no bomb and not already be a portal.
     * If a portal had been dropped before, that player is moved to the centre of that earlier
     * portal cell. He is stopped there, keeps his direction and is rebuilt with the new portal.
     * The copy keeps him at his index in the list.
     */
    private static Pair<Portal, List<Player>> newlyDroppedPortals(List<Player> newPlayerPosition,
                                                                  Set<PlayerID> portalDropEvent,
                                                                  Set<Cell> bombedCells, Portal portal) {
        for (Player player :
                newPlayerPosition) {
            Cell cell = player.position().containingCell();
            if (player.isAlive() && portalDropEvent.contains(player.id()) && !bombedCells.contains(cell)
                    && !cell.equals(portal.getPortal1()) && !cell.equals(portal.getPortal2())) {
                Cell oldPortalPosition = portal.getLatestPortalDropped();
                Portal newPortal = portal.putPortal(cell);
                if (oldPortalPosition != null) {
                    int index = newPlayerPosition.indexOf(player);
                    List<Player> newList = new ArrayList<>(newPlayerPosition);
                    newList.remove(index);
                    Sq<Player.DirectedPosition> newSquare = Player.DirectedPosition.stopped(new Player.DirectedPosition(SubCell.centralSubCellOf(oldPortalPosition), player.direction()));
                    newList.add(index, new Player(player.id(), player.lifeStates(), newSquare, player.maxBombs(), player.bombRange(), player.nucBombs(), newPortal));
                    return new Pair<>(newPortal, newList);
                }
                return new Pair<>(newPortal, newPlayerPosition);
            }
        }
        return new Pair<>(portal, newPlayerPosition);
    }

    /**
     * Builds one block sequence per cell, in Cell.ROW_MAJOR_ORDER, advancing every cell's sequence
     * by one tick. A destructible wall under an ordinary blast crumbles for WALL_CRUMBLING_TICKS
     * and then becomes a random block for good. A claimed bonus cell, and any cell under a nuclear
     * blast that is not such a wall, becomes free at once. A bonus under an ordinary or boss blast
     * lasts BONUS_DISAPPEARING_TICKS more and then turns free.
     */
    private static Board nextBoard(Board board, 
                                   Set<Cell> bonusCell, 
                                   Set<Cell> blasted,
                                   Set<Cell> nuclearBlasted, Set<Cell> bossBlasts, int options) {
        List<Sq<Block>> blocks =  new ArrayList<>(195);
        for (Cell cell : Cell.ROW_MAJOR_ORDER) {
            if (board.blockAt(cell) == Block.DESTRUCTIBLE_WALL &&
                    blasted.contains(cell)) {
                Sq<Block> first = Sq.repeat(Ticks.WALL_CRUMBLING_TICKS, 
                        
                        Block.CRUMBLING_WALL);
                blocks.add(first.concat(Sq.constant(randomBlock(options))));
                continue;
            } else if (bonusCell.contains(cell) || nuclearBlasted.contains(cell)) {
                blocks.add(Sq.constant(Block.FREE));
                continue;
            } else if (board.blockAt(cell).isBonus() && (blasted.contains(cell) || bossBlasts.contains(cell))) {
                blocks.add(board.blocksAt(cell).tail().limit(Ticks.BONUS_DISAPPEARING_TICKS)
                        .concat(Sq.constant(Block.FREE)));
                continue;
            }
            blocks.add(board.blocksAt(cell).tail()); 
        }
        return new Board(blocks);
    }
    
    /**
     * Out of 16 equal cases: 5 give a bomb bonus, 5 a range bonus, 1 a nuclear bonus if option bit
     * 0x1 is set and free otherwise, and the remaining 5 a free cell.
     */
    private static Block randomBlock(int options) {
        switch (RANDOM.nextInt(16)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return Block.BONUS_BOMB;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return Block.BONUS_RANGE;
            case 10:
                return (options & 0x1) == 0x1 ? Block.BONUS_NUC : Block.FREE;
            default:
                return Block.FREE;
        }
    }
    
    /**
     * Moves each present player by one tick and updates his life state, nuclear bomb count and
     * bonuses, returning the players in the input order.
     */
    private static List<Player> nextPlayers(List<Player> players,
                                            Map<PlayerID, Bonus> playerBonuses,
                                            Set<Cell> bombedCells,
                                            Board board, 
                                            Set<Cell> blast,
                                            Map<PlayerID, Direction> speedChangeEvents,
                                            List<Bomb> nuclearBombs,
                                            Portal portal, Set<PlayerID> portalDroppedEvent) {
        List<Player> newPlayers = new ArrayList<>();
        Set<PlayerID> hasDroppedNuclearBombs = new HashSet<>();
        // A nuclear bomb whose fuse is at BOMB_FUSE_TICKS - 1 marks its owner, whose nuclear bomb
        // count drops by one further below.
        Stream.of(nuclearBombs).filter(b -> b.fuseLength() == (Ticks.BOMB_FUSE_TICKS - 1)).forEach(b -> hasDroppedNuclearBombs.add((PlayerID) b.ownerId()));

        for (Player player :
                players) {
            // Measured at the position before moving, for the bomb-holding check below.
            int distanceToBombRange = player.position().distanceToCentral();
            
            // Local variable to keep track of the current player
            Cell containingCell = player.position().containingCell();
            Direction direction = player.direction();
            
            // If the player is ABSENT state, he is not taken into account
            if (player.lifeState().state() == Player.LifeState.State.ABSENT) {
                // Absent players are copied unchanged and never hit by blasts.
                newPlayers.add(player);
                continue;
            }
            
            // newDirection. If no speed is changed by the player, its keeps the same direction as the current
            // direction. Then, if a speed is created, it is updated in the if-else structure.
            Direction newDirection;
            
            Sq<Player.DirectedPosition> sq;
            // If the Player changed his movement since the last tick.
            if (speedChangeEvents.containsKey(player.id())) {
                newDirection = speedChangeEvents.get(player.id());

                // cells holds the steps up to the next central subcell, and finalPositonCell that
                // subcell, so a turn or a stop happens only on a cell centre.
                Player.DirectedPosition dp = player.directedPositions().head();
                // Positions up to the next central subcell
                Sq<Player.DirectedPosition> cells =
                        player.directedPositions()
                              .takeWhile(d -> !d.position().isCentral());
                
                // Cell the player moved (or would have moved) to.
                SubCell finalPositonCell = (player.directedPositions().findFirst(d -> d.position().isCentral())
                                                                      .position());
                
                // If the player keeps moving.
                if (newDirection != Direction.STOP) {
                    // Parallel also covers the same direction, so keeping a direction goes through
                    // this branch too.
                    sq = Player.DirectedPosition.moving(dp.withDirection(newDirection), portal);
                    if (newDirection.isParallelTo(player.direction())) {
                        // Same axis: the player turns around at once, unless he is centered
                        // in front of a cell that is neither a bonus nor free.
                        if (!player.position().isCentral() ||
                        board.blockAt(player.position().containingCell().neighbor(newDirection, portal)).isBonus() ||
                        board.blockAt(player.position().containingCell().neighbor(newDirection, portal)).isFree())
                            sq = sq.tail();
                                
                    } else {
                        // If the player is not on his tile's center, the player will first have
                        // to go to the center before going further.
                        sq = cells.concat(
                                Player.DirectedPosition.moving(
                                        new Player.DirectedPosition(finalPositonCell, newDirection), portal));
                    }
                } else {
                    // The player goes on to the next central subcell and stops there.
                    sq = cells.concat(Player.DirectedPosition.stopped(
                                new Player.DirectedPosition(finalPositonCell, dp.direction())));
                    // A stopping player keeps his old direction, which the blocking check below
                    // compares against.
                    newDirection = direction;
                }
            }  else if (!portalDroppedEvent.isEmpty() && 
                    !player.position().equals(player.directedPositions().tail().tail().head().position())){
                // IF PORTAL IS BUILED
                Sq<Player.DirectedPosition> future = player.directedPositions();
                // Any portal drop in this tick, by any player, rebuilds the path of every player
                // who is moving, so his path past the next central subcell goes through the
                // updated portal; the current step is kept as the head, so this path is not
                // shortened by a step.
                Sq<Player.DirectedPosition> head = future.takeWhile(c -> !c.position().isCentral());
                Player.DirectedPosition newDirectedPos = future.findFirst((p) -> p.position().isCentral());
                sq = head.concat(Player.DirectedPosition.moving(newDirectedPos, portal));
                newDirection = direction;
            }  else {
                // Default case: the planned path advances by one step.
                sq = player.directedPositions().tail();
                newDirection = direction;
            }
            // done checking if the player has just chosen to stop or not.
            
            // A centered player facing a cell that cannot host him, or a player
            // that cannot move, stays where he is.
            if ( (player.position().isCentral())
                    && !board.blockAt(containingCell.neighbor(sq.head().direction(), portal)).canHostPlayer()
                    && (player.direction() == sq.head().direction()) 
                    || !(player.lifeState().canMove())) {
                // The && terms bind before ||, so a player who cannot move is always held, and the
                // wall test applies only to a centred player keeping his direction.
                sq = player.directedPositions(); // sq is not updated
            }
            else if (bombedCells.contains(containingCell) &&
                        distanceToBombRange == BOMB_RADIUS &&
                    distanceToBombRange > player.position().neighbor(newDirection, portal).distanceToCentral()) {
                // The player is blocked by the bomb on his cell
                sq = player.directedPositions();
            }
            // Uses the cell after the move: a vulnerable player whose new cell is under any blast
            // starts the states of his next life; otherwise his states advance by one tick.
            Sq<Player.LifeState> stateSq;
            if (blast.contains(sq.head().position().containingCell()) && player.lifeState().state() == Player.LifeState.State.VULNERABLE) {
                stateSq = player.statesForNextLife();
            }
            else
                stateSq = player.lifeStates().tail();
            // The player is rebuilt with the new portal so that later steps follow the updated
            // portal cells.
            Player newPlayer = new Player(player.id(), stateSq, sq, player.maxBombs(), player.bombRange(), player.nucBombs(), portal);
            if (hasDroppedNuclearBombs.contains(player.id()))
                newPlayer = newPlayer.withNucBombs(player.nucBombs() - 1);
            if (playerBonuses.containsKey(player.id())) {
                Bonus bonus = playerBonuses.get(player.id());
                // Bonuses are applied last, on the already rebuilt player.
                newPlayer = bonus.applyTo(newPlayer);
            }
            newPlayers.add(newPlayer);
        }
        return newPlayers;
    }

    /**
     * Bombs with fuse 0 are left out, since next() has already turned them into explosions; the
     * others are aged.
     */
    private static List<Bomb> nextBombs(List<Bomb> bombs, Portal portal) {
        List<Bomb> nextBombs = new ArrayList<>();
        Stream.of(bombs).filter(b -> b.fuseLength() != 0).forEach(b -> nextBombs.add(b.bombForNextState(portal)));
        return nextBombs;
    }

    /**
     * Drops each explosion's head, which nextBlasts has turned into a particle; an explosion with
     * nothing after its head ends here.
     */
    private static List<Sq<Sq<Cell> > > nextExplosions(List<Sq<Sq<Cell> > > explosions) {
        List<Sq<Sq<Cell> > > nextEx = new ArrayList<>();
        Stream.of(explosions).filter(e -> !e.tail().isEmpty()).forEach(e -> nextEx.add(e.tail()));
        return nextEx;
    }

    /**
     * A particle moves on only if it has another cell, that cell is not an indestructible wall,
     * and its current cell is free. A particle on a destructible wall or a bonus therefore stops
     * there after this tick. Each explosion's head joins the list as a new particle.
     */
    private static List<Sq<Cell> > nextBlasts(List<Sq<Cell> > blasts, Board board, List<Sq<Sq<Cell> > > explosions) {
        List<Sq<Cell> > nextBlasts = new ArrayList<>();
        Stream.of(blasts)
              .filter((blast) -> !blast.tail().isEmpty()
                      && board.blockAt(blast.tail().head()) != Block.INDESTRUCTIBLE_WALL
                      && board.blockAt(blast.head()).isFree()).forEach((b) -> nextBlasts.add(b.tail()));
        Stream.of(explosions).forEach(e -> nextBlasts.add(e.head()));
        return nextBlasts;
    } 

    /**
     * Nuclear particles ignore the board and run through their whole path.
     */
    private static List<Sq<Cell>> nextNucBlasts (List<Sq<Cell>> nuclearBlasts, List<Sq<Sq<Cell> > > nuclearExplosions) {
        List<Sq<Cell> > nextBlasts = new ArrayList<>();
        Stream.of(nuclearBlasts)
                .filter((blast) -> !blast.tail().isEmpty())
                .forEach((b) -> nextBlasts.add(b.tail()));
        Stream.of(nuclearExplosions).forEach(e -> nextBlasts.add(e.head()));
        return nextBlasts;
    }

    /**
     * Boss particles stop only once their current cell is an indestructible wall; other blocks do
     * not stop them.
     */
    private static List<Sq<Cell>> nextBossBlasts (List<Sq<Cell>> bossBlasts, Board b, List<Sq<Sq<Cell>>> bossExplosions) {
        List<Sq<Cell>> nextBlasts = new ArrayList<>();
        Stream.of(bossBlasts)
                .filter((blast) -> !blast.tail().isEmpty()
                && b.blockAt(blast.head()) != Block.INDESTRUCTIBLE_WALL)
                .forEach((b_) -> nextBlasts.add(b_.tail()));
        Stream.of(bossExplosions).forEach(e -> nextBlasts.add(e.head()));
        return nextBlasts;
    }

}
