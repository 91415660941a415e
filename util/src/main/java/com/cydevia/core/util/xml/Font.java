/*
 * Holds an optional font family and an optional font size, and builds both from raw values in
 * parseFont. One static FontsConfigurationRelay, shared by every instance, supplies the Cydevia
 * family name when it is set. setFontRelay must run before parseFont for the relay to take effect;
 * families built earlier keep the names they were given. FontFamily, FontSize and Font each
 * compare and hash by all their fields, with a null field equal only to null, so their setters
 * should not run while an instance serves as a hash key.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.ObjectUtils;

public class Font {

    /**
     * Static, so one relay serves every parse in the process; while it is null, families are built
     * without normalization.
     */
    private static FontsConfigurationRelay fontRelay;

    public static void setFontRelay(FontsConfigurationRelay fontRelay) {
        Font.fontRelay = fontRelay;
    }

    public static class FontFamily {
        private String asciiName;
        private String cydeviaName;

        /**
         * Private, so families come only from parseFont, which passes the ASCII name plus either
         * the relay result or that same name again.
         */
        private FontFamily(String asciiName, String cydeviaName) {
            this.asciiName = asciiName;
            this.cydeviaName = cydeviaName;
        }

        public String getAsciiName() {
            return asciiName;
        }

        public void setAsciiName(String asciiName) {
            this.asciiName = asciiName;
        }

        public String getCydeviaName() {
            return cydeviaName;
        }

        public void setCydeviaName(String cydeviaName) {
            this.cydeviaName = cydeviaName;
        }

        /**
         * False both when the relay found no match and left the name null, and when
         * ObjectUtils.emptyString judges the name empty.
         */
        public boolean hasCydeviaName() {
            return !ObjectUtils.emptyString(cydeviaName);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((asciiName == null) ? 0 : asciiName.hashCode());
            result = prime * result + ((cydeviaName == null) ? 0 : cydeviaName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FontFamily)) {
                return false;
            }
            FontFamily other = (FontFamily) obj;
            if (!ObjectUtils.equalsWithNull(asciiName, other.asciiName)) {
                return false;
            }
            if (!ObjectUtils.equalsWithNull(cydeviaName, other.cydeviaName)) {
                return false;
            }
            return true;
        }

    }

    public static class FontSize {
        private float fontSize;

        private FontSize(float fontSize) {
            this.fontSize = fontSize;
        }

        public String getSizeString() {
            // Whole values print with no decimal part and other values use Float's string form, so
            // 12.0f gives "12" and 10.5f gives "10.5".
            if (fontSize == (int) fontSize) {
                return String.format("%d", (int) fontSize);
            } else {
                return String.format("%s", fontSize);
            }
        }

        /**
         * Takes an int, so a size set this way is always whole and prints without a decimal part.
         */
        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public boolean isEmpty() {
            // Zero and negative sizes count as empty, and so does -0.0f, because Float.compare
            // orders it below 0.0f; NaN compares above zero and is not empty.
            if (Float.compare(fontSize, 0.0f) <= 0) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Float.floatToIntBits(fontSize);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof FontSize)) {
                return false;
            }
            FontSize other = (FontSize) obj;
            // Compares bit patterns, as hashCode does, so 0.0f and -0.0f are unequal while NaN
            // equals NaN.
            if (Float.floatToIntBits(fontSize) != Float.floatToIntBits(other.fontSize)) {
                return false;
            }
            return true;
        }

    }

    private FontFamily fontFamily;
    private FontSize fontSize;

    public Font(FontFamily fontFamily, FontSize fontSize) {
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }

    public FontFamily getFontFamily() {
        return fontFamily;
    }

    public FontSize getFontSize() {
        return fontSize;
    }

    /**
     * True for any non-null family, even one whose Cydevia name is missing.
     */
    public boolean hasFamily() {
        return fontFamily != null ? true : false;

    }

    /**
     * A size object that is present but zero or negative counts as no size.
     */
    public boolean hasSize() {
        return (fontSize != null && !fontSize.isEmpty()) ? true : false;
    }

    /**
     * A null family name leaves the family null, and a size of zero or below leaves the size null,
     * so parseFont(null, 0f) yields a Font where both hasFamily and hasSize are false. The
     * positive test uses Float.compare, under which NaN counts as positive, so a NaN size is kept.
     */
    public static Font parseFont(String asciiFontFamily, float fontSize) {
        FontFamily extractedFontFamily = null;
        FontSize extractedFontSize = null;

        if (asciiFontFamily != null) {
            extractedFontFamily = generateFontFamily(asciiFontFamily);
        }
        if (Float.compare(fontSize, 0.0f) > 0) {
            extractedFontSize = generateFontSize(fontSize);
        }

        return new Font(extractedFontFamily, extractedFontSize);
    }

    private static FontFamily generateFontFamily(String asciiFontFamily) {
        FontFamily extractedFontFamily;
        // With a relay, the Cydevia name is the normalized value, which may be null when the
        // relay finds nothing. Without a relay, both names are the given ASCII name.
        if (fontRelay != null) {
            extractedFontFamily = new FontFamily(asciiFontFamily, fontRelay.normalizeStyleValue(asciiFontFamily));
        } else {
            extractedFontFamily = new FontFamily(asciiFontFamily, asciiFontFamily);
        }
        return extractedFontFamily;
    }

    private static FontSize generateFontSize(float fontSize) {
        return new FontSize(fontSize);
    }

    public static FontsConfigurationRelay getFontConfigurationRelay() {
        return fontRelay;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fontFamily == null) ? 0 : fontFamily.hashCode());
        result = prime * result + ((fontSize == null) ? 0 : fontSize.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Font)) {
            return false;
        }
        Font other = (Font) obj;
        if (!ObjectUtils.equalsWithNull(fontFamily, other.fontFamily)) {
            return false;
        }
        if (!ObjectUtils.equalsWithNull(fontSize, other.fontSize)) {
            return false;
        }
        return true;
    }

}
