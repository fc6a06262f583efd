/*
 * Values sit in one static concurrent map, each wrapped in an Entry that holds an absolute
 * System.nanoTime() deadline. Reads drop an expired entry when they meet it. Every write first
 * sweeps all expired entries out of the map, and adding a null value deletes the key instead of
 * storing it.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide key-value store. A value added with a time-to-live (milliseconds) reads as absent once it has expired.
 */
public final class MemoryStore {

	private static final Map<String, Entry> store = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static Object get(String key) {
		Entry entry = store.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.isExpired(System.nanoTime())) {
			// The two-argument remove deletes only while the key still maps to this entry, so a
			// fresh value put by another thread in the meantime is kept.
			store.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public static void add(String key, Object value) {
		put(key, new Entry(value, false, 0L));
	}

	public static void add(String key, Object value, long ttlMillis) {
		put(key, new Entry(value, true, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ttlMillis)));
	}

	public static void delete(String key) {
		store.remove(key);
	}

	private static void put(String key, Entry entry) {
		if (entry.value == null) {
			store.remove(key);
			return;
		}
		long now = System.nanoTime();
		store.values().removeIf(existing -> existing.isExpired(now));
		store.put(key, entry);
	}

	private static final class Entry {
		private final Object value;
		private final boolean expires;
		private final long expiresAt;

		private Entry(Object value, boolean expires, long expiresAt) {
			this.value = value;
			this.expires = expires;
			this.expiresAt = expiresAt;
		}

		private boolean isExpired(long now) {
			// Comparing the difference instead of the raw values keeps working when nanoTime wraps
			// around. A TTL of 0 sets expiresAt to the add time, so the entry reads as expired on
			// the next get.
			return expires && now - expiresAt >= 0;
		}
	}
}
