package app.throttle;

import javax.annotation.concurrent.GuardedBy;
import app.clock.Clocks;

/**
 * Allows an acquisition only when at least the configured interval
 * has passed since the last successful one.
 */
public final class RateLimiter {
    private final Object lock = new Object();

    /**
     * Starts at Long.MIN_VALUE so the first tryAcquire succeeds for any non-negative interval.
     */
    @GuardedBy("lock")
    private long lastAcquireTime = Long.MIN_VALUE;
    private long interval;

    public final boolean tryAcquire() {
        synchronized (lock) {
            long nowInSeconds = Clocks.getClock().currentTime();
            // Equality passes: last 100 and interval 10 allow another acquisition at 110.
            if (lastAcquireTime + interval > nowInSeconds) {
                return false;
            }
            lastAcquireTime = nowInSeconds;
            return true;
        }
    }

    public RateLimiter(long interval) {
        this.interval = interval;
    }

    public final void setInterval(long interval) {
        synchronized (lock) {
            this.interval = interval;
        }
    }

}
