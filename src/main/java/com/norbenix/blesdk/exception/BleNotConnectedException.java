package com.norbenix.blesdk.exception;

/**
 * 未连接标签
 */
public class BleNotConnectedException extends RuntimeException {
}
