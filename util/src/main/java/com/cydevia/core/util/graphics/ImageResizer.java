/*
 * Turns encoded image bytes into a square thumbnail at most size pixels on a side, re-encoded in
 * the given format and returned as an in-memory stream. The image is decoded, made square by
 * centred cropping or by padding, scaled down with bilinear interpolation if it is still too
 * large, and then written with ImageIO. A missing reader or writer is reported as an IOException.
 */
package com.cydevia.core.util.graphics;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ImageResizer {

    public InputStream createSquareThumbnail(byte[] data, int size, String formatName, boolean crop) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) {
            throw new IOException("Image reader not found for the data");
        }
        // An image that is already square and no larger than size is returned as the original
        // bytes, not re-encoded in formatName.
        if (image.getHeight() == image.getWidth() && image.getHeight() <= size) {
            return new ByteArrayInputStream(data);
        }

        image = crop ? cropToSquare(image) : fillToSquare(image);
        // Only shrinks; a square smaller than size is written at its own size.
        if (image.getHeight() > size) {
            image = resize(image, size);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean writerFound = ImageIO.write(image, formatName, baos);
        if (!writerFound) {
            throw new IOException("Image writer not found for format: " + formatName);
        }

        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Keeps the centred square of the shorter side: 300 wide by 200 high gives margin 50, so the
     * 200 square starts at x 50.
     */
    private BufferedImage cropToSquare(BufferedImage image) {
        int height = image.getHeight();
        int width = image.getWidth();
        if (height == width) {
            return image;
        }
        int targetSize = Math.min(height, width);
        int cropMargin = Math.abs(width - height) / 2;
        int x = 0;
        int y = 0;
        if (width > height) {
            x = cropMargin;
        } else {
            y = cropMargin;
        }
        // getSubimage shares pixel data with the decoded image rather than copying it.
        return image.getSubimage(x, y, targetSize, targetSize);
    }

    /**
     * Pads to the longer side and centres the image: 200 wide by 300 high becomes a 300 square
     * with the image drawn at x 50.
     */
    private BufferedImage fillToSquare(BufferedImage image) {
        int height = image.getHeight();
        int width = image.getWidth();
        if (height == width) {
            return image;
        }

        int targetSize = Math.max(height, width);
        BufferedImage squareImage = new BufferedImage(targetSize, targetSize, getCreatableType(image));
        Graphics2D g = (Graphics2D) squareImage.getGraphics();
        // Paints the whole square with the graphics context's current colour before the image is
        // drawn over it, so the padding takes that colour.
        g.fillRect(0, 0, targetSize, targetSize);

        int margin = Math.abs(width - height) / 2;
        int x = 0;
        int y = 0;
        if (width > height) {
            y = margin;
        } else {
            x = margin;
        }

        g.drawImage(image, x, y, null);
        g.dispose();
        return squareImage;
    }

    /**
     * A custom type, such as grey with alpha or 16-bit colour, cannot be created again; ARGB holds
     * any of them.
     */
    private static int getCreatableType(BufferedImage image) {
        return image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType();
    }

    /**
     * Scales to exactly size by size over a white background, so transparent pixels come out white
     * under SrcOver.
     */
    private BufferedImage resize(BufferedImage originalImage, int size) {
        BufferedImage resizedImage = new BufferedImage(size, size, getCreatableType(originalImage));
        Graphics2D g = resizedImage.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(originalImage, 0, 0, size, size, null);
        g.dispose();
        return resizedImage;
    }
}
