/*
 * Holds one shared clock built on the system time, dividing milliseconds by 1000 so any fraction
 * of a second is dropped.
 */
package app.clock;

/**
 * Gives the clock in use: the system clock, in whole seconds since the epoch.
 */
public final class Clocks {
    private static final Clock SYSTEM_CLOCK = () -> System.currentTimeMillis() / 1000;

    private Clocks() {
    }

    public static Clock getClock() {
        return SYSTEM_CLOCK;
    }
}
