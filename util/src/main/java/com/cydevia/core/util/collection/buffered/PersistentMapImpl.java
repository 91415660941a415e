/*
 * Keeps a whole map in a ConcurrentHashMap and reads or writes it in one piece through a
 * MapStorage, with ObjectMarshaller doing the Java serialization. ConcurrentHashMap rejects null
 * values, so a null value is stored as an enum marker and turned back into null on every read
 * path. Each mutating call sets an atomic modified flag. save clears that flag before persisting
 * and sets it again if persisting fails, so callers can poll modifiedFromLastSave to decide when
 * to save. Construction loads the stored map or, through createDefault, starts from an empty one.
 */
package com.cydevia.core.util.collection.buffered;

import com.cydevia.core.util.ObjectMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PersistentMapImpl<K, V> implements PersistentMap<K, V> {

    /**
     * An enum constant serves as the null marker because Java deserialization resolves enum
     * constants to the same instance, so the identity check in getNullOrValue still matches after
     * a reload.
     */
    private enum InternalNull {
        NULL
    }

    /**
     * Reads the map back from storage; any failure, including a stream that holds something other
     * than a ConcurrentHashMap, is rethrown as a RuntimeException.
     */
    private static class PersistentMapDeserializator implements MapStorage.CanBeDeserialized<ConcurrentMap> {

        @Override
        @NotNull
        public ConcurrentMap deserialize(@NotNull InputStream stream) {
            try {
                try (ObjectInputStream inputStream = new ObjectInputStream(stream)) {
                    return (ConcurrentHashMap) ObjectMarshaller.deserialize(inputStream);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        @NotNull
        public ConcurrentMap createDefault() {
            return createMap();
        }
    }

    /**
     * Entry handed out by iterateEntries. It wraps a live entry of the backing map, so setValue
     * writes through to the map (as the marker for null) and then runs the handler, which marks
     * the map modified.
     */
    private final class ClientEntry implements Map.Entry<K, V>, Serializable {
        private static final long serialVersionUID = -4924816911633054966L;

        @NotNull
        private final Map.Entry<K, Object> internalEntry;

        @NotNull
        private final Runnable modificationHandler;

        private ClientEntry(@NotNull Map.Entry internalEntry, @NotNull Runnable modificationHandler) {
            this.internalEntry = internalEntry;
            this.modificationHandler = modificationHandler;
        }

        @Override
        @Nullable
        public V setValue(@Nullable V value) {
            V oldValue = getValue();
            internalEntry.setValue(convertToInternalNull(value));
            modificationHandler.run();
            return oldValue;
        }

        @Override
        @NotNull
        public K getKey() {
            return internalEntry.getKey();
        }

        @Override
        @Nullable
        public V getValue() {
            return getNullOrValue(internalEntry.getValue());
        }
    }

    private static class PersistentMapSerializator implements MapStorage.CanBeSerialized {
        @NotNull
        private final ConcurrentMap map;

        public PersistentMapSerializator(@NotNull ConcurrentMap map) {
            this.map = map;
        }

        @Override
        public void serialize(@NotNull OutputStream stream) {
            try (ObjectOutputStream out = new ObjectOutputStream(stream)) {
                ObjectMarshaller.serialize(map, out);
            } catch (IOException e) {
                PersistentMapImpl.logger.error("Cannot serialize map ", e);
                throw new RuntimeException(e);
            }
        }
    }

    private static final Logger logger = Logger.getLogger(PersistentMapImpl.class);

    @NotNull
    private final ConcurrentMap<K, Object> map;

    @NotNull
    private final MapStorage storage;

    @NotNull
    private final AtomicBoolean modified = new AtomicBoolean(false);

    private static final Serializable NULL_VALUE = InternalNull.NULL;

    @NotNull
    private final String mapId;

    public PersistentMapImpl(@NotNull MapStorageFactory storageFactory, @NotNull String persistentMapId) {
        this.mapId = persistentMapId;
        this.storage = storageFactory.create();
        this.map = createOrLoadMap();
    }

    @NotNull
    private ConcurrentMap createOrLoadMap() {
        return storage.load(new PersistentMapDeserializator());
    }

    @NotNull
    private static ConcurrentHashMap createMap() {
        // Initial capacity 100, load factor 0.75, concurrency level 1.
        return new ConcurrentHashMap(100, 0.75f, 1);
    }

    private void persist() {
        storage.persist(new PersistentMapSerializator(map));
    }

    @Override
    @Nullable
    public V put(@NotNull K key, @Nullable V value) {
        setModified(true);
        // A null value is stored as the marker, so put(key, null) keeps the key present and
        // counted by size.
        Object oldValue = map.put(key, convertToInternalNull(value));
        return getNullOrValue(oldValue);
    }

    @NotNull
    private Object convertToInternalNull(@Nullable V value) {
        return value == null ? NULL_VALUE : value;
    }

    @Nullable
    private V getNullOrValue(@Nullable Object value) {
        // A missing key (null) and a stored null (the marker) both come back as null, so get
        // cannot tell them apart.
        return (value != null && value != NULL_VALUE) ? (V) value : null;
    }

    @Override
    public void forEach(@NotNull BiConsumer<K, V> action) {
        map.forEach((key, internalValue) -> action.accept(key, getNullOrValue(internalValue)));
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    @Nullable
    public V get(@NotNull K key) {
        return getNullOrValue(map.get(key));
    }

    @Override
    @Nullable
    public V computeIfNull(@NotNull K key, @NotNull Function<K, V> mappingFunction, @Nullable Consumer<V> computedConsumer) {
        // A key whose stored value is null counts as absent, so the function runs again. Example:
        // after put(k, null), computeIfNull(k, f, c) calls f and then c.
        V currentValue = get(key);
        if (currentValue != null) {
            return currentValue;
        }
        V newComputedValue = mappingFunction.apply(key);
        // The computed value is stored even when it is null, and the consumer runs only when a
        // value was computed, not when one was found.
        put(key, newComputedValue);
        if (computedConsumer != null) {
            computedConsumer.accept(newComputedValue);
        }
        setModified(true);
        return newComputedValue;
    }

    @Override
    public V remove(@NotNull K key) {
        setModified(true);
        return getNullOrValue(map.remove(key));
    }

    @Override
    public boolean removeIfExists(@NotNull K key) {
        setModified(true);
        // True for any removed mapping, including one holding the null marker; the flag is set
        // whether or not anything was removed.
        if (map.remove(key) != null) {
            return true;
        }
        return false;
    }

    private void setModified(boolean value) {
        modified.set(value);
    }

    @Override
    public void save() {
        logger.debug("Saving Map with ID " + getMapId());
        // Cleared before persisting, so a change made while the map is being written sets the flag
        // again and is not reported as saved; on failure the flag is restored so the map still
        // counts as unsaved.
        setModified(false);
        try {
            persist();
        } catch (RuntimeException e) {
            setModified(true);
            String message = "Could not persist map with ID " + getMapId();
            logger.error(message);
            throw new RuntimeException(message, e);
        }
    }

    @Override
    public boolean modifiedFromLastSave() {
        return modified.get();
    }

    @Override
    public void delete() {
        logger.debug("Deleting map '" + getMapId() + "' from storage.");
        // Only the stored copy is removed; the in-memory entries stay.
        storage.delete();
    }

    @Override
    public void iterateEntries(@NotNull Consumer<Iterator<Map.Entry<K, V>>> action) {
        Iterator<Map.Entry<K, Object>> it = map.entrySet().iterator();
        // Wraps entries as ClientEntry and marks the map modified on entry updates and on removal
        // through the iterator.
        Iterator<Map.Entry<K, V>> internalIterator = new Iterator<Map.Entry<K, V>>() {

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
                return new ClientEntry(it.next(), new Runnable() {

                    @Override
                    public void run() {
                        setModified(true);
                    }
                });
            }

            @Override
            public void remove() {
                setModified(true);
                it.remove();
            }
        };

        // The action gets the same iterator on every call and is called again while entries
        // remain, so each call must advance it at least once or the loop does not end.
        while (internalIterator.hasNext()) {
            action.accept(internalIterator);
        }
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @NotNull
    private String getMapId() {
        return mapId;
    }

    @Override
    public void clear() {
        setModified(true);
        map.clear();
    }
}
