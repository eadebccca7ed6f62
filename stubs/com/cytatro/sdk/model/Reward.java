// Stand-in for CytaTro's Reward: what one completed survey earned.
package com.cytatro.sdk.model;

public class Reward {

    private final float mAmount;

    public Reward(float amount) {
        mAmount = amount;
    }

    public float getAmount() {
        return mAmount;
    }
}
