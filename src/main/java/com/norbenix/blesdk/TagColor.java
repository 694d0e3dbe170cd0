/*
 * Color modes a tag display supports: black-white or black-white-red.
 */
package com.norbenix.blesdk;

public enum TagColor {
    Black_White,
    Black_White_Red;
}
