package com.gardelin.engine;

import java.util.Hashtable;

/**
 * Process-wide singleton store shared between resources. Backed by the
 * platform hash table in {@code cache}.
 */
public final class SharedCache {


	/**
	 * A single static table backs every instance; the constructor replaces it with a new empty
	 * one.
	 */
	public static Hashtable cache;
	
	private static SharedCache instance;
	
	/** Creates the cache and installs it as the singleton. */
	protected SharedCache() {
		cache = new Hashtable();
		instance = this;
	}
	
	/**
	 * Returns the shared cache singleton, creating it if necessary.
	 * 
	 * @return the {@link SharedCache} instance
	 */
	public static SharedCache getInstance() {
		if(instance == null) {
			instance = new SharedCache();
		}
		return instance;
	}
	
	/** Stores a value only when its key is not already present. */
	public final void putIfAbsent(Object key, Object value) {
		// A value already stored under a key is never overwritten. A key with a null lookup result
		// counts as absent.
		if(cache.get(key) == null) cache.put(key, value);
	}
	
}
