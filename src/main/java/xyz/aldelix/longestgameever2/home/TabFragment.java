/*
 * A callback run when a tab is selected, with a flag for scrolling.
 */
package xyz.aldelix.longestgameever2.home;

public interface TabFragment {
     void onTabSelected(boolean scroll);
}
