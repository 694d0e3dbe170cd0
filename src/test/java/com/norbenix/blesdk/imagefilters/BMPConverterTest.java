/*
 * Checks that dithering flat mid grey with the two-colour palette mixes both indexes, while
 * nearest-colour mapping alone gives one index everywhere.
 */
package com.norbenix.blesdk.imagefilters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BMPConverterTest {

    @Test
    public void ditherMixesBlackAndWhiteForGrey() {
        RGBTriple[][] grey = new RGBTriple[20][20];
        for (RGBTriple[] column : grey) {
            // One RGBTriple fills every cell; the converter clones channels, so error diffused
            // into one cell cannot reach the others through this shared object.
            Arrays.fill(column, new RGBTriple(128, 128, 128));
        }
        RGBTriple[] palette = BMPConverter.getPalette(0, 250, 0, 230);

        assertEquals(Set.of((byte) 0, (byte) 1), indexes(BMPConverter.floydSteinbergDither(grey, palette, true)));
        // Without dither, 128 is nearer white 250 than black 0, so every pixel maps to index 1.
        assertEquals(1, indexes(BMPConverter.floydSteinbergDither(grey, palette, false)).size());
    }

    private static Set<Byte> indexes(byte[][] result) {
        Set<Byte> indexes = new HashSet<>();
        for (byte[] column : result) {
            for (byte index : column) {
                indexes.add(index);
            }
        }
        return indexes;
    }
}
