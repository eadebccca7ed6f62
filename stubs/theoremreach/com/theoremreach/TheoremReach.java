// Stand-in for the TheoremReach survey SDK: no survey is available unless a test offers one.
// Showing the reward center completes it at once and the reward listener gets its reward.
// Listeners are called on the main looper.
package theoremreach.com.theoremreach;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TheoremReach {

    private static TheoremReach sInstance;

    private TheoremReachRewardListener mRewardListener;
    private TheoremReachSurveyAvailableListener mSurveyAvailableListener;
    /** Reward of the survey on offer, or 0 when none is. */
    private int mSurveyReward = 0;

    private TheoremReach() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The apiKey, userId and activity are ignored here; TheoremReach uses them to identify the app
     * and the player.
     */
    public static synchronized void initWithApiKeyAndUserIdAndActivityContext(String apiKey, String userId, Activity activity) {
        if (sInstance == null) {
            sInstance = new TheoremReach();
        }
    }

    public static synchronized TheoremReach getInstance() {
        return sInstance;
    }

    public synchronized void setTheoremReachRewardListener(TheoremReachRewardListener listener) {
        mRewardListener = listener;
    }

    public synchronized void setTheoremReachSurveyAvailableListener(TheoremReachSurveyAvailableListener listener) {
        mSurveyAvailableListener = listener;
    }

    public synchronized void showRewardCenter() {
        if (mSurveyReward == 0) {
            return;
        }
        int reward = mSurveyReward;
        mSurveyReward = 0;
        TheoremReachRewardListener rewardListener = mRewardListener;
        TheoremReachSurveyAvailableListener availableListener = mSurveyAvailableListener;
        post(() -> {
            rewardListener.onReward(reward);
            availableListener.theoremreachSurveyAvailable(false);
        });
    }

    /**
     * This and onResume are empty here, while TheoremReach uses them to follow the activity's
     * lifecycle.
     */
    public void onPause() {
    }

    public void onResume(Activity activity) {
    }

    /**
     * Test hook, once Home has set TheoremReach up: a survey worth reward is on offer, and the
     * availability listener hears of it.
     */
    public static void offerSurveyForTests(int reward) {
        TheoremReach theoremReach = getInstance();
        synchronized (theoremReach) {
            theoremReach.mSurveyReward = reward;
            TheoremReachSurveyAvailableListener availableListener = theoremReach.mSurveyAvailableListener;
            post(() -> availableListener.theoremreachSurveyAvailable(true));
        }
    }

    /** Test hook: TheoremReach is not set up and offers nothing. */
    public static synchronized void resetForTests() {
        sInstance = null;
    }
}
