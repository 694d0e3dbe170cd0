/*
 * Run-length encodes pixels, seen only as zero or nonzero, into codes whose bit 7 marks a literal,
 * bit 6 holds a pixel value and whose low six bits hold more pixels or a run length. It returns
 * the number of codes written.
 */
package com.norbenix.blesdk.protocol;

class Compression {
    // 游程压缩图像数据, 返回输出长度
    static int Compression_data(int image[], int image_out[], int data_len) {
        int literalFlag = 0;
        int pixelBit = 0;
        int lowBits = 0;

        int pre = 0;
        int next = 0;
        int i = 0;
        int j = 0;
        int cp = 0;
        int temp = 0;
        for (i = 0; i < data_len; i++) {
            pre = image[i];
            next = image[i];
            literalFlag = 0;
            pixelBit = 0;
            lowBits = 0;
            temp = pre;
            // Counts the pixels from i that equal image[i], capped at 0xffff so the length fits
            // two bytes.
            for (j = 0; i + j < data_len; j++) {
                next = image[i + j];
                if ((pre != next) || (j >= 0xffff)) {
                    break;
                }
            }
            // Runs under 7 become a literal of the next seven pixels, the first in bit 6 and the
            // rest in bits 5 to 0; for example, 1,0,0,1,1,1,1 gives 0xCF. Pixels past the end
            // count as 0.
            if (j < 7) {
                literalFlag = 1;
                lowBits = 0;
                pixelBit = 0;
                for (j = 0; (j < 7) && ((i + j) < data_len); j++) {
                    pre = image[i + j];
                    temp = (pre == 0) ? 0 : 1;
                    if (j == 0) {
                        pixelBit = temp;
                    } else {
                        lowBits |= (temp << (6 - j));
                    }

                    pre = image[i + j];
                }
                image_out[cp++] = ((literalFlag << 7) + (pixelBit << 6) + (lowBits << 0));
                i += 6;
            } else if (j <= 31) {
                literalFlag = 0;
                temp = (pre == 0) ? 0 : 1;
                pixelBit = temp;
                lowBits = j;
                image_out[cp++] = ((literalFlag << 7) + (pixelBit << 6) + (lowBits << 0));
                i += (j - 1);
            } else if (j <= 255) {
                literalFlag = 0;
                temp = (pre == 0) ? 0 : 1;
                pixelBit = temp;
                lowBits = 1;
                image_out[cp++] = ((literalFlag << 7) + (pixelBit << 6) + (lowBits << 0));
                image_out[cp++] = (j & 0xff);
                i += (j - 1);
            } else {
                literalFlag = 0;
                temp = (pre == 0) ? 0 : 1;
                pixelBit = temp;
                lowBits = 0;
                image_out[cp++] = ((literalFlag << 7) + (pixelBit << 6) + (lowBits << 0));
                image_out[cp++] = (j & 0xff);
                image_out[cp++] = ((j >> 8) & 0xff);
                i += (j - 1);
            }
        }
        return cp;
    }
}
