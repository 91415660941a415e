/*
 * Tests ImageResizer square thumbnails in crop and pad modes, then the color, rectangle and gcd
 * helpers. Images are built in memory, written as PNG with ImageIO, passed as bytes, and the
 * result is decoded again to check its size and pixel colors.
 */
package com.cydevia.core.util.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydevia.core.util.RangeColorer;
import com.cydevia.core.util.Rectangle;
import com.cydevia.core.util.math.MathExt;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GraphicsTest {

    @Test
    public void thumbnailIsCroppedOrPaddedToASquare() throws Exception {
        // 300x200 image whose left 50 columns are red and the rest blue, so cropping and padding
        // move the red strip in and out of view.
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, x < 50 ? 0xff0000 : 0x0000ff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // Trace for crop mode: the image is 100 px wider than tall, and 50 px off each side leaves
        // a 200x200 square of blue, scaled to 100x100.
        BufferedImage cropped = ImageIO.read(new ImageResizer().createSquareThumbnail(png.toByteArray(), 100, "png", true));
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        // the red left strip is cut away with the 50 px margin
        assertEquals(0x0000ff, cropped.getRGB(0, 50) & 0xffffff);

        // Trace for pad mode: 300 px wide fits 150, halving the image to 150x100 with the red
        // strip at x below 25; pixel (5, 75) lies in that strip.
        BufferedImage padded = ImageIO.read(new ImageResizer().createSquareThumbnail(png.toByteArray(), 150, "png", false));
        assertEquals(150, padded.getHeight());
        assertEquals(0xff0000, padded.getRGB(5, 75) & 0xffffff);

        // grey with alpha is read back as a custom type
        ComponentColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT,
                DataBuffer.TYPE_BYTE);
        BufferedImage grey = new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(40, 20), false, null);
        png.reset();
        ImageIO.write(grey, "png", png);
        // A 40x20 grey image with alpha still gives a thumbnail of height 20.
        assertEquals(20, ImageIO.read(new ImageResizer().createSquareThumbnail(png.toByteArray(), 20, "png", false)).getHeight());
        try {
            // Bytes that are no image make createSquareThumbnail throw IOException.
            new ImageResizer().createSquareThumbnail("not an image".getBytes(), 20, "png", true);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void colorsRangesAndGeometry() {
        RangeColorer colorer = RangeColorer.getInstance();
        // 0 of a range of 10 gives pure green, and 12, beyond the range, gives pure red.
        assertEquals("#00FF00", colorer.getRangeColor(0, 10));
        assertEquals("#FF0000", colorer.getRangeColor(12, 10));
        assertEquals("#877800", colorer.getPercentColor(0.5));
        assertEquals("#00FF00", colorer.getPositiveColor());
        assertEquals("#FF0000", colorer.getNegativeColor());

        Color color = Color.getColor(10, 128, 255);
        assertEquals("#0a80ff", color.toHexString());
        // Going through HSL and back may differ from the original by rounding, so each channel
        // allows a difference of 4.
        Color back = Color.fromHSL(color.getHSL());
        assertEquals(color.getR(), back.getR(), 4);
        assertEquals(color.getG(), back.getG(), 4);
        assertEquals(color.getB(), back.getB(), 4);
        // Trace: 10 times 1.5 is 15 (0f), 128 gives 192 (c0), and 255 stays ff, so channels stop
        // at 255.
        assertEquals("#0fc0ff", color.multiply(1.5).toHexString());

        // Scaling 200x100 to a width of 50 keeps the 2:1 ratio, giving height 25.
        assertEquals(25.0, Rectangle.create(200, 100).scaleToWidth(50).height, 0.0);
        // A negative argument still gives the positive gcd, 6.
        assertEquals(6, MathExt.gcd(12, -18));
    }
}
