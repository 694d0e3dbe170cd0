/*
 * Reports one send's outcome: the device's parsed feedback on success, or the error on failure.
 */
package com.norbenix.blesdk.listeners;

import com.norbenix.blesdk.protocol.BleDeviceFeedback;

public interface SendStateListener {
    /**
     * 发送成功
     */
    void onSendSuccessfully(BleDeviceFeedback deviceFeedback);

    /**
     * 发送失败
     *
     * @param e 发生错误
     */
    void onSendFail(Throwable e);
}
