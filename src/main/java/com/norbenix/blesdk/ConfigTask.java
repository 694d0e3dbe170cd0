/*
 * Sends one server IP and port configuration to a batch of devices, one device at a time. Queued
 * imeis are popped from a stack, connected through BleManager, sent the config, and then the
 * connection is closed before the next is popped, so the last imei pushed is handled first. Each
 * result is reported per imei to the AwakenTask.OnSendStateListener, and onFinish fires once the
 * stack is empty. Set the IP, port and listener before start, since config reads them as each
 * device is reached.
 */
package com.norbenix.blesdk;

import android.util.Log;

import com.norbenix.blesdk.listeners.ConnectStateListener;
import com.norbenix.blesdk.listeners.SendStateListener;
import com.norbenix.blesdk.protocol.BleDeviceFeedback;

import java.util.List;
import java.util.Stack;

public class ConfigTask {

    private AwakenTask.OnSendStateListener onSendStateListener;
    private Stack<String> imeiStack = new Stack<String>();

    private boolean isRunning;
    private String serverIP;
    private int port;

    public ConfigTask setServerIP(String serverIP) {
        this.serverIP = serverIP;
        return this;
    }

    public ConfigTask setPort(int port) {
        this.port = port;
        return this;
    }

    public ConfigTask push(String imei) {
        imeiStack.push(imei);
        return this;
    }

    public ConfigTask pushList(List<String> imei) {
        for (String item : imei) {
            imeiStack.push(item);
        }
        return this;
    }

    public ConfigTask setOnSendStateListener(AwakenTask.OnSendStateListener onSendStateListener) {
        this.onSendStateListener = onSendStateListener;
        return this;
    }

    /**
     * Each call handles one imei. complete and sendFail call start again while isRunning is true,
     * so the whole batch is chained through callbacks rather than run in a loop.
     */
    public void start() {
        isRunning = true;
        if (imeiStack.empty()) {
            if (onSendStateListener != null) {
                onSendStateListener.onFinish();
            }
            isRunning = false;
            return;
        }
        // The imei is removed before connecting, so a device that fails is reported and not
        // retried.
        String imei = imeiStack.pop();
        connect(imei);
    }

    private void connect(final String imei) {
        BleManager.getInstance().connect(imei, new ConnectStateListener() {
            @Override
            public void onConnectSuccess() {
                Log.i("ETAG", "蓝牙连接成功");
                config(imei);
            }

            @Override
            public void onConnectFail(String errorMessage) {
                sendFail(imei);
                Log.e("ETAG", "");
            }

            @Override
            public void onOpenNotifyFail() {
                sendFail(imei);
                Log.e("ETAG", "打开通知失败");
            }
        });
    }

    private void config(final String imei) {
        BleManager.getInstance().config(serverIP, port, new SendStateListener() {
            @Override
            public void onSendSuccessfully(BleDeviceFeedback deviceFeedback) {
                if (onSendStateListener != null) {
                    onSendStateListener.onSendSuccessfully(imei);
                }
                complete();
            }

            @Override
            public void onSendFail(Throwable e) {
                sendFail(imei);
            }
        });

    }

    /**
     * Only clears the flag. The device in progress still finishes and reports, but no further imei
     * is popped and onFinish is not called.
     */
    public void stop() {
        isRunning = false;
    }

    private void complete() {

        BleManager.getInstance().closeConnect();
        if (isRunning) {
            start();
        }
    }

    private void sendFail(String imei) {

        if (onSendStateListener != null) {
            onSendStateListener.onSendFail(imei);
        }

        BleManager.getInstance().closeConnect();
        if (isRunning) {
            start();
        }
    }

}
