// Stand-in for Minecraft's NativeImage (the game cannot be had here): the pixels are a Java int array.
package com.mojang.blaze3d.platform;

/** An RGBA image; pixels are read and written as ABGR ints. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The zero flag is ignored here, so pixels always start at 0; Minecraft leaves the memory
     * uncleared when the flag is false.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is closed");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") is outside the " + width + "x" + height + " image");
        }
        return x + y * width;
    }

    public void setPixelABGR(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public void fillRect(int x, int y, int width, int height, int abgr) {
        for (int row = y; row < y + height; row++) {
            for (int column = x; column < x + width; column++) {
                setPixelABGR(column, row, abgr);
            }
        }
    }

    @Override
    public void close() {
        pixels = null;
    }
}
