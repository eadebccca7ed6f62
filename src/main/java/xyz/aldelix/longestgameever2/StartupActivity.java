/*
 * Runs the launch screen: it either forwards straight to Home when the game manager is already
 * initialised, or signs the player in with Google and then Firebase while a percentage loading bar
 * advances. Sign-in starts from onResume, silently when an account is remembered, or from the
 * button, which opens the Google sign-in screen whose result arrives in onActivityResult. Both
 * paths reach firebaseConnect, which on success moves the bar to 50% and calls initGame once,
 * handing the Firebase user to OnlineData; launchGame fills the bar to 100% and opens the intent
 * it is given. The stored disconnect flag, read on each resume, makes that resume revoke access
 * instead of signing in.
 */
package xyz.aldelix.longestgameever2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Timer;
import java.util.TimerTask;

import xyz.aldelix.longestgameever2.animations.ResizeFormatAnimation;
import xyz.aldelix.longestgameever2.animations.TextChangeAnimation;
import xyz.aldelix.longestgameever2.custom_views.PrefabButton;
import xyz.aldelix.longestgameever2.home.Home;
import xyz.aldelix.longestgameever2.online_related.ConnectionChecker;
import xyz.aldelix.longestgameever2.online_related.OnlineData;
import xyz.aldelix.longestgameever2.online_related.TimeHelper;

public class StartupActivity extends AppCompatActivity {
    private static final String TAG = "IdTokenActivity";
    /**
     * Request code that onActivityResult matches to recognise the result of the Google sign-in
     * screen; results with any other code are ignored here.
     */
    private static final int RC_GET_TOKEN = 9002;

    private PrefabButton mConnect;
    /**
     * Set once initGame runs; onResume and initGame both stop early when it is true, so a repeated
     * resume or a second successful sign-in cannot start loading the game twice.
     */
    private boolean mGameInitialized;
    /**
     * Set when silent sign-in fails, so later resumes show the button instead of attempting silent
     * sign-in again.
     */
    private boolean mSilentSignInFailed = false;

    private TextView mLoadingText;
    private ImageView mLoadingBar;
    /**
     * Last percentage passed to updateLoading; doAnimation reads it as the start point of the text
     * and bar animations.
     */
    private int mLoadingPercent = 0;

    // Preferences settings
    public static final String LANGUAGE_PREF = "language";
    public static final String LANGUAGE_FR = "français";
    public static final String LANGUAGE_EN = "English";
    public static final String LANGUAGE_ES = "español";
    public static final String LANGUAGE_DEFAULT = "default";
    /**
     * Preference key of a boolean that, when true, makes the next onResume revoke Google access;
     * revokeAccess resets it to false.
     */
    public static final String DISCONNECT = "disconnect";
    private boolean mDisconnect;

    // Loading bar animation parameters
    private static final int ANIMATION_DURATION = 300;
    /**
     * Fraction of the parent width used as the bar's left offset; for a 1080-pixel-wide layout it
     * is 21.6 pixels.
     */
    private static final float MIN_WIDTH_LOADING_BAR = 0.02f;
    private static final float MARGIN_WIDTH_LOADING_BAR = 0.0192f;

    // Google signin and all
    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mGameInitialized = false;
        GameManager.ON_CREATE_FIRST_TIME_HOME = true; // to display the alert
        ConnectionChecker.init();
        // When the game manager is already set up, sign-in is skipped and Home opens; CLEAR_TOP
        // with SINGLE_TOP reuses an existing Home instead of stacking another one.
        if (GameManager.isInit()) {
            Intent homeIntent = new Intent(getApplicationContext(), Home.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(homeIntent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        // Language setting
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String language = LANGUAGE_DEFAULT;
        // On first launch the default language is stored so the key exists; afterwards the stored
        // choice is read, and either value is passed to GameManager.
        if (!sharedPref.contains(LANGUAGE_PREF)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(LANGUAGE_PREF, LANGUAGE_DEFAULT);
            editor.apply();
        } else {
            language = sharedPref.getString(LANGUAGE_PREF, LANGUAGE_DEFAULT);
        }

        GameManager.setLanguage(language);

        final TextView welcome = this.findViewById(R.id.welcome_text);
        welcome.setText(OtherUtilityFunctions.getStringID(this, "welcomeScreen_text"));

        this.mConnect = this.findViewById(R.id.sign_in_button);
        this.mConnect.setText(OtherUtilityFunctions.getStringID(this, "play"));
        // The button always opens the interactive Google sign-in screen, even when a remembered
        // account exists.
        this.mConnect.setOnClickListener(view -> {
            StartupActivity.this.getIdToken();

        });

        // Loading text and image
        this.mLoadingText = this.findViewById(R.id.loading_text);
        this.mLoadingBar = this.findViewById(R.id.loading_bar);
        // Runs after layout so the width is known; sizes scale from a 360-pixel reference, so a
        // 720-pixel-wide label gives factor 2, 32 px loading text and 40 px welcome and button
        // text.
        this.mLoadingText.post(() -> {
            float factor = StartupActivity.this.mLoadingText.getWidth() / 360f;
            StartupActivity.this.mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16 * factor);
            welcome.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * factor);
            StartupActivity.this.mConnect.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * factor);
        });
        this.mLoadingPercent = 0;
        // Sets the bar and label to 0%; mLoadingPercent was reset just before, so the animation
        // runs from 0 to 0.
        this.updateLoading(0);

