package app.utils;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A map view whose get creates, stores and returns a value for a missing key, for example a new
 * list per key; all else goes to the backing map, which keeps its own order.
 */
public class MultiValueMap<K, V> extends AbstractMap<K, V> {
	private final Map<K, V> backing;
	private final Function<K, V> factory;

	public MultiValueMap(Map<K, V> backing, Function<K, V> factory) {
		this.backing = backing;
		this.factory = factory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(Object key) {
		// Unlike Map.get, a miss stores the factory's value, so after get(k) containsKey(k) is
		// true and size grows.
		return backing.computeIfAbsent((K) key, factory);
	}

	@Override
	public V put(K key, V value) {
		return backing.put(key, value);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		// Size, iteration and removal all go through the backing map's entries.
		return backing.entrySet();
	}
}
