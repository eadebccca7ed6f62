/*
 * Builds and scrolls the floor tiles. createGround lays out a row wide enough for the screen, and
 * nextTick moves each tile left at the obstacles' speed. addGround appends a tile one width after
 * the last one; GameState drops the first tile once it has left the screen and then calls
 * addGround.
 */
package xyz.aldelix.longestgameever2.Games.flappybird;

import java.util.LinkedList;

public class Ground extends GameObject{
    private Ground(float height, float width, float x, float y) {
        super(height, width, x, y);
    }

    public static LinkedList<Ground> createGround(float groundHeight, float groundWidth){
        LinkedList<Ground> groundLinkedList = new LinkedList<>();
        // Ajouter un offset par prudence
        int numberNecessary = (int) (10f / groundWidth) + 2;

        // Two extra tiles cover the ten-unit-wide view plus slack; for example, width 3 gives
        // (int)3.33 + 2 = 5 tiles.
        for(int i = 0; i < numberNecessary; i++){
            // Tile x values step by one width from half a width; for example, width 2 gives x = 1,
            // 3, 5 and so on.
            float newGroundX = (i * groundWidth) + (groundWidth / 2);
            float newGroundY = -groundHeight / 2;

            groundLinkedList.add(new Ground(groundHeight, groundWidth, newGroundX, newGroundY));
        }

        return groundLinkedList;
    }

    public static void addGround(LinkedList<Ground> groundLinkedList){
        Ground previousGround = groundLinkedList.getLast();
        groundLinkedList.add(new Ground(previousGround.getHeight(), previousGround.getWidth(), previousGround.getX() + previousGround.getWidth(), previousGround.getY()));
    }

    @Override
    public void nextTick(int deltaTimeInMs) {
        // SPEED_X is in units per second, so 16 ms moves a tile 0.064 units left.
        setX(getX() + ((float)deltaTimeInMs)*1/1000*Obstacle.SPEED_X);
    }
}
