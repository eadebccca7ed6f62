// Stand-in for Play Core's ReviewManager (in-app review): the flow completes without showing
// anything.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo());
    }

    private static int sLaunched = 0;

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        synchronized (ReviewManager.class) {
            sLaunched++;
        }
        return Task.forResult(null);
    }

    /** Test hook: how many review flows were launched in this process. */
    public static synchronized int launchedForTests() {
        return sLaunched;
    }
}
