// Stand-in for Play services' PendingResult: the stand-in APIs do their work on this machine when called, so the
// result is known at once; a callback is told it on the main thread (as Play services does), await returns it.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Repeat calls deliver the result again, while Play services throws once the result has been
     * consumed.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }
}
