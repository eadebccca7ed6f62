/*
 * Click listener that calls _lambda$startGame$6$FlyingStuff on the stored FlyingStuff with a
 * captured Button, Activity and GameState, then fifteen numbers, then the clicked View. The three
 * objects are references, so the target works on the live button, activity and state rather than
 * copies. The numbers stay as they were at construction for every click.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import xyz.aldelix.longestgameever2.home.GameState;

public final class _$$Lambda$FlyingStuff$erROhiV1yTdObS1UYh2YX425v30 implements View.OnClickListener {
    public final FlyingStuff f$0;
    public final Button f$1;
    public final Activity f$2;
    public final GameState f$3;
    public final int f$4;
    public final int f$5;
    public final float f$6;
    public final float f$7;
    public final float f$8;
    public final float f$9;
    public final float f$10;
    public final float f$11;
    public final int f$12;
    public final int f$13;
    public final int f$14;
    public final int f$15;
    public final int f$16;
    public final int f$17;
    public final int f$18;

    /**
     * Each parameter goes to the field of the same position; the runs of six floats and seven ints
     * are easy to misorder without a compile error.
     */
    public _$$Lambda$FlyingStuff$erROhiV1yTdObS1UYh2YX425v30(FlyingStuff stuff, Button button, Activity activity, GameState state, int i, int i1, float f, float f1, float f2, float f3, float f4, float f5, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        this.f$0 = stuff;
        this.f$1 = button;
        this.f$2 = activity;
        this.f$3 = state;
        this.f$4 = i;
        this.f$5 = i1;
        this.f$6 = f;
        this.f$7 = f1;
        this.f$8 = f2;
        this.f$9 = f3;
        this.f$10 = f4;
        this.f$11 = f5;
        this.f$12 = i2;
        this.f$13 = i3;
        this.f$14 = i4;
        this.f$15 = i5;
        this.f$16 = i6;
        this.f$17 = i7;
        this.f$18 = i8;
    }

    @Override
    public final void onClick(View view) {
        // The clicked View comes last, after all eighteen captured values; it may differ from the
        // captured Button.
        this.f$0._lambda$startGame$6$FlyingStuff(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, view);
    }
}
