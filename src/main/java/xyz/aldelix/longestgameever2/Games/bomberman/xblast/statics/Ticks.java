/*
 * Constants only, each a count of ticks; at 20 ms a tick, EXPLOSION_TICKS lasts 0.6 s.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

/**
 * Durations in ticks. A tick lasts TICK_MILLISECOND_DEFAULT_DURATION ms at speed 100, so 50 ticks
 * make a second.
 */
public interface Ticks {
    int TICK_MILLISECOND_DEFAULT_DURATION = 20;

    /**
     * 2 s. A Dragon's bombs go off before its next attack, 120 ticks or more later.
     */
    int BOMB_FUSE_TICKS = 100;
    int EXPLOSION_TICKS = 30;

    /**
     * As long as a blast lasts, so a wall or a bonus still stops the last particles of the arm
     * that hit it.
     */
    int WALL_CRUMBLING_TICKS = EXPLOSION_TICKS;
    int BONUS_DISAPPEARING_TICKS = EXPLOSION_TICKS;

    /**
     * Dying then invulnerable outlasts a blast, so one blast takes a single life.
     */
    int PLAYER_DYING_TICKS = 25;
    /**
     * 2 s; with dying it makes 125 ticks, 2.5 s, against a 30-tick blast.
     */
    int PLAYER_INVULNERABLE_TICKS = 100;
}
