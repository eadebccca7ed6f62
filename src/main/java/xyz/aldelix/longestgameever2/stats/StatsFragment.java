/*
 * Drives the stats tab: the player's XP rank and level rank against the total player count, plus
 * an achievements dialog. newInstance binds the fragment to the shared GameState. onCreateView
 * inflates and sizes the UI and, the first time only, calls loadLeaderboard. That method keeps
 * three Firebase listeners attached while the app is resumed. Each listener stores its value and,
 * when this tab is current, calls updateWithAnimation. updateWithAnimation waits for all three
 * values, then animates the rank text, the top-percent text and the progress bars from the
 * previously shown values. Public setters let outside code push level and rank text, refresh
 * requests, highlight counts and replacement achievement rows.
 */
package xyz.aldelix.longestgameever2.stats;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.animations.ResizeFormatAnimation;
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.TabFragment;

public class StatsFragment extends Fragment implements TabFragment {

    /**
     * Database paths. The sorted_users paths are suffixed with the user id. The leaderboards_steps
     * paths are suffixed with the player's current XP or level value, and are read only when the
     * user's own node holds no Long.
     */
    private static final String NB_PLAYER_REF = "nb_players";
    private static final String LEADERBOARD_STEPS_XP = "leaderboards_steps/by_xp/";
    private static final String LEADERBOARD_XP = "sorted_users/by_xp1/";
    private static final String LEADERBOARD_STEPS_LEVEL = "leaderboards_steps/by_level/";
    private static final String LEADERBOARD_LEVEL = "sorted_users/by_level1/";

    private int mCounter = 0;

    /**
     * -1 means the value has not arrived yet; updateWithAnimation does nothing until all three are
     * set.
     */
    private long mNbPlayers = -1;
    private long mRankXP = -1;
    private long mRankLevel = -1;
    /**
     * -1 means nothing has been animated yet. On the first animation these become mNbPlayers, so
     * the displayed rank counts down from last place.
     */
    private long mOldRankXP = -1;
    private long mOldRankLevel = -1;
    /**
     * 1 stands for 100%, so the first percent animation starts from "top 100".
     */
    private float mOldPercentXp = 1;
    private float mOldPercentLevel = 1;

    private GameState mGameState;

    /**
     * Set true when the achievements button is clicked and false by the dialog's dismiss listener,
     * which cancel also triggers.
     */
    private boolean mIsAchievementMenuOpen = false;

    /**
     * Built lazily on the first click of the achievements button and reused afterwards.
     */
    private AlertDialog mAlertDialogAchievements = null;

    public View getRootView() {
        return mRootView;
    }

    public static class FacebookFriend {
        public FacebookFriend(boolean isPlayer, String pseudo, int rang, int level, long id) {
            mIsPlayer = isPlayer;
            mPseudo = pseudo;
            mLevel = level;
            mRang = rang;
            mId = id;
        }

        private final boolean mIsPlayer;
        private final String mPseudo;
        private final int mLevel;
        private final int mRang;
        private final long mId;

        public boolean isPlayer() {
            return mIsPlayer;
        }

        public String getPseudo() {
            return mPseudo;
        }

        public int getRang() {
            return mRang;
        }

        public int getLevel() {
            return mLevel;
        }

        public long getId() {
            return mId;
        }
    }

    /**
     * Wraps one row view holding a rank and a level. setIdAbove re-anchors the row below another
     * view, and isBiggerThan orders two rows.
     */
    public class FacebookFriendView {
        private final PercentRelativeLayout mMainView;
        private int mIdAbove;
        private int mIdBelow;
        private int mRang;
        private int mLevel;
        private final TextView mRangView;
        private final TextView mLevelView;

        /**
         * Leaves both text views null, so setRang and setLevel may only be called on rows built
         * with the six-argument constructor.
         */
        public FacebookFriendView(PercentRelativeLayout mainView, int idAbove, int rang, int level) {
            this(mainView, idAbove, rang, level, null, null);
        }

        public FacebookFriendView(PercentRelativeLayout mainView, int idAbove, int rang, int level, TextView rangView, TextView levelView) {
            mMainView = mainView;
            mIdAbove = idAbove;
            mIdBelow = -1;
            mRang = rang;
            mLevel = level;

            mRangView = rangView;
            mLevelView = levelView;
        }

