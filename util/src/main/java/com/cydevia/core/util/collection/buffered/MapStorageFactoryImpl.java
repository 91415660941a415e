/*
 * Every call to create returns a new DiskMapStorage, and all of them are built over the single
 * FileStorage given to the constructor.
 */
package com.cydevia.core.util.collection.buffered;

import org.jetbrains.annotations.NotNull;

public class MapStorageFactoryImpl implements MapStorageFactory {

    @NotNull
    private final FileStorage fileStorage;

    public MapStorageFactoryImpl(@NotNull FileStorage fileStorage) {
        this.fileStorage = fileStorage;
    }

    @Override
    @NotNull
    public MapStorage create() {
        return new DiskMapStorage(fileStorage);
    }

}
