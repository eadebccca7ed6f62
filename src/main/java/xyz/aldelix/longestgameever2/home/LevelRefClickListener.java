/*
 * A click listener that captures a level's id, lock state, button, position and highlight flag
 * when it is created. On each click it forwards them, along with the clicked view, to a static
 * handler in LevelLoader.
 */
package xyz.aldelix.longestgameever2.home;

import android.view.View;

public final class LevelRefClickListener implements View.OnClickListener {
    public final int levelId;
    public final boolean unlocked;
    public final View button;
    public final int position;
    public final boolean highlighted;

    public LevelRefClickListener(int levelId, boolean unlocked, View button, int position, boolean highlighted) {
        this.levelId = levelId;
        this.unlocked = unlocked;
        this.button = button;
        this.position = position;
        this.highlighted = highlighted;
    }

    @Override
    public final void onClick(View view) {
        LevelLoader._lambda$loadLevelRef$2(this.levelId, this.unlocked, this.button, this.position, this.highlighted, view);
    }

}
