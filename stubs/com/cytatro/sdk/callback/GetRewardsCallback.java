// Stand-in for CytaTro's GetRewardsCallback: gets the new rewards, or the reason they could not be
// loaded.
package com.cytatro.sdk.callback;

public interface GetRewardsCallback extends NewRewardsCallback {

    void onFailToLoadRewards(Throwable throwable);
}
