package app.delegate;

/**
 * The delegate held by DelegateHolder; nothing of it is used beyond the reference.
 */
public interface Delegate {
}
