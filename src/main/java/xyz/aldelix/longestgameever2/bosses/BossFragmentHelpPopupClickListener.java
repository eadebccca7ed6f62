/*
 * Click listener for the boss help popup: it holds the popup's texts, images, button, context and
 * dialog, and on each click passes all of them, plus the clicked view, to a static method of
 * BossFragment that does the handling.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;

public final class BossFragmentHelpPopupClickListener implements View.OnClickListener {
    public final TextView text1;
    public final ImageView image1;
    public final TextView text2;
    public final ImageView image2;
    public final Button button;
    public final TextView text3;
    public final ImageView image3;
    public final Context context;
    /**
     * All fields are final and set once by the constructor; onClick passes them on in the same
     * order as the constructor parameters.
     */
    public final PrefabDialog dialog;

    public BossFragmentHelpPopupClickListener(TextView text1, ImageView image1, TextView text2, ImageView image2, Button button, TextView text3, ImageView image3, Context context, PrefabDialog dialog) {
        this.text1 = text1;
        this.image1 = image1;
        this.text2 = text2;
        this.image2 = image2;
        this.button = button;
        this.text3 = text3;
        this.image3 = image3;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        BossFragment._lambda$showHelpPopup$6(this.text1, this.image1, this.text2, this.image2, this.button, this.text3, this.image3, this.context, this.dialog, v);
    }
}