        public void setIdAbove(int idAbove) {
            // A positive id anchors the row BELOW that view. Otherwise the anchor is 0, which
            // RelativeLayout treats as the rule being off.
            if (idAbove > 0) {
                ((RelativeLayout.LayoutParams) mMainView.getLayoutParams()).addRule(RelativeLayout.BELOW, idAbove);
            } else {
                ((RelativeLayout.LayoutParams) mMainView.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            }
            mIdAbove = idAbove;
        }

        public void setIdBelow(int idBelow) {
            mIdBelow = idBelow;
        }

        public int getIdAbove() {
            return mIdAbove;
        }

        public int getIdBelow() {
            return mIdBelow;
        }

        public int getRang() {
            return mRang;
        }

        public void setRang(int rang) {
            mRang = rang;
            // The stored value is rang, but the displayed text is GameState.getRankFromXp(rang).
            mRangView.setText("" + GameState.getRankFromXp(rang));
        }

        public int getLevel() {
            return mLevel;
        }

        public void setLevel(int level) {
            mLevel = level;
            mLevelView.setText("LVL " + level);
        }

        /**
         * Level decides first, then rang. Example: two rows at level 5 with rang 100 and 80 give
         * true for the first. On a full tie the answer depends only on whether this row has a rank
         * view, so two tied rows that both have views each report being bigger than the other.
         */
        public boolean isBiggerThan(FacebookFriendView b) {
            if (mLevel > b.mLevel)
                return true;
            else if (mLevel < b.mLevel) {
                return false;
            } else {
                if (mRang > b.mRang)
                    return true;
                else if (mRang < b.mRang)
                    return false;
                else {
                    return (mRangView != null);
                }
            }
        }
    }

    private ValueEventListener mXpListener;
    private ValueEventListener mLevelsListener;

    private View mRootView;
    private TextView mConnectMessage = null;
    private ImageView mHighlight = null;
    private LinearLayout mAchievementsLayout;
    /**
     * Request code passed by showAchievements to startActivityForResult.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * Use this factory rather than the constructor: mGameState is only set here. Without it, every
     * method that reads game state fails.
     */
    public static StatsFragment newInstance() {
        StatsFragment fragment = new StatsFragment();
        fragment.mGameState = GameManager.getInstance().getGameState();
        fragment.mGameState.initalizeStatsFragment(fragment);
        return fragment;
    }

    private TextView mLeaderBoardXp;
    private TextView mLeaderBoardLevel;
    private View mProgressionXp;
    private View mProgressionLevel;
    private TextView mLeaderBoardXpTop;
    private TextView mLeaderBoardLevelTop;

    /**
     * Duration in milliseconds shared by every text and bar animation in this tab.
     */
    private static final int ANIMATION_DURATION = 600;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_stats, container, false);
        mHighlight = mRootView.findViewById(R.id.notif_tab);
        // Restores a highlight requested before the view existed (see
        // setAchievementButtonHighlighted).
        if (mCounter > 0) mHighlight.setVisibility(View.VISIBLE);

