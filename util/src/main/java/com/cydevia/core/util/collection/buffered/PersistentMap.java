package com.cydevia.core.util.collection.buffered;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keys must not be null, but values may be. A null result from get, put or remove therefore does
 * not tell an absent key from a stored null.
 */
public interface PersistentMap<K, V> {
    
    @Nullable V put(@NotNull K key, @Nullable V value);

    void forEach(@NotNull BiConsumer<K, V> action);
    
    int size();
    
    @Nullable V get(@NotNull K key);
    
    /**
     * Computes V using mappingFunction if key is not present. 
     * Then, optional valueConsumer can be used to process computed value. Finally, value is
     * put to map and returned.
     */
    @Nullable V computeIfNull(@NotNull K key, @NotNull Function<K, V> mappingFunction,
            @Nullable Consumer<V> valueConsumer);
    
    @Nullable V remove(@NotNull K key);
    
    void save();
    
    /**
     * Deletes all underlying files.
     * This map is THEN NOT USABLE.
     */
    void delete();
    
    void iterateEntries(@NotNull Consumer<Iterator<Map.Entry<K, V>>> action);
    
    boolean removeIfExists(@NotNull K key);
    
    boolean isEmpty();
    
    boolean modifiedFromLastSave();
    
    void clear();
    
}
