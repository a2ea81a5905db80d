/*
 * Single-method callback that receives a cache item's key together with its new state.
 */
package com.garnolia.terbaruoff;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
	void setStatus(String key, CacheItem.CacheState state);
}
