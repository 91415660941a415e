/*
 * Represents a colour as three bytes in RGB, HSL or both, each channel 0 to 255 stored as a signed
 * byte and read back through 0xff masking. A colour is created from one representation, and getRGB
 * or getHSL computes the other on first access under double-checked locking on volatile fields.
 * Conversions run through rgb2hsl, hsl2rgb and hue2rgb on fractions from 0 to 1. getColor, and
 * through it tint and multiply, returns the shared BLACK or WHITE instance for the two extreme
 * values.
 */
package com.cydevia.core.util.graphics;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class Color {
    private volatile byte[] hsl;
    
    private volatile byte[] rgb;

    /**
     * All-zero bytes, so this is RGB 0,0,0; its HSL is computed on demand.
     */
    public static Color BLACK = new Color(new byte[3]);
    public static Color WHITE = new Color(new byte[] { (byte)255, (byte)255, (byte)255 });

    private static final int MAX_VALUE = 255;

    /**
     * Used only by fromHSL, which sets hsl and leaves rgb null until getRGB fills it.
     */
    private Color() {
    }
    
    /**
     * Stores the array as given; fromRGB passes a clone and getColor passes a fresh array.
     */
    private Color(byte[] rgb) {
        this.rgb = rgb;
    }
    
    /**
     * Channels are expected in 0 to 255; the byte cast keeps only the low eight bits, so 256
     * becomes 0.
     */
    public static Color getColor(int r, int g, int b) {
        if (r == 0 && g == 0 && b == 0) {
            return BLACK;
        } else if (r == MAX_VALUE && g == MAX_VALUE && b == MAX_VALUE) {
            return WHITE;
        } else {
            return fromRGB(new byte[] { (byte)r, (byte)g, (byte)b });
        }
    }
    
    public static Color fromRGB(byte[] rgb) {
        // Cloning keeps later changes to the caller's array out of this colour.
        return new Color(clone(rgb));
    }
    
    public static Color fromHSL(byte[] hsl) {
        Color c = new Color();
        c.hsl = clone(hsl);
        return c;
    }
    
    private static byte[] clone(byte[] bytes) {
        return bytes.clone();
    }
    
    public int getR() {
        // Masking turns the signed byte back into 0 to 255, so byte -1 gives 255.
        return 0xff & getRGB()[0];
    }
    
    public int getG() {
        return 0xff & getRGB()[1];
    }
    
    public int getB() {
        return 0xff & getRGB()[2];
    }

    public int getH() {
        return 0xff & getHSL()[0];
    }
    
    public int getS() {
        return 0xff & getHSL()[1];
    }
    
    public int getL() {
        return 0xff & getHSL()[2];
    }

    @Override
    public int hashCode() {
        // Uses the raw signed bytes with weights 5, 3 and 1; WHITE, whose bytes are all -1, hashes
        // to -9.
        byte[] rgb = getRGB();
        return 5*rgb[0] + 3*rgb[1] + rgb[2];
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Color) {
            Color color = (Color)o;
            // Equality needs both representations to match; a colour from fromHSL keeps the HSL
            // bytes it was given rather than bytes rounded from its RGB.
            if (Arrays.equals(this.getRGB(), color.getRGB())) {
                if (Arrays.equals(this.getHSL(), color.getHSL())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public String toString() {
        return String.format("Color[%d,%d,%d]", getR(), getG(), getB());
    }
    
    @NotNull
    public String toHexString() {
        StringBuilder sb = new StringBuilder("#");
        byte[] rgb = getRGB();
        // Each channel is padded to two hex digits, so RGB 10,255,0 gives #0aff00.
        for (int i = 0; i < 3; i++) {
            String sNum = Integer.toHexString(0xff & rgb[i]);
            if (sNum.length() == 1) {
                sb.append("0");
            }
            sb.append(sNum);
        }
        return sb.toString();
    }

    public byte[] getRGB() {
        // Only a colour from fromHSL starts with rgb null; the second check inside the lock stops
        // two threads from converting at once, and volatile publishes the finished array.
        if (rgb == null) {
            synchronized (this) {
                if (rgb == null) {
                    rgb = hsl2rgb(hsl);
                }
            }
        }
        return rgb;
    }
    
    public byte[] getHSL() {
        if (hsl == null) {
            synchronized (this) {
                if (hsl == null) {
                    // Fractions from 0 to 1 are scaled and rounded to 0 to 255, so 0.5 gives 128.
                    double[] hslDouble = rgb2hsl(getRGB());
                    // Filled before it is published, so no thread sees a half-filled array.
                    byte[] filled = new byte[3];
                    filled[0] = (byte)Math.round(MAX_VALUE * hslDouble[0]);
                    filled[1] = (byte)Math.round(MAX_VALUE * hslDouble[1]);
                    filled[2] = (byte)Math.round(MAX_VALUE * hslDouble[2]);
                    hsl = filled;
                }
            }
        }
        return hsl;
    }
    
    public Color tint(double tint) {
        byte[] rgb = tint(getRGB(), tint);
        return Color.getColor(0xff & rgb[0], 0xff & rgb[1], 0xff & rgb[2]);
    }
    
    private static byte[] tint(byte[] rgb, double tint) {
        // Zero returns the same array, so tint(0) only rebuilds the colour from its own channels.
        if (tint == 0) {
            return rgb;
        }
        
        double[] hsl = rgb2hsl(rgb);
        // Negative tint scales lightness toward black, so tint -0.5 turns L 0.6 into 0.3; positive
        // tint moves it toward white, so tint 0.5 turns L 0.6 into 0.8.
        if (tint < 0) {
            hsl[2] = hsl[2] * (1 + tint);
        } else if (tint > 0) {
            hsl[2] = hsl[2] * (1 - tint) + 1 * tint;
        }
        
        return hsl2rgb(hsl);
    }
    
    @NotNull
    public Color multiply(double factor) {
        // Negative factors are clamped to zero, which yields BLACK.
        if (factor < 0) {
            factor = 0;
        }
        byte[] rgb = getRGB();
        // Each product is capped at 255 and then truncated, so channel 200 with factor 2 gives
        // 255, and 101 with factor 0.5 gives 50.
        int r = (int)Math.min((0xff & rgb[0]) * factor, MAX_VALUE);
        int g = (int)Math.min((0xff & rgb[1]) * factor, MAX_VALUE);
        int b = (int)Math.min((0xff & rgb[2]) * factor, MAX_VALUE);
        
        return Color.getColor(r, g, b);
    }
    
    /**
     * Converts an RGB color value to HSL. Assumes r, g, and b are contained in the set [0, 255].
     * 
     * @param rgb The RGB representation.
     * 
     * @return The HSL representation.
     */
    private static double[] rgb2hsl(byte[] rgb) {
        double var_R = (0xff & rgb[0]) / 255.0d;
        double var_G = (0xff & rgb[1]) / 255.0d;
        double var_B = (0xff & rgb[2]) / 255.0d;

        double var_Min = Math.min(Math.min(var_R, var_G), var_B); // Min. value of RGB
        double var_Max = Math.max(Math.max(var_R, var_G), var_B); // Max. value of RGB
        double del_Max = var_Max - var_Min; // Delta RGB value

        double L = (var_Max + var_Min) / 2.0d;
        double H = 0.0d;
        double S = 0.0d;
        // Grey, where all channels are equal, has no hue or saturation; this branch also avoids
        // dividing by a zero del_Max.
        if (del_Max == 0.0d) {
            H = 0.0d;
            S = 0.0d;
        } else {
            // The saturation denominator depends on which half of the lightness range the colour
            // is in; pure red has L 0.5, so S is 1/(2-1-0) = 1.
            if (L < 0.5d) {
                S = del_Max / (var_Max + var_Min);
            } else {
                S = del_Max / (2.0d - var_Max - var_Min);
            }

            double del_R = (((var_Max - var_R) / 6.0d) + (del_Max / 2.0d)) / del_Max;
            double del_G = (((var_Max - var_G) / 6.0d) + (del_Max / 2.0d)) / del_Max;
            double del_B = (((var_Max - var_B) / 6.0d) + (del_Max / 2.0d)) / del_Max;

            // The hue is taken from the largest channel; for pure red, del_G and del_B are both
            // 2/3, so H is 0.
            if (var_R == var_Max) {
                H = del_B - del_G;
            } else if (var_G == var_Max) {
                H = (1.0d / 3.0d) + del_R - del_B;
            } else if (var_B == var_Max) {
                H = (2.0d / 3.0d) + del_G - del_R;
            }

            // Wraps a hue that fell outside 0 to 1 back into range, so -0.1 becomes 0.9.
            if (H < 0) {
                H += 1;
            }
            if (H > 1) {
                H -= 1;
            }
        }
        
        return new double[] { H, S, L };
    }
    
    /**
     * Converts an HSL color value to RGB. Assumes h, s, and l are contained in the set [0, 255].
     * 
     * @param hsl The HSL representation.
     * 
     * @return The RGB representation.
     */
    private static byte[] hsl2rgb(byte[] hsl) {
        // Scales each unsigned byte to a fraction from 0 to 1 before the double conversion.
        return hsl2rgb(new double[] { (0xff & hsl[0]) / 255.0d, (0xff & hsl[1]) / 255.0d, (0xff & hsl[2]) / 255.0d });
    }
    
    private static byte[] hsl2rgb(double[] hsl) {
        double H = hsl[0];
        double S = hsl[1];
        double L = hsl[2];

        byte R = 0;
        byte G = 0;
        byte B = 0;

        // Zero saturation is grey: all three channels equal lightness times 255, truncated by the
        // cast.
        if (S == 0)
        {
            R = (byte)(L * 255.0d); // RGB result from 0 to 255
            G = (byte)(L * 255.0d); // RGB result from 0 to 255
            B = (byte)(L * 255.0d); // RGB result from 0 to 255
        } else {
            double var_1 = 0;
            double var_2 = 0;

            // var_2 and var_1 are the two levels that hue2rgb moves between, both derived from
            // lightness and saturation.
            if (L < 0.5d) {
                var_2 = L * (1.0d + S);
            } else {
                var_2 = (L + S) - (S * L);
            }

            var_1 = 2.0d * L - var_2;

            // Red and blue sample the hue a third of a turn on either side of green; values above
            // 127 become negative bytes and are masked back on read.
            R = (byte)(255.0d * hue2rgb(var_1, var_2, H + (1.0d / 3.0d)));
            G = (byte)(255.0d * hue2rgb(var_1, var_2, H));
            B = (byte)(255.0d * hue2rgb(var_1, var_2, H - (1.0d / 3.0d)));
        }

        return new byte[] { R, G, B };
    }
    
    private static double hue2rgb(double v1, double v2, double vH) {
        // vH is wrapped into 0 to 1 and then read as a piecewise ramp: it rises from v1 to v2 over
        // the first sixth, stays at v2 up to one half, falls back to v1 by two thirds, and stays
        // at v1 after that.
        if (vH < 0) {
            vH += 1;
        }
        if (vH > 1) {
            vH -= 1;
        }
        if (6 * vH < 1) {
            return (v1 + (v2 - v1) * 6 * vH);
        }
        if ((2 * vH) < 1) {
            return (v2);
        }
        if ((3 * vH) < 2) {
            return (v1 + (v2 - v1) * ((2.0d / 3.0d) - vH) * 6);
        }
        return (v1);
    }
}
