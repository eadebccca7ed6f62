/*
 * Converts one server game state into the client GameState, resolving each drawable element to a
 * Bitmap through the ImageCollection. Block and explosion images are built per cell in
 * Cell.ROW_MAJOR_ORDER, so index i in either list belongs to the i-th cell of that order, and the
 * protection list follows the same order when a boss exists. Players, portals, boss and remaining
 * time are packed separately and passed together to one client constructor.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.server;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xyz.aldelix.longestgameever2.Games.bomberman.xblast.Cell;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.client.GameState;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.client.ImageCollection;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter.BoardPainter;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter.ExplosionPainter;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter.PlayerPainter;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.painter.ProtectionPainter;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics.Direction;

/**
 * Represents an utility class to convert a server's game into a game you can display
 */
public final class GameStatePacker {

    private GameStatePacker() {
    }

    /**
     * @param painter     the associated painter
     * @param gameState   the gameState indexed by time
     * @param images      the collection over all steps of images
     * @param playerCount the number of player of this game
     * @return a client's GameState
     */
    public static GameState pack(BoardPainter painter, xyz.aldelix.longestgameever2.Games.bomberman.xblast.server.GameState gameState, ImageCollection images, int playerCount) {
        List<Bitmap> blocksImages = new ArrayList<>();
        List<Bitmap> expImages = new ArrayList<>();
        List<Bitmap> protectionsImages = new ArrayList<>();
        List<GameState.Player> listPlayers = new ArrayList<>();
        List<GameState.Portal> portal1 = new ArrayList<>();
        // Portal cells count like blasted neighbours when the blast image is chosen below.
        Set<Cell> portalCell = new HashSet<>();

        // Convert the list of blocksImage
        Board board = gameState.board();
        for (Cell c : Cell.ROW_MAJOR_ORDER) {
            blocksImages.add(images.image(painter.imageForCell(board, c)));
        }

        // Explosion client's list
        portalCell.add(gameState.portal().getPortal1());
        portalCell.add(gameState.portal().getPortal2());
        Set<Cell> blastedCells = gameState.blastedCells();
        Map<Cell, Bomb> bombedCells = gameState.bombedCellsType();
        for (Cell c : Cell.ROW_MAJOR_ORDER) {
            // A free blasted cell gets a blast image from four flags for its north, east, south
            // and west neighbours, found through portal-aware neighbor, each true when that
            // neighbour is blasted or a portal; blasted cells only to the east and west give
            // false, true, false, true.
            if (board.blockAt(c).isFree() && blastedCells.contains(c)) {
                expImages.add(images.image(ExplosionPainter.imageForBlast
                        (blastedCells.contains(c.neighbor(Direction.N, gameState.portal())) || portalCell.contains(c.neighbor(Direction.N, gameState.portal())),
                                blastedCells.contains(c.neighbor(Direction.E, gameState.portal())) || portalCell.contains(c.neighbor(Direction.E, gameState.portal())),
                                blastedCells.contains(c.neighbor(Direction.S, gameState.portal())) || portalCell.contains(c.neighbor(Direction.S, gameState.portal())),
                                blastedCells.contains(c.neighbor(Direction.W, gameState.portal())) || portalCell.contains(c.neighbor(Direction.W, gameState.portal())))
                ));
            } else {
                // Any other cell gets a bomb image if a bomb sits there and null otherwise, so the
                // list keeps one entry per cell.
                if (bombedCells.containsKey(c)) {

                    // Convert the list of explosion
                    expImages.add(images.image(ExplosionPainter.imageForBomb(bombedCells.get(c))));
                } else {
                    expImages.add(null);
                }
            }
        }

        // Convert the list of players
        for (Player p : gameState.players()) {
            // Absent players are skipped, so the client list can be shorter than playerCount.
            if (p.lifeState().state() != Player.LifeState.State.ABSENT) {
                listPlayers.add(new GameState.Player(p.id(),
                        p.lives(),
                        p.position(),
                        p.nucBombs(),
                        images.image(PlayerPainter.imageForPlayer(gameState.ticks(), p, playerCount))));
            }
        }
        // Portals
        if ((gameState.options() & 0x0002) == 0x0002) {
            // Each missing portal is packed as a Portal at (0, 0) with a null image, so the list
            // always has two entries: index 0 for the first portal, index 1 for the second.
            if (gameState.portal().getPortal1() != null) {
                portal1.add(new GameState.Portal(gameState.portal().getPortal1().x(), gameState.portal().getPortal1().y(), images.image("portal0")));
            } else {
                portal1.add(new GameState.Portal(0, 0, null));
            }
            if (gameState.portal().getPortal2() != null) {
                portal1.add(new GameState.Portal(gameState.portal().getPortal2().x(), gameState.portal().getPortal2().y(), images.image("portal1")));
            } else {
                portal1.add(new GameState.Portal(0, 0, null));
            }
        } else {
            // Without bit 0x0002 the list is an immutable pair of nulls, keeping that two-entry
            // shape.
            portal1 = Collections.nCopies(2, null);
        }
        // boss
        GameState.Boss boss;
        // The boss image name is "boss" followed by the boss's image value; with no boss, null is
        // packed and the protection list stays empty.
        if (gameState.getBoss() == null) {
            boss = null;
        } else {
            boss = new GameState.Boss(gameState.getBoss().getPosition().x(), gameState.getBoss().getPosition().y(), images.image("boss" + gameState.getBoss().getImage()));
        }
        // Protection list
        if (boss != null) {
            Map<Cell, String> protectionImages = ProtectionPainter.imageForProtection(gameState.getBoss().getProtections());
            // Cells without a protection entry get null, keeping one entry per cell.
            for (Cell c : Cell.ROW_MAJOR_ORDER) {
                protectionsImages.add((protectionImages.containsKey(c)) ? images.image(protectionImages.get(c)) : null);
            }
        }
        // At least one player must be present, since the first packed player's lives are read;
        // remaining time is split by 60, so 125 becomes {2, 5}.
        return new GameState(listPlayers,
                blocksImages,
                expImages,
                listPlayers.get(0).nbLives(),
                new int[]{(int) (gameState.remainingTime() / 60),
                        (int) (gameState.remainingTime() % 60)},
                portal1, gameState.options(), boss, protectionsImages);
    }

}