        // Tailles de texte proportionnelles à la largeur de la vue, une fois celle-ci mesurée
        mRootView.post(() -> {
      
            // Sizes scale from a 360 px reference width. Example: width 1080 gives multiplier 3,
            // so titles are 48 px, big text 42 px and small text 36 px.
            float width = mRootView.getWidth();
            float multiplier = (width/360);
            final float SIZE_TITLE = 16 * multiplier;
            final float SIZE_TEXT_BIG = 14 * multiplier;
            final float SIZE_TEXT_SMALL = 12 * multiplier;

            TextView tmp = mRootView.findViewById(R.id.achievements_button_text);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);
            tmp.setText(OtherUtilityFunctions.getStringID(getContext(), "achievements"));

            TextView left = mRootView.findViewById(R.id.ranking_box_left_rank);
            left.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);
            TextView right = mRootView.findViewById(R.id.ranking_box_right_rank);
            right.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);


            TextView tmp2 = mRootView.findViewById(R.id.ranking_box_left_title);
            tmp2.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TITLE);
            tmp2.setText(OtherUtilityFunctions.getStringID(getContext(), "my_max_level"));
            TextView tmp3 = mRootView.findViewById(R.id.ranking_box_right_title);
            tmp3.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TITLE);
            tmp3.setText(OtherUtilityFunctions.getStringID(getContext(), "my_rank"));


            TextView error_left = mRootView.findViewById(R.id.error_left);
            error_left.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_SMALL);
            TextView error_right = mRootView.findViewById(R.id.error_right);
            error_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_SMALL);


            TextView ranking_left_rank = (TextView) mRootView.findViewById(R.id.ranking_left_rank);
            ranking_left_rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);
            TextView ranking_right_rank = (TextView) mRootView.findViewById(R.id.ranking_right_rank);
            ranking_right_rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);

            TextView ranking_left_rank_percent = (TextView) mRootView.findViewById(R.id.ranking_left_rank_percent);
            ranking_left_rank_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);
            TextView ranking_right_rank_percent = (TextView) mRootView.findViewById(R.id.ranking_right_rank_percent);
            ranking_right_rank_percent.setTextSize(TypedValue.COMPLEX_UNIT_PX, SIZE_TEXT_BIG);

        });
        Settings.setSettingsOnButton((Button) mRootView.findViewById(R.id.settings_button));

        Button achievements_button = mRootView.findViewById(R.id.achievements_button);

        // Hack nécessaire pour que l'onClickListener prenne la valeur de alert
        TextView[] alert = new TextView[1];

        achievements_button.setOnClickListener(view -> {
            mIsAchievementMenuOpen = true;

            // First click only: the dialog and its rows are built once, then reused. A later
            // change to an achievement row goes through changeAchievements, not through a rebuild.
            if (mAlertDialogAchievements == null) {
                float width = mRootView.getWidth();
                float multiplier = (width/360);

                LayoutInflater factory = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                View achievement_view = factory.inflate(R.layout.achievements_layout, null);
                alert[0] = achievement_view.findViewById(R.id.achievements_title);
                alert[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*multiplier);

                mAchievementsLayout = achievement_view.findViewById(R.id.achievements_list);
                // Rows are added in ORDER_OF_ACHIEVEMENTS order. Only the first row loses its top
                // margin so the list starts flush.
                for (int i=0; i< AchievementManager.ORDER_OF_ACHIEVEMENTS.length; ++i) {
                    AchievementElement varAchievement = mGameState.getAchievementManager()
                            .getAchievement(AchievementManager.ORDER_OF_ACHIEVEMENTS[i])
                            .getElement();

                    varAchievement.setLayout();

                    if (i == 0) varAchievement.setMarginTopPercent(0);
                    mAchievementsLayout.addView(varAchievement);
                }

                Button quit = achievement_view.findViewById(R.id.cancel_button);
                // mAlertDialogAchievements is read when the button is pressed, by which point it
                // has been assigned below.
                quit.setOnClickListener(v -> mAlertDialogAchievements.cancel());

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                        R.style.main_dialogs);
                builder.setView(achievement_view);

                mAlertDialogAchievements = builder.create();
                mAlertDialogAchievements.setOnDismissListener(dialogInterface -> mIsAchievementMenuOpen = false);

                final ScrollView scroll = achievement_view.findViewById(R.id.scroll);

                //noinspection Convert2Lambda
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after layout, when getHeight is real. It shortens the scroll area
                        // by 3.598% of the dialog width; example: a width of 1000 px takes 35 px
                        // off.
                        scroll.getLayoutParams().height = scroll.getHeight() - (int)((achievement_view.getWidth()) * 0.03598);
                    }
                });
            }

            // Runs on every open, including reuse of the dialog, so the unlocked count in the
            // title stays current.
            alert[0].setText(OtherUtilityFunctions.getStringID(getContext(), "achievements")
                            + " (" + mGameState.getAchievementManager().getNumberOfAchievementUnlocked() + ")");


            mAlertDialogAchievements.show();

        });

        // Right-hand column shows the XP ranking and left-hand column the level ranking.
        // updateWithAnimation and resizeRankBar write into these views.
        mLeaderBoardXp = mRootView.findViewById(R.id.ranking_right_rank);
        mProgressionXp = mRootView.findViewById(R.id.middle_right_ranking);
        mLeaderBoardXpTop = mRootView.findViewById(R.id.ranking_right_rank_percent);

        mLeaderBoardLevel = mRootView.findViewById(R.id.ranking_left_rank);
        mProgressionLevel = mRootView.findViewById(R.id.middle_left_ranking);
        mLeaderBoardLevelTop = mRootView.findViewById(R.id.ranking_left_rank_percent);

        // mXpListener is only null before the first load, so recreating the view does not add a
        // second set of listeners or resume and pause callbacks.
        if (mXpListener == null) loadLeaderboard();

        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void loadLeaderboard() {
        // The user id is captured once, so the resume and pause callbacks always attach to and
        // detach from the same nodes.
        final String user_id = mGameState.getUserId();

        DatabaseReference db = FirebaseDatabase.getInstance().getReference();

        final ValueEventListener mNbPlayersListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Values that are missing or not a Long are ignored, and the last known count
                // stays in mNbPlayers.
                if (dataSnapshot.getValue() != null && dataSnapshot.getValue() instanceof Long) {
                    mNbPlayers = (long) dataSnapshot.getValue();
                    // Values arriving while another tab is shown are only stored; onTabSelected
                    // animates them later.
                    if (((Home) mGameState.getContext()).getCurrentFragment() == 4) {
                        updateWithAnimation();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mXpListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object o = dataSnapshot.getValue();
                // When the user's own rank node is missing or not a Long, this falls back to a
                // one-off read of the step node for the current XP value.
                if (o != null && o instanceof Long) {
                    mRankXP = (long) o;
                    if (((Home) mGameState.getContext()).getCurrentFragment() == 4) {
                        updateWithAnimation();
                    }
                } else {
                    // On envoie la demande au serveur pour qu'il nous aide
                    db.child(LEADERBOARD_STEPS_XP + mGameState.getXP())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Object o = dataSnapshot.getValue();
                                    if (o != null && o instanceof Long) {
                                        mRankXP = (long) o;
                                        if (((Home) mGameState.getContext())
                                                .getCurrentFragment() == 4) {
                                            updateWithAnimation();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        mLevelsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object o = dataSnapshot.getValue();
                // Same flow as the XP listener, with the level rank and the level-keyed step node.
                if (o != null && o instanceof Long) {
                    mRankLevel = (long) o;
                    if (((Home) mGameState.getContext()).getCurrentFragment() == 4) {
                        updateWithAnimation();
                    }
                } else {
                    // on envoie la demande au serveur pour qu'il nous aide
                    db.child(LEADERBOARD_STEPS_LEVEL + mGameState.getLevel())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Object o = dataSnapshot.getValue();
                                    if (o != null && o instanceof Long) {
                                        mRankLevel = (long) o;
                                        if (((Home) mGameState.getContext())
                                                .getCurrentFragment() == 4) {
                                            updateWithAnimation();
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Removes before adding, so running resume several times (once immediately, then on each
        // app resume) never leaves duplicate listeners on a node.
        Runnable resume = () -> {
            db.child(NB_PLAYER_REF).removeEventListener(mNbPlayersListener);
            db.child(LEADERBOARD_XP + user_id).removeEventListener(mXpListener);
            db.child(LEADERBOARD_LEVEL + user_id).removeEventListener(mLevelsListener);

            db.child(NB_PLAYER_REF).addValueEventListener(mNbPlayersListener);
            db.child(LEADERBOARD_XP + user_id).addValueEventListener(mXpListener);
            db.child(LEADERBOARD_LEVEL + user_id).addValueEventListener(mLevelsListener);
        };

        Runnable pause = () -> {
            db.child(NB_PLAYER_REF).removeEventListener(mNbPlayersListener);
            db.child(LEADERBOARD_XP + user_id).removeEventListener(mXpListener);
            db.child(LEADERBOARD_LEVEL + user_id).removeEventListener(mLevelsListener);
        };

        GameManager gameManager = GameManager.getInstance();

        // Registered once per loadLeaderboard, so GameManager's resume and pause cycles keep the
        // subscriptions in step with the app.
        gameManager.registerCallbackOnResume(resume);
        gameManager.registerCallbackOnPause(pause);

        // Subscribes immediately, because the fragment may be created while the app is already
        // resumed.
        resume.run();
    }

    /**
     * Replaces one achievement row with a fresh element from the manager, at the same index and
     * carrying over the old row's current value. mAchievementsLayout exists only after the dialog
     * has been opened once. If the old row is not a child, indexOfChild gives -1 and addView then
     * appends the new row at the end.
     */
    public void changeAchievements(final AchievementBuilder achievementBuilder,
                                   final AchievementElement achievementToUpdate) {

        int indexToUpdate = mAchievementsLayout.indexOfChild(achievementToUpdate);


        AchievementElement newElem = mGameState
                .getAchievementManager()
                .getAchievement(achievementToUpdate.getID())
                .getElement();

        newElem.setLayout(true);
        // On est que dans le premier
        if (indexToUpdate == 0) newElem.setMarginTopPercent(0);

        // The value copy, the removal and closeElement happen under the builder's monitor, so
        // other code synchronizing on the same builder sees them as one step.
        synchronized (achievementBuilder) {
            newElem.increment(achievementToUpdate.getCurrentValue());
            mAchievementsLayout.removeView(achievementToUpdate);
            achievementBuilder.closeElement();
        }

        mAchievementsLayout.addView(newElem, indexToUpdate);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTabSelected(boolean animate) {
        // Only an animated selection logs the screen to Firebase Analytics and refreshes the
        // rankings.
        if (animate) {
            GameManager.getInstance().getGameState().getFirebaseAnalytics()
                    .setCurrentScreen(requireActivity(), "StatsFragment", null);
            updateWithAnimation();
        }
    }

    private void updateWithAnimation() {
        if (mRankXP == -1 || mRankLevel == -1 || mNbPlayers == -1) {
            return;
        }

        // Skips when neither rank changed. A change in mNbPlayers alone therefore does not update
        // the percentages or bars.
        if (mRankLevel == mOldRankLevel && mRankXP == mOldRankXP) {
            return;
        }

        // First place in either ranking completes the "ranking" achievement. This runs on every
        // qualifying update, not only the first.
        if (mRankXP == 1 || mRankLevel == 1) {
            mGameState.getAchievementManager().setNotIncrementalAchievementToCompleted("ranking");
        }

        if (mOldRankXP == -1) {
            mOldRankXP = mNbPlayers;
        }

        if (mOldRankLevel == -1) {
            mOldRankLevel = mNbPlayers;
        }

        long rankXP = mRankXP;
        long rankLevel = mRankLevel;

        Context context = getContext();

        Animation animation;

        animation = new TextChangeAnimation(
                mLeaderBoardXp,
                mOldRankXP, rankXP,
                "",
                OtherUtilityFunctions.getStringID(context, "th")
        );
        animation.setDuration(ANIMATION_DURATION);
        mLeaderBoardXp.startAnimation(animation);

        animation = new TextChangeAnimation(
                mLeaderBoardLevel,
                mOldRankLevel, rankLevel,
                "",
                OtherUtilityFunctions.getStringID(context, "th")
        );
        animation.setDuration(ANIMATION_DURATION);
        mLeaderBoardLevel.startAnimation(animation);

        // Fraction of players at or above this rank. Example: rank 50 of 1000 gives 0.05, animated
        // as 5 in the top-percent text; 4 is passed through to TextChangeAnimation.
        float newPercentXp = ((float) rankXP) / mNbPlayers;
        animation = new TextChangeAnimation(
                mLeaderBoardXpTop,
                mOldPercentXp * 100, newPercentXp * 100,
                OtherUtilityFunctions.getStringID(context, "in_the_top"),
                getString(R.string.top_after),
                4
            );
        animation.setDuration(ANIMATION_DURATION);
        mLeaderBoardXpTop.startAnimation(animation);

        float newPercentLevel = ((float) rankLevel) / mNbPlayers;
        animation = new TextChangeAnimation(
                mLeaderBoardLevelTop,
                mOldPercentLevel * 100, newPercentLevel * 100,
                OtherUtilityFunctions.getStringID(context, "in_the_top"),
                getString(R.string.top_after),
                4
        );
        animation.setDuration(ANIMATION_DURATION);
        mLeaderBoardLevelTop.startAnimation(animation);

        // On resize les diverses bars de progressions
        double proportion = mRootView.getWidth() * 0.37777779F;
        resizeRankBar(mProgressionXp, proportion, 1 - newPercentXp);
        resizeRankBar(mProgressionLevel, proportion, 1 - newPercentLevel);

        // On recopie les variables
        mOldRankXP = mRankXP;
        mOldRankLevel = mRankLevel;
        mOldPercentXp = newPercentXp;
        mOldPercentLevel = newPercentLevel;
    }

    private void resizeRankBar(View rank, double max, double proportion) {
        // Maps p in [0,1] through (e^(p^1.3) - 1) / (e - 1): 0 stays 0, 1 stays 1, and the curve
        // is convex. Example: p 0.5 gives about 0.29 and p 0.95 gives about 0.90, so at 136 px the
        // bar is about 40 px or 122 px.
        proportion = (Math.pow(Math.exp(1.0), Math.pow(proportion, (1.3))) - 1) / (Math.exp(1.0) - 1);
        Animation a = new ResizeFormatAnimation(rank, (int) (proportion * max), -1);
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(ANIMATION_DURATION);
        rank.startAnimation(a);
    }

    /**
     * Requires the view to exist. Hard mode doubles the denominator; example: new_value 12,
     * current_level 30, hard mode shows the "level" string followed by 12/60.
     */
    public void setLevel(int new_value, int current_level, boolean hardMode) {
        if (hardMode) current_level *= 2;
        TextView total_level = (TextView) mRootView.findViewById(R.id.ranking_box_left_rank);
        total_level.setText(OtherUtilityFunctions.getStringID(getContext(), "level")
                + new_value + "/" + current_level);
    }

    public void setRank(int rank) {
        // Requires the view to exist; shows the "rank" string followed by the number.
        TextView total_rank = (TextView) mRootView.findViewById(R.id.ranking_box_right_rank);
        total_rank.setText(OtherUtilityFunctions.getStringID(getContext(), "rank") + rank);
    }

    /**
     * A one-off read through the same listener as the live subscription. mXpListener is null until
     * loadLeaderboard has run, which reads the current values itself: GameState may save a score
     * before this tab's view is made, and there is nothing to refresh then.
     */
    public void updateLeaderboardXp(String userId) {
        if (mXpListener == null) return;
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();

        db.child(LEADERBOARD_XP + userId).addListenerForSingleValueEvent(mXpListener);
    }

    /**
     * Level counterpart of updateLeaderboardXp, with the same null guard for a view not yet
     * created.
     */
    public void updateLeaderboardLevel(String userId) {
        if (mLevelsListener == null) return;
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();

        db.child(LEADERBOARD_LEVEL + userId).addListenerForSingleValueEvent(mLevelsListener);
    }

    /**
     * mCounter counts pending highlights. It is incremented even when the view does not exist yet;
     * onCreateView then shows the highlight.
     */
    public void setAchievementButtonHighlighted() {
        ++mCounter;
        if (mHighlight == null) return;
        mHighlight.setVisibility(View.VISIBLE);
    }

    public void setAchievementButtonNotHighlighted() {
        // Hides the highlight only when the count reaches exactly 0. Extra calls push the count
        // negative, and the highlight then stays until enough highlights bring it back to 0.
        --mCounter;
        if (mCounter == 0 && mHighlight != null) {
            mHighlight.setVisibility(View.GONE);
        }
    }

    public boolean isAchievementMenuOpen() {
        return mIsAchievementMenuOpen;
    }

    private String displayBigNumber(long test) {
        String ret = "";

        boolean neg = (test < 0);

        String toUse = "" + test;
        int length = toUse.length();

        // Index du dernier chiffre du premier groupe (avant le premier séparateur)
        int firstOffset = (length - (neg ? 2 : 1)) % 3 + (neg ? 1 : 0);

        for (int i = length - 1; i > firstOffset; i -= 3) {
            toUse.substring(i - 2, i + 1);
            ret =  "'" + toUse.substring(i - 2, i + 1) + ret ;
        }

        String firstPart = toUse.substring(0, firstOffset + 1);

        return firstPart + ret;
    }

    private void showAchievements() {
        // Opens the Play Games achievements screen for the last signed-in Google account once the
        // intent is ready.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
        Games.getAchievementsClient(getContext(), account)
                .getAchievementsIntent()
                .addOnSuccessListener(intent ->
                        startActivityForResult(intent, RC_ACHIEVEMENT_UI));
    }
}
