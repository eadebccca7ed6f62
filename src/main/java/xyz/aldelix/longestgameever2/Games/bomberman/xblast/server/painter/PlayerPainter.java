/*
 * Picks a player sprite name from life state, tick parity, direction and position, with images
 * laid out in blocks of BYTE_FOR_EMPTY (14) per player ID.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.Player;

public final class PlayerPainter {
    public static final byte BYTE_FOR_EMPTY = 14;

    private PlayerPainter() {}

    public static String imageForPlayer(int ticks, Player player, int nb_players) {
        // Player blocks start at ordinal × 14, e.g. PLAYER_2 at 14.
        byte index = (byte) (player.id().ordinal() * BYTE_FOR_EMPTY);

        if (player.lifeState().state() == Player.LifeState.State.INVULNERABLE && ticks % 2 != 0) {
            // On odd ticks an invulnerable player switches to the block after all nb_players
            // blocks, so its image alternates each tick.
            index = (byte) (BYTE_FOR_EMPTY * nb_players);
        }

        if (player.lifeState().state() == Player.LifeState.State.DYING) {
            index = (byte) (index + (player.lives() > 1 ? 12 : 13));
        }
        else if (player.isAlive()) {
            byte orientation = (byte) (index + (player.direction().ordinal() * 3));

            int c = player.direction().isHorizontal()
                    ? player.position().x()
                    : player.position().y();

            // The walk frame comes from c mod 4: 0→0, 1→1, 2→0, 3→2; PLAYER_2 at x=7 facing a
            // direction of ordinal 1 gives 14+3+2 = 19.
            index = (byte) (orientation + (c %  4 == 3 ? 2 : c % 2));
        }
        else {
            // A player neither dying nor alive always gets "player14".
            index = BYTE_FOR_EMPTY;
        }
        return "player" + index;
    }

}
