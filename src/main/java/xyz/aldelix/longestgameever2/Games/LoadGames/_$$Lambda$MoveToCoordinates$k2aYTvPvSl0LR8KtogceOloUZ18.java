/*
 * Click listener that forwards a shared boolean[], an Activity, a layout, a PrefabButton, two
 * doubles, an int, a TextView and the clicked View to _lambda$checkPermission$3$MoveToCoordinates
 * on the stored MoveToCoordinates. Because f$1 is held by reference, flags written during one
 * click are seen on the next click.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.custom_views.PrefabButton;

public final class _$$Lambda$MoveToCoordinates$k2aYTvPvSl0LR8KtogceOloUZ18 implements View.OnClickListener {
    public final MoveToCoordinates f$0;
    public final boolean[] f$1;
    public final Activity f$2;
    public final LinearLayout f$3;
    public final PrefabButton f$4;
    public final double f$5;
    public final int f$6;
    public final double f$7;
    public final TextView f$8;

    /**
     * Parameters fill f$0 through f$8 by position; the two doubles can be swapped without a
     * compile error.
     */
    public _$$Lambda$MoveToCoordinates$k2aYTvPvSl0LR8KtogceOloUZ18(MoveToCoordinates moveToCoordinates, boolean[] flags, Activity activity, LinearLayout linearLayout, PrefabButton prefabButton, double d, int i, double d2, TextView textView) {
        this.f$0 = moveToCoordinates;
        this.f$1 = flags;
        this.f$2 = activity;
        this.f$3 = linearLayout;
        this.f$4 = prefabButton;
        this.f$5 = d;
        this.f$6 = i;
        this.f$7 = d2;
        this.f$8 = textView;
    }

    @Override
    public final void onClick(View view) {
        // The clicked View is passed as the final argument.
        this.f$0._lambda$checkPermission$3$MoveToCoordinates(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
