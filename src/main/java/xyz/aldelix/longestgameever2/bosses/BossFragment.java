/*
 * Builds and maintains a tab that lists boss groups. At view creation it reads group rows from
 * Boss_types and each group's bosses from Boss, turns them into builders held in a pending list,
 * and moves every builder whose unlock check passes into the displayed list. Later calls such as
 * onUpdateMaxLevelTotal and addBossCompleted re-check the pending builders, insert newly unlocked
 * groups at the top, highlight them and show an unlock popup. A search field filters the shown
 * groups by title. Maps from boss id to button and from group id to element let callers mark
 * bosses done, click them or open a group.
 */
package xyz.aldelix.longestgameever2.bosses;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.database.Database;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.home.TabFragment;

import static xyz.aldelix.longestgameever2.OtherUtilityFunctions.getScreenWidth;
import static xyz.aldelix.longestgameever2.OtherUtilityFunctions.getStringID;
import static xyz.aldelix.longestgameever2.ViewUtilityFunctions.setTextHTML;

public class BossFragment extends Fragment implements TabFragment {
    /**
     * Group currently selected; removeBossInfo replaces it and calls onUnselected on the one it
     * replaces.
     */
    private BossElement mSelectedBossElement = null;
    private LinearLayout mBossList;

    private EditText mBossSearchText;

    /**
     * Per-instance guard so onTabSelected consults the stored preference at most once.
     */
    private boolean mFirstTimeOpen = true;

    private View mRootView;

    /**
     * Key in the default shared preferences; its presence means the help popup has already been
     * shown.
     */
    private final static String FIRST_TIME_OPEN = "boss_fragment_first_time";

    /**
     * Filled only through fillBossIdToButtons, so setBossToDone and setBossClicked throw for any
     * id whose button has not registered yet.
     */
    private final Map<Integer, BossButton> mBossIdToButtons = new HashMap<>();
    private final Map<Integer, BossElement> mGroupIdToBossElement = new HashMap<>();

    /**
     * Groups read from the database but not yet unlocked; a builder leaves this list as soon as
     * its element is created.
     */
    private final List<BossBuilder> mBossesToAdd = new LinkedList<>();

    /**
     * Groups unlocked and shown; search filtering walks this list.
     */
    private final List<BossElement> mCurrentBosses = new ArrayList<>();

    private TextView mBossEmpty;

    private static final String BOSS_TYPES_TABLE_NAME = "Boss_types";


    public static BossFragment newInstance() {
        return new BossFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = getContext();
        Objects.requireNonNull(context);
        int currentScreenWidth = getScreenWidth(context);
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_boss, container, false);
        mBossSearchText = mRootView.findViewById(R.id.search_boss_edit_text);
        mBossSearchText.setHint(getStringID(context, "search_edit_text"));

