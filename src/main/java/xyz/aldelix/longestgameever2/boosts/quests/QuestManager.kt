/*
 * Keeps the player's active quests, the countdowns until empty quest slots refill, and the prices
 * of quest slots still locked, and keeps a RecyclerView in step with all three. Saved quests are
 * rebuilt from the database at construction, and quests that can no longer be matched are replaced
 * with random ones. Elapsed time is checked against the server time. A single CountDownTimer then
 * ticks the pending countdowns down and creates a quest each time the first one runs out. Game
 * events feed progress into active quests by type. Finished quests are removed through
 * deleteQuest, which schedules the refill of the freed slot.
 */
package xyz.aldelix.longestgameever2.boosts.quests

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import java.util.Random
import xyz.aldelix.longestgameever2.GameManager
import xyz.aldelix.longestgameever2.OtherUtilityFunctions
import xyz.aldelix.longestgameever2.animations.ResizeFormatAnimation
import xyz.aldelix.longestgameever2.boosts.BoostElement
import xyz.aldelix.longestgameever2.boosts.BoostType
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog
import xyz.aldelix.longestgameever2.database.Database
import xyz.aldelix.longestgameever2.home.GameState
import xyz.aldelix.longestgameever2.online_related.OnlineData
import xyz.aldelix.longestgameever2.online_related.SaveFirebaseAnalytics
import xyz.aldelix.longestgameever2.online_related.TimeHelper

/**
 * lastQuestTimeSecond anchors the refill schedule: pending slot i (1-based) refills at
 * lastQuestTimeSecond + i × renewal time. totalQuestsSlots is the number of unlocked slots, at
 * most MAX_QUESTS_SLOTS_COUNT.
 */
