/*
 * Click listener that hands two shared animation arrays plus fourteen fixed numbers and a flag to
 * _lambda$addFlyingBomb$10$FlyingStuff on the stored FlyingStuff. The same listener instance
 * serves every click, so the primitives are identical each time. Changes to the array contents
 * carry across clicks.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

public final class _$$Lambda$FlyingStuff$QHRlSJHqsDO1cQ9vzdLuBdzqylA implements View.OnClickListener {
    public final FlyingStuff f$0;
    public final AnimationSet[] f$1;
    public final Animation[] f$2;
    public final int f$3;
    public final int f$4;
    public final float f$5;
    public final float f$6;
    public final float f$7;
    public final float f$8;
    public final float f$9;
    public final float f$10;
    public final float f$11;
    public final float f$12;
    public final int f$13;
    public final int f$14;
    public final boolean f$15;
    public final int f$16;

    /**
     * Fills f$0 through f$16 in parameter order; the eight floats in a row mean a misordered call
     * still compiles.
     */
    public _$$Lambda$FlyingStuff$QHRlSJHqsDO1cQ9vzdLuBdzqylA(FlyingStuff stuff, AnimationSet[] sets, Animation[] animations, int i, int i1, float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7, int i2, int i3, boolean z, int i4) {
        this.f$0 = stuff;
        this.f$1 = sets;
        this.f$2 = animations;
        this.f$3 = i;
        this.f$4 = i1;
        this.f$5 = f;
        this.f$6 = f1;
        this.f$7 = f2;
        this.f$8 = f3;
        this.f$9 = f4;
        this.f$10 = f5;
        this.f$11 = f6;
        this.f$12 = f7;
        this.f$13 = i2;
        this.f$14 = i3;
        this.f$15 = z;
        this.f$16 = i4;
    }

    @Override
    public final void onClick(View view) {
        // Appends the clicked View after the sixteen captured values as the last argument, so the
        // target also knows which view was tapped.
        this.f$0._lambda$addFlyingBomb$10$FlyingStuff(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, view);
    }
}
