// Stand-in for the CytaTro survey SDK: no survey is available unless a test offers one. A shown
// survey is completed at once; its reward comes with the next getRewards. Callbacks are called
// on the main looper.
package com.cytatro.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytatro.sdk.callback.GetRewardsCallback;
import com.cytatro.sdk.callback.StartSurveysCallback;
import com.cytatro.sdk.callback.SurveysAvailableCallback;
import com.cytatro.sdk.model.Reward;

import java.util.ArrayList;
import java.util.List;

public class CytaTro {

    private static final CytaTro INSTANCE = new CytaTro();

    /** Reward of the survey on offer, or 0 when none is. */
    private float mSurveyReward = 0;
    /** Rewards earned and not yet taken by getRewards. */
    private final List<Reward> mNewRewards = new ArrayList<>();

    private CytaTro() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static CytaTro getInstance() {
        return INSTANCE;
    }

    public void setCytaTro(Context context, String clientId, String clientSecret, boolean testMode, String userId) {
    }

    public synchronized void areSurveysAvailable(Context context, SurveysAvailableCallback callback) {
        boolean available = mSurveyReward > 0;
        post(() -> callback.onResult(available));
    }

    /** The rewards are given up only when handleRewards returns true. */
    public void getRewards(GetRewardsCallback callback) {
        post(() -> {
            List<Reward> rewards;
            synchronized (this) {
                rewards = new ArrayList<>(mNewRewards);
            }
            if (callback.handleRewards(rewards)) {
                synchronized (this) {
                    mNewRewards.removeAll(rewards);
                }
            }
        });
    }

    public synchronized void showSurveys(Activity activity, StartSurveysCallback callback) {
        if (mSurveyReward <= 0) {
            post(() -> callback.onFail("No survey available"));
            return;
        }
        mNewRewards.add(new Reward(mSurveyReward));
        mSurveyReward = 0;
        post(callback::onSuccess);
    }

    /** Test hook: a survey worth reward is on offer (areSurveysAvailable answers true). */
    public static void offerSurveyForTests(float reward) {
        synchronized (INSTANCE) {
            INSTANCE.mSurveyReward = reward;
        }
    }

    /** Test hook: no survey on offer and no reward waiting. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.mSurveyReward = 0;
            INSTANCE.mNewRewards.clear();
        }
    }
}
