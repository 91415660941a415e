/*
 * Maps strings to integer indexes and back, storing them in an ObjectHashList in dir with the
 * STRING serializer. It keeps a bounded, access-ordered cache of recent pairs in both directions.
 * Every lookup synchronizes on the list and wakes it if it is asleep before reading it. With
 * autoClose, the list is put back to sleep after a new word is added.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.IDisposable;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Dictionary implements IDictionary, IDisposable {
	@NotNull
	private final ObjectHashList dict;
	@NotNull
	private final Map<String, Integer> cache;
	@NotNull
	private final Map<Integer, String> reversedCache;
	private final boolean autoClose;

	public Dictionary(@NotNull File dir) {
		this(dir, 100, false, false);
	}

	public Dictionary(@NotNull File dir, final int cacheSize, boolean memCache, boolean autoClose) {
		dict = new ObjectHashList(dir, 0, 0, IObjectSerializer.STRING, 1, memCache);
		// An access-ordered LinkedHashMap acts as an LRU. With cacheSize 100, the 101st entry
		// evicts the least recently used one, and the matching reversedCache entry is removed so
		// both maps stay in step.
		cache = new LinkedHashMap<String, Integer>(cacheSize, 0.75f, true) {
			private static final long serialVersionUID = 8398365611956359649L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
				boolean remove = size() > cacheSize;
				if (remove) {
					reversedCache.remove(eldest.getValue());
				}
				return remove;
			}
		};
		reversedCache = new HashMap<Integer, String>(cacheSize);
		this.autoClose = autoClose;
	}

	@Override
	public int add(@NotNull String word) throws IOException {
		synchronized (dict) {
			Integer index = cache.get(word);
			if (index == null) {
				if (!dict.isWokenUp()) {
					dict.wakeup();
				}
				// A one-element array that receives whether the word was new; it is only requested
				// when autoClose is set.
				boolean[] addedRef = autoClose ? new boolean[1] : null;
				index = dict.addIfNotPresent(word, addedRef);
				reversedCache.put(index, word);
				cache.put(word, index);
				if ((addedRef != null) && addedRef[0]) {
					wakeUp(false);
				}
			}
			return index;
		}
	}

	@Override
	@Nullable
	public String get(int index) throws IOException {
		synchronized (dict) {
			String word = reversedCache.get(index);
			if (word == null) {
				if (!dict.isWokenUp()) {
					dict.wakeup();
				}
				word = (String) dict.get(index);
				reversedCache.put(index, word);
				cache.put(word, index);
			} else {
				/* touch */
				cache.get(word);
			}
			return word;
		}
	}

	/**
	 * true maps the list in, false unmaps it.
	 */
	public void wakeUp(boolean wakeup) throws IOException {
		synchronized (dict) {
			if (wakeup) {
				dict.wakeup();
			} else {
				dict.sleep();
			}
		}
	}

	@Override
	public void dispose() {
		dict.dispose();
	}
}
