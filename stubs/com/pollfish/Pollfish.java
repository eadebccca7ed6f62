// Stand-in for the Pollfish survey SDK: no survey is available unless a test offers one. Once
// shown, the survey is completed at once and the game's completion listener gets its reward.
// Listeners are called on the main looper.
package com.pollfish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.pollfish.builder.Params;
import com.pollfish.callback.SurveyInfo;

public final class Pollfish {

    private static Params sParams;
    /** Reward of the survey on offer, or null when none is. */
    private static Integer sSurveyReward;

    private Pollfish() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Reports the survey on offer, if any, to the new params' received listener. */
    public static synchronized void initWith(Activity activity, Params params) {
        // The activity is ignored here, while Pollfish needs it to show its survey view.
        sParams = params;
        if (sSurveyReward != null) {
            SurveyInfo info = new SurveyInfo(sSurveyReward);
            post(() -> params.surveyReceivedListener.onPollfishSurveyReceived(info));
        }
    }

    public static synchronized void show() {
        if (sSurveyReward == null || sParams == null) {
            return;
        }
        Params params = sParams;
        SurveyInfo info = new SurveyInfo(sSurveyReward);
        sSurveyReward = null;
        post(() -> {
            params.openedListener.onPollfishOpened();
            params.surveyCompletedListener.onPollfishSurveyCompleted(info);
            params.closedListener.onPollfishClosed();
            params.surveyNotAvailableListener.onPollfishSurveyNotAvailable();
        });
    }

    /** Test hook: a survey worth reward is on offer; the listener given to initWith hears of it. */
    public static synchronized void offerSurveyForTests(int reward) {
        sSurveyReward = reward;
        if (sParams != null) {
            initWith(null, sParams);
        }
    }

    /** Test hook: no survey on offer, no params. */
    public static synchronized void resetForTests() {
        sParams = null;
        sSurveyReward = null;
    }
}
