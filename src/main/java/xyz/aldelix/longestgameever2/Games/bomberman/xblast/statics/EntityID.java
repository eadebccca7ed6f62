/*
 * Empty marker interface implemented by PlayerID and BossID, grouping both identifier kinds.
 */
package xyz.aldelix.longestgameever2.Games.bomberman.xblast.statics;

public interface EntityID {

}
