/*
 * Reduces an RGB image indexed [x][y] to palette indexes: getPalette builds a black-white or
 * black-white-red palette from the given levels, and floydSteinbergDither picks each pixel's
 * nearest entry by squared RGB distance. With shake set, each pixel's error is pushed onto
 * neighbours not yet visited, on a copy, so the caller's RGBTriples keep their values.
 */
package com.norbenix.blesdk.imagefilters;

public class BMPConverter {

    /**
     * 调色板: 0 黑, 1 白, 类型 1 (黑白红) 另有 2 红
     */
    public static RGBTriple[] getPalette(int type, int white, int black, int red) {
        RGBTriple blackColor = new RGBTriple(black, black, black);
        RGBTriple whiteColor = new RGBTriple(white, white, white);
        if (type == 1) {
            return new RGBTriple[]{blackColor, whiteColor, new RGBTriple(red, 0, 0)};
        }
        return new RGBTriple[]{blackColor, whiteColor};
    }

    /**
     * 每个像素取最近的调色板颜色, 返回 [x][y] 的调色板下标; shake 时按 Floyd-Steinberg 扩散误差
     */
    public static byte[][] floydSteinbergDither(RGBTriple[][] image, RGBTriple[] palette, boolean shake) {
        int width = image.length;
        // At least one column is required; an empty image array throws here.
        int height = image[0].length;
        int[][][] pixels = new int[width][height][];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Diffusion writes into these arrays, and one RGBTriple may fill many cells, as in
                // the tests, so without the clone error would leak between cells.
                pixels[x][y] = image[x][y].channels.clone();
            }
        }

        byte[][] result = new byte[width][height];
        // Rows top to bottom, left to right, so the four neighbours that receive error have not
        // been chosen yet.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] pixel = pixels[x][y];
                byte index = findNearestColor(pixel, palette);
                result[x][y] = index;
                if (!shake) {
                    continue;
                }
                int[] error = new int[3];
                for (int c = 0; c < 3; c++) {
                    // Error is taken against the chosen colour: grey 128 is nearer white 250 than
                    // black, giving -122 per channel.
                    error[c] = pixel[c] - palette[index].channels[c];
                }
                // Weights 7, 3, 5 and 1 sum to 16; division truncates, so -122 * 7 / 16 hands on
                // -53.
                spreadError(pixels, x + 1, y, error, 7);
                spreadError(pixels, x - 1, y + 1, error, 3);
                spreadError(pixels, x, y + 1, error, 5);
                spreadError(pixels, x + 1, y + 1, error, 1);
            }
        }
        return result;
    }

    private static byte findNearestColor(int[] pixel, RGBTriple[] palette) {
        // Only a strictly smaller distance wins, so ties keep the lower index.
        int minDistance = Integer.MAX_VALUE;
        byte index = 0;
        for (int i = 0; i < palette.length; i++) {
            int distance = 0;
            for (int c = 0; c < 3; c++) {
                int diff = pixel[c] - palette[i].channels[c];
                distance += diff * diff;
            }
            if (distance < minDistance) {
                minDistance = distance;
                index = (byte) i;
            }
        }
        return index;
    }

    private static void spreadError(int[][][] pixels, int x, int y, int[] error, int weight) {
        // y is never negative because callers pass y or y + 1, so only the bottom edge is checked.
        if (x < 0 || x >= pixels.length || y >= pixels[x].length) {
            return;
        }
        for (int c = 0; c < 3; c++) {
            pixels[x][y][c] = Math.max(0, Math.min(255, pixels[x][y][c] + error[c] * weight / 16));
        }
    }
}
