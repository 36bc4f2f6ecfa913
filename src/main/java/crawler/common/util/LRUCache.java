package crawler.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of fixed capacity that drops its least recently used entry when it is full.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

  public static final int CAPACITY = 1000;

  public LRUCache() {
    // Access order: get moves an entry to the end, so eviction drops the least recently used one.
    super(16, 0.75f, true);
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Runs after each put, so the map never holds more than 1000 entries.
    return size() > CAPACITY;
  }

}
