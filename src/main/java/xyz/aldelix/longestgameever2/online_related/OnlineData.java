/*
 * Loads a signed-in player's record from the Firebase Realtime Database at startup, creates the
 * record for a first-time player, and provides the write, delete, leaderboard and friend-ranking
 * calls the rest of the game uses. getCurrentState starts three independent waits: a server
 * timestamp on a background thread, the player's node under "users", and the required app version
 * stored at the database root. Whichever of the three finishes last calls afterDataReceived, and a
 * shared lock and flag let that method do its work only once. A returning player's values are read
 * with defaults into an Intent for Home, while a new player goes through a pseudo dialog, then a
 * consent dialog, then saveProfile. Both paths call onIdChanged, which stores a random session id
 * and keeps watching it. When another device writes a different id, the game state is marked not
 * unique, and from then on save, saveLeaderboard and delete drop their writes.
 */
package xyz.aldelix.longestgameever2.online_related;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.LoadGames.UtilityFunctions;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.R;
import xyz.aldelix.longestgameever2.StartupActivity;
import xyz.aldelix.longestgameever2.ViewUtilityFunctions;
import xyz.aldelix.longestgameever2.ads_related.ConsentInformation;
import xyz.aldelix.longestgameever2.ads_related.ConsentStatus;
import xyz.aldelix.longestgameever2.custom_views.PercentLayoutHelper;
import xyz.aldelix.longestgameever2.custom_views.PercentRelativeLayout;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.custom_views.PrefabEditText;
import xyz.aldelix.longestgameever2.home.GameOpinion;
import xyz.aldelix.longestgameever2.home.GameState;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.home.LevelLoader;
import xyz.aldelix.longestgameever2.stats.StatsFragment;

public class OnlineData {

    /**
     * Key names of the child nodes under users/<uid>. The same strings are also used as Intent
     * extra keys when the record is handed to Home, so renaming a value here orphans data already
     * stored under the old key.
     */
    public static final String USER_TOTAL_CLICKS = "clicks";
    public static final String USER_TOTAL_CLICKS_BUTTONS = "clicks_buttons";
    public static final String USER_TOTAL_DISTANCE_WALKED = "metters_walked";
    public static final String USER_DIFFERENT_BOSSES_BEATEN = "bosses_killed";
    public static final String USER_DATE_LAST_STREAK = "date_last_streak";
    public static final String USER_DAY_STREAK = "day_streak";
    public static final String USER_TIME_SPENT = "time";
    public static final String USER_BLABBERMOUTH = "blabbermouth";
    public static final String USER_FLYING_TRASH = "flying_trash";
    public static final String USER_QUESTIONS_ANSWERED = "questions_answered";
    public static final String USER_SKIP_SPEAK_ACHIEVEMENT = "text_levels_paying";
    public static final String USER_RETRY_ACHIEVEMENT = "ach_retry_counter";
    public static final String USER_TRANSLATE_ACHIEVEMENT = "ach_translate_counter";
    public static final String USER_TOTAL_CIRCUITS = "total_circuits";


    /**
     * These keys hold maps or lists rather than single numbers, so afterDataReceived reads them
     * through the GetFromData overload that takes no update map.
     */
    public static final String USER_LANGUAGE = "language";
    public static final String USER_LEVEL_SPECIFICS_APP_OPEN = "level_data_app_open";
    public static final String USER_LEVEL_SPECIFICS_MAX_LEVEL = "level_data_max_level";
    public static final String USER_RANDOM_WORDS_APP_OPEN = "random_words_app_open";
    public static final String USER_RANDOM_WORDS_MAX_LEVEL = "random_words_max_level";
    /**
     * Root node under which every player's record is stored, one child per Firebase uid.
     */
    public static final String USER_DATABASE_TO_USE = "users";
    public static final String USER_BOSS_SAVES = "boss_saves";
    public static final String USER_IS_EASY_MODE = "is_easy_mode";

    // preferences
    public static final String USER_HAS_REVIEWED_GOOGLE_PLAY = "has_reviewed_google_play";
    public static final String USER_HAS_FINISHED_GAME_ONCE = "has_finished_game_once";
    public static final String USER_NEWSLETTERS_ENABLED = "newsletters_enabled";

    // Other
    public static final String USER_REWARDED_VIDEOS_WATCHED = "rewarded_videos_watched";
    public static final String USER_GAME_OPINION = "game_opinion";


    // Important stuff that everybody should know about
    public static final String USER_LEVELREF = "levelref";
    public static final String USER_MAXLEVELREF = "maxlevelref";
    public static final String USER_MAXLEVELREF_EASY = "maxlevelref_easy";
    public static final String USER_XP = "xp";
    public static final String USER_ACHIEVEMENTS = "achievements";
    public static final String USER_COINS = "coins";
    public static final String USER_FACEBOOK_ID = "facebook_id";
    public static final String USER_CIRCUITS = "circuits";
    public static final String USER_UID = "uid";
    public static final String USER_NAME = "name";
    public static final String USER_EMAIL = "email";
    public static final String USER_PSEUDO = "pseudo";
    public static final String USER_ITEM_PURCHASED = "itempurchased";
    public static final String USER_HAS_ADS = "hasads";
    public static final String USER_FIRST_CONNECTION = "firstconnection";
    public static final String USER_GAME_STARTED = "gamestarted";
    public static final String USER_DATE_LAST_CONNEXION = "date_last_connexion";
    public static final String USER_DATE_TODAY_CONNEXION = "date_today_connexion";
    public static final String USER_BANNED = "banned";
    /**
     * Stores the ConsentStatus enum constant's name as a string, and afterDataReceived parses it
     * back with valueOf.
     */
    public static final String USER_CONSENT_STATUS = "personalized_ads";

