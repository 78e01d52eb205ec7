// Stand-in for Minecraft's NativeImage (the game isn't served here): an RGBA image in memory, read from PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private final int width, height;
    private int[] pixels; // ARGB, row by row; null once closed

    public NativeImage(Format format, int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width; this.height = height;
        // The format and the zero flag are ignored: a Java array always starts with every pixel
        // zero, while in the game the flag chooses whether native memory is cleared.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        if (data.length < 8 || !Arrays.equals(Arrays.copyOf(data, 8), PNG_MAGIC)) throw new IOException("Bad PNG Signature");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new IOException("Could not decode PNG");
        NativeImage out = new NativeImage(Format.RGBA, img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** Scales the rectangle (x, y, w, h) of this image onto the whole of target (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage target) {
        check(); target.check();
        if (x < 0 || y < 0 || w <= 0 || h <= 0 || x + w > width || y + h > height)
            throw new IllegalArgumentException("Rect out of bounds: " + x + "," + y + " " + w + "x" + h);
        for (int ty = 0; ty < target.height; ty++)
            for (int tx = 0; tx < target.width; tx++)
                target.pixels[ty * target.width + tx] =
                        pixels[(y + ty * h / target.height) * width + x + tx * w / target.width];
    }

    public void close() { pixels = null; }

    private void check() { if (pixels == null) throw new IllegalStateException("Image is not allocated."); }
}
