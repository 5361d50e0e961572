/*
 * The constructor takes session options but neither stores nor uses them.
 */
package app.cast;

public class SessionConfig {

    public SessionConfig(SessionOptions sessionOptions) {
    }
}
