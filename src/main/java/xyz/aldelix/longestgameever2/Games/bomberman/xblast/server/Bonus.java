/*
 * Each constant overrides applyTo to return the Player given by one of Player's with methods, the
 * matching count raised by one; any cap is left to Player. Callers must keep the returned Player,
 * as applyTo itself stores nothing.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

/**
 * The bonus a player takes by reaching the centre of a bonus block.
 */
public enum Bonus {
    /**
     * One more bomb at a time; Player keeps at most 9.
     */
    INC_BOMB {
        @Override
        public Player applyTo(Player player) {
            return player.withMaxBombs(player.maxBombs() + 1);
        }
    },
    /**
     * One more cell of blast; Player keeps at most 9.
     */
    INC_RANGE {
        @Override
        public Player applyTo(Player player) {
            return player.withBombRange(player.bombRange() + 1);
        }
    },
    /**
     * One more nuclear bomb to drop.
     */
    INC_NUC {
        @Override
        public Player applyTo(Player player) {
            return player.withNucBombs(player.nucBombs() + 1);
        }
    };

    public abstract Player applyTo(Player player);
}
