package app.wrapper;

import app.delegate.Delegate;

/**
 * Holds a reference to a delegate.
 */
public class DelegateHolder {
    private final Delegate delegate;

    /**
     * Fixed at construction and never reassigned; null is not rejected.
     */
    public DelegateHolder(Delegate delegate) {
        this.delegate = delegate;
    }
}
