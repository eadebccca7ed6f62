/*
 * Logs gameplay and shop events to Firebase Analytics, with one public method per event type. Each
 * method builds a fresh Bundle from its arguments under fixed parameter keys. It then passes the
 * Bundle and a fixed event name to saveAnalyticValue, which hands both to the FirebaseAnalytics
 * instance held by the given GameState. No state is kept between calls, so the methods may be
 * called in any order. Several parameter keys are shared across event types, and their meaning
 * depends on the event they travel with.
 */
package xyz.aldelix.longestgameever2.online_related;

import android.os.Bundle;

import xyz.aldelix.longestgameever2.home.GameState;

public class SaveFirebaseAnalytics {

    /**
     * Parameter keys used inside event Bundles. COST, JCOINS and CIRCUITS are reused by several
     * events, sometimes for an amount paid and sometimes for an amount earned.
     */
    private static final String LEVEL_REF = "level_ref";
    private static final String BOSS_ID = "boss_id";
    private static final String ACHIEVEMENT_ID = "achievement_id";
    private static final String COST = "cost_in_jcoins";
    private static final String TIME_REMAINING = "time_remaining";
    private static final String TIME_SPEND = "time_spent";
    private static final String IS_EASY = "is_easy";
    private static final String IS_FIRST_TIME = "is_first_time";
    private static final String IS_BOSS_COMPLETED = "is_boss_completed";
    private static final String JCOINS = "jcoins";
    private static final String PRICE_AMOUNT = "price_amount";
    private static final String PRICE_CURRENCY = "price_currency";
    private static final String PRODUCT_NAME = "product_name";
    private static final String QUEST = "quest";
    private static final String QUEST_SUCCESS = "quest_success";
    private static final String CIRCUITS = "circuits";
    private static final String BOOST = "boost";
    private static final String BOOST_LEVEL = "boost_level";
    private static final String DAY_STREAK = "day_streak";

    /**
     * Event names passed to logEvent. BOOST_NAME has the same text as the BOOST parameter key, but
     * one names the event and the other a field inside it.
     */
    private static final String PAY_TO_ACCELERATE_BOSS_EVENT_NAME = "paid_to_accelerate";
    private static final String PASS_LEVEL_FIRST_TIME_EVENT_NAME = "pass_level_first_time";
    private static final String BOSS_TRIED_EVENT_NAME = "boss_tried";
    private static final String SHOP_PURCHASE_EVENT_NAME = "shop_purchase";
    private static final String ACHIEVEMENT_RECEIVED_NAME = "achievement_received";
    private static final String QUEST_DONE_NAME = "quest_done";
    private static final String BOSS_START_UNLOCKING_EVENT_NAME = "boss_start_unlocking";
    private static final String PAY_TO_ACCELERATE_BOOST_EVENT_NAME = "paid_to_accelerate_boost";
    private static final String QUEST_SLOT_PURCHASE_NAME = "quest_slot_purchase";
    private static final String BOOST_NAME = "boost";
    private static final String PURCHASE_CIRCUITS_NAME = "purchase_circuits";
    private static final String SHOP_DAILY_BONUS_NAME = "shop_daily_bonus";
    private static final String SHOP_REWARDED_VIDEO_NAME = "shop_rewarded_video";
    private static final String SHOP_SURVEY_NAME = "shop_survey";