        final View mainLayout = this.findViewById(R.id.main_layout);
        mainLayout.post(() -> {
            // Get the loading screen height
            int height = OtherUtilityFunctions.getScreenHeight(StartupActivity.this);

            // Character background image
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.background);
            // The background is scaled to a strip height/16 wide and the screen height tall, then
            // tiled in both directions; a 1920-pixel screen gives 120 by 1920 tiles.
            bm = Bitmap.createScaledBitmap(bm, height / 16, height, false);
            final BitmapDrawable background = new BitmapDrawable(StartupActivity.this.getResources(), bm);
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mainLayout.setBackground(background);
        });


        /*
         * Check if the user is logged in
         */
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail();

        // The Play Games lite scope is requested only when Play Games is present, and GameManager
        // records which case applies.
        if (ConnectionChecker.isPlayGamesInstalled(getPackageManager(), this)) { // Debug possible here (put false)
            builder = builder.requestScopes(Games.SCOPE_GAMES_LITE);
            GameManager.setGameScopeConnected(true);
        } else {
            GameManager.setGameScopeConnected(false);
        }
        GoogleSignInOptions gso = builder.build();

        Log.d("GameStarting", "onCreate startup activity2");
        this.mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        this.mAuth = FirebaseAuth.getInstance();
        // onResume reads the flag again each time, so the value it acts on is the one stored at
        // that moment.
        this.mDisconnect = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DISCONNECT, false);
        Log.d("GameStarting", "onCreate startup activity3");
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mDisconnect = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(DISCONNECT, false);
        if (this.mGameInitialized) {
            // The game is already being started, nothing to redo
            return;
        }
        // Signed in with no pending disconnect and no failed silent attempt: sign in silently. A
        // pending disconnect revokes access and leaves the button for an explicit sign-in.
        if (this.isSignedIn() && !this.mDisconnect && !this.mSilentSignInFailed) {
            signIn();
        } else if (this.mDisconnect) {
            revokeAccess();
            this.mConnect.setVisibility(View.VISIBLE);
        } else {
            this.mConnect.setVisibility(View.VISIBLE);
        }
        Log.d("GameStarting", "onCreate startup activity4");

    }

    /**
     * Opens the Google sign-in screen; its result comes back through onActivityResult with
     * RC_GET_TOKEN.
     */
    private void getIdToken() {
        final Intent signInIntent = this.mGoogleSignInClient.getSignInIntent();
        this.startActivityForResult(signInIntent, RC_GET_TOKEN);
    }

    /**
     * Receive the result from a previous call
     * to {@link #startActivityForResult(Intent, int)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GET_TOKEN) { // getIdToken
            // A cancelled or failed sign-in yields a task whose getResult throws ApiException in
            // handleSignInResult.
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            this.handleSignInResult(task);
        }
    }


    /**
     * On success the account goes to firebaseConnect; on failure the only effect is making the
     * button visible so the player can try again.
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            final GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            this.firebaseConnect(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "handleSignInResult:error", e);
            this.updateUI(null);
        }
    }

    private void signOut() {
        this.mGoogleSignInClient.signOut()
                .addOnCompleteListener(this, task -> updateUI(null));
    }

    /**
     * The flag is cleared before revoking, so the next onResume does not revoke again; when
     * revocation completes the button is shown.
     */
    private void revokeAccess() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(StartupActivity.this);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(DISCONNECT, false);
        editor.apply();
        this.mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(this, task -> updateUI(null));
    }


    /**
     * Shows the sign-in button when account is null and hides it otherwise.
     */
    private void updateUI(GoogleSignInAccount account) {
        if (account != null) {
            this.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
        }
    }


    private void firebaseConnect(final GoogleSignInAccount account) {
        Log.d("GameStarting", "firebase connect");
        Log.d("tag", "firebaseAuthWithGoogle from google account:" + account.getId());
        Log.d("tag", "email from google account: " + account.getEmail()); // print email
        Log.d("tag", "idToken from google account present: " + (account.getIdToken() != null));

        // Exchanges the Google ID token for a Firebase credential; no access token is passed.
        final AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        this.mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // A successful Firebase sign-in moves the bar to 50% before the player
                        // state is loaded.
                        StartupActivity.this.updateLoading(50);
                        Log.d("GameStarting", "got results from firebase");
                        // Sign in success, start the game with the signed-in user
                        Log.d("tag", "signInWithCredential:success");
                        final FirebaseUser user = StartupActivity.this.mAuth.getCurrentUser();
                        StartupActivity.this.initGame(user);
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.d("tag", "signInWithCredential:failure", task.getException());
                        Toast.makeText(StartupActivity.this, "Sign-in error: "
                                + task.getException(), Toast.LENGTH_LONG).show();
                        // The retry dialog calls firebaseConnect again with the same account, so
                        // this path can repeat until Firebase sign-in succeeds.
                        TimeHelper.noInternetRetryDialog(v -> firebaseConnect(account), StartupActivity.this);
                    }
                });
    }


    /**
     * Runs at most once per activity; later calls return before reaching OnlineData.
     */
    private void initGame(FirebaseUser firebaseUser) {
        if (this.mGameInitialized) {
            return;
        }
        this.mGameInitialized = true;
        OnlineData.getCurrentState(firebaseUser, StartupActivity.this);
    }


    /**
     * Fills the bar to 100%, then waits ANIMATION_DURATION (300 ms) on a Timer thread before
     * starting homeIntent and finishing, so the fill animation can complete first.
     */
    public void launchGame(Intent homeIntent) {
        Log.d("GameStarting", "end startup, start home");
        StartupActivity.this.updateLoading(100);

        // Let the loading animation finish before starting the home screen
        final Timer timer = new Timer();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                StartupActivity.this.startActivity(homeIntent);
                finish();
            }
        };
        timer.schedule(timerTask, ANIMATION_DURATION);
    }

    /**
     * Silent sign-in reuses the remembered account without UI; on failure the flag stops further
     * silent attempts, the interactive sign-in screen opens and the button is also shown.
     */
    private void signIn() {
        this.mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(this, task -> {
                    Log.d("GameStarting", "signIn complete => firebaseconnect or getIdToken");
                    if (task.isSuccessful()) {
                        // The signed in account is stored in the task's result.
                        final GoogleSignInAccount signedInAccount = task.getResult();
                        StartupActivity.this.firebaseConnect(signedInAccount);
                    } else {
                        // Player will need to sign-in explicitly using via UI
                        StartupActivity.this.mSilentSignInFailed = true;
                        StartupActivity.this.getIdToken();
                        StartupActivity.this.mConnect.setVisibility(View.VISIBLE);
                        StartupActivity.this.mConnect.requestLayout();
                    }
                });
    }


    /**
     * True when Google Sign-In remembers a previous account on this device, the condition onResume
     * needs before trying silent sign-in.
     */
    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Must be called after onCreate has found the loading views, otherwise it throws; if the
     * layout has no width yet, the animation is posted to run after the layout pass.
     */
    public void updateLoading(int percents) {
        if (this.mLoadingText == null || this.mLoadingBar == null) {
            throw new IllegalStateException("The loading text and bar views have not been set!");
        }
        this.mLoadingBar.clearAnimation();
        this.mLoadingText.clearAnimation();
        final View loadingBarParent = this.findViewById(R.id.main_layout);
        final int width = loadingBarParent.getWidth();
        if (width == 0) { // Not laid out yet, wait for the layout pass
            loadingBarParent.post(() -> {
                final int widthParent = loadingBarParent.getWidth();
                doAnimation(percents, widthParent);
            });
        } else {
            final int widthParent = width;
            doAnimation(percents, widthParent);
        }
        // Updated after the immediate doAnimation call, so that call still reads the previous
        // percent as its starting value.
        this.mLoadingPercent = percents;
    }

    private void doAnimation(int percents, int widthParent) {
        final Animation a = new TextChangeAnimation(this.mLoadingText, this.mLoadingPercent, percents,
                "", "%");
        a.setInterpolator(new LinearInterpolator());
        a.setDuration(ANIMATION_DURATION);

        // The product is divided as an int before becoming a float, so pixel fractions are
        // dropped: 1080 px at 50% gives 540.
        final float widthRemaining = (widthParent * percents) / 100;
        final float scaleFactor = 0.9608f;
        final float widthLoading = widthRemaining * scaleFactor;
        final float offset = MIN_WIDTH_LOADING_BAR * widthParent;
        // For 1080 px going from 0% to 50%: offset 21.6, end 540 × 0.9608 + 21.6 ≈ 540.4, cast to
        // 540; start 0 + 21.6, cast to 21. At 100% the end is 1037.7 + 21.6 ≈ 1059.
        final int endXCorner = (int) (offset + widthLoading);
        final int startXCorner = (int) ((this.mLoadingPercent * widthParent) / 100 * scaleFactor + offset);
        // ResizeFormatAnimation receives MATCH_PARENT, the end corner, the bar's current height
        // and the start corner; both animations run together for 300 ms with linear timing, the
        // text going from the old to the new percent with a % suffix.
        final Animation b =
                new ResizeFormatAnimation(this.mLoadingBar, ViewGroup.LayoutParams.MATCH_PARENT,
                        endXCorner, this.mLoadingBar.getHeight(), startXCorner);
        b.setInterpolator(new LinearInterpolator());
        b.setDuration(ANIMATION_DURATION);

        this.mLoadingText.startAnimation(a);
        this.mLoadingBar.startAnimation(b);
    }
}
