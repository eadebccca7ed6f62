/*
 * Keeps twelve values fixed when it is built and, when run, passes them in field order to
 * _lambda$run$1$FlyingStuff$1 on the stored FlyingStuff$1 instance. Every field is final and only
 * the constructor writes them, so each run of one instance makes the same call with the same
 * arguments.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

public final class _$$Lambda$FlyingStuff$1$BXsx0dBt_KrIyynoASmUFNFmvBg implements Runnable {
    public final FlyingStuff$1 f$0;
    public final int f$1;
    public final float f$2;
    public final float f$3;
    public final float f$4;
    public final float f$5;
    public final float f$6;
    public final float f$7;
    public final int f$8;
    public final int f$9;
    public final int f$10;
    public final int f$11;
    public final int f$12;

    /**
     * Parameters land in f$0 through f$12 in the order given; the int and float groups share
     * types, so swapped arguments would still compile but feed the wrong values.
     */
    public _$$Lambda$FlyingStuff$1$BXsx0dBt_KrIyynoASmUFNFmvBg(FlyingStuff$1 o, int i, float f, float f1, float f2, float f3, float f4, float f5, int i1, int i2, int i3, int i4, int i5) {
        this.f$0 = o;
        this.f$1 = i;
        this.f$2 = f;
        this.f$3 = f1;
        this.f$4 = f2;
        this.f$5 = f3;
        this.f$6 = f4;
        this.f$7 = f5;
        this.f$8 = i1;
        this.f$9 = i2;
        this.f$10 = i3;
        this.f$11 = i4;
        this.f$12 = i5;
    }

    @Override
    public final void run() {
        // Forwards f$1 through f$12 in the same order the target method's parameters expect.
        this.f$0._lambda$run$1$FlyingStuff$1(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
