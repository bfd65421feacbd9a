package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapFactory {

    /** A map of the pairs, in the order given. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> fromPairs(KeyValuePair... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (KeyValuePair pair : pairs) {
            map.put((K) pair.key, (V) pair.value);
        }
        return map;
    }
}
