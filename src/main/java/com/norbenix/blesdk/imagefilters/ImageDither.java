/*
 * Holds one send's dither flag and tag colour, and returns fixed white, black and red levels of
 * 250, 0 and 230 that no constructor argument changes.
 */
package com.norbenix.blesdk.imagefilters;

import com.norbenix.blesdk.TagColor;

/**
 * 一次下发的图像处理方式: 是否抖动, 标签颜色
 */
public class ImageDither {

    private final boolean shake;
    private final TagColor tagColor;

    public ImageDither(boolean shake, TagColor tagColor) {
        this.shake = shake;
        this.tagColor = tagColor;
    }

    public boolean isShake() {
        return shake;
    }

    public TagColor getTagColor() {
        return tagColor;
    }

    public int getWhite() {
        return 250;
    }

    public int getBlack() {
        return 0;
    }

    public int getRed() {
        return 230;
    }
}
