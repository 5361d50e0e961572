// Stand-in for Play Services code: the simple array map the ads code keys listeners in.
package collection;

import java.util.LinkedHashMap;

public class KeyValueMap<K, V> extends LinkedHashMap<K, V> {
}
