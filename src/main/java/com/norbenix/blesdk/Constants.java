/*
 * Gives each tag model its fixed screen size in pixels, read through getWidth and getHeight;
 * UNKNOWN holds 0 by 0.
 */
package com.norbenix.blesdk;

public class Constants {

    /**
     * 电子标签型号, 宽高为屏幕像素, 下发的图像必须与之一致
     */
    public enum TagType {
        ETR213R(250, 122),
        ETR290R(296, 128),
        ETR420R(400, 300),
        ETR750R(800, 480),
        /**
         * The tests get UNKNOWN for a name with no listed size, such as easyTag100-01.
         */
        UNKNOWN(0, 0);

        private final int width;
        private final int height;

        TagType(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
