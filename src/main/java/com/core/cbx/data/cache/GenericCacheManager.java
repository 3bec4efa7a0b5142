package com.core.cbx.data.cache;

import com.core.cbx.data.exception.DataException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * In-memory caches, each found by its name.
 */
public class GenericCacheManager {

	/**
	 * One shared instance per class loader; every caller sees the same caches.
	 */
	private static final GenericCacheManager INSTANCE = new GenericCacheManager();

	/**
	 * ConcurrentHashMap takes no null keys or values, so put and remove check for null and a null
	 * value is stored by removing the key.
	 */
	private final Map<String, Map<String, Object>> caches = new ConcurrentHashMap<String, Map<String, Object>>();

	public static GenericCacheManager getInstance() {
		return INSTANCE;
	}

	public Object get(String cacheName, String key) {
		Map<String, Object> cache = caches.get(cacheName);
		return cache == null || key == null ? null : cache.get(key);
	}

	/**
	 * @return the parts joined by '|'
	 */
	public String generateCacheKey(Object... parts) {
		// Each part is joined as its string form, so ("book", 2) gives "book|2".
		return StringUtils.join(parts, '|');
	}

	/**
	 * Puts a value; a null value removes the key.
	 *
	 * @throws DataException when the cache name or the key is missing
	 */
	public void put(String cacheName, String key, Object value) throws DataException {
		if (cacheName == null || key == null) {
			throw new DataException("010010", "Cache name and key are required: " + cacheName + ", " + key);
		}
		// computeIfAbsent creates a missing cache in one step, so two first puts to the same name
		// share one map.
		Map<String, Object> cache = caches.computeIfAbsent(cacheName, n -> new ConcurrentHashMap<String, Object>());
		if (value == null) {
			cache.remove(key);
		} else {
			cache.put(key, value);
		}
	}

	public void remove(String cacheName, String key) {
		Map<String, Object> cache = caches.get(cacheName);
		if (cache != null && key != null) {
			cache.remove(key);
		}
	}
}
