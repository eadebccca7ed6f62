/*
 * Runs a dragon boss as an immutable state that is replaced on every step: attack and gotHit each
 * build a new GameState holding a fresh Dragon whose attack and image sequences are moved on by
 * one tick. The attack sequence is made of runs of NOTHING, each ending in one real attack. The
 * image sequence is built to the same length, so the frame shown and the action stay in step. When
 * ATK1, ATK2 or ATK3 fires, the next wait and attack are appended, which keeps one attack queued
 * beyond the one firing. startGame seeds the first two attacks, and getNextAttack picks each
 * attack either at random or by cycling through the allowed list.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Sq.Sq;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.BossElements;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.BossID;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.PlayerID;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Ticks;
import xyz.aldelix.longestgameever2.home.Pair;

public final class Dragon extends Boss {


    /**
     * Number of ticks an attack's frame stays shown, the last of them on the attack tick itself;
     * randomImages shortens the run of zero frames by one less than this so both sequences keep
     * the same length.
     */
    private static final int NUMBER_IMAGES_REPEAT = 20;
    /**
     * Extra ticks added to the wait before ATK3's follow-up attack and before the second attack
     * seeded by startGame.
     */
    private static final int EXTRA_MINI_TIME = 10;
    /**
     * Attacks that getNextAttack chooses from; the array length sets the range of both the cycle
     * and the random pick.
     */
    private final Attack [] mPossibleAttacks;
    /**
     * Added to every random wait through random(extraTime), so each gap between attacks grows by
     * this amount.
     */
    private final int mExtraTime;
    /**
     * Index of the last attack chosen from mPossibleAttacks, or -1 in random mode; it is passed
     * back to getNextAttack to pick the following attack.
     */
    private final int mCurrentState;

    public Dragon(Cell bossPosition, List<Protection> bossProtections, State state, int deadTicks, Sq<Attack> newAttacks, Sq<Integer> newImages,Attack [] possibleAttacks, int extraTime, int currentState) {
        super(bossPosition, bossProtections, state, deadTicks, newAttacks, newImages);
        mPossibleAttacks = possibleAttacks;
        mExtraTime = extraTime;
        mCurrentState = currentState;
    }

    @Override
    public int getImage() {
        // Falls back to frame 0 once the image sequence has run out.
        return  mImages.isEmpty() ? 0 :  mImages.head();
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
    public GameState attack(int ticks, Board board, List<Player> playersListe, List<Bomb> regularBombs, List<Bomb> nuclearBombs, List<Sq<Sq<Cell>>> explosions, List<Sq<Sq<Cell>>> nuclearExplosions, List<Sq<Sq<Cell>>> bossExplosions, List<Sq<Cell>> bousedCells, List<Sq<Cell>> nuclearBousedCells, List<Sq<Cell>> bossBousedCells, Portal portals, List<Protection> protections, boolean displayTime, int options, int ticksDuration, int totalTicks) {

        // Dispatches on this tick's queued attack; NOTHING and any other value fall to the default
        // case, which only moves both sequences on.
        switch (mAttacks.head()) {
            case ATK1:
                for (Player player : playersListe) {
                    if (player.isAlive()) {
                        // Builds a ring of eight cells that starts two steps north of the player,
                        // walks SE, SW and NW twice each, then steps NE once; the steps use a
                        // fresh Portal rather than the portals argument.
                        Cell first = player.position().containingCell().neighbor(Direction.N, new Portal()).neighbor(Direction.N, new Portal());
                        List<Cell> listCell = new ArrayList<>();
                        listCell.add(first);
                        for (int i = 0; i < 2; i++) {
                            listCell.add((first = first.neighbor(Direction.SE, new Portal())));
                        }
                        for (int i = 0; i < 2; i++) {
                            listCell.add((first = first.neighbor(Direction.SW, new Portal())));
                        }
                        for (int i = 0; i < 2; i++) {
                            listCell.add((first = first.neighbor(Direction.NW, new Portal())));
                        }
                        listCell.add(first.neighbor(Direction.NE, new Portal()));
                        // Only the first cell in ring order that can host a player, holds no bomb
                        // and is neither portal gets a boss bomb; the break limits ATK1 to one
                        // bomb per living player.
                        for (Cell bombCell : listCell) {
                            if (board.blockAt(bombCell).canHostPlayer() && !GameState.bombedCellsType(regularBombs).containsKey(bombCell) && !bombCell.equals(portals.getPortal1()) && !bombCell.equals(portals.getPortal2())) {
                                regularBombs.add(new Bomb(BossID.BOSS, bombCell, Ticks.BOMB_FUSE_TICKS, 4, false, portals));
                                break;
                            }
                        }
                    }
                }
                // Wait before the next attack is 120 to 170 ticks plus mExtraTime, e.g. 145 when
                // extraTime is 0 and nextInt returns 25.
                int dureeAtt2 = random(mExtraTime);
                Pair<Attack, Integer> next = getNextAttack(mCurrentState, mPossibleAttacks);
                // The new Dragon is VULNERABLE, takes the protections argument and appends the
                // wait and next attack after the remaining tail; with a 145 tick wait, both
                // sequences grow by 146 steps.
                return new GameState(ticks, board, playersListe, regularBombs, nuclearBombs, explosions, nuclearExplosions, bossExplosions, bousedCells, nuclearBousedCells, bossBousedCells, portals, new Dragon(mPosition, protections, Boss.State.VULNERABLE, mDeadTicks, mAttacks.tail().concat(randomAttacks(dureeAtt2, next.getLeft())), mImages.tail().concat(randomImages(dureeAtt2, next.getLeft())), mPossibleAttacks, mExtraTime,next.getRight()), options, ticksDuration, totalTicks);


            case ATK2:
                List<Sq<Sq<Cell>>> partCell = new ArrayList<>();
                int x = 1;
                // Adds eleven westward boss blast arms of length 13, starting at Cell(12, x) for x
                // from 1 to 11.
                for (int i = 0; i < 11; x++, ++i) {
                    partCell.add(Bomb.explosionArmToward(Direction.W, new Cell(12, x), 13, portals));
                }

                    int dureeAtt3 = random(mExtraTime);
                Pair<Attack, Integer> next1 = getNextAttack(mCurrentState, mPossibleAttacks);
                // partCell takes the place of the bossExplosions argument in the new state, so
                // earlier boss blasts are not carried over.
                return new GameState(ticks, board, playersListe, regularBombs, nuclearBombs, explosions, nuclearExplosions, partCell, bousedCells, nuclearBousedCells, bossBousedCells, portals, new Dragon(mPosition, protections, Boss.State.VULNERABLE, mDeadTicks, mAttacks.tail().concat(randomAttacks(dureeAtt3, next1.getLeft())), mImages.tail().concat(randomImages(dureeAtt3, next1.getLeft())), mPossibleAttacks, mExtraTime,next1.getRight()), options, ticksDuration, totalTicks);
            case ATK3:
                for (Player player : playersListe) {
                    if (player.isAlive()) {
                        Cell first = player.position().containingCell().neighbor(Direction.N, new Portal()).neighbor(Direction.N, new Portal());
                        List<Cell> listCell = new ArrayList<>();
                        listCell.add(first);
                        for (int i = 0; i < 2; i++) {
                            listCell.add((first = first.neighbor(Direction.SE, new Portal())));
                        }
                        for (int i = 0; i < 2; i++) {
                            listCell.add((first = first.neighbor(Direction.SW, new Portal())));
                        }
                        for (int i = 0; i < 2; i++) {
                            listCell.add((first = first.neighbor(Direction.NW, new Portal())));
                        }
                        listCell.add((first = first.neighbor(Direction.NE, new Portal())));
                        // After the same eight-cell ring as ATK1, the E, SE, SW and NW steps add
                        // four more cells, twelve in all.
                        listCell.add((first = first.neighbor(Direction.E, new Portal())));
                        listCell.add((first = first.neighbor(Direction.SE, new Portal())));
                        listCell.add((first = first.neighbor(Direction.SW, new Portal())));
                        listCell.add(first.neighbor(Direction.NW, new Portal()));
                        for (Cell bombCell : listCell) {
                            // Unlike ATK1 there is no break, so every eligible cell gets a bomb;
                            // bombedCellsType is recomputed for each cell, so a cell bombed
                            // earlier in this loop is skipped.
                            if (board.blockAt(bombCell).canHostPlayer() && !GameState.bombedCellsType(regularBombs).containsKey(bombCell) && !bombCell.equals(portals.getPortal1()) && !bombCell.equals(portals.getPortal2())) {
                                regularBombs.add(new Bomb(BossID.BOSS, bombCell, Ticks.BOMB_FUSE_TICKS, 4, false, portals));
                            }
                        }
                    }
                }

                int dureeAtt4En = random(mExtraTime);
                // This wait adds EXTRA_MINI_TIME and then mExtraTime again on top of random's own
                // extraTime: with extraTime 5 and nextInt returning 30, random gives 155,
                // dureeAtt4Att is 165 and the appended wait is 170 ticks.
                int dureeAtt4Att = dureeAtt4En + EXTRA_MINI_TIME;
                Pair<Attack, Integer> next2 = getNextAttack(mCurrentState, mPossibleAttacks);
                return new GameState(ticks, board, playersListe, regularBombs, nuclearBombs, explosions, nuclearExplosions, bossExplosions, bousedCells, nuclearBousedCells, bossBousedCells, portals, new Dragon(mPosition, protections, Boss.State.VULNERABLE, mDeadTicks, mAttacks.tail().concat(randomAttacks(mExtraTime + dureeAtt4Att, next2.getLeft())), mImages.tail().concat(randomImages(dureeAtt4Att + mExtraTime, next2.getLeft())), mPossibleAttacks, mExtraTime,next2.getRight()), options, ticksDuration, totalTicks);
            default:
                // Ticks without an attack drop one step from each sequence; mCurrentState is kept
                // because no new attack is chosen.
                return new GameState(ticks, board, playersListe, regularBombs, nuclearBombs, explosions, nuclearExplosions, bossExplosions, bousedCells, nuclearBousedCells, bossBousedCells, portals, new Dragon(mPosition, protections, Boss.State.VULNERABLE, mDeadTicks, mAttacks.tail(), mImages.tail(), mPossibleAttacks, mExtraTime,mCurrentState), options, ticksDuration, totalTicks);
        }
    }

    @Override
    public boolean isDead() {
        return mState == State.DEAD;
    }

    @Override
    public GameState gotHit(
            int ticks,
            Board board,
            List<Player> players,
            List<Bomb> normalBombs,
            List<Bomb> specialBombs,
            List<Sq<Sq<Cell>>> normalBlasts,
            List<Sq<Sq<Cell>>> specialBlasts,
            List<Sq<Sq<Cell>>> bossBlasts,
            List<Sq<Cell>> bombedCells,
            List<Sq<Cell>> specialBombedCells,
            List<Sq<Cell>> bossBombedCells,
            List<Protection> newProtections,
            Portal portals,
            int options,
            int ticksDuration,
            int totalTicks
    ) {
        // Marks the dragon DEAD with the new protections while still moving both sequences on by
        // one tick; mDeadTicks is carried over unchanged.
        return new GameState(ticks, board, players, normalBombs, specialBombs, normalBlasts, specialBlasts,
                bossBlasts, bombedCells, specialBombedCells, bossBombedCells, portals,
                new Dragon(mPosition, newProtections, State.DEAD, mDeadTicks, mAttacks.tail(), mImages.tail(),mPossibleAttacks,mExtraTime,mCurrentState),
                options, ticksDuration, totalTicks);
    }

    private static int random(int extraTime) {
        // Uniform over 120 to 170 inclusive, plus extraTime; a new Random is created on each call.
        return new Random().nextInt(51) + 120+ extraTime;
    }

    public static GameState startGame(int options, int lives, xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.BossElements bossElements, int ticksDuration, int totalTicks) {
        // Defaults are ATK1 and ATK2, no extra time and random choice.
        return startGame(options, lives, bossElements, ticksDuration, totalTicks, new Attack[]{Boss.Attack.ATK1, Boss.Attack.ATK2}, 0,true);
    }


    public static GameState startGame(int options, int lives, xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.BossElements bossElements, int ticksDuration, int totalTicks, Attack [] possibleAttacks, int extraTime, boolean isRandom) {
        // -1 selects random mode in getNextAttack; 0 makes the cycle start at index 1, so ATK2
        // comes first with the default pair.
        int mCurrentState = isRandom ? -1 : 0;
        int duration = random(0);
        // The opening wait is 270 to 320 ticks, 150 longer than the later waits.
        duration += 150;
        Pair<Attack, Integer> next = getNextAttack(mCurrentState, possibleAttacks);
        Sq<Attack> attacks = Sq.repeat(duration, Attack.NOTHING).concat( Sq.repeat(1, next.getLeft()));
        // The first attack's image is shown for 15 frames, ending on the attack step.
        Sq<Integer> images = Sq.repeat(duration - 14, 0);
        // duration - 14 zeros plus these 15 frames give duration + 1 images, which matches the
        // length of the attack sequence.
        for (int i =0; i <  15;++i) {
            images = images.concat(Sq.repeat(1, getImageForAttack(next.getLeft())));
        }

        int dureeAtt2 = random(extraTime);
        // The second attack is chosen from the first one's state and queued after it; its state is
        // the one the Dragon keeps.
        Pair<Attack, Integer> next2 = getNextAttack(next.getRight(), possibleAttacks );
        int dureeAtt3 = dureeAtt2 + EXTRA_MINI_TIME;
        attacks = attacks.concat(randomAttacks(dureeAtt3,next2.getLeft()));
        images = images.concat(randomImages(dureeAtt3, next2.getLeft()));
        List<Player> players = BossElements.makePlayerList(new Player(PlayerID.PLAYER_1, lives, bossElements.getPlayerPosition(), 1, 2));
        // The dragon starts REBORN with 150 dead ticks, alongside a single player holding the
        // given lives.
        return new GameState(bossElements.getBoard(), players, new Dragon(bossElements.getBossPosition(), bossElements.getProtections(), State.REBORN, 150, attacks, images, possibleAttacks, extraTime,next2.getRight()), options, ticksDuration, totalTicks);
    }

    // A state of -1 picks a random attack; otherwise the attacks are cycled in order.
    private static Pair<Boss.Attack, Integer> getNextAttack(int currentState, Boss.Attack [] possibleAttacks) {
        if (currentState != -1) {
            // Pre-increment and then modulo wrap the index: with two attacks, state 0 gives 1 and
            // state 1 gives 0.
            currentState = ++currentState % possibleAttacks.length;
            return new Pair<>(possibleAttacks[currentState],  currentState);
        }
        // Random mode returns -1 again, so later calls stay random.
        return new Pair<>(possibleAttacks[random.nextInt(possibleAttacks.length)], -1);
    }

    private static Sq<Attack> randomAttacks(int duration, Boss.Attack attack) {
        // Gives duration NOTHING ticks and then the attack, duration + 1 steps in all.
        return Sq.repeat(duration,Attack.NOTHING).concat(Sq.repeat(1, attack));
    }

    private static Sq<Integer> randomImages(int duration, Boss.Attack attack) {
        // duration - 19 zeros plus 20 frames also total duration + 1, which keeps the images in
        // step with randomAttacks.
        return Sq.repeat(duration -  (NUMBER_IMAGES_REPEAT - 1), 0).concat(Sq.repeat(NUMBER_IMAGES_REPEAT, getImageForAttack(attack)));
    }

    private static int getImageForAttack(Boss.Attack attack) {
        // ATK1 and ATK3 share frame 1; every other attack shows frame 2.
        switch (attack) {
            case ATK1:
            case ATK3:
                return 1;
            default:
                return 2;
        }
    }

}
