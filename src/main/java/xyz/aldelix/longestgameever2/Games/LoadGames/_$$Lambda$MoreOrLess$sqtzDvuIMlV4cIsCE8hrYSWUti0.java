/*
 * Click listener that forwards seventeen captured values and the clicked View to
 * _lambda$setMoreOrLessButton$3$MoreOrLess on the stored MoreOrLess. f$5, an AtomicInteger, and
 * f$9, a boolean[], are the only captured values whose contents can change. The same listener
 * instance handles every click, so any count or flag the target writes there is what the next
 * click reads. The other primitives, Strings and BigIntegers never change after construction.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;

import xyz.aldelix.longestgameever2.custom_views.PrefabButtonWithCounters;

public final class _$$Lambda$MoreOrLess$sqtzDvuIMlV4cIsCE8hrYSWUti0 implements View.OnClickListener {
    public final MoreOrLess f$0;
    public final EditText f$1;
    public final boolean f$2;
    public final long f$3;
    public final int f$4;
    /**
     * Shared counter: the reference is final but its value can be updated between clicks.
     */
    public final AtomicInteger f$5;
    public final String f$6;
    public final BigInteger f$7;
    public final int f$8;
    /**
     * Flag array held by reference, which lets the target change flags that persist across clicks
     * and are visible to whoever created the array.
     */
    public final boolean[] f$9;
    public final PrefabButtonWithCounters f$10;
    public final RelativeLayout f$11;
    public final CountDownTimer f$12;
    public final Button f$13;
    public final long f$14;
    public final long f$15;
    public final BigInteger f$16;
    public final BigInteger f$17;

    /**
     * Parameters map by position; the three long and three BigInteger parameters are
     * interchangeable to the compiler.
     */
    public _$$Lambda$MoreOrLess$sqtzDvuIMlV4cIsCE8hrYSWUti0(MoreOrLess moreOrLess, EditText editText, boolean z, long j, int i, AtomicInteger atomicInteger, String str, BigInteger bigInteger, int i2, boolean[] flags, PrefabButtonWithCounters prefabButtonWithCounters, RelativeLayout relativeLayout, CountDownTimer countDownTimer, Button button, long j2, long j3, BigInteger bigInteger2, BigInteger bigInteger3) {
        this.f$0 = moreOrLess;
        this.f$1 = editText;
        this.f$2 = z;
        this.f$3 = j;
        this.f$4 = i;
        this.f$5 = atomicInteger;
        this.f$6 = str;
        this.f$7 = bigInteger;
        this.f$8 = i2;
        this.f$9 = flags;
        this.f$10 = prefabButtonWithCounters;
        this.f$11 = relativeLayout;
        this.f$12 = countDownTimer;
        this.f$13 = button;
        this.f$14 = j2;
        this.f$15 = j3;
        this.f$16 = bigInteger2;
        this.f$17 = bigInteger3;
    }

    @Override
    public final void onClick(View view) {
        // Passes the fields in declaration order and the clicked View last.
        this.f$0._lambda$setMoreOrLessButton$3$MoreOrLess(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, view);
    }
}