    public static final String USER_XP_FROM_LEVEL = "xp_from_levels";
    public static final String USER_QUESTS = "quests";
    public static final String USER_QUESTS_COMPLETED = "quests_completed";
    public static final String USER_QUESTS_SLOTS = "quests_slots";
    public static final String USER_QUESTS_TIMESTAMP_NEW_QUESTS = "quests_timestamp_new";
    public static final String USER_BOOST_UNLOCKING = "boost_unlocking";
    public static final String USER_BOSS_UNLOCKING = "boss_unlocking";
    public static final String USER_EXTRA_COST_TO_PASS_LEVEL = "extra_cost_to_pass_level";
    public static final String USER_BOOST_STARTED_UNLOCKING = "boost_started_unlocking";
    public static final String USER_BOSS_STARTED_UNLOCKING = "boss_started_unlocking";
    public static final String USER_BOOSTS = "boosts";
    public static final String USER_BOSSES = "bosses";

    /**
     * Used in two places: as a per-player child holding the installed versionCode, and at the
     * database root as the minimum version that getCurrentState compares against.
     */
    public static final String USER_APP_VERSION = "app_version";
    /**
     * Holds the random id of the session that wrote most recently; onIdChanged watches this value
     * to detect a second device logged into the same account.
     */
    public static final String USER_SESSION_ID = "user_session_id";

    /**
     * The friends ranking keeps at most this many friends after sorting; the player's own entry is
     * appended afterwards, so the list can hold 50 entries.
     */
    private static final int MAX_FRIENDS_TO_DISPLAY = 49;
    /**
     * A pseudo must be 3 to 15 ASCII letters or digits with nothing else, so "Player1" passes
     * while "ab", "joe_1" and "héros" are all rejected.
     */
    private static final Pattern PSEUDO_PATTERN = Pattern.compile("^[0-9a-zA-Z]{3,15}$");

    /**
     * Only these four keys are mirrored to facebook_users/<id> by save. getFriendsRanking also
     * accepts a friend's node only when its child count equals this set's size.
     */
    private static final Set<String> FACEBOOK_ITEM = new HashSet<>(Arrays.asList(USER_PSEUDO, USER_XP, USER_MAXLEVELREF, USER_MAXLEVELREF_EASY));

