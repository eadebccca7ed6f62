/*
 * Click listener that calls _lambda$setClickButton$12$MoveToCoordinates on the stored
 * MoveToCoordinates with a shared boolean[], a Context, a layout, two button views, two doubles,
 * an int, a TextView and finally the clicked View. The doubles and int are fixed at construction.
 * Flags the target sets in f$1 persist for later clicks on this same listener.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;

public final class _$$Lambda$MoveToCoordinates$UEqcaOQVWIygRgQMp399kndZ6EY implements View.OnClickListener {
    public final MoveToCoordinates f$0;
    public final boolean[] f$1;
    public final Context f$2;
    public final LinearLayout f$3;
    public final PrefabButtonWithCounters f$4;
    public final PrefabButton f$5;
    /**
     * f$6 and f$8 are both doubles, so only their position tells them apart.
     */
    public final double f$6;
    public final int f$7;
    public final double f$8;
    public final TextView f$9;

    /**
     * Fields receive parameters in the same order; keep it aligned with the target's parameter
     * list.
     */
    public _$$Lambda$MoveToCoordinates$UEqcaOQVWIygRgQMp399kndZ6EY(MoveToCoordinates moveToCoordinates, boolean[] flags, Context context, LinearLayout linearLayout, PrefabButtonWithCounters prefabButtonWithCounters, PrefabButton prefabButton, double d, int i, double d2, TextView textView) {
        this.f$0 = moveToCoordinates;
        this.f$1 = flags;
        this.f$2 = context;
        this.f$3 = linearLayout;
        this.f$4 = prefabButtonWithCounters;
        this.f$5 = prefabButton;
        this.f$6 = d;
        this.f$7 = i;
        this.f$8 = d2;
        this.f$9 = textView;
    }

    @Override
    public final void onClick(View view) {
        // The clicked View is appended after f$9.
        this.f$0._lambda$setClickButton$12$MoveToCoordinates(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
