/*
 * Four possible opinions of the game, including a not-yet-rated state.
 */
package xyz.aldelix.longestgameever2.home

enum class GameOpinion {
    LIKES,
    MEH,
    DISLIKES,
    NOT_RATED_YET
}
