// Stand-in for Google Play services' com.google.android.gms.tasks.Task (the Tasks API of the Play services
// client library). Play services is not on this machine; in this stand-in every Task is complete when it is
// handed out, so a listener added to it is called at once, on the caller's thread.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    private Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    /** A task that succeeded with result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    /** A task that failed with exception. */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (mException == null) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (mException != null) {
            listener.onFailure(mException);
        }
        return this;
    }
}
