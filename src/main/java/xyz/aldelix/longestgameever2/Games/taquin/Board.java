/*
 * Draws a sliding-puzzle grid on a SurfaceView. Each non-zero cell is drawn as a scaled tile
 * bitmap with its number centred on it, and zero is left blank as the hole. The owner passes in
 * the grid and the new hole position through initiateBoard, then invalidates the view. On a real
 * move, onDraw slides the moved tile for 300 ms and reposts itself about every 33 ms until the
 * slide ends. The first array index is laid out vertically and the second horizontally.
 */
package xyz.aldelix.longestgameever2.Games.taquin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import xyz.aldelix.longestgameever2.R;

public class Board extends SurfaceView {


    private static final int FPS = 30;
    private static final int ANIMATION_DURATION = 300;
    private static final Paint DEFAULT_PAINT = new Paint();
    /**
     * Kept by reference, so changes the game makes to the array show up on the next draw; onDraw
     * draws nothing while this is null.
     */
    private int[][] mBoard = null;
    /**
     * -1 means the tile sizes are not yet known, so the first draw with a grid computes both sizes
     * and scales the bitmap; they are not recomputed afterwards.
     */
    private int mCateleHeight;
    private int mCateleWidth;
    private Bitmap mCateleBitmap;
    private Paint drawPaint;
    /**
     * onDraw consumes this flag to stamp startTime, so the slide clock starts at the first frame
     * after the move.
     */
    private boolean mStartAnim = false;
    private long startTime = 0;
    /**
     * Old hole position: after a move this cell holds the tile that slid into it, the only tile
     * that is animated.
     */
    private int previousRow;
    private int previousColumn;
    private int currentColumn;
    private int currentRow;

    public Board(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCateleHeight = -1;
        mCateleWidth = -1;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setupPaint();
        previousRow = 0;
        previousColumn = 0;
        currentColumn = 1;
        currentRow = 1;
    }

    private void setupPaint() {
        drawPaint = new Paint();
        drawPaint.setColor(Color.WHITE);
        drawPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStartAnim) {
            startTime = System.currentTimeMillis();
            this.mStartAnim = false;
        }
        if (this.mBoard == null) {
            return;
        }
        // Splits the view by cell count, e.g. a 900x900 view showing a 3x3 grid gives 300x300
        // tiles.
        if (mCateleHeight == -1) {
            mCateleHeight = getHeight() / mBoard.length;
            mCateleWidth = getWidth() / mBoard[0].length;
            mCateleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.catele_15game1);
            mCateleBitmap = Bitmap.createScaledBitmap(mCateleBitmap, mCateleWidth, mCateleHeight, true);
            drawPaint.setTextSize(mCateleHeight / 2);
        }

        long currentTimeInMillis = System.currentTimeMillis();
        long elapsed = currentTimeInMillis - startTime;

        int dx = mCateleWidth / 2;
        // Centres the text vertically: with ascent -30 and descent 8 the baseline sits 11 px below
        // the tile's middle.
        int dy = mCateleHeight / 2 - (int) (drawPaint.descent() + drawPaint.ascent()) / 2;


        // A grid with a single row or a single column matches neither branch, so nothing is drawn
        // for it.
        if (elapsed < ANIMATION_DURATION && (!(mBoard.length == 1 || mBoard[0].length == 1))) {
            for (int row = 0; row < mBoard.length; row++) {
                for (int column = 0; column < mBoard[0].length; column++) {
                    int number = mBoard[row][column];
                    if (row == previousRow && column == previousColumn && number != 0) {
                        // factor runs from -1 to 1, and the cube root maps it to dist 0..1 with
                        // the fastest motion mid-slide: elapsed 0 gives 0, 150 ms gives 0.5, 300
                        // ms gives 1.
                        double factor = (elapsed / (double) ANIMATION_DURATION) * 2 - 1;
                        double dist = (double) ((Math.cbrt(factor) / 2) + 0.5);
                        // Starts on the new hole and ends on its own cell, e.g. columns 2 to 1
                        // with 100 px tiles at dist 0.5 gives 200 + (1-2)*100*0.5 = 150.
                        int left = currentColumn * mCateleWidth + (int) ((previousColumn - currentColumn) * mCateleWidth * dist);
                        int top = currentRow * mCateleHeight + (int) ((previousRow - currentRow) * mCateleHeight * dist);

                        canvas.drawBitmap(mCateleBitmap, left, top, DEFAULT_PAINT);
                        canvas.drawText("" + number, left + dx, top + dy, drawPaint);

                    } else if (number != 0) {
                        canvas.drawBitmap(mCateleBitmap, mCateleWidth * column, mCateleHeight * row, new Paint());
                        canvas.drawText("" + number, mCateleWidth * column + dx, mCateleHeight * row + dy, drawPaint);
                    }
                }
            }
        } else if (!(mBoard.length == 1 || mBoard[0].length == 1)){
            for (int row = 0; row < mBoard.length; row++) {
                for (int column = 0; column < mBoard[0].length; column++) {
                    int number = mBoard[row][column];
                    if (number != 0) {
                        canvas.drawBitmap(mCateleBitmap, mCateleWidth * column, mCateleHeight * row, DEFAULT_PAINT);
                        canvas.drawText("" + number, mCateleWidth * column + dx, mCateleHeight * row + dy, drawPaint);
                    }
                }
            }
        }
        if (elapsed < ANIMATION_DURATION) {
            postInvalidateDelayed(1000 / FPS);
        }
    }

    /**
     * i is the first index and j the second; isInit true shows the grid without a slide.
     */
    public void initiateBoard(int[][] board, int i, int j, boolean isInit) {
        previousColumn = currentColumn;
        previousRow = currentRow;
        currentColumn = j;
        currentRow = i;
        mStartAnim = !isInit;
        mBoard = board;
    }


}
