/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.norbenix.blesdk.exception;

/**
 * 数据包写入失败
 */
public class BleWriteException extends RuntimeException {

    public BleWriteException(String message) {
        super(message);
    }
}
