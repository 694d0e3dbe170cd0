/*
 * Keeps red, green and blue in a package-private array that BMPConverter reads and clones.
 */
package com.norbenix.blesdk.imagefilters;

/**
 * 一个像素颜色, 各通道 0-255
 */
public class RGBTriple {

    final int[] channels;

    public RGBTriple(int red, int green, int blue) {
        channels = new int[]{red, green, blue};
    }
}
