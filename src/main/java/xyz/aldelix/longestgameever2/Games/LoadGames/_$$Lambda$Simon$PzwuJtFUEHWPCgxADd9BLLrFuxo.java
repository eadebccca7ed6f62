/*
 * When run, passes two layouts, a PrefabButton, a String[] and a PrefabButton[], two ints and two
 * longs to _lambda$startRepeating$7$Simon on the stored Simon. The arrays and views are shared
 * references, so each run sees their current contents.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.widget.LinearLayout;

import xyz.aldelix.longestgameever2.custom_views.PrefabButton;

public final class _$$Lambda$Simon$PzwuJtFUEHWPCgxADd9BLLrFuxo implements Runnable {
    public final Simon f$0;
    public final LinearLayout f$1;
    public final PrefabButton f$2;
    public final String[] f$3;
    public final int f$4;
    public final int f$5;
    public final long f$6;
    public final long f$7;
    public final LinearLayout f$8;
    public final PrefabButton[] f$9;

    /**
     * f$1 and f$8 are both LinearLayouts and f$6 and f$7 both longs, so their order must match the
     * target's exactly.
     */
    public _$$Lambda$Simon$PzwuJtFUEHWPCgxADd9BLLrFuxo(Simon simon, LinearLayout linearLayout, PrefabButton prefabButton, String[] strings, int i, int i2, long j, long j2, LinearLayout linearLayout2, PrefabButton[] prefabButtons) {
        this.f$0 = simon;
        this.f$1 = linearLayout;
        this.f$2 = prefabButton;
        this.f$3 = strings;
        this.f$4 = i;
        this.f$5 = i2;
        this.f$6 = j;
        this.f$7 = j2;
        this.f$8 = linearLayout2;
        this.f$9 = prefabButtons;
    }

    @Override
    public final void run() {
        // Forwards f$1 through f$9 unchanged on every run.
        this.f$0._lambda$startRepeating$7$Simon(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
