package app.cast;

/**
 * Options of a cast session.
 */
public class SessionOptions {
}
