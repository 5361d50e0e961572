package app.cast;

/**
 * Provides sessions of one kind; OptionsProvider lists the extra ones.
 */
public abstract class SessionProvider {
}
