/*
 * STAND-IN, not the real class: the ads SDK's internal shared executor (R8 name pl0, field a,
 * submit method D) is in no served artifact. D really runs the runnable on a background (daemon)
 * thread of a cached pool and returns a bb3 the caller can wait on.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class pl0 {
    public static final pl0 a = new pl0(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "pl0-background");
        thread.setDaemon(true);
        return thread;
    }));

    private final ExecutorService executor;

    private pl0(ExecutorService executor) {
        this.executor = executor;
    }

    public bb3 D(Runnable runnable) {
        bb3 future = new bb3(runnable);
        executor.execute(future);
        return future;
    }
}
