// Stand-in for Google's Tasks API (see README).
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public final class Tasks {

    private Tasks() {
    }

    /** Runs callable on executor; the task completes with its result or its exception. */
    public static <TResult> Task<TResult> call(Executor executor, Callable<TResult> callable) {
        return new Task<>(CompletableFuture.supplyAsync(() -> {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor));
    }

    /** Blocks until task completes; a failure comes wrapped in an ExecutionException. */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        return task.future.get();
    }
}
