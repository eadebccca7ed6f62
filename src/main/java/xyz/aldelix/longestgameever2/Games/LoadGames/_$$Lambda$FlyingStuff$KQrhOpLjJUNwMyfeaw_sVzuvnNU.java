/*
 * When run, forwards its captured ImageView, three arrays and seven numbers to
 * _lambda$addFlyingBomb$9$FlyingStuff on the stored FlyingStuff. The numbers are fixed at
 * construction. The arrays are held by reference, so each run sees their current elements, and any
 * element the target writes is still there on the next run of this instance.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

public final class _$$Lambda$FlyingStuff$KQrhOpLjJUNwMyfeaw_sVzuvnNU implements Runnable {
    public final FlyingStuff f$0;
    public final ImageView f$1;
    public final AnimationSet[] f$2;
    public final Animation[] f$3;
    public final float[] f$4;
    public final int f$5;
    public final int f$6;
    public final int f$7;
    public final int f$8;
    public final int f$9;
    public final float f$10;
    public final int f$11;

    /**
     * Argument order must match the field order exactly, because the five consecutive ints are
     * interchangeable to the compiler.
     */
    public _$$Lambda$FlyingStuff$KQrhOpLjJUNwMyfeaw_sVzuvnNU(FlyingStuff stuff, ImageView view, AnimationSet[] sets, Animation[] animations, float[] fs, int i, int i1, int i2, int i3, int i4, float f, int i5) {
        this.f$0 = stuff;
        this.f$1 = view;
        this.f$2 = sets;
        this.f$3 = animations;
        this.f$4 = fs;
        this.f$5 = i;
        this.f$6 = i1;
        this.f$7 = i2;
        this.f$8 = i3;
        this.f$9 = i4;
        this.f$10 = f;
        this.f$11 = i5;
    }

    @Override
    public final void run() {
        // Passes every field except f$0 in declaration order; f$0 only supplies the receiver.
        this.f$0._lambda$addFlyingBomb$9$FlyingStuff(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
