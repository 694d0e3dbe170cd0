/*
 * Maps a Bluetooth device name to a tag type by its name prefix, checking the prefixes in a fixed
 * order and falling back to UNKNOWN when none matches.
 */
package com.norbenix.blesdk.utils;

import com.norbenix.blesdk.Constants;

public class TagUtils {

    /**
     * 根据蓝牙设备名称 来判断是哪种电子标签
     */
    public static Constants.TagType getTagNameByTagType(String tagName) {
        // A null name throws NullPointerException here, and prefix matching is case-sensitive.
        if (tagName.startsWith("easyTag290")) {
            return Constants.TagType.ETR290R;

        } else if (tagName.startsWith("easyTag213")) {

            return Constants.TagType.ETR213R;

        } else if (tagName.startsWith("easyTag420")) {
            return Constants.TagType.ETR420R;

        } else if (tagName.startsWith("easyTag750")) {
            return Constants.TagType.ETR750R;

        } else {
            return Constants.TagType.UNKNOWN;
        }
    }
}
