/*
 * Declares one method giving the current time in seconds, so callers need not read the system
 * clock themselves.
 */
package app.clock;

/**
 * A source of the current time, in seconds.
 */
public interface Clock {
    long currentTime();
}
