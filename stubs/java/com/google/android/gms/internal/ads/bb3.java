/*
 * STAND-IN, not the real class: the ads SDK's internal future type (R8 name bb3) is in no served
 * artifact. This plain FutureTask is what pl0.D returns: it runs the submitted runnable once and
 * lets the caller wait for it with get().
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.FutureTask;

public class bb3 extends FutureTask<Void> {
    public bb3(Runnable runnable) {
        super(runnable, null);
    }
}