    /**
     * Every public method ends here. The GameState supplies the FirebaseAnalytics instance, so
     * callers must pass one whose analytics object is already set.
     */
    private static void saveAnalyticValue(GameState gameState, Bundle bundle, String eventName) {
        gameState.getFirebaseAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Logs the jcoins granted for a completed survey under the jcoins key.
     */
    public static void sendSurveyDoneEvent(GameState gameState, int amountOfJcoins) {
        String eventName = SHOP_SURVEY_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(JCOINS, amountOfJcoins);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs the jcoins granted for a watched rewarded video under the same jcoins key as the survey
     * event.
     */
    public static void sendRewardedVideoDoneEvent(GameState gameState, int amountOfJcoins) {
        String eventName = SHOP_REWARDED_VIDEO_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(JCOINS, amountOfJcoins);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs jcoins spent to skip a boss wait: the boss id, the price under cost_in_jcoins, and the
     * remaining time in whatever unit the caller passes.
     */
    public static void sendPayToAccelerateEvent(GameState gameState, int boss_id, int price_in_jcoins, int time_remaining) {
        String eventName = PAY_TO_ACCELERATE_BOSS_EVENT_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(BOSS_ID, boss_id);
        bundle.putInt(COST, price_in_jcoins);
        bundle.putInt(TIME_REMAINING, time_remaining);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs a level passed for the first time. The cost goes under the same cost_in_jcoins key the
     * acceleration events use, next to the level reference and the easy flag.
     */
    public static void sendLevelFirstTimeEvent(GameState gameState, int level_ref, boolean is_easy, int cost) {
        String eventName = PASS_LEVEL_FIRST_TIME_EVENT_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(LEVEL_REF, level_ref);
        bundle.putInt(COST, cost);
        bundle.putBoolean(IS_EASY, is_easy);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Both outcome flags are logged as booleans, so completed and failed attempts share one event
     * name and differ only in their parameters.
     */
    public static void sendBossTriedEvent(GameState gameState, int boss_id, boolean is_boss_completed, boolean is_first_time, int time_spent) {
        String eventName = BOSS_TRIED_EVENT_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(BOSS_ID, boss_id);
        bundle.putInt(TIME_SPEND, time_spent);
        bundle.putBoolean(IS_BOSS_COMPLETED, is_boss_completed);
        bundle.putBoolean(IS_FIRST_TIME, is_first_time);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs only the boss id when unlocking of that boss begins.
     */
    public static void sendBossUnlockingEvent(GameState gameState, int boss_id) {
        String eventName = BOSS_START_UNLOCKING_EVENT_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(BOSS_ID, boss_id);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs a shop purchase. The price is a double plus a currency string, logged alongside the
     * jcoins the product grants and its name.
     */
    public static void sendPurchaseEvent(GameState gameState, int jcoinsIncrements, double price_amount, String price_currency, String product_name) {
        String eventName = SHOP_PURCHASE_EVENT_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(JCOINS, jcoinsIncrements);
        bundle.putDouble(PRICE_AMOUNT, price_amount);
        bundle.putString(PRICE_CURRENCY, price_currency);
        bundle.putString(PRODUCT_NAME, product_name);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs a single achievement id when that achievement is received.
     */
    public static void sendAchievementReceivedEvent(GameState gameState, int achievement_id) {
        String eventName = ACHIEVEMENT_RECEIVED_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(ACHIEVEMENT_ID, achievement_id);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Circuits earned are logged as a double under the circuits key, unlike the int circuit costs
     * in the slot and boost events.
     */
    public static void sendQuestDone(GameState gameState, String quest, double circutsEarned, boolean success) {
        String eventName = QUEST_DONE_NAME;

        Bundle bundle = new Bundle();
        bundle.putString(QUEST, quest);
        bundle.putDouble(CIRCUITS, circutsEarned);
        bundle.putBoolean(QUEST_SUCCESS, success);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Here the circuits key carries the cost of the quest slot, not an amount earned.
     */
    public static void sendUnlockingQuestSlot(GameState gameState, int cost_in_circuits) {
        String eventName = QUEST_SLOT_PURCHASE_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(CIRCUITS, cost_in_circuits);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs a boost unlock with its name, its level and its circuit cost under the shared circuits
     * key.
     */
    public static void sendUnlockingBoost(GameState gameState, String boost, int boost_level, int cost_in_circuits) {
        String eventName = BOOST_NAME;

        Bundle bundle = new Bundle();
        bundle.putString(BOOST, boost);
        bundle.putInt(BOOST_LEVEL, boost_level);
        bundle.putInt(CIRCUITS, cost_in_circuits);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Here the jcoins key carries the price paid and the circuits key the amount bought.
     */
    public static void sendBuyCircuits(GameState gameState, int cost_in_jcoins, int circuits) {
        String eventName = PURCHASE_CIRCUITS_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(JCOINS, cost_in_jcoins);
        bundle.putInt(CIRCUITS, circuits);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Boost counterpart of sendPayToAccelerateEvent. The boost name replaces the boss id, and the
     * event reuses the same cost and time keys under its own event name.
     */
    public static void sendPayToAccelerateBoostEvent(GameState gameState, String boost, int price_in_jcoins, int time_remaining) {
        String eventName = PAY_TO_ACCELERATE_BOOST_EVENT_NAME;

        Bundle bundle = new Bundle();
        bundle.putString(BOOST, boost);
        bundle.putInt(COST, price_in_jcoins);
        bundle.putInt(TIME_REMAINING, time_remaining);
        saveAnalyticValue(gameState, bundle, eventName);
    }

    /**
     * Logs a collected daily bonus with the current streak length and the jcoins granted.
     */
    public static void sendCollectedDaily(GameState gameState, int streak, int jcoins) {
        String eventName = SHOP_DAILY_BONUS_NAME;

        Bundle bundle = new Bundle();
        bundle.putInt(DAY_STREAK, streak);
        bundle.putInt(JCOINS, jcoins);
        saveAnalyticValue(gameState, bundle, eventName);
    }
}
