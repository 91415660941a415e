package com.cydevia.core.util.xml;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Font consults only normalizeStyleValue, through the single static relay set by
 * Font.setFontRelay. A null result there leaves the family's Cydevia name null.
 */
public interface FontsConfigurationRelay {

    /**
     * Returns the cydevia family name for given ASCII font name
     * 
     * @param asciiFontFamilyValue
     *            of !null
     * 
     * @return cydevia font family name or null if not found
     */
    @Nullable
    String getStyleValueFor(@NotNull String asciiFontFamilyValue);

    /**
     * For given ASCII font name will returns: 1) For ASCII font in alias list returns the first alias name in the found
     * group 2) For cydevia family name returns the first ASCII name in the found list 3) For a font family name which
     * is both ASCII and cydevia, the ASCII name will be found first before cydevia name
     * 
     * @param fontFamilyValue
     *            to search, to exclude possible aliases provide the cydevia parent name otherwise might have a
     *            mismatch
     * @return normalized ASCII, not font family name or null if not found
     */
    @Nullable
    String normalizeStyleValue(@NotNull String fontFamilyValue);

    /**
     * return the first font from a list
     * 
     * @param fontName
     *            of !null
     * @return the first font name or null
     */
    @Nullable
    String getFirstStyleValue(@NotNull String fontName);

}
