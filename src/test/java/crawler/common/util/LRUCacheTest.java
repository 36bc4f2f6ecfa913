/*
 * Fills an LRUCache to capacity, reads key 0, then adds one more entry. Because the map runs in
 * access order, key 1 is evicted instead of key 0.
 */
package crawler.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class LRUCacheTest {

  @Test
  public void dropsTheLeastRecentlyUsedEntryNotTheOldestPut() {
    Map<Integer, Integer> cache = new LRUCache<>();
    for (int i = 0; i < LRUCache.CAPACITY; i++) {
      cache.put(i, i);
    }
    cache.get(0);
    cache.put(LRUCache.CAPACITY, 0);
    assertTrue(cache.containsKey(0));
    assertFalse(cache.containsKey(1));
    assertTrue(cache.containsKey(LRUCache.CAPACITY));
  }

}
