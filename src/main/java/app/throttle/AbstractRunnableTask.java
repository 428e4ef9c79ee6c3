package app.throttle;

import com.google.android.gms.internal.ads.bb3;
import com.google.android.gms.internal.ads.pl0;

public abstract class AbstractRunnableTask {
    /**
     * Created once per task, so every runAsync call submits this same Runnable.
     */
    private final Runnable runnable = new TaskRunnable(this);
    private volatile Thread runnerThread;

    public abstract void runTask();

    /**
     * Hands this task's runnable to the shared executor.
     * @return the result of the submission
     */
    public bb3 runAsync() {
        return pl0.a.D(runnable);
    }

    /**
     * Volatile write, so other threads see the new thread.
     */
    static void setRunnerThread(AbstractRunnableTask task, Thread thread) {
        task.runnerThread = thread;
    }
}
