package com.cydevia.subterra.base.location;

import org.jetbrains.annotations.NotNull;

/**
 * A path inside a repository, such as "modules" or ".cydevia/pages/spaces".
 */
public interface ILocation {

    @NotNull
    String getLocationPath();
}