    /**
     * Entry point after sign-in. The context must be inside an Activity, because runOnUiThread is
     * reached through it, and it must be a StartupActivity, because afterDataReceived casts it to
     * launch the game. Nothing is returned: the outcome is a dialog (update, pseudo or banned) or
     * a call to launchGame.
     */
    public static void getCurrentState(FirebaseUser user, Context context) {
        // Unique id for this login session
        final double userSessionUniqueID = (new Random()).nextFloat();

        // Turning persistence off makes the reads below come from the server instead of a local
        // cache. Firebase throws DatabaseException if this is called after the instance has
        // already been used, which is what the empty catch absorbs on a second login.
        try {
            FirebaseDatabase.getInstance().setPersistenceEnabled(false);
        } catch (DatabaseException e) {
            // Means the persistence has already been set
        }
        FirebaseDatabase freshDatabase;
        DatabaseReference ref;
        freshDatabase = FirebaseDatabase.getInstance();
        ref = freshDatabase.getReference();

        String uuid = user.getUid();
        DatabaseReference usersRef = ref.child(USER_DATABASE_TO_USE).child(uuid);

        // One-element arrays act as mutable holders that the thread and the listeners can all
        // update, because lambdas and anonymous classes can only capture effectively final locals.
        // A null snapshot and a timestamp of -1 mean "not arrived yet".
        final DataSnapshot[] dataSnapshots = {null};
        final long[] timeStamp = {-1};

        final boolean[] isAppUpToDate = {false};
        final Object sync = new Object();
        // The sync object and the alreadyCalledOnce flag are shared by every caller of
        // afterDataReceived. They stop a second arrival from showing the dialogs or launching Home
        // twice.
        final boolean[] alreadyCalledOnce = {false};

        // The server time fetch blocks, as its checked timeout and execution exceptions show, so
        // it runs on its own thread instead of the UI thread.
        Runnable checkTimeout = new Runnable() {
            @Override
            public void run() {
                try {
                    timeStamp[0] = TimeHelper.getTimeStamper().getTimeStampMillis();
                    // Back on the UI thread, the game is continued only if both the snapshot and
                    // the version check have already arrived; otherwise whichever of them arrives
                    // later makes the call.
                    ViewUtilityFunctions.getActivity(context).runOnUiThread(() -> {
                        if (dataSnapshots[0] != null) {
                            if (isAppUpToDate[0]) {
                                afterDataReceived(timeStamp[0], context, user, userSessionUniqueID, dataSnapshots[0], sync, alreadyCalledOnce);
                            }
                        }
                    });
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // Here this is the anonymous Runnable, not a lambda, so retrying reruns the
                    // whole server-time fetch on a new thread.
                    TimeHelper.noInternetRetryDialog(v -> new Thread(this).start(), context);
                    e.printStackTrace();
                }
            }
        };
        // All three requests start at once and may complete in any order; each completion handler
        // checks the other two results before going on.
        new Thread(checkTimeout).start();

        // Reads the player's whole node once, without keeping a listener attached.
        usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
            /*
            Called once the player's saved data has been received
             */
                dataSnapshots[0] = dataSnapshot;

                // Mirrors the check in the timestamp thread: the game continues only when the
                // timestamp has been set and the app was found up to date.
                ViewUtilityFunctions.getActivity(context).runOnUiThread(() -> {
                    if (timeStamp[0] != -1) {
                        if (isAppUpToDate[0]) {
                            afterDataReceived(timeStamp[0], context, user, userSessionUniqueID, dataSnapshot, sync, alreadyCalledOnce);
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a failed read only a log entry and a toast are produced, and the login flow
                // stops here.
                Log.e("Error logging", "DB ERROR: " + databaseError);
                Toast.makeText(context, "DB ERROR: " + databaseError, Toast.LENGTH_LONG).show();
            }
        });

        // If the package lookup fails, the value stays 0, so any positive required version on the
        // server shows the update dialog.
        int[] appVersion = new int[1];
        String packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion[0] = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DatabaseReference refToDatabaseToGetAppVersion = FirebaseDatabase.getInstance().getReference().child(USER_APP_VERSION);
        refToDatabaseToGetAppVersion.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The app counts as up to date when the server's required version is not above the
                // installed one. For example, a required value of 42 with versionCode 41 gives
                // false and shows the dialog, while versionCode 42 or higher gives true.
                isAppUpToDate[0] = dataSnapshot.getValue(int.class) <= appVersion[0];
                if (!isAppUpToDate[0]) {
                    // The update dialog cannot be cancelled and never calls afterDataReceived, so
                    // an outdated install cannot get past this screen.
                    PrefabDialog updateAvailableDialog = new PrefabDialog(context);
                    updateAvailableDialog.setText(OtherUtilityFunctions.getStringID(context, "update_available_mainText"));
                    updateAvailableDialog.setPositiveButton(OtherUtilityFunctions.getStringID(context, "update_available_update"), dialog -> {
                        try {
                            // Tries the store app first through the market: scheme; if no activity
                            // handles that URI, the web page of the same listing is opened
                            // instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    });
                    updateAvailableDialog.setCancelable(false);
                    updateAvailableDialog.show();
                } else {
                    // This branch covers the case where the version answer arrives last. It calls
                    // afterDataReceived directly from the listener callback rather than through
                    // runOnUiThread.
                    if (timeStamp[0] != -1 && dataSnapshots[0] != null) {
                        afterDataReceived(timeStamp[0], context, user, userSessionUniqueID, dataSnapshots[0], sync, alreadyCalledOnce);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Error logging", "DB ERROR: " + databaseError);
                Toast.makeText(context, "DB ERROR: " + databaseError, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called up to three times, once from each completion handler, but only the first call gets
     * past the flag check; later calls return at once. A node that is empty or has one child or
     * fewer is treated as a new player, so even a record holding a single leftover key gets the
     * pseudo dialog.
     */
    private static void afterDataReceived(long timeStamp, Context context, FirebaseUser user, double userSessionUniqueID, DataSnapshot dataSnapshot, Object sync, boolean[] alreadyCalledOnce) {
        // Locking on the shared object makes the check and the setting of the flag one step, so
        // two handlers running at the same time cannot both get through.
        synchronized (sync) {
            if (alreadyCalledOnce[0]){
                return;
            }
            alreadyCalledOnce[0] = true;
            // A missing node or one with at most one child leads to the first-time flow; any
            // record with two or more children is loaded as a returning player.
            if (dataSnapshot.getValue() == null || dataSnapshot.getChildrenCount() <= 1) {
                // New player: ask for a pseudo
                int screenWidth = OtherUtilityFunctions.getScreenWidth(context);
                PrefabEditText pseudoInput = new PrefabEditText(context, false);
                pseudoInput.setInputType(InputType.TYPE_CLASS_TEXT);
                pseudoInput.setMarginTop(0);

                PrefabButton okButton = new PrefabButton(context);
                // The OK button is sized from the screen width alone. For example, on a 1080 px
                // wide screen it is 216 px wide and 151 px tall.
                okButton.setLayoutParams(new ViewGroup.MarginLayoutParams((int) (screenWidth * .20f), (int) (screenWidth * .14f)));
                okButton.setText(OtherUtilityFunctions.getStringID(context, "ok"));
                LinearLayout lineArrow = new LinearLayout(context);
                lineArrow.setOrientation(LinearLayout.HORIZONTAL);
                lineArrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                lineArrow.addView(pseudoInput);
                lineArrow.addView(okButton);
                PrefabDialog choosePseudoDialog = new PrefabDialog(context);
                choosePseudoDialog.setTitle(OtherUtilityFunctions.getStringID(context, "welcome_title"));
                choosePseudoDialog.setText(OtherUtilityFunctions.getStringID(context, "welcome_choose_pseudo"));
                choosePseudoDialog.addViewBottom(lineArrow);
                choosePseudoDialog.setCancelable(false);
                okButton.setOnClickListener(view -> {
                    String pseudo = pseudoInput.getText().toString();
                    // An invalid pseudo leaves the dialog open and only swaps its text for the
                    // error message, so the player can correct it and tap OK again.
                    if (PSEUDO_PATTERN.matcher(pseudo).matches()) {
                        ViewUtilityFunctions.closeKeyboard(pseudoInput);
                        choosePseudoDialog.dismiss();
                        // Profile creation continues in the consent dialog; nothing is written to
                        // the database until the player accepts there.
                        askConsentTermAndPolicy(context, pseudo, timeStamp, user, userSessionUniqueID);


                    } else {
                        choosePseudoDialog.setText(OtherUtilityFunctions.getStringID(context, "welcome_choose_pseudo_error"));
                    }
                });

                UtilityFunctions.setEditTextSize(lineArrow, pseudoInput, okButton);
                choosePseudoDialog.show();


            } else {
                // Banned? loose account!
                if (dataSnapshot.child(USER_BANNED).exists()) {
                    // The banned flag is read only when that child exists; if it is true, a dialog
                    // that cannot be cancelled is shown and the method returns without launching
                    // the game.
                    if (dataSnapshot.child(USER_BANNED).getValue(boolean.class)) {
                        PrefabDialog bannedDialog = new PrefabDialog(context);
                        bannedDialog.setText("You have been banned from this game. If you think there is a mistake, contact contact@game-support.example");
                        bannedDialog.setCancelable(false);
                        bannedDialog.show();
                        return;
                    }
                }
                // Each GetFromData call below receives the snapshot, a key and a default value.
                // The overloads that are also given childUpdates can queue a write, and everything
                // queued is written back in one updateChildren call further down.
                Map<String, Object> childUpdates = new HashMap<>();
                Intent i = new Intent(context, Home.class);
                i.putExtra(USER_FIRST_CONNECTION, false);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_NAME, user.getDisplayName());//Intent putExtra (user.getDisplayName() returns the current user's name.)
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_PSEUDO, "John");
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_EMAIL, user.getEmail());
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_NEWSLETTERS_ENABLED, false);
                // Map and list values use the overload without childUpdates, so their defaults are
                // never queued for writing from here.
                GetFromData.getFromData(i, dataSnapshot, USER_QUESTS, new HashMap<String, Object>());
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_QUESTS_COMPLETED, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_QUESTS_SLOTS, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_QUESTS_TIMESTAMP_NEW_QUESTS, 0L);
                GetFromData.getFromData(i, dataSnapshot, USER_BOSS_SAVES, new HashMap<String, Object>());
                GetFromData.getFromData(i, dataSnapshot, USER_LEVEL_SPECIFICS_APP_OPEN, new HashMap<String, Object>());
                GetFromData.getFromData(i, dataSnapshot, USER_LEVEL_SPECIFICS_MAX_LEVEL, new HashMap<String, Object>());
                GetFromData.getFromData(i, dataSnapshot, USER_RANDOM_WORDS_APP_OPEN, new ArrayList<String>());
                GetFromData.getFromData(i, dataSnapshot, USER_RANDOM_WORDS_MAX_LEVEL, new ArrayList<String>());

                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_HAS_ADS, true);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_HAS_REVIEWED_GOOGLE_PLAY, false);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_HAS_FINISHED_GAME_ONCE, false);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_IS_EASY_MODE, true);

                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_UID, user.getUid());
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_LEVELREF, 1);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_XP, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_XP_FROM_LEVEL, 0);
                // The stored maximum level reference is kept in a local because the easy-mode
                // default is derived from it.
                int maxLevelRef = GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_MAXLEVELREF, 0);
                // The easy-mode default is the normal maximum, but never below 1. For example, a
                // stored maxlevelref of 7 gives a default of 7, while a missing one gives 0, so
                // the default becomes 1.
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_MAXLEVELREF_EASY, Math.max(1, maxLevelRef));

                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_COINS, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_CIRCUITS, 0.0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_TOTAL_CIRCUITS, 0.0);
                // The default start time for the game is the server timestamp of this login.
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_GAME_STARTED, timeStamp);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_TOTAL_CLICKS, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_TOTAL_CLICKS_BUTTONS, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_TOTAL_DISTANCE_WALKED, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_DIFFERENT_BOSSES_BEATEN, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_DAY_STREAK, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_DATE_LAST_STREAK, 19700101);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_TIME_SPENT, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BLABBERMOUTH, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_FLYING_TRASH, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_QUESTIONS_ANSWERED, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_SKIP_SPEAK_ACHIEVEMENT, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_RETRY_ACHIEVEMENT, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_TRANSLATE_ACHIEVEMENT, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_ITEM_PURCHASED, -1);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BOOST_UNLOCKING, -1);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BOSS_UNLOCKING, -1);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_DATE_LAST_CONNEXION, 19700101);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_REWARDED_VIDEOS_WATCHED, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_EXTRA_COST_TO_PASS_LEVEL, 0);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_GAME_OPINION, GameOpinion.NOT_RATED_YET.ordinal());
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BOOST_STARTED_UNLOCKING, -1L);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BOSS_STARTED_UNLOCKING, -1L);
                // For boosts, bosses and achievements, the default passed is a new one-element int
                // array.
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BOOSTS, new int[1]);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_BOSSES, new int[1]);
                GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_ACHIEVEMENTS, new int[1]);
                // The time of today's connection is always the server timestamp just fetched, and
                // it is passed only in the Intent, not in childUpdates.
                i.putExtra(USER_DATE_TODAY_CONNEXION, timeStamp);

                // A missing consent entry falls back to UNKNOWN. A stored string that is not the
                // name of a ConsentStatus constant makes valueOf throw IllegalArgumentException.
                String consentString = dataSnapshot.child(USER_CONSENT_STATUS).exists() ? dataSnapshot.child(USER_CONSENT_STATUS).getValue(String.class) : ConsentStatus.UNKNOWN.name();
                ConsentStatus status = ConsentStatus.valueOf(consentString);
                ConsentInformation.getInstance(context).setConsentStatus(status);

                try {
                    // The installed versionCode is the default for app_version. If the package
                    // lookup fails, this line is skipped and app_version is neither put nor
                    // updated.
                    GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_APP_VERSION, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // The previous session id is read before onIdChanged overwrites it, so the watcher
                // can tell this session's own earlier id apart from an id written by another
                // device.
                double oldUserSessionID = GetFromData.getFromData(i, childUpdates, dataSnapshot, USER_SESSION_ID, 0.0);
                onIdChanged(user.getUid(), userSessionUniqueID, oldUserSessionID);

                // An empty map means nothing needs writing, so the database round trip is skipped.
                if (!childUpdates.isEmpty()) {
                    FirebaseDatabase.getInstance().getReference().child(USER_DATABASE_TO_USE).child(user.getUid()).updateChildren(childUpdates);
                }

                ((StartupActivity) context).launchGame(i);
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, with three text-and-checkbox rows and a Continue
     * button. Ticking the terms and privacy boxes is required, while the newsletter box is
     * optional and its state is passed on to saveProfile.
     */
    private static void askConsentTermAndPolicy(Context context, String pseudo, long timeStamp, FirebaseUser user, final double userSessionUniqueId) {
        PrefabDialog consentDialog = new PrefabDialog(context);
        consentDialog.setCancelable(false);
        consentDialog.setText(OtherUtilityFunctions.getStringID(context, "consent_text"));

        // We need to create exactly 3 layouts with 3 percent for the text and checkboxes
        PercentRelativeLayout termsOfService = new PercentRelativeLayout(context);
        // The terms and privacy texts are parsed as HTML and given LinkMovementMethod so that
        // links in them respond to taps; the newsletter text is parsed as HTML too but gets no
        // movement method.
        TextView textTerms = new TextView(context);
        textTerms.setText(Html.fromHtml(OtherUtilityFunctions.getStringID(context, "terms_of_service_agreement")));
        textTerms.setTextColor(context.getResources().getColor(R.color.text_color));
        textTerms.setGravity(Gravity.CENTER_VERTICAL);
        textTerms.setClickable(true);
        textTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // Size 0 by 0 is given because the percent values set below take over the measuring: each
        // row uses 90% of its width for the text and 10% for the checkbox.
        PercentRelativeLayout.LayoutParams layoutParams = new PercentRelativeLayout.LayoutParams(0, 0);
        layoutParams.getPercentLayoutInfo().widthPercent = .9f;
        layoutParams.getPercentLayoutInfo().heightPercent = .1f;
        termsOfService.addView(textTerms, layoutParams);
        CheckBox checkboxTerms = new CheckBox(context);
        layoutParams = new PercentRelativeLayout.LayoutParams(0, 0);
        layoutParams.getPercentLayoutInfo().widthPercent = .1f;
        layoutParams.getPercentLayoutInfo().heightPercent = .1f;
        // A left margin of 90% pushes the checkbox past the text, so the two sit side by side
        // inside the relative layout.
        layoutParams.getPercentLayoutInfo().leftMarginPercent = .9f;
        termsOfService.addView(checkboxTerms, layoutParams);
        consentDialog.addViewBottom(termsOfService);


        PercentRelativeLayout privacyPolicy = new PercentRelativeLayout(context);
        TextView textPrivacy = new TextView(context);
        textPrivacy.setText(Html.fromHtml(OtherUtilityFunctions.getStringID(context, "privacy_policy_agreement")));
        textPrivacy.setTextColor(context.getResources().getColor(R.color.text_color));
        textPrivacy.setGravity(Gravity.CENTER_VERTICAL);
        textPrivacy.setClickable(true);
        textPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        layoutParams = new PercentRelativeLayout.LayoutParams(0, 0);
        layoutParams.getPercentLayoutInfo().widthPercent = .9f;
        // The privacy and newsletter rows use 20% for height, while the terms row uses 10%.
        layoutParams.getPercentLayoutInfo().heightPercent = .2f;
        privacyPolicy.addView(textPrivacy, layoutParams);
        CheckBox checkboxPrivacy = new CheckBox(context);
        layoutParams = new PercentRelativeLayout.LayoutParams(0, 0);
        layoutParams.getPercentLayoutInfo().widthPercent = .1f;
        layoutParams.getPercentLayoutInfo().heightPercent = .2f;
        layoutParams.getPercentLayoutInfo().leftMarginPercent = .9f;
        privacyPolicy.addView(checkboxPrivacy, layoutParams);
        consentDialog.addViewBottom(privacyPolicy);

        PercentRelativeLayout consent = new PercentRelativeLayout(context);
        TextView textConsent = new TextView(context);
        textConsent.setText(Html.fromHtml(OtherUtilityFunctions.getStringID(context, "newsletter_agreement")));
        textConsent.setTextColor(context.getResources().getColor(R.color.text_color));
        textConsent.setGravity(Gravity.CENTER_VERTICAL);
        layoutParams = new PercentRelativeLayout.LayoutParams(0, 0);
        layoutParams.getPercentLayoutInfo().widthPercent = .9f;
        layoutParams.getPercentLayoutInfo().heightPercent = .2f;
        consent.addView(textConsent, layoutParams);
        CheckBox checkboxConsent = new CheckBox(context);
        layoutParams = new PercentRelativeLayout.LayoutParams(0, 0);
        layoutParams.getPercentLayoutInfo().widthPercent = .1f;
        layoutParams.getPercentLayoutInfo().heightPercent = .2f;
        layoutParams.getPercentLayoutInfo().leftMarginPercent = .9f;
        consent.addView(checkboxConsent, layoutParams);
        consentDialog.addViewBottom(consent);


        PrefabButton okButton = new PrefabButton(context);
        okButton.setText(OtherUtilityFunctions.getStringID(context, "continue"));
        // If either required box is unchecked, the dialog stays open and its text is swapped for
        // the error message.
        okButton.setOnClickListener(v -> {
            if (checkboxTerms.isChecked() && checkboxPrivacy.isChecked()) {
                // The click listener is removed before saving, so further taps cannot call
                // saveProfile again while the dialog is closing.
                okButton.setOnClickListener(null);
                consentDialog.cancel();
                saveProfile(context, pseudo, timeStamp, user, userSessionUniqueId, checkboxConsent.isChecked());
            } else {
                consentDialog.setText(OtherUtilityFunctions.getStringID(context, "consent_text_error"));
            }
        });
        okButton.setLayoutParams(new PercentRelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        consentDialog.addViewBottom(okButton);
        consentDialog.show();
    }

    /**
     * Writes the full initial record for a new player, increments the global player count,
     * registers the session id, and launches Home with the first-connection flag set to true. The
     * Intent carries only identity fields, the two timestamps, the app version and the newsletter
     * choice, not the counters that were just written.
     */
    private static void saveProfile(Context context, String pseudo, long timeStamp, FirebaseUser user, double userSessionUniqueID, boolean newslettersEnabled) {
        // Stays 0 if the package lookup fails, and that 0 is then both stored and sent in the
        // Intent.
        int appVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // updateChildren sets only the listed keys, so any child already present under this uid
        // that is not in this map is kept.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put(OnlineData.USER_PSEUDO, pseudo);
        childUpdates.put(OnlineData.USER_UID, user.getUid());
        childUpdates.put(OnlineData.USER_NAME, user.getDisplayName());
        childUpdates.put(OnlineData.USER_EMAIL, user.getEmail());
        childUpdates.put(OnlineData.USER_NEWSLETTERS_ENABLED, newslettersEnabled);
        childUpdates.put(OnlineData.USER_HAS_REVIEWED_GOOGLE_PLAY, false);
        childUpdates.put(OnlineData.USER_CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
        childUpdates.put(OnlineData.USER_LEVELREF, 1);
        childUpdates.put(OnlineData.USER_COINS, 0);
        childUpdates.put(OnlineData.USER_CIRCUITS, 0.0);
        childUpdates.put(OnlineData.USER_XP, 0);
        childUpdates.put(OnlineData.USER_XP_FROM_LEVEL, 0);
        childUpdates.put(OnlineData.USER_APP_VERSION, appVersion);
        childUpdates.put(OnlineData.USER_MAXLEVELREF, 0);
        childUpdates.put(OnlineData.USER_MAXLEVELREF_EASY, 1);
        childUpdates.put(OnlineData.USER_IS_EASY_MODE, true);
        childUpdates.put(OnlineData.USER_HAS_FINISHED_GAME_ONCE, false);
        childUpdates.put(OnlineData.USER_ITEM_PURCHASED, -1);
        childUpdates.put(OnlineData.USER_HAS_ADS, true);
        childUpdates.put(OnlineData.USER_GAME_STARTED, timeStamp);
        childUpdates.put(OnlineData.USER_TOTAL_CLICKS, 0);
        childUpdates.put(OnlineData.USER_TOTAL_CLICKS_BUTTONS, 0);
        childUpdates.put(OnlineData.USER_TOTAL_DISTANCE_WALKED, 0);
        childUpdates.put(OnlineData.USER_DIFFERENT_BOSSES_BEATEN, 0);
        childUpdates.put(OnlineData.USER_TIME_SPENT, 0);
        childUpdates.put(OnlineData.USER_QUESTIONS_ANSWERED, 0);
        childUpdates.put(OnlineData.USER_BOSS_UNLOCKING, -1);
        childUpdates.put(OnlineData.USER_BOSS_STARTED_UNLOCKING, -1);
        childUpdates.put(OnlineData.USER_EXTRA_COST_TO_PASS_LEVEL, 0);
        // The last-connection field is stored in the form TimeHelper.getDate produces from the
        // server timestamp, not as raw milliseconds.
        childUpdates.put(OnlineData.USER_DATE_LAST_CONNEXION, TimeHelper.getDate(timeStamp));
        childUpdates.put(OnlineData.USER_REWARDED_VIDEOS_WATCHED, 0);
        // A new profile starts with a streak of 1 and a last-streak date of 0.
        childUpdates.put(OnlineData.USER_DAY_STREAK, 1);
        childUpdates.put(OnlineData.USER_DATE_LAST_STREAK, 0);
        childUpdates.put(OnlineData.USER_GAME_OPINION, GameOpinion.NOT_RATED_YET.ordinal());
        FirebaseDatabase.getInstance().getReference().child(USER_DATABASE_TO_USE).child(user.getUid()).updateChildren(childUpdates);
        Intent launchGame = new Intent(context, Home.class);//Launch game activity
        launchGame.putExtra(OnlineData.USER_FIRST_CONNECTION, true);
        launchGame.putExtra(OnlineData.USER_PSEUDO, pseudo);
        launchGame.putExtra(OnlineData.USER_EMAIL, user.getEmail());
        launchGame.putExtra(OnlineData.USER_NAME, user.getDisplayName());
        launchGame.putExtra(OnlineData.USER_GAME_STARTED, timeStamp);
        launchGame.putExtra(OnlineData.USER_DATE_TODAY_CONNEXION, timeStamp);
        launchGame.putExtra(OnlineData.USER_UID, user.getUid());
        launchGame.putExtra(OnlineData.USER_APP_VERSION, appVersion);
        launchGame.putExtra(OnlineData.USER_NEWSLETTERS_ENABLED, newslettersEnabled);

        // Reads the global player counter once and writes back the value plus one; a missing node
        // counts as 0, so the first player stores 1.
        DatabaseReference database = FirebaseDatabase.getInstance().getReference().child("nb_players");
        database.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Realtime Database returns whole numbers as Long, which is why the raw value is
                // cast to long.
                long nbPlayers = dataSnapshot != null && dataSnapshot.getValue() != null ? (long) dataSnapshot.getValue() : 0;
                database.setValue(nbPlayers + 1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // The old id passed is 0, so for a new player the watcher accepts either its own id or 0.
        onIdChanged(user.getUid(), userSessionUniqueID, 0);

        ((StartupActivity) context).launchGame(launchGame);
    }

    /**
     * Converts numbers read from the database, where whole values come back as Long and fractional
     * ones as Double, into a list of Double. For example, [3L, 2.5] becomes [3.0, 2.5]. A null
     * list returns null, and any other element type throws IllegalArgumentException.
     */
    public static ArrayList<Double> toListOfDouble(List<Object> toDoubles) {
        if (toDoubles == null) {
            return null;
        }
        ArrayList<Double> doubles = new ArrayList<>(toDoubles.size());
        for (Object object : toDoubles) {
            if (object instanceof Long) {
                doubles.add(((Long) object).doubleValue());
            } else if (object instanceof Double) {
                doubles.add(((Double) object));
            } else {
                throw new IllegalArgumentException("Object must either be Long or Double...");
            }
        }
        return doubles;
    }

    /**
     * Writes one score to leaderboards/<name>/<uid>, using the enum's toString as the node name.
     */
    public static void saveLeaderboard(String uid, Leaderboards leaderboardName, long value) {
        // Like the other writers, this drops the write once another session has been detected.
        // Before GameManager is initialised, writes always go through.
        if (GameManager.isInit()) {
            if (!GameManager.getInstance().getGameState().isSessionUnique()) {
                return;
            }
        }
        // A failed write is reported to Crashlytics and logged together with the value; it is not
        // retried.
        FirebaseDatabase.getInstance().getReference().child("leaderboards").child(leaderboardName.toString()).child(uid).setValue(value).addOnFailureListener(e -> {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("error saving", "Error while saving data: " + e.toString() + ", data was " + value);
        });

    }

    /**
     * The public overloads all go through save. Passing a name writes one child, while passing
     * null for it writes a map; a facebookID of -1 turns off mirroring.
     */
    public static void saveValue(String pathToAdd, String uid, String name, Object value) {
        save(pathToAdd, uid, name, value, null, -1);
    }

    public static void saveValues(String pathToAdd, String uid, Map<String, Object> values) {
        save(pathToAdd, uid, null, null, values, -1);
    }

    public static void saveValue(String uid, String name, Object value, long facebookID) {
        save(null, uid, name, value, null, facebookID);
    }

    public static void saveValue(String uid, String name, Object value) {
        save(null, uid, name, value, null, -1);
    }

    public static void saveValues(final String uid, Map<String, Object> values, long facebookID) {
        save(null, uid, null, null, values, facebookID);
    }

    public static void saveValues(final String uid, final Map<String, Object> values) {
        save(null, uid, null, null, values, -1);
    }

    /**
     * Exactly one mode is used: when name is null, the values map is merged into the node,
     * otherwise value is set at the named child. pathToAdd inserts an extra level under
     * users/<uid> but does not affect the facebook_users mirror path.
     */
    private static void save(String pathToAdd, final String uid, final String name, final Object value, final Map<String, Object> values, long facebookId) {
        if (GameManager.isInit()) {
            if (!GameManager.getInstance().getGameState().isSessionUnique()) {
                return;
            }
        }
        DatabaseReference toSave = FirebaseDatabase.getInstance().getReference().child(OnlineData.USER_DATABASE_TO_USE).child(uid);
        if (pathToAdd != null) {
            toSave = toSave.child(pathToAdd);
        }
        // With a null name, values must not be null, because updateChildren and the mirroring loop
        // both read it.
        if (name == null) {
            toSave.updateChildren(values).addOnFailureListener(
                    e -> {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("error saving", "Error while saving data: " + e + ", data was " + values);
                    }
            );
            // Any non-negative facebook id enables mirroring. Each key in the map that is one of
            // the four FACEBOOK_ITEM keys is copied to facebook_users/<id>/<key>, and the other
            // keys are written only under users.
            if (facebookId >= 0) {
                for (Map.Entry<String, Object> keyAndValue : values.entrySet()) {
                    if (FACEBOOK_ITEM.contains(keyAndValue.getKey())) {
                        FirebaseDatabase.getInstance().getReference().child("facebook_users").child(facebookId + "").child(keyAndValue.getKey()).setValue(keyAndValue.getValue());
                    }
                }
            }
        } else {
            toSave.child(name).setValue(value).addOnFailureListener(
                    e -> {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e("error saving", "Error while saving data: " + e + ", data was " + value);
                    }
            );
            // In single-value mode the value is mirrored only when the key is one of the
            // FACEBOOK_ITEM keys; these mirror writes have no failure listener.
            if (facebookId >= 0 && FACEBOOK_ITEM.contains(name)) {
                FirebaseDatabase.getInstance().getReference().child("facebook_users").child(facebookId + "").child(name).setValue(value);
            }
        }
    }

    /**
     * Removes users/<uid>[/pathToAdd]/<name>; like the writers, it does nothing once the session
     * is marked not unique.
     */
    public static void delete(String pathToAdd, String uid, String name) {
        if (GameManager.isInit()) {
            if (!GameManager.getInstance().getGameState().isSessionUnique()) {
                return;
            }
        }
        DatabaseReference toDelete = FirebaseDatabase.getInstance().getReference().child(OnlineData.USER_DATABASE_TO_USE).child(uid);
        if (pathToAdd != null) {
            toDelete = toDelete.child(pathToAdd);
        }
        toDelete.child(name).removeValue();

    }

    /**
     * Unboxes a list of Double into a primitive array of the same length; a null list returns
     * null, and a null element throws NullPointerException on unboxing.
     */
    private static double[] convertDouble(List<Double> doubles) {
        if (doubles == null) {
            return null;
        }
        int length = doubles.size();
        double[] doublesArray = new double[length];
        for (int i = 0; i < length; i++) {
            doublesArray[i] = doubles.get(i);
        }
        return doublesArray;
    }

    /**
     * Adds one document per call to the usersSkipLevel Firestore collection from a background
     * thread, because the server time fetch blocks. If the time fetch or the package lookup fails,
     * only that field is left out and the document is still added.
     */
    public static void testSaveFireStore(int levelRef, int coins) {
        new Thread(() -> {
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            GameState gameState = GameManager.getInstance().getGameState();
            Context context = gameState.getContext();
            Map<String, Object> record = new HashMap<>();
            record.put("playerID", gameState.getUserId());
            try {
                record.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            record.put("country", OtherUtilityFunctions.getUserCountry(context));

            try {
                record.put("time", TimeHelper.getTimeStamper().getTimeStampMillis());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }
            record.put("levelRef", levelRef);
            record.put("coins", coins);
            db.collection("usersSkipLevel").add(record);

        }).start();
    }

    /**
     * Starts one single read per friend id under facebook_users, each building its entry from that
     * friend's mirrored fields. After the last answer, the collected friends are sorted by level,
     * then by XP, the top 49 are kept, and the player's own entry is appended. An empty set starts
     * no reads, so the final step never runs.
     */
    public static void getFriendsRanking(StatsFragment fragment, long playerFacebookID, Set<Long> listOfFacebookIdFriends) {
        int amountFriendsBefore = listOfFacebookIdFriends.size();
        List<StatsFragment.FacebookFriend> listOfFacebookFriend = new ArrayList<>(amountFriendsBefore);
        DatabaseReference firebaseUsers = FirebaseDatabase.getInstance().getReference().child("facebook_users");
        AtomicInteger counter = new AtomicInteger(0);
        // Each friend read is independent and may return in any order; the shared counter tracks
        // how many have answered.
        for (final long friendId : listOfFacebookIdFriends) {
            firebaseUsers.child("" + friendId).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        // Only nodes with exactly as many children as FACEBOOK_ITEM has keys are
                        // used, so a partly mirrored friend is skipped but still counted.
                        if (snapshot.getChildrenCount() == FACEBOOK_ITEM.size()) {
                            Context context = fragment.getContext();
                            int idRefFriend = snapshot.child(USER_MAXLEVELREF).getValue(int.class);
                            int levelFriend = LevelLoader.getLevelFromRefOrMax(idRefFriend, context);
                            if (snapshot.child(USER_MAXLEVELREF_EASY).exists()) {
                                int idRefFriendEasy = snapshot.child(USER_MAXLEVELREF_EASY).getValue(int.class);
                                levelFriend += LevelLoader.getLevelFromRefOrMax(idRefFriendEasy, context);
                            } else {
                                // Without an easy-mode entry, the friend's normal level is counted
                                // twice, standing in for the sum of the two modes that the branch
                                // above computes. For example, level 12 gives 24.
                                levelFriend *= 2;
                            }
                            listOfFacebookFriend.add(new StatsFragment.FacebookFriend(false, snapshot.child("pseudo").getValue(String.class), snapshot.child("xp").getValue(int.class), levelFriend, friendId));
                        }
                    }
                    // The compare-and-set loop adds one to the counter even if two answers race.
                    // Only onDataChange calls count, so a cancelled read never adds to it.
                    int currentVal = 0;
                    do {
                        currentVal = counter.get();
                    } while (!counter.compareAndSet(currentVal, currentVal + 1));
                    // Only the callback that brings the count up to the number of friends
                    // requested builds the ranking.
                    if (counter.get() == amountFriendsBefore) {
                        // Sorts by higher level first, then higher XP rank, then the player before
                        // others. For example, two friends both at level 30 with XP 500 and 800
                        // are ordered with the 800 one first.
                        Comparator<? super StatsFragment.FacebookFriend> comparator = (Comparator<StatsFragment.FacebookFriend>) (o1, o2) -> {
                            if (o1.getLevel() > o2.getLevel()) {
                                return -1;
                            } else if (o1.getLevel() < o2.getLevel()) {
                                return 1;
                            } else {
                                if (o1.getRang() > o2.getRang()) {
                                    return -1;
                                } else if (o1.getRang() < o2.getRang()) {
                                    return 1;
                                } else {
                                    if (o1.isPlayer()) {
                                        return -1;
                                    } else if (o2.isPlayer()) {
                                        return 1;
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                        };
                        // The list is sorted and cut to 49 entries before the player is added, so
                        // the player's entry is always last and never pushed out by the limit.
                        List<StatsFragment.FacebookFriend> playerPositions = Stream.of(listOfFacebookFriend).sorted(comparator).limit(MAX_FRIENDS_TO_DISPLAY).collect(Collectors.toList());
                        GameState gameState = GameManager.getInstance().getGameState();
                        // The player's level is the sum of the levels reached in both modes,
                        // matching how each friend's level is summed above.
                        playerPositions.add(new StatsFragment.FacebookFriend(true,
                                gameState.getPseudo(),
                                gameState.getXP(),
                                LevelLoader.getLevelFromRef(gameState.getMaxLevelRef(true), gameState.getContext()) + LevelLoader.getLevelFromRef(gameState.getMaxLevelRef(false), gameState.getContext()),
                                playerFacebookID));
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Writes currentID as the stored session id and, once that write succeeds, listens to the
     * value for as long as the app runs. Seeing an id equal to neither currentID nor oldId means
     * another device has logged in, so the game state is marked not unique and a dialog offers a
     * restart.
     */
    private static void onIdChanged(String uid, final double currentID, final double oldId) {
        DatabaseReference toSet = FirebaseDatabase.getInstance().getReference().child(OnlineData.USER_DATABASE_TO_USE).child(uid).child(OnlineData.USER_SESSION_ID);
        toSet.setValue(currentID).addOnSuccessListener(task -> {
            // This listener stays attached after its first event, unlike the single-value reads
            // elsewhere, so it fires every time any device rewrites the session id.
            FirebaseDatabase.getInstance().getReference().child(OnlineData.USER_DATABASE_TO_USE).child(uid).child(OnlineData.USER_SESSION_ID).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    double value = 0;
                    if (dataSnapshot.exists()) {
                        value = dataSnapshot.getValue(double.class);
                    }
                    // A missing value reads as 0, which passes only when oldId is also 0, as it is
                    // for a new profile.
                    if (value != currentID && value != oldId) {
                        new Thread(() -> {
                            // The game state may not exist yet right after login, so this thread
                            // checks every 100 ms until GameManager is initialised and its state
                            // is defined, then acts once and stops.
                            while (true) {
                                if (GameManager.isInit()) {
                                    if (GameManager.getInstance().isGameStateDefined()) {
                                        GameState gameState = GameManager.getInstance().getGameState();
                                        // Marking the session not unique first makes every later
                                        // save, saveLeaderboard and delete call return without
                                        // writing, even before the dialog appears.
                                        gameState.setSessionNotUnique();
                                        Context context = gameState.getContext();
                                        ViewUtilityFunctions.getActivity(context).runOnUiThread(() -> {
                                            PrefabDialog pasSosure = new PrefabDialog(context);
                                            pasSosure.setText(OtherUtilityFunctions.getStringID(context, "message_simultaneous_co"));
                                            pasSosure.setPositiveButton(OtherUtilityFunctions.getStringID(context, "ok"), v -> {
                                                Home.restartGame(context);
                                            });
                                            pasSosure.setCancelable(false);
                                            pasSosure.show();
                                        });
                                        // Leaving the loop right after scheduling the dialog means
                                        // it is shown only once for each change the listener
                                        // detects.
                                        break;
                                    }
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        Log.d("fdsf", "#### No simultaneous connexions: actual " + dataSnapshot.getValue(double.class) + ",   sessionID " + currentID);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        });

    }


}
