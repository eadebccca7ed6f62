/*
 * Click listener that passes thirteen captured values plus the clicked View to
 * _lambda$null$2$MoreOrLess on the stored MoreOrLess. The BigInteger and String fields are
 * immutable, so they act as fixed snapshots. The layout, timer, buttons and EditText are live
 * references whose state the target can read or change on each click.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.math.BigInteger;

import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;

public final class _$$Lambda$MoreOrLess$6Iptggg9G2WXdTvtHcAmquD96Lo implements View.OnClickListener {
    public final MoreOrLess f$0;
    public final RelativeLayout f$1;
    public final CountDownTimer f$2;
    public final PrefabButtonWithCounters f$3;
    public final Button f$4;
    public final boolean f$5;
    /**
     * f$6 and f$7 are both longs and f$10 and f$11 both ints, so their relative order is the only
     * thing distinguishing them.
     */
    public final long f$6;
    public final long f$7;
    public final BigInteger f$8;
    public final BigInteger f$9;
    public final int f$10;
    public final int f$11;
    public final String f$12;
    public final EditText f$13;

    /**
     * Assigns parameters to f$0 through f$13 strictly by position.
     */
    public _$$Lambda$MoreOrLess$6Iptggg9G2WXdTvtHcAmquD96Lo(MoreOrLess moreOrLess, RelativeLayout relativeLayout, CountDownTimer countDownTimer, PrefabButtonWithCounters prefabButtonWithCounters, Button button, boolean z, long j, long j2, BigInteger bigInteger, BigInteger bigInteger2, int i, int i2, String str, EditText editText) {
        this.f$0 = moreOrLess;
        this.f$1 = relativeLayout;
        this.f$2 = countDownTimer;
        this.f$3 = prefabButtonWithCounters;
        this.f$4 = button;
        this.f$5 = z;
        this.f$6 = j;
        this.f$7 = j2;
        this.f$8 = bigInteger;
        this.f$9 = bigInteger2;
        this.f$10 = i;
        this.f$11 = i2;
        this.f$12 = str;
        this.f$13 = editText;
    }

    @Override
    public final void onClick(View view) {
        // The clicked View is appended last, after f$13.
        this.f$0._lambda$null$2$MoreOrLess(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
