/*
 * Lists the boost kinds in the order of their table IDs and looks up the matching BoostElement,
 * either from a given manager or from the current game state.
 */
package xyz.aldelix.longestgameever2.boosts;

import xyz.aldelix.longestgameever2.GameManager;

public enum BoostType {
    BOOST_ID_CLICKS, BOOST_ID_TIME_MAIN_GAME, BOOST_ID_TIME_BOSSES, BOOST_ID_TIME_BOOSTS, BOOST_ID_PRICE_LEVELS, BOOST_ID_CIRCUITS_QUESTS;

    public static BoostElement getBoost(BoostType boostType, BoostManager manager) throws IllegalStateException{
        try {
            // The ordinal plus one is the table ID, so the constant order must follow the ID
            // order; an ID beyond the loaded rows is reported as IllegalStateException.
            return manager.getBoostById(boostType.ordinal() + 1);
        } catch (IndexOutOfBoundsException err) {
            throw new IllegalStateException("Boost not yet defined");
        }
    }

    public static BoostElement getBoost(BoostType boostType) throws IllegalStateException {
        return getBoost(boostType, GameManager.getInstance().getGameState().getBoostManager());
    }
}
