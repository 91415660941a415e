package com.cydevia.core.config;

import com.cydevia.core.boot.BootPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * The products, each known by the id that the product file names.
 */
public enum Product {
    REQUIREMENTS(BootPlugin.PRODUCT_REQUIREMENTS), QA(BootPlugin.PRODUCT_QA), ALM(BootPlugin.PRODUCT_ALM);

    @NotNull
    private final String id;

    Product(@NotNull String id) {
        this.id = id;
    }

    /**
     * An id that no product has is an IllegalArgumentException naming it.
     */
    @NotNull
    public static Product forId(@NotNull String id) {
        for (Product product : values()) {
            if (product.id.equals(id)) {
                return product;
            }
        }
        throw new IllegalArgumentException("Unknown product id: '" + id + "'");
    }
}
