/*
 * Turns an Android bitmap into a hex command string for a tag display. Pixels are dithered to a
 * black, white and optional red palette, then split into a black bit plane and a red bit plane.
 * Each plane goes through Compression.Compression_data, and its compressed bytes are written as
 * hex behind a header giving the area's start and end coordinates and its byte count. The white,
 * black, red, shake and tagColor fields configure getData and must be set before it runs; reset
 * restores the defaults and selects the three-colour mode.
 */
package com.norbenix.blesdk.protocol;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norbenix.blesdk.TagColor;
import com.norbenix.blesdk.imagefilters.BMPConverter;
import com.norbenix.blesdk.imagefilters.RGBTriple;

class ImageProcess {

    int white = 250;
    int black = 0;
    int red = 230;


    boolean shake = false;

    /**
     * Stays null until setTagColor or reset runs; getData switches on it, and a switch on a null
     * enum throws NullPointerException.
     */
    TagColor tagColor;


    public String getData(Bitmap bitmap) {
        RGBTriple[] palette = null;
        // Palette mode 0 serves the two-colour tag and mode 1 the tag with red; any other TagColor
        // leaves palette null.
        switch (tagColor) {
            case Black_White:
                palette = BMPConverter.getPalette(0, white, black, red);
                break;

            case Black_White_Red:
                palette = BMPConverter.getPalette(1, white, black, red);
                break;
        }

        // Pixels are stored column first, as rgbData[x][y], and the dither result is read back in
        // the same layout.
        RGBTriple[][] rgbData = new RGBTriple[bitmap.getWidth()][];
        for (int w = 0; w < bitmap.getWidth(); w++) {
            rgbData[w] = new RGBTriple[bitmap.getHeight()];
            for (int h = 0; h < bitmap.getHeight(); h++) {
                int color = bitmap.getPixel(w, h);
                int redValue = Color.red(color);
                int blueValue = Color.blue(color);
                int greenValue = Color.green(color);
                rgbData[w][h] = new RGBTriple(redValue, greenValue, blueValue);
            }
        }

        byte[][] data = BMPConverter.floydSteinbergDither(rgbData, palette, shake);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Both planes are row-major: pixel (w=1, h=2) in a 4-pixel-wide image lands at index
        // 2*4+1=9. A black pixel sets only blackBits, a red one only colorBits, and a white one
        // neither.
        int[] blackBits = new int[width * height];
        int[] colorBits = new int[width * height];

        for (int w = 0; w < width; w++) {
            for (int h = 0; h < height; h++) {
                switch (data[w][h]) {
                    case 0://black
                        blackBits[h * width + w] = 1;
                        colorBits[h * width + w] = 0;
                        break;
                    case 1://white
                        blackBits[h * width + w] = 0;
                        colorBits[h * width + w] = 0;
                        break;
                    case 2://red
                        blackBits[h * width + w] = 0;
                        colorBits[h * width + w] = 1;
                        break;
                }
            }
        }

        StringBuilder result_image = new StringBuilder();
        StringBuilder result_imageX = new StringBuilder();
        StringBuilder stringBuilder = new StringBuilder();
        int wMin = 0;
        int hMin = 0;

        int length_image;
        int length_imageX;

        int[] blackCompressed = new int[blackBits.length];
        int[] colorCompressed = new int[colorBits.length];
        int len, lenX;
        // Each compressed value is written as two uppercase hex digits, so length_image equals the
        // number of compressed bytes.
        len = Compression.Compression_data(blackBits, blackCompressed, blackBits.length);
        for (int i = 0; i < len; i++) {
            result_image.append(formatInteger16(blackCompressed[i], 2));
        }
        length_image = result_image.length() / 2;
        if (tagColor == TagColor.Black_White) {
            // The header holds start row, start column, end row and end column as 4 hex digits
            // each, then the byte count as 8 digits. A bitmap 296 wide and 128 high gives end row
            // 007F and end column 0127. The two-colour tag gets only the black plane.
            return String.format("FC%s%s%s%s%s%s",
                    formatInteger16(hMin, 4), formatInteger16(wMin, 4),
                    formatInteger16(hMin + height - 1, 4), formatInteger16(wMin + width - 1, 4),
                    formatInteger16(length_image, 8), result_image.toString());
        }
        lenX = Compression.Compression_data(colorBits, colorCompressed, colorBits.length);
        for (int i = 0; i < lenX; i++) {
            result_imageX.append(formatInteger16(colorCompressed[i], 2));
        }
        length_imageX = result_imageX.length() / 2;

        stringBuilder.append("FC")
                .append(formatInteger16(hMin, 4))
                .append(formatInteger16(wMin, 4))
                .append(formatInteger16(hMin + height - 1, 4))
                .append(formatInteger16(wMin + width - 1, 4))
                .append(formatInteger16(length_image, 8))
                .append(result_image)
                .append("FC8")
                .append(formatInteger16(hMin, 3))
                .append(formatInteger16(wMin, 4))
                .append("8")
                .append(formatInteger16(hMin + height - 1, 3))
                .append(formatInteger16(wMin + width - 1, 4))
                .append(formatInteger16(length_imageX, 8))
                .append(result_imageX);
        return stringBuilder.toString();
    }

    /**
     * Left-pads the uppercase hex of num with zeros to len digits, so (10, 4) gives 000A. Longer
     * results are not cut, and a negative num yields eight digits of two's complement.
     */
    public static String formatInteger16(int num, int len) {
        StringBuilder stringBuilder = new StringBuilder();
        String hex = Integer.toHexString(num).toUpperCase();
        if (hex.length() < len) {
            for (int i = len - hex.length(); i > 0; i--) {
                stringBuilder.append("0");
            }
        }
        stringBuilder.append(hex);
        return stringBuilder.toString();
    }


    /**
     * Also sets tagColor, so calling this before getData avoids the switch on null.
     */
    public void reset() {
        white = 250;
        black = 0;
        red = 230;
        shake = false;
        tagColor = TagColor.Black_White_Red;
    }

    public int getWhite() {
        return white;
    }

    public void setWhite(int white) {
        this.white = white;
    }

    public int getBlack() {
        return black;
    }

    public void setBlack(int black) {
        this.black = black;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public boolean isShake() {
        return shake;
    }

    public TagColor getTagColor() {
        return tagColor;
    }

    public void setTagColor(TagColor tagColor) {
        this.tagColor = tagColor;
    }

    public void setShake(boolean shake) {
        this.shake = shake;
    }
}
