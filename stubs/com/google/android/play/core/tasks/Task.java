// Stand-in for Play Core's Task (com.google.android.play.core.tasks): an already finished task
// whose listeners are called on the main looper.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<ResultT> {

    private final ResultT mResult;

    Task(ResultT result) {
        mResult = result;
    }

    /** A task that succeeded with result. */
    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<>(result);
    }

    public boolean isSuccessful() {
        // Always true here; a real Task can fail.
        return true;
    }

    public ResultT getResult() {
        return mResult;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
