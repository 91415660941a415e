package com.cydevia.core.util;

/**
 * <p>
 * Immutable class representing a rectangle, i.e. two dimensional figure with width and height.
 * </p>
 * 
 * <p>
 * The rectangle cannot be instantiated directly, use {@link #create(double, double)} instead. The
 * width and height cannot be {@code NaN}, {@code +Infinity}, {@code -Infinity} or zero.
 * </p>
 * 
 */
public class Rectangle {
    /**
     * Width of the rectangle
     */
    public final double width;
    
    /**
     * Height of the rectangle
     */
    public final double height;
    
    /**
     * Creates a new instance. The width and height cannot be {@code NaN}, {@code +Infinity},
     * {@code -Infinity} or zero.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @return a new instance
     * @throws IllegalArgumentException
     *             if either {@code width} or {@code height} is {@code NaN}, {@code +Infinity},
     *             {@code -Infinity} or zero
     */
    public static Rectangle create(double width, double height) {
        // Returns a new instance on every call. There is no equals override, so comparison is by
        // identity.
        return new Rectangle(width, height);
    }
    
    /**
     * Use {@link #create(double, double)} instead.
     */
    private Rectangle(double width, double height) {
        if (!isValidLength(width)) {
            throw new IllegalArgumentException(
                    "width is invalid (zero, infinite or NaN): " + width); //$NON-NLS-1$
        }
        if (!isValidLength(height)) {
            throw new IllegalArgumentException(
                    "height is invalid (zero, infinite or NaN): " + height); //$NON-NLS-1$
        }
        
        this.width = width;
        this.height = height;
    }
    
    /**
     * Returns {@code true} if the {@code length} is a valid side length of a rectangle, i.e. it
     * cannot be zero, {@code +Infinity}, {@code -Infinity} or {@code NaN}.
     * 
     * @param length
     * @return {@code true} if the {@code length} is a valid side length of a rectangle
     */
    private static boolean isValidLength(double length) {
        // Negative lengths pass, for example -2.0. Only zero, the infinities and NaN are rejected.
        return length != 0.0 && !Double.isInfinite(length) && !Double.isNaN(length);
    }
    
    /**
     * Creates a new rectangle scaled to the given width. The new height is computed so the new
     * rectangle keeps aspect ratio of this rectangle.
     * 
     * @param newWidth
     *            the new width
     * @return a new rectangle scaled to the new width
     * @throws IllegalArgumentException
     *             if {@code newWidth} is {@code NaN}, {@code +Infinity}, {@code -Infinity} or zero
     */
    public Rectangle scaleToWidth(double newWidth) {
        if (!isValidLength(newWidth)) {
            throw new IllegalArgumentException(
                    "newWidth is invalid (zero, infinite or NaN): " + newWidth); //$NON-NLS-1$
        }
        // For example, 200x100 scaled to width 50 gives 50 * 0.5 = 25. Extreme ratios can
        // underflow to 0 or overflow to infinity, and create then throws IllegalArgumentException.
        double newHeight = newWidth * (this.height / this.width);
        return create(newWidth, newHeight);
    }
    
    @Override
    public String toString() {
        return "Rectangle[width=" + width + ", height=" + height + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
