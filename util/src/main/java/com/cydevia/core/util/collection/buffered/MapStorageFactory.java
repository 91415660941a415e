/*
 * Hides how MapStorage instances are built from the code that uses them.
 */
package com.cydevia.core.util.collection.buffered;

import org.jetbrains.annotations.NotNull;

public interface MapStorageFactory {

    @NotNull
    MapStorage create();

}
