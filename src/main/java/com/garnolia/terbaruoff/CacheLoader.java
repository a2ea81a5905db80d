package com.garnolia.terbaruoff;

/**
 * The type of a service that keeps an audio cache loaded. It declares no members.
 */
public interface CacheLoader {
}
