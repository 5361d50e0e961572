// Stand-in for Play Services code: options for an ad loader.
package options;

public class LoaderOptions {
}
