/*
 * Callbacks for one BLE connection attempt; ConfigTask treats both failure callbacks as a failed
 * send.
 */
package com.norbenix.blesdk.listeners;

public interface ConnectStateListener {
    /**
     * 连接成功
     */
    void onConnectSuccess();

    /**
     * 连接失败
     *
     * @param errorMessage 失败原因
     */
    void onConnectFail(String errorMessage);

    void onOpenNotifyFail();


}