        mBossEmpty = mRootView.findViewById(R.id.boss_empty);
        // Size scales with screen width against a 360-pixel baseline: on a 1080-pixel-wide screen,
        // 1080 / 360 * 18 = 54 px.
        mBossEmpty.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentScreenWidth / 360f * 18f);
        setTextHTML(mBossEmpty, getStringID(context, "boss_empty"));

        Button information = mRootView.findViewById(R.id.boss_info);
        information.setOnClickListener(v -> showHelpPopup());

        final Button resetSearch = mRootView.findViewById(R.id.reset_boss_search);
        resetSearch.setVisibility(View.GONE);
        resetSearch.setOnClickListener(v -> mBossSearchText.setText(""));

        // Integer arithmetic truncates here: 1080 * 14 / 360 = 42 px, but on a 1000-pixel screen
        // 14000 / 360 gives 38.
        mBossSearchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentScreenWidth * 14 / 360);
        mBossSearchText.setPadding(currentScreenWidth * 46 / 360, 0, currentScreenWidth * 40 / 360, 0);

        mBossSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every change, and the reset button is visible only while the
                // field holds text; the reset button's setText("") goes through this same path.
                String newFilterText = s.toString();
                updateBossList(newFilterText);

                if (newFilterText.isEmpty()) {
                    resetSearch.setVisibility(View.GONE);
                } else {
                    resetSearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBossList = mRootView.findViewById(R.id.boss_list);

        //retrieve boss information from DB
        Database database = new Database(getContext());
        // The database stays open through the loop because buildListButtonBuilders runs its own
        // query for each group row.
        database.open();

        Cursor bossTypesCursor = database.complexSelectQuery("* FROM " + BOSS_TYPES_TABLE_NAME +
                " ORDER BY LEVELREF_TO_UNLOCK;");
        if (bossTypesCursor != null && bossTypesCursor.moveToFirst()) {
            do {
                String bossGroupTitle = bossTypesCursor.getString(
                        bossTypesCursor.getColumnIndex(GameManager.getLanguageFullCapitalizedString()));

                int bossGroupID = bossTypesCursor.getInt(
                        bossTypesCursor.getColumnIndex("BOSS_GROUP_ID"));

                // A missing BOSS_TO_UNLOCK column and a stored 0 both end up as -1.
                int bossToUnlockID = -1;
                if (bossTypesCursor.getColumnIndex("BOSS_TO_UNLOCK") != -1) {
                    bossToUnlockID = bossTypesCursor.getInt(
                            bossTypesCursor.getColumnIndex("BOSS_TO_UNLOCK"));
                }
                if (bossToUnlockID == 0) {
                    bossToUnlockID = -1;
                }

                int levelToUnlockFlatLevel = bossTypesCursor.getInt(
                        bossTypesCursor.getColumnIndex("LEVELREF_TO_UNLOCK"));

                String imageToUse = bossTypesCursor.getString(bossTypesCursor.getColumnIndex("IMAGE"));

                List<BossButtonBuilder> buttonsBuilders = buildListButtonBuilders(database, bossGroupID);

                mBossesToAdd.add(new BossBuilder(bossGroupTitle, getContext(), buttonsBuilders,
                        levelToUnlockFlatLevel, bossGroupID, bossToUnlockID, imageToUse));

            } while (bossTypesCursor.moveToNext());
        }

        database.close();

        // Flat index of the furthest level reached, used as the unlock threshold for every pending
        // group.
        int maxLevelInFlatFormat = LevelLoader.getLevelFromRef(GameManager.getInstance().
                getGameState().getMaxLevelRef(true), getContext());

        GameState gameState = GameManager.getInstance().getGameState();
        BossManager bossManager = gameState.getBossManager();

        int currentlyUnlockingNumberInGroup = gameState.getBossIdUnlocking();
        int currentNbOfBosses;
        // Repeats full passes until a pass moves no builder. Removing an unlocked builder shifts
        // later ones down, so i-- makes the next iteration read the same index again: with pending
        // [A, B, C] and A unlocked, A is removed at i = 0, i goes to -1 then 0, and B is checked.
        do {
            currentNbOfBosses = mBossesToAdd.size();
            for (int i = 0; i < mBossesToAdd.size(); i++) {
                BossBuilder buildingBoss = mBossesToAdd.get(i);

                if (buildingBoss.isUnlocked(maxLevelInFlatFormat, bossManager, currentlyUnlockingNumberInGroup)) {
                    BossElement bossToAdd = buildingBoss.getElement();

                    mCurrentBosses.add(bossToAdd);

                    mGroupIdToBossElement.put(bossToAdd.getBossGroupId(), bossToAdd);
                    mBossesToAdd.remove(buildingBoss);
                    i--;
                }
            }
        } while (currentNbOfBosses != mBossesToAdd.size());

        // Elements are added to the layout only here, after sorting, so the initial display
        // follows orderBossList.
        orderBossList();

        if (mCurrentBosses.size() > 0) {
            mBossEmpty.setVisibility(View.GONE);
        }

        return mRootView;
    }

    /**
     * The query is lowercased with the French locale and matched as a substring of getTitle(true);
     * an empty query shows every group.
     */
    private void updateBossList(String s) {
        boolean hasSearch = !s.isEmpty();
        s = s.toLowerCase(Locale.FRANCE);
        for (BossElement bossElement : mCurrentBosses) {
            if (!hasSearch || bossElement.getTitle(true).contains(s)) {
                bossElement.setVisibility(View.VISIBLE);
            } else {
                bossElement.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the boss done on its button and in its group, then tells the pager item at index 3 so
     * pending groups depending on it can unlock; an unregistered id throws
     * IllegalArgumentException.
     */
    public void setBossToDone(int id) {
        checkBossIdIndex(id);
        BossButton bossToBeDone = mBossIdToButtons.get(id);
        BossElement parent = bossToBeDone.getParentElement();
        parent.addBossDone();
        bossToBeDone.setToDone();
        BossFragment futureFragment = (BossFragment) ((Home) getContext()).getPagerAdapter().getItem(3);
        futureFragment.addBossCompleted(id, false);
    }

    public void setBossClicked(int id) {
        checkBossIdIndex(id);
        BossButton bossClicked = mBossIdToButtons.get(id);
        bossClicked.callOnClick();
    }

    private void checkBossIdIndex(int id) {
        if (!mBossIdToButtons.containsKey(id)) {
            throw new IllegalArgumentException("boss with id: " + id + " does not exist or is not in an unlocked bossGroup yet");
        }
    }

    /**
     * Returns true and changes nothing when the given element is already selected; otherwise
     * unselects the previous selection, stores the new one (null clears it) and returns false.
     */
    public boolean removeBossInfo(BossElement newBossInfo) {
        if (newBossInfo != null && newBossInfo.equals(mSelectedBossElement)) {
            return true;
        }
        if (mSelectedBossElement != null) {
            mSelectedBossElement.onUnselected();
        }
        mSelectedBossElement = newBossInfo;
        return false;
    }

    /**
     * Rows come ordered by BOSS_NB_IN_GROUP, but each builder gets a zero-based counter instead of
     * the stored number, so stored 1, 2, 5 become positions 0, 1, 2. No rows gives an empty list.
     */
    private List<BossButtonBuilder> buildListButtonBuilders(Database dbHelper, int bossGroupID) {
        Cursor cursor = dbHelper.complexSelectQuery("UNLOCKING, CIRCUITS, XP, BOSS_ID FROM Boss WHERE " +
                "BOSS_GROUP = " + bossGroupID + " ORDER BY BOSS_NB_IN_GROUP;");

        List<BossButtonBuilder> currentList = new ArrayList<>();
        int bossNbInGroup = 0;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                double unlocking = cursor.getDouble(cursor.getColumnIndex("UNLOCKING"));
                int circuits = cursor.getInt(cursor.getColumnIndex("CIRCUITS"));
                int xp = cursor.getInt(cursor.getColumnIndex("XP"));
                int bossID = cursor.getInt(cursor.getColumnIndex("BOSS_ID"));

                currentList.add(new BossButtonBuilder(unlocking, xp, circuits, bossNbInGroup,
                        bossID, getContext()));

                bossNbInGroup++;
            } while (cursor.moveToNext());
        }
        return currentList;
    }

    /**
     * Makes a single pass, unlike onCreateView, and new elements go to position 0 instead of being
     * sorted. Unlocked builders are collected and removed after the loop, since removing inside a
     * for-each over the list would throw ConcurrentModificationException. Each new group is
     * highlighted and announced with a popup.
     */
    public void onUpdateMaxLevelTotal(int maxLevelUnlocked) {
        List<BossBuilder> bossesToRemove = new ArrayList<>();
        GameState gameState = GameManager.getInstance().getGameState();
        BossManager bossManager = gameState.getBossManager();
        int currentlyUnlockingNumberInGroup = gameState.getBossIdUnlocking();
        synchronized (mBossesToAdd) {
            for (BossBuilder bossToTest : mBossesToAdd) {
                if (!bossToTest.isUnlocked(maxLevelUnlocked, bossManager, currentlyUnlockingNumberInGroup)) {
                    continue;
                }
                BossElement currentlyCreatedBoss = bossToTest.getElement();
                mBossList.addView(currentlyCreatedBoss, 0);
                mCurrentBosses.add(currentlyCreatedBoss);

                mGroupIdToBossElement.put(currentlyCreatedBoss.getBossGroupId(), currentlyCreatedBoss);

                highlightBoss(currentlyCreatedBoss);
                bossesToRemove.add(bossToTest);

                popupBossUnlocked(currentlyCreatedBoss, false);
            }
            for (BossBuilder removingBoss : bossesToRemove) {
                mBossesToAdd.remove(removingBoss);
            }
        }
        if (mCurrentBosses.size() > 0) {
            mBossEmpty.setVisibility(View.GONE);
        }
    }

    public void fillBossIdToButtons(int id, BossButton button) {
        mBossIdToButtons.put(id, button);
    }

    public BossButton getIndexForBossButtonId(int id) {
        return mBossIdToButtons.get(id);
    }

    //initializing is set to true when generating all the boss in the screen from start
    //add all these stored bosses in the list
    public void addBossCompleted(int bossIndex, boolean initializing) {
        //initializing
        if (initializing) {
            return;
        }
        int maxLevelInFlatFormat = LevelLoader.getLevelFromRef(GameManager.getInstance().
                getGameState().getMaxLevelRef(true), getContext());
        // Removal is deferred for the same iteration reason as in onUpdateMaxLevelTotal.
        List<BossBuilder> bossesToRemove = new ArrayList<>();

        for (BossBuilder boss : mBossesToAdd) {
            if (boss.isUnlocked(maxLevelInFlatFormat, bossIndex)) {
                BossElement newlyBossElement = boss.getElement();

                mBossList.addView(newlyBossElement, 0);
                highlightBoss(newlyBossElement);
                popupBossUnlocked(newlyBossElement, false);

                mCurrentBosses.add(newlyBossElement);
                mGroupIdToBossElement.put(newlyBossElement.getBossGroupId(), newlyBossElement);
                bossesToRemove.add(boss);
            }
        }

        for (BossBuilder boss : bossesToRemove) {
            mBossesToAdd.remove(boss);
        }
    }

    /**
     * Groups not yet done sort before done ones, and within each part group ids ascend: ids 3
     * (done), 2, 1 end up as 1, 2, 3. The layout is then emptied and refilled in that order.
     */
    private void orderBossList() {
        Collections.sort(mCurrentBosses, (o1, o2) -> {
            if (o1.isGroupDone() && !o2.isGroupDone()) {
                return 1;
            } else if (!o1.isGroupDone() && o2.isGroupDone()) {
                return -1;
            } else {
                if (o1.getBossGroupId() < o2.getBossGroupId()) {
                    return -1;
                } else if (o1.getBossGroupId() > o2.getBossGroupId()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        mBossList.removeAllViews();
        for (BossElement currentBossElement : mCurrentBosses) {
            mBossList.addView(currentBossElement);
        }
    }

    /**
     * Skipped only when this element is already selected and pager page 3 is showing. Otherwise
     * the element moves to the top, the search is cleared (which through the watcher makes every
     * group visible again), and it is marked highlighted.
     */
    public void highlightBoss(BossElement bossIndex) {
        //highlight non selected boss
        if (mSelectedBossElement != bossIndex || ((Home)getContext()).getCurrentFragment() != 3) {
            if (mBossList.indexOfChild(bossIndex) > 0) {
                mBossList.removeView(bossIndex);
                mBossList.addView(bossIndex, 0);
            }
            mBossSearchText.setText("");
            bossIndex.setHighlighted();
        }
    }

    /**
     * With allLevelsFinished the message splices the highest unlocked boss and the group name
     * between three string pieces; otherwise it is one prefix followed by the name. The positive
     * button jumps to the group through openBossTitle.
     */
    public void popupBossUnlocked(BossElement currentBossAdding, boolean allLevelsFinished) {
        //popup to notify a boss is unlocked
        final Context context = getContext();

        String bossGroupName = currentBossAdding.getTitle(false);

        PrefabDialog bossUnlockedPopUp = new PrefabDialog(context);
        if (allLevelsFinished) {
            bossUnlockedPopUp.setText(getStringID(context, "new_boss_popup_level_1") +
                    currentBossAdding.getHighestBossUnlocked() + getStringID(context, "new_boss_popup_level_2")
                    + bossGroupName + getStringID(context, "new_boss_popup_level_3"));
        } else {
            bossUnlockedPopUp.setText(getStringID(context, "new_boss_popup") + bossGroupName);
        }
        bossUnlockedPopUp.setPositiveButton(getStringID(context, "show"), view -> openBossTitle(bossGroupName));
        bossUnlockedPopUp.setNegativeButton(getStringID(context, "close"));
        bossUnlockedPopUp.show();
    }

    /**
     * Switches the pager to page 3, then writes the title into the search, which filters the list
     * to groups whose lowercased title contains it.
     */
    private void openBossTitle(String boss) {
        ((Home) getContext()).getViewPager().setCurrentItem(3);
        mBossSearchText.setText(boss);
        ViewUtilityFunctions.closeKeyboard(mBossSearchText);
    }

    /**
     * BossManager turns the boss number into a group id and a position in the group. The map holds
     * only unlocked groups, so the boss's group must already be unlocked.
     */
    public void openBoss(int linkedBossNb) {
        BossElement linkedBossElement = mGroupIdToBossElement
                .get(BossManager.getBossGroupId(linkedBossNb, getContext()));

        String boss = linkedBossElement.getTitle(false);
        openBossTitle(boss);
        linkedBossElement.onSelected();
        linkedBossElement.selectBoss(BossManager.getBossNumberInGroup(linkedBossNb, getContext()));
    }

    /**
     * Acts only when firstTimeOpen is true: logs the screen to analytics, and once per instance
     * shows help if the preference key is absent, writing the key first so later opens skip the
     * popup.
     */
    @Override
    public void onTabSelected(boolean firstTimeOpen) {
        if (firstTimeOpen) {
            GameManager.getInstance().getGameState().getFirebaseAnalytics()
                    .setCurrentScreen(requireActivity(), "BossFragment", null);
            if (mFirstTimeOpen) {
                final SharedPreferences appSharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(getContext());

                if (!appSharedPrefs.contains(FIRST_TIME_OPEN)) {
                    SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
                    prefsEditor.putBoolean(FIRST_TIME_OPEN, false);
                    prefsEditor.apply();
                    showHelpPopup();
                }
                mFirstTimeOpen = false;
            }
        }
    }

    public void showHelpPopup() {
        final Context context = getContext();
        int currentScreenWidth = getScreenWidth(context);

        // Same 360-pixel scaling as the list: 14 px at a 360-pixel width.
        float textSizeInPixel = currentScreenWidth / 360f * 14;

        GameManager.Language currentLanguage = GameManager.getLanguage();
        currentLanguage = GameManager.Language.ENGLISH;

        PrefabDialog helpPopup = new PrefabDialog(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View phoneLandscapePopUpInflated = inflater.inflate(R.layout.boss_information_dialog, null);

        Button nextButton = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_next_button);
        nextButton.setText(getStringID(context, "next_boss_info"));

        TextView text1 = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_1);
        text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixel);
        text1.setText(getStringID(context, "boss_info_1"));

        ImageView infoImg1 = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_img_1);

        TextView text2 = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_2);
        text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixel);
        text2.setText(getStringID(context, "boss_info_2"));

        ImageView infoImg2 = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_img_2);

        TextView text3 = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_3);
        text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixel);
        text3.setText(getStringID(context, "boss_info_3"));

        ImageView infoImg3 = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_img_3);


        // Three-step flow: each click shows the next text and image pair, hides the current one
        // and rebinds the listener; the third step relabels the button to close and makes it
        // cancel the dialog.
        nextButton.setOnClickListener(v -> {
            text2.setVisibility(View.VISIBLE);
            infoImg2.setVisibility(View.VISIBLE);

            text1.setVisibility(View.GONE);
            infoImg1.setVisibility(View.GONE);

            nextButton.setOnClickListener(v1 -> {
                text3.setVisibility(View.VISIBLE);
                infoImg3.setVisibility(View.VISIBLE);

                text2.setVisibility(View.GONE);
                infoImg2.setVisibility(View.GONE);

                nextButton.setText(getStringID(context, "close"));

                nextButton.setOnClickListener(v2 -> helpPopup.cancel());
            });
        });
        // Finds the same view as infoImg2, so this sets the second step's picture.
        ImageView leaderboardIMG = phoneLandscapePopUpInflated.findViewById(R.id.boss_info_img_2);
        switch (GameManager.getLanguage()) {
            case FRENCH:
                infoImg1.setImageResource(R.drawable.boss_info_1_french);
                infoImg3.setImageResource(R.drawable.boss_info_3_french);

                leaderboardIMG.setImageResource(R.drawable.leaderboard_picture_fr);
                break;
            case ENGLISH:
                infoImg1.setImageResource(R.drawable.boss_info_1_english);
                infoImg3.setImageResource(R.drawable.boss_info_3_english);

                leaderboardIMG.setImageResource(R.drawable.leaderboard_picture_en);
                break;
            case SPANISH:
                infoImg1.setImageResource(R.drawable.boss_info_1_spanish);
                infoImg3.setImageResource(R.drawable.boss_info_3_french);

                leaderboardIMG.setImageResource(R.drawable.leaderboard_picture_es);
                break;
        }

        // The message text is cleared; the dialog's content is the inflated view added below.
        helpPopup.setText(null);
        helpPopup.addViewBottom(phoneLandscapePopUpInflated);
        helpPopup.setCancelable(true);
        helpPopup.show();
    }
}
