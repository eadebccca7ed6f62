/*
 * A process-wide singleton that watches network state and shows a non-cancelable "disconnected"
 * dialog on the current activity. It combines two checks: a socket probe to a DNS host, and the
 * Firebase ".info/connected" value, polled every five seconds while the game is not paused. When
 * both report offline, a timer shows the dialog six seconds later; when either reports online, the
 * timer is cancelled and any showing dialog is dismissed. Firebase callbacks, background threads,
 * timers and the UI thread all share the dialog fields and mContext.
 */
package xyz.aldelix.longestgameever2.online_related;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import xyz.aldelix.longestgameever2.GameManager;
import xyz.aldelix.longestgameever2.Games.bomberman.xblast.ArgumentChecker;
import xyz.aldelix.longestgameever2.OtherUtilityFunctions;
import xyz.aldelix.longestgameever2.custom_views.PrefabDialog;
import xyz.aldelix.longestgameever2.home.TLGEActivity;

public class ConnectionChecker {

    private static ConnectionChecker INSTANCE = new ConnectionChecker();
    /**
     * The delay between Firebase polls in both checker methods.
     */
    private static final long TIME_TO_DISPLAY_ERROR_CONNECTION = 5000; // 5 seconds

    private TLGEActivity mContext;
    PrefabDialog mDialogUponStart;
    private PrefabDialog mFirebaseCheckerDialog;
    Timer mTimer;
    private ConnectionChecker() {
    }
    public static void init(){
        if(INSTANCE == null){
            INSTANCE = new ConnectionChecker();
        }
    }
    public static ConnectionChecker getInstance(){
        return ArgumentChecker.requireNonNull(INSTANCE);
    }

    /**
     * Runs the socket probe on a new thread because Socket.connect blocks. Only a successful probe
     * changes anything, by dismissing the dialogs.
     */
    public void activelyCheckUpdateConnection() {
        new Thread(() -> {
            boolean hasInternet = isOnline();
            if(hasInternet){
                removeDialog();

            }
        }).start();
    }


