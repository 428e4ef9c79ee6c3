/*
 * Plain JUnit tests, without Robolectric, of RateLimiter's interval and of AbstractRunnableTask's
 * off-thread execution.
 */
package app.throttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class ThrottleTest {

    @Test
    public void rateLimiterAllowsAnAcquisitionOnlyOnceTheIntervalHasPassed() throws Exception {
        RateLimiter limiter = new RateLimiter(2);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        // Slightly more than two seconds after the first acquisition, which leaves margin for the
        // timer's granularity.
        Thread.sleep(2100);
        assertTrue(limiter.tryAcquire());
        // The acquisition that just succeeded starts a new interval, so an immediate retry fails
        // again.
        assertFalse(limiter.tryAcquire());
    }

    @Test
    public void runAsyncRunsTheTaskOnceOffTheCallersThread() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        AbstractRunnableTask task = new AbstractRunnableTask() {
            @Override
            public void runTask() {
                runs.incrementAndGet();
                ranOn.set(Thread.currentThread());
            }
        };
        // get() waits for the task to finish, so the values checked below are final.
        task.runAsync().get();
        assertEquals(1, runs.get());
        // A different Thread object shows that runAsync did not run the task on the calling
        // thread.
        assertNotSame(Thread.currentThread(), ranOn.get());
    }
}
