package com.norbenix.blesdk.exception;

/**
 * 蓝牙适配器不存在或未初始化
 */
public class BleAdapterUninitializedException extends RuntimeException {
}
