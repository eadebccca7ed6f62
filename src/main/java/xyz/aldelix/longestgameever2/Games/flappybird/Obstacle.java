package xyz.aldelix.longestgameever2.Games.flappybird;

import java.util.LinkedList;
import java.util.Random;

public class Obstacle extends GameObject {
    public static final float DEFAULT_HEIGHT_IMAGE = 12.571428f;
    public static final float DEFAULT_WIDTH = 1.6f;
    public static final float SPEED_X = -4f;
    /**
     * Scaled by spaceBetweenObstacleY percent in createNewObstacles.
     */
    private static final float SPACE_BETWEEN_OBSTACLES_Y = 3.5f;
    private static final float SPACE_BETWEEN_OBSTACLES_X = 6f;
    private static final float SPACE_MIN_BOTTOM_HEIGHT = 2.5f;
    private static final float SPACE_MAX_BOTTOM_HEIGHT = 12f;
    private boolean mIsPassed = false;

    private final boolean mIsTopObstacle;

    public Obstacle(float height, float width, float x, float y, boolean isTopObstacle) {
        super(height, width, x, y);
        mIsTopObstacle = isTopObstacle;
    }

    public void setToPassed(){
        mIsPassed = true;
    }

    public boolean isPassed() {
        return mIsPassed;
    }

    public boolean isTopObstacle() {
        return mIsTopObstacle;
    }

    @Override
    public void nextTick(int deltaTimeInMs) {
        setX( getX() + ((float)deltaTimeInMs)*1/1000*SPEED_X);
    }

    /**
     * Create a new pair of Obstacles after a given position X: a normal pipe at the bottom and an upside down pipe at the top
     * @param position Position X of the previous pair; the new pair spawns SPACE_BETWEEN_OBSTACLES_X further
     * @return  A LinkedList (for easier erasing of old pipes) of Obstacles after all pipes have been created.
     */
    public static LinkedList<Obstacle> createNewObstacles(float position, int spaceBetweenObstacleY){
        Random random = new Random();
        // For example, 100 gives 3.5 and 80 gives 2.8.
        float space = spaceBetweenObstacleY * SPACE_BETWEEN_OBSTACLES_Y / 100;
        // The bottom of the gap falls in [2.5, 12 - space), so the top of the gap stays below 12.
        // With space 3.5 the range is [2.5, 8.5).
        float spaceBottomHeight = random.nextFloat() * (SPACE_MAX_BOTTOM_HEIGHT - space - SPACE_MIN_BOTTOM_HEIGHT) + SPACE_MIN_BOTTOM_HEIGHT;
        // Half the pipe height. Each pipe is offset by it so its edge meets the gap.
        float mirrorY = DEFAULT_HEIGHT_IMAGE - DEFAULT_HEIGHT_IMAGE/2;

        LinkedList<Obstacle> obstacles = new LinkedList<>();
        // Bottom pipe first, then top. GameState relies on this order.
        obstacles.add(new Obstacle(DEFAULT_HEIGHT_IMAGE, DEFAULT_WIDTH, position + SPACE_BETWEEN_OBSTACLES_X, spaceBottomHeight - mirrorY, false));
        obstacles.add(new Obstacle(DEFAULT_HEIGHT_IMAGE, DEFAULT_WIDTH, position + SPACE_BETWEEN_OBSTACLES_X, spaceBottomHeight + space + mirrorY, true));

        return obstacles;
    }

    /**
     * Creates the first series of pipes before real time spawning happens
     * @return The created LinkedList of Obstacles
     */
    public static LinkedList<Obstacle> createFirstObstacles(int spaceBetweenObstacleY){
        LinkedList<Obstacle> obstacles = new LinkedList<>();

        // The pairs start at x 16, 22 and 28, all past the 10-unit screen width.
        obstacles.addAll(createNewObstacles(10, spaceBetweenObstacleY));
        obstacles.addAll(createNewObstacles(16, spaceBetweenObstacleY));
        obstacles.addAll(createNewObstacles(22, spaceBetweenObstacleY));

        return obstacles;
    }
}
