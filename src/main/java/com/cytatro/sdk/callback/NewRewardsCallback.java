package com.cytatro.sdk.callback;

import com.cytatro.sdk.model.Reward;

import java.util.List;

/**
 * Has one abstract method, so a lambda or method reference can implement it.
 */
public interface NewRewardsCallback {

    /**
     * @param rewards - contains list of new rewards
     *
     * Using this method you have to decide to add these rewards or not
     *
     * @return true if you want to add these rewards, false otherwise
     */
    boolean handleRewards(List<Reward> rewards);
}
