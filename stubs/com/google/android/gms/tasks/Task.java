// Stand-in for Google's Tasks API (see README).
package com.google.android.gms.tasks;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** The result of work that completes later; listeners run on the thread that completes it. */
public class Task<TResult> {

    final CompletableFuture<TResult> future;

    Task(CompletableFuture<TResult> future) {
        this.future = future;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        future.thenAccept(listener::onSuccess);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        future.exceptionally(e -> {
            listener.onFailure((Exception) (e instanceof CompletionException ? e.getCause() : e));
            return null;
        });
        return this;
    }
}
