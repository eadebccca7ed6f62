// Stand-in for Pollfish's SurveyInfo.
package com.pollfish.callback;

/**
 * Holds only the reward value; Pollfish's SurveyInfo also reports the survey's CPA, LOI, IR and
 * class.
 */
public class SurveyInfo {

    private final Integer mRewardValue;

    public SurveyInfo(Integer rewardValue) {
        mRewardValue = rewardValue;
    }

    public Integer getRewardValue() {
        return mRewardValue;
    }
}
