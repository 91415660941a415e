/*
 * Persists one object through a caller-supplied serializer and reads it back through a
 * deserializer that can also build a default value; delete discards what was stored.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The storage is initialized empty.
 * NOT THREAD SAFE (readers/writer)!
 *
 */
public interface MapStorage {

    public static interface CanBeSerialized {
        void serialize(@NotNull OutputStream os);
    }

    /**
     * The type parameter is per call on load, so the same storage can hand back whatever type the
     * given deserializer produces.
     */
    public static interface CanBeDeserialized<T> {
        @NotNull
        T deserialize(@NotNull InputStream inputStream);

        @NotNull
        T createDefault();
    }

    void persist(@NotNull CanBeSerialized serializable);
    @NotNull
    <T> T load(@NotNull CanBeDeserialized<T> deserializable);
    void delete();

    /**
     * Unchecked wrapper so storage failures can leave persist, load and delete, which declare no
     * checked exceptions.
     */
    public static class MapStorageRuntimeException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public MapStorageRuntimeException(@Nullable Exception e) {
            super(e);
        }

    }
}
