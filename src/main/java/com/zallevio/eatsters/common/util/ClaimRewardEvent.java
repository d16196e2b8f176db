/*
 * Carries a restaurant id in a public, mutable field, set once by the constructor.
 */
package com.zallevio.eatsters.common.util;

public class ClaimRewardEvent {
    public int restaurantId;

    public ClaimRewardEvent(int restaurantId) {
        this.restaurantId = restaurantId;
    }
}
