/*
 * Click listener that invokes _lambda$addButton$6$MultipleButtons$MultipleButtonsGame on f$0 and
 * passes the remaining ten captured values plus the clicked View. f$0 and f$3 are both
 * MultipleButtonsGame references that may or may not point to the same object. Only f$0 receives
 * the call, while f$3 is just an argument.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import xyz.aldelix.longestgameever2.custom_views.PrefabButton;

public final class _$$Lambda$MultipleButtons$MultipleButtonsGame$jhZ1cLQeOyKQkguyQScsbxFtWVs implements View.OnClickListener {
    public final MultipleButtons.MultipleButtonsGame f$0;
    public final boolean f$1;
    public final Activity f$2;
    /**
     * Second MultipleButtonsGame reference; it is forwarded to the target, not used as the
     * receiver.
     */
    public final MultipleButtons.MultipleButtonsGame f$3;
    public final String f$4;
    public final int f$5;
    public final int f$6;
    public final int f$7;
    public final int f$8;
    public final Context f$9;
    public final PrefabButton f$10;

    /**
     * Parameters map by position; the four ints in a row are interchangeable to the compiler.
     */
    public _$$Lambda$MultipleButtons$MultipleButtonsGame$jhZ1cLQeOyKQkguyQScsbxFtWVs(MultipleButtons.MultipleButtonsGame multipleButtonsGame, boolean z, Activity activity, MultipleButtons.MultipleButtonsGame multipleButtonsGame2, String str, int i, int i2, int i3, int i4, Context context, PrefabButton prefabButton) {
        this.f$0 = multipleButtonsGame;
        this.f$1 = z;
        this.f$2 = activity;
        this.f$3 = multipleButtonsGame2;
        this.f$4 = str;
        this.f$5 = i;
        this.f$6 = i2;
        this.f$7 = i3;
        this.f$8 = i4;
        this.f$9 = context;
        this.f$10 = prefabButton;
    }

    @Override
    public final void onClick(View view) {
        // The clicked View comes last, after f$10.
        this.f$0._lambda$addButton$6$MultipleButtons$MultipleButtonsGame(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
