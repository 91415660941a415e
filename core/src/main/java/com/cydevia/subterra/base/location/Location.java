/*
 * Immutable holder of a repository path. The factory builds a new instance on each call, and
 * toString returns the bare path, so it can be logged or joined directly.
 */
package com.cydevia.subterra.base.location;

import org.jetbrains.annotations.NotNull;

public class Location implements ILocation {

    @NotNull
    private final String locationPath;

    private Location(@NotNull String locationPath) {
        this.locationPath = locationPath;
    }

    @NotNull
    public static ILocation getLocation(@NotNull String locationPath) {
        return new Location(locationPath);
    }

    @Override
    @NotNull
    public String getLocationPath() {
        return locationPath;
    }

    @Override
    public String toString() {
        return locationPath;
    }
}