class QuestManager(
    private val context: Context,
    private val gameState: GameState,
    questsToLoad: Map<String, Int>,
    /** Last time quest was done or generated from, saved in seconds */
    private var lastQuestTimeSecond: Long,
    private var totalQuestsSlots: Int
) {

    /**
     * At most one timer runs at a time, and it always counts toward nextQuests[0].
     */
    private var countDownTimer: CountDownTimer? = null
    var mQuestLayout: RecyclerView? = null
    /**
     * Keyed by quest type ("boss:ID" for boss quests), so only one active quest of each type can
     * exist; generateRandomQuest rerolls on a clash.
     */
    private val levelQuests: MutableMap<String, QuestElement> = mutableMapOf()
    /**
     * Display order of the active quests; the adapter's row positions for quests come from this
     * list.
     */
    val mQuestsOrder: MutableList<QuestElement> = mutableListOf()
    /**
     * Seconds left until each empty slot refills, measured from now and rising along the list;
     * every entry is decremented once per timer tick.
     */
    private val nextQuests: MutableList<Long> = mutableListOf()
    /**
     * Prices of the still-locked slots; one entry is removed per purchase.
     */
    private val questPurchaseSlots: MutableList<Int> = mutableListOf()
    /**
     * Held in a one-element array so the dismiss listener and the early returns can reset the
     * flag, which stops a second dialog from opening.
     */
    private val purchaseSlotDialogOpened = booleanArrayOf(false)
    private val bossesEligibleForQuests: List<Int>

    init {
        // When the quest-reward boost changes, all quest rows are refreshed so they show the
        // boosted rewards.
        BoostType.getBoost(BoostType.BOOST_ID_CIRCUITS_QUESTS, gameState.boostManager)
            .registerNewListener(BOOST_QUEST_MANAGER_LISTENER_ID) { mQuestLayout?.adapter?.notifyItemRangeChanged(0, mQuestsOrder.size) }

        val mDbManager = Database(context).apply { open() }

        var questsToCreate = 0
        for ((key, value) in questsToLoad) {
            // Keys have the form "type:units" for regular quests and "boss:bossId" for boss
            // quests; the map value is the saved progress.
            val data = key.split(SEPARATOR)
            val type = data[0]
            if (type == "boss") addQuest(key, createBossQuestElement(data[1].toInt(), value), false)
            else {
                val queryResult = mDbManager.complexSelectQuery(
                    "ID FROM Quests WHERE type = \"$type\" AND units = ${data[1].toInt()}"
                )
                // A regular quest is matched by type and target units; if no row matches, the
                // saved entry is deleted online and a random quest is generated in its place
                // later.
                if (queryResult.moveToFirst()) addQuest(
                    type,
                    createRegularQuestElement(type, queryResult.getInt(queryResult.getColumnIndex("ID")), value),
                    false
                )
                else {
                    OnlineData.delete("quests", gameState.userId, key)
                    questsToCreate++
                }
            }
        }

        // Must be filled before the generateRandomQuest calls below, which draw boss quests from
        // this list.
        val tmp: MutableList<Int> = mutableListOf()
        mDbManager.complexSelectQuery("BOSS_ID FROM Boss WHERE NOT_ELIGIBLE_FOR_QUEST = 0")
            .apply {
                while (moveToNext()) tmp.add(getInt(getColumnIndex("BOSS_ID")))
            }
        bossesEligibleForQuests = Collections.unmodifiableList(tmp)
        mDbManager.close()

        repeat(questsToCreate) { generateRandomQuest() }

        // Runs after the replacement quests are added, so the number of empty slots it schedules
        // already counts them.
        initializeQuestsLoader()
        startCountDownQuestRenewal(false)

        // Locked slots are the cheapest remaining tail of SLOT_PRICES; for example, 3 unlocked
        // slots leave takeLast(2) = 3000 and 10000.
        SLOT_PRICES.takeLast(MAX_QUESTS_SLOTS_COUNT - totalQuestsSlots)
            .forEach { questPurchaseSlots.add(it) }
    }

    /**
     * Seconds until the last pending slot refills, or 0 when every slot is filled.
     */
    val maxTimeNewQuest: Long
        get() = if (nextQuests.isEmpty()) 0 else nextQuests.last()

    /**
     * With false, any running timer is restarted from the current first entry. With true (a slot
     * was just queued), a running timer is left alone, so its countdown is not reset.
     */
    private fun startCountDownQuestRenewal(wasNewNextQuestAdded: Boolean) {
        if (nextQuests.isNotEmpty() && (!wasNewNextQuestAdded || countDownTimer == null)) {
            countDownTimer?.cancel()
            countDownTimer = null
            // Placeholder entries of Long.MAX_VALUE would overflow when multiplied by 1000, so the
            // duration is clamped instead.
            val millisInFuture = if (nextQuests[0] > Long.MAX_VALUE / 1000) Long.MAX_VALUE else nextQuests[0] * 1000
            countDownTimer = object : CountDownTimer(millisInFuture, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    for (i in nextQuests.indices) nextQuests[i]--
                }

                // Drops the expired entry, fills one slot, then chains a new timer for the next
                // entry. It also records the refill time online as the new schedule anchor.
                override fun onFinish() {
                    countDownTimer = null
                    nextQuests.removeAt(0)
                    updateQuestLayoutSize()
                    generateRandomQuest()
                    mQuestLayout?.adapter?.apply {
                        notifyItemRemoved(mQuestsOrder.size)
                    }
                    startCountDownQuestRenewal(false)


                    try {
                        lastQuestTimeSecond = TimeHelper.getTimeStamper().timeStampMillis / 1000
                        OnlineData.saveValue(
                            gameState.userId,
                            "quests_timestamp_new",
                            lastQuestTimeSecond
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            countDownTimer?.start()
        }
    }

    /**
     * Compares server time with the anchor to fill slots whose refill time has already passed, and
     * queues the remaining slots as countdowns.
     */
    private fun initializeQuestsLoader() {
        val currentConnectedTime: Long
        try {
            currentConnectedTime = TimeHelper.getTimeStamper().timeStampMillis / 1000
        } catch (e: Exception) {
            e.printStackTrace()
            // Without server time, each empty slot gets a Long.MAX_VALUE placeholder (the count
            // works out to totalQuestsSlots − active quests); the retry clears them before
            // rebuilding.
            nextQuests.apply { repeat((totalQuestsSlots - mQuestsOrder.size + 1) - 1) { add(Long.MAX_VALUE) } }
            TimeHelper.noInternetRetryDialog({ initializeQuestsLoader() }, context)
            return
        }
        nextQuests.clear()

        val renewalTimeSecond = getQuestRenewalTimeSeconds(false)
        var lastDateGeneratedQuest = -1L
        // The range is fixed before the loop, so quests generated inside it do not shrink it.
        // Example: anchor 1000, renewal 43200, now 50000, two empty slots: slot 1 (44200) is
        // filled, slot 2 queues 87400 − 50000 = 37400 s, and the anchor becomes 44200.
        for (i in 1..(totalQuestsSlots - mQuestsOrder.size)) {
            val futureQuestRenewalTime: Long = lastQuestTimeSecond + i * renewalTimeSecond
            if (currentConnectedTime >= futureQuestRenewalTime) {
                generateRandomQuest()
                lastDateGeneratedQuest = futureQuestRenewalTime
            } else nextQuests.add(
                futureQuestRenewalTime - currentConnectedTime
            )
        }

        if (lastDateGeneratedQuest != -1L) {
            lastQuestTimeSecond = lastDateGeneratedQuest
            OnlineData.saveValue(gameState.userId, "quests_timestamp_new", lastQuestTimeSecond)
        }

        mQuestLayout?.adapter?.notifyDataSetChanged()
        updateQuestLayoutSize()
    }

    /**
     * IDs of regular quests unlocked by the number of bosses beaten; the database is queried again
     * on every access.
     */
    private val regularQuests: List<Int>
        get() {
            val kingsCrowned = gameState.bossManager.bossesDone.size
            val db = Database(context)
            db.open()
            val questNumber: MutableList<Int> = mutableListOf()
            val cursor = db.complexSelectQuery("ID FROM Quests WHERE bosses_to_unlock <= $kingsCrowned")
            while (cursor.moveToNext()) questNumber.add(cursor.getInt(cursor.getColumnIndex("ID")))
            db.close()
            return Collections.unmodifiableList(questNumber)
        }

    /**
     * The adapter receives the three lists that the notify calls in this class describe.
     */
    fun attachQuestsToView(view: RecyclerView) {
        mQuestLayout = view
        view.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            Log.d("test", "layoutmanager auto measure..." + layoutManager?.isAutoMeasureEnabled)
            adapter = QuestAdapter(mQuestsOrder, nextQuests, questPurchaseSlots)
        }
    }

    /**
     * Picks uniformly from the unlocked regular quest IDs plus the beaten eligible bosses.
     * Example: 4 regular IDs and bosses [3, 7]; a roll of 5 gives availableBosses[1] = 7, type
     * "boss:7". Draws repeat while the type is already active.
     */
    private fun generateRandomQuest() {
        // Does nothing when every unlocked slot already holds a quest.
        if (totalQuestsSlots <= levelQuests.size) return

        val kingsCrowned = gameState.bossManager.bossesDone
        val availableBosses =
            kingsCrowned.intersect(bossesEligibleForQuests.toSet()).toList().sorted()
        val regularQuestsIDs = regularQuests
        val totalPossibleQuests = regularQuestsIDs.size + availableBosses.size
        lateinit var questType: String
        val random = Random()
        var selectedQuest = -1
        var selectedReward = -1
        var asBoss = false
        val db = Database(context)
        db.open()

        do {
            selectedQuest = random.nextInt(totalPossibleQuests)
            if (selectedQuest < regularQuestsIDs.size) {
                val cursor = db.complexSelectQuery("type FROM Quests WHERE ID = ${regularQuestsIDs[selectedQuest]}")
                cursor.moveToFirst()
                questType = cursor.getString(cursor.getColumnIndex("type"))
                cursor.close()
                asBoss = false
            } else {
                selectedReward = availableBosses[selectedQuest - regularQuestsIDs.size]
                questType = createBossType(selectedReward)
                asBoss = true
            }
        } while (questType in levelQuests.keys)

        db.close()
        addQuest(
            questType,
            if (asBoss) createBossQuestElement(selectedReward, 0)
            else createRegularQuestElement(questType, regularQuestsIDs[selectedQuest], 0),
            true
        )
    }

    /**
     * Registers the quest in both the display list and the type map. Rows after the inserted one
     * are refreshed because their positions move. saveOnline is false when saved quests are being
     * reloaded.
     */
    private fun addQuest(type: String, quest: QuestElement, saveOnline: Boolean) {
        mQuestsOrder.add(quest)
        levelQuests[type] = quest
        val position = mQuestsOrder.size - 1
        updateQuestLayoutSize()
        mQuestLayout?.adapter?.apply {
            notifyItemInserted(position)
            notifyItemRangeChanged(position, MAX_QUESTS_SLOTS_COUNT)
        }
        if (saveOnline) saveQuestOnline(quest)
    }

    /**
     * Finishes a quest. The boosted reward here is only sent to analytics. The freed slot is
     * queued one renewal period after the last pending refill, or after now if none is pending.
     */
    fun deleteQuest(quest: QuestElement) {
        val finalReward = BoostElement.applyBoost(
            quest.mReward.toDouble(),
            BoostType.getBoost(BoostType.BOOST_ID_CIRCUITS_QUESTS).boostBonus
        )
        SaveFirebaseAnalytics.sendQuestDone(
            GameManager.getInstance().gameState,
            quest.getSavingName(),
            finalReward,
            false
        )
        // With nothing pending, server time is needed to restart the anchor; if it cannot be read,
        // the method returns before removing anything and retries later through the dialog.
        if (nextQuests.isEmpty()) {
            val currentTime = try {
                TimeHelper.getTimeStamper().timeStampMillis / 1000
            } catch (e: Exception) {
                e.printStackTrace()
                TimeHelper.noInternetRetryDialog({ deleteQuest(quest) }, context)
                return
            }
            lastQuestTimeSecond = currentTime
            OnlineData.saveValue(gameState.userId, "quests_timestamp_new", lastQuestTimeSecond)
            nextQuests.add(getQuestRenewalTimeSeconds(false).toLong())
        } else nextQuests.add(nextQuests.last() + getQuestRenewalTimeSeconds(false))

        // Passes true so that a timer already counting toward an earlier slot keeps running.
        startCountDownQuestRenewal(true)

        OnlineData.delete("quests", gameState.userId, quest.getSavingName())
        val position = mQuestsOrder.indexOf(quest)
        levelQuests.remove(quest.mType)
        mQuestsOrder.remove(quest)
        updateQuestLayoutSize()
        mQuestLayout?.adapter?.apply {
            notifyItemInserted(mQuestsOrder.size + nextQuests.size)
            notifyItemRemoved(position)
        }
    }

    /**
     * Beating a boss shortens the renewal time, so every countdown is cut by the difference.
     * Example: 5→6 bosses gives 43200 − 42480 = 720 s. Entries that reach zero are filled at once,
     * and the timer restarts on the new first entry.
     */
    fun onBossDone() {
        countDownTimer?.cancel()
        countDownTimer = null
        val renewalTimeSum = getQuestRenewalTimeSeconds(true) - getQuestRenewalTimeSeconds(false)
        for (i in nextQuests.indices) nextQuests[i] -= renewalTimeSum
        while (nextQuests.isNotEmpty() && nextQuests[0] <= 0) {
            nextQuests.removeAt(0)
            mQuestLayout?.adapter?.notifyItemChanged(mQuestsOrder.size)
            generateRandomQuest()
        }
        updateQuestLayoutSize()
        mQuestLayout?.adapter?.notifyItemRangeChanged(mQuestsOrder.size, nextQuests.size)
        startCountDownQuestRenewal(false)
    }

    private fun cheapestSlotPrice(): Int? = questPurchaseSlots.min()

    /**
     * The balance is checked when the dialog is built and again on confirmation, since it may
     * change while the dialog is open.
     */
    fun purchaseSlotDialog() {
        if (purchaseSlotDialogOpened[0]) return
        purchaseSlotDialogOpened[0] = true
        val price = cheapestSlotPrice()
        if (price == null) {
            PrefabDialog.displayErrorMessage(context)
            purchaseSlotDialogOpened[0] = false
            return
        }

        PrefabDialog(context).apply {
            setOnDismissListener { purchaseSlotDialogOpened[0] = false }
            setCancelable(true)
            if (gameState.boostManager.circuits >= price) {
                setText(
                    OtherUtilityFunctions.getStringID(this@QuestManager.context, "quest_purchase_slot_dialog_purchase_1") +
                            price +
                            OtherUtilityFunctions.getStringID(
                                this@QuestManager.context,
                                "quest_purchase_slot_dialog_purchase_2"
                            )
                )
                setNegativeButton()
                setPositiveButton(
                    OtherUtilityFunctions.getStringID(this@QuestManager.context, "yes")
                ) {
                    if (gameState.boostManager.circuits >= price) {
                        SaveFirebaseAnalytics.sendUnlockingQuestSlot(gameState, price)
                        gameState.boostManager.payCircuits(price.toDouble())
                        unlockNewSlot()
                    } else PrefabDialog.displayErrorMessage(this@QuestManager.context)
                }
            } else {
                setText(
                    OtherUtilityFunctions.getStringID(
                        this@QuestManager.context,
                        "quest_purchase_slot_dialog_not_enough"
                    )
                )
                setPositiveButton()
            }
            show()
        }
    }

    /**
     * Requires attachQuestsToView to have run, otherwise the !! calls throw. The removed row index
     * is the old slot count. The new slot is filled straight away rather than queued.
     */
    private fun unlockNewSlot() {
        questPurchaseSlots.remove(cheapestSlotPrice()!!)
        mQuestLayout!!.adapter!!.notifyItemRemoved(totalQuestsSlots)
        mQuestLayout!!.adapter!!.notifyItemRangeChanged(totalQuestsSlots, MAX_QUESTS_SLOTS_COUNT)
        ++totalQuestsSlots
        OnlineData.saveValue(gameState.userId, "quests_slots", totalQuestsSlots)
        generateRandomQuest()
        updateQuestLayoutSize()
    }

    /**
     * Progress is stored truncated to an integer.
     */
    private fun saveQuestOnline(quest: QuestElement) {
        OnlineData.saveValue("quests", gameState.userId, quest.getSavingName(), quest.getValue().toInt())
    }

    /**
     * Reads the localized description, circuit reward and target units of one quest row;
     * currentUnits is the starting progress.
     */
    private fun createRegularQuestElement(
        type: String,
        questId: Int,
        currentUnits: Int
    ): QuestElement {
        val db = Database(context)
        db.open()
        val cursor = db.simpleSelectWhereQuery("Quests", "ID", questId)
        cursor.moveToFirst()
        val name =
            cursor.getString(cursor.getColumnIndex("description_" + GameManager.getLanguageShortString()))
        val reward = cursor.getInt(cursor.getColumnIndex("reward_circuits"))
        val units = cursor.getInt(cursor.getColumnIndex("units"))
        db.close()
        return QuestElement(reward, currentUnits.toDouble(), units, type, name)
    }

    /**
     * Boss quests need one unit. Their reward is 0.75 × the boss's circuits, truncated: 1000
     * circuits gives 750. The description is the prefix, the localized group name and "#" with the
     * boss's number in its group.
     */
    private fun createBossQuestElement(bossId: Int, currentUnits: Int): QuestElement {
        val db = Database(context)
        db.open()
        val cursor = db.complexSelectQuery(
            "* FROM Boss JOIN Boss_types t ON BOSS_GROUP = BOSS_GROUP_ID WHERE BOSS_ID = $bossId"
        )
        cursor.moveToFirst()
        val bossName =
            cursor.getString(cursor.getColumnIndex(GameManager.getLanguageFullCapitalizedString()))
        val bossNumber = cursor.getInt(cursor.getColumnIndex("BOSS_NB_IN_GROUP"))
        val questDescription =
            OtherUtilityFunctions.getStringID(context, "quest_boss_prefix") + " " + bossName + " #" + bossNumber
        val reward = (cursor.getInt(cursor.getColumnIndex("CIRCUITS")) * BOSS_QUEST_REWARD_MULTIPLIER).toInt()
        db.close()
        return QuestElement(reward, currentUnits.toDouble(), 1, createBossType(bossId), questDescription)
    }

    private fun createBossType(id: Int) = "boss$SEPARATOR$id"

    /**
     * Saves online only when addUnits reports true.
     */
    private fun incrementQuest(quest: QuestElement, toIncrement: Double) {
        if (quest.addUnits(toIncrement)) saveQuestOnline(quest)
    }

    /**
     * Animates the list height to screen width × (0.1275 per quest + 0.0819 per countdown + 0.0819
     * per purchasable slot). Example: width 1080, 3 quests, 1 countdown, 1 slot gives 589 px.
     */
    fun updateQuestLayoutSize() {
        mQuestLayout?.apply {
            val relativeHeight =
                (0.12752669 * mQuestsOrder.size + 0.081854298 * nextQuests.size + 0.081854298 * questPurchaseSlots.size) * OtherUtilityFunctions.getScreenWidth(
                    this@QuestManager.context
                )
            ResizeFormatAnimation(this, relativeHeight.toInt(), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                duration = QUESTS_LAYOUT_ANIMATION_DURATION
                startAnimation(this)
            }
        }
    }

    /**
     * Hours by bosses beaten, the first matching range winning: 0–5 gives 12; 6–15 gives 10 +
     * 2(15−n)/10; 16–45 gives 7 + 3(45−n)/30; 46–75 gives 5 + 2(75−n)/30; otherwise 5. Example: 30
     * bosses gives 8.5 h = 30600 s. previousValue counts one boss fewer.
     */
    fun getQuestRenewalTimeSeconds(previousValue: Boolean): Int {
        var bossDone = gameState.bossManager.bossesDone.size
        if (previousValue) bossDone--
        var renewalTime = 5.0
        if (bossDone in 0..5) renewalTime = 12.0
        else if (bossDone in 5..15) renewalTime = 10 + 2 * (15 - bossDone) / 10.0
        else if (bossDone in 15..45) renewalTime = 7 + 3 * (45 - bossDone) / 30.0
        else if (bossDone in 45..75) renewalTime += 2 * (75 - bossDone) / 30.0
        return (renewalTime * 3600).toInt()
    }

    fun setBossDone(id: Int) {
        // The quest counts only if a quest for this exact boss is active.
        val typeQuestBoss = levelQuests[createBossType(id)] ?: return
        incrementQuest(typeQuestBoss, 1.0)
    }

    fun addLevelDone() {
        val levelDoneQuest = levelQuests[LEVEL] ?: return
        incrementQuest(levelDoneQuest, 1.0)
    }

    /**
     * Each call adds 1/60 of a unit, so 60 calls complete one unit.
     */
    fun waitLevelAddSecondPassed() {
        val waitQuest = levelQuests[WAIT] ?: return
        incrementQuest(waitQuest, 1 / 60.0)
    }

    fun addFlyingStuff() {
        val flyingStuffQuest = levelQuests[FLYING_STUFF] ?: return
        incrementQuest(flyingStuffQuest, 1.0)
    }

    /**
     * A click counts 1 plus the extra the click boost gives on 1.0, rounded through Float. An
     * IllegalStateException is logged and the click is not counted.
     */
    fun addButtonClicker() {
        try {
            val clicksBoost = BoostType.getBoost(BoostType.BOOST_ID_CLICKS).boostBonus
            val buttonQuest = levelQuests[BUTTON] ?: return
            incrementQuest(
                buttonQuest,
                1 + BoostElement.applyBoostDiff(1.0, clicksBoost).toFloat().toDouble()
            )
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * SLOT_PRICES has one price per slot up to this count; the init block takes the locked
         * slots' prices from its end.
         */
        private const val MAX_QUESTS_SLOTS_COUNT = 5

        private val SLOT_PRICES = intArrayOf(
            0,
            250,
            1000,
            3000,
            10000
        )

        const val SEPARATOR = ":"

        private const val BUTTON = "button"
        private const val LEVEL = "levels"
        private const val WAIT = "wait"
        private const val FLYING_STUFF = "flying_stuff"

        private const val BOSS_QUEST_REWARD_MULTIPLIER = 0.75

        private const val QUESTS_LAYOUT_ANIMATION_DURATION = 600L

        private const val BOOST_QUEST_MANAGER_LISTENER_ID = "QuestManagerQuestRewards"

        const val DESCRIPTION_SEPARATOR = "#"
    }
}