    public static boolean isOnline() {
        try {
            Socket s = new Socket();
            SocketAddress sockaddr = new InetSocketAddress(System.getProperty("connection.check.host", "8.8.8.8"), Integer.getInteger("connection.check.port", 53));
            s.connect(sockaddr,1500);
            s.close();
            Log.d("tag", "connected to internet true");
            return true;
        } catch (IOException e) {
            Log.d("tag", "connected to internet false");
            return false;
        }

    }
    /**
     * Any pending timer is cancelled. Each dialog field is cleared only if that dialog was still
     * showing.
     */
    final void removeDialog() {
        // The timer is cancelled first so that a pending delayed showDialog cannot reopen a dialog
        // after the connection has come back.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(mFirebaseCheckerDialog != null) {
            if (mFirebaseCheckerDialog.isShowing()) {
                mFirebaseCheckerDialog.dismiss();
                mFirebaseCheckerDialog = null;
            }
        }
        if(mDialogUponStart != null) {
            if (mDialogUponStart.isShowing()) {
                mDialogUponStart.dismiss();
                mDialogUponStart = null;
            }
        }
    }
    /**
     * Prevents a second polling chain from starting. It is cleared only when a poll finds the game
     * paused, which ends the chain.
     */
    boolean mIsRunningChecker = false;
    /**
     * Starts the polling chain if it is not already running. It then always stores the new
     * activity and runs an immediate socket probe, which shows the start-up dialog when offline.
     */
    public void setContinuousConnectionChecker2(TLGEActivity context){
        if(!mIsRunningChecker) {
            mIsRunningChecker = true;
            // Each run polls Firebase once and schedules the next run on a new Timer five seconds
            // later. The chain therefore continues until a run sees the game paused.
            class ConnectionCheck implements Runnable {
                @Override
                public void run() {
                    if(GameManager.getInstance().isGameOnPause()){
                        mIsRunningChecker = false;
                        return;
                    }
                    ValueEventListener myListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Boolean.TRUE.equals treats a missing value as disconnected instead
                            // of failing on unboxing a null.
                            boolean connectedToFirebase = Boolean.TRUE.equals(dataSnapshot.getValue(boolean.class));

                            // The socket probe blocks, so the decision is made on a new thread
                            // rather than in the Firebase callback.
                            new Thread(() -> {
                                if (!connectedToFirebase) {
                                    if (!isOnline()) {
                                        // An offline result stores a new Timer in mTimer. The
                                        // dialog appears 6,000 ms later unless removeDialog
                                        // cancels mTimer first.
                                        mTimer = new Timer();
                                        mTimer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Skipped when the start-up dialog is already up, so
                                                // the two kinds of dialog never stack.
                                                if (mDialogUponStart == null) {
                                                    showDialog(true);
                                                }
                                            }
                                        }, 1000 * 6);


                                    } else {
                                        removeDialog();
                                    }
                                } else {
                                    removeDialog();
                                }
                            }).start();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    };


                    DatabaseReference mRef2 = FirebaseDatabase.getInstance().getReference();
                    mRef2.child(".info/connected").addListenerForSingleValueEvent(myListener);

                    Timer timerRepeat = new Timer();
                    timerRepeat.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new ConnectionCheck().run();
                        }
                    }, TIME_TO_DISPLAY_ERROR_CONNECTION);
                }
            }
            new ConnectionCheck().run();
        }
        mContext = context;
        new Thread(() -> {
            if (!isOnline()) {
                showDialog(false);
            }
        }).start();
    }
    /**
     * A variant that registers a persistent Firebase listener only while mContext is still null.
     * After that it stores the activity and runs the same start-up socket probe as
     * setContinuousConnectionChecker2.
     */
    public void setContinuousConnectionChecker(TLGEActivity context){

        if(mContext == null) {
            DatabaseReference mRef1 = FirebaseDatabase.getInstance().getReference();
            DatabaseReference mRef2 = FirebaseDatabase.getInstance().getReference();
            mRef1.child(".info/connected").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Log.d("tag", "connection online:" + dataSnapshot.getValue(boolean.class));
                    boolean connected = dataSnapshot.getValue(boolean.class);
                    new Thread(() -> {
                        if (!connected) {
                            if (!isOnline()) {
                                // Inside the lambda, this is the anonymous listener, so the query
                                // five seconds later re-enters onDataChange. Checks therefore keep
                                // repeating while both sources report offline.
                                Runnable r = () -> mRef2.child(".info/connected").addListenerForSingleValueEvent(this);

                                mTimer = new Timer();
                                mTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if(mDialogUponStart == null) {
                                            showDialog(true);
                                        }
                                    }
                                }, 1000 * 5);


                                Timer timerRepeat = new Timer();
                                timerRepeat.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        r.run();
                                    }
                                }, TIME_TO_DISPLAY_ERROR_CONNECTION);

                            } else {
                                removeDialog();
                            }
                        } else {
                            removeDialog();
                        }

                    }).start();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

        }
        mContext = context;
        new Thread(() -> {
            if (!isOnline()) {
                showDialog(false);
            }
        }).start();
    }

    /**
     * Needs mContext to be set, because the dialog is built on its UI thread. The outer check
     * avoids posting when a dialog already exists. The inner check repeats it on the UI thread
     * because several threads can call this before either field is set. The flag chooses which
     * field holds the dialog, and removeDialog clears each field separately.
     */
    final void showDialog(boolean isFirebaseCheckerDialog) {
        if(mFirebaseCheckerDialog == null && mDialogUponStart == null) {
            mContext.runOnUiThread(() -> {
                if (mFirebaseCheckerDialog != null || mDialogUponStart != null) return;
                PrefabDialog prefabDialog = new PrefabDialog(mContext);
                prefabDialog.setText(OtherUtilityFunctions.getStringID(mContext, "disconnected"));
                prefabDialog.setCancelable(false);
                try {
                    Log.d("tag", "connection offline, showing dialog");
                    prefabDialog.show();
                }catch(WindowManager.BadTokenException e){
                    // If the activity's window can no longer host a dialog, the process exits.
                    System.exit(0);
                }
                if(isFirebaseCheckerDialog) {
                    mFirebaseCheckerDialog = prefabDialog;
                }else{
                    mDialogUponStart = prefabDialog;
                }
            });
        }
    }
    /**
     * Returns true only when the Play Games package is installed and GoogleSignIn has a last
     * signed-in account. getPackageInfo throws NameNotFoundException when the package is absent.
     */
    public static boolean isPlayGamesInstalled(final PackageManager pm, final Context context) {
        boolean appInstalled;

        try {
            pm.getPackageInfo("com.google.android.play.games", 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled && GoogleSignIn.getLastSignedInAccount(context) != null;
    }
}
