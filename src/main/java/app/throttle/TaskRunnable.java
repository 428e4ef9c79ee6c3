/*
 * Adapts an AbstractRunnableTask to Runnable so an executor can run it; setRunnerThread is always
 * called with the executing thread before runTask starts.
 */
package app.throttle;

/**
 * Runs a task's runTask() on the executing thread, recording that thread first.
 */
final class TaskRunnable implements Runnable {
    private final AbstractRunnableTask task;

    TaskRunnable(AbstractRunnableTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AbstractRunnableTask.setRunnerThread(task, Thread.currentThread());
        task.runTask();
    }
}
