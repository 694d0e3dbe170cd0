/*
 * Wakes a queue of tags one at a time. IMEIs pushed onto a stack are popped last-in-first-out.
 * Each one is connected through BleManager, sent the remote-wake packets, and then disconnected
 * before the next is taken. There is no loop: start() handles one IMEI, and the success or failure
 * callbacks call start() again while isRunning holds. When the stack is empty, onFinish fires and
 * the run ends. stop() only blocks the next pop, so the device in flight still completes.
 */
package com.norbenix.blesdk;

import android.util.Log;

import com.norbenix.blesdk.listeners.ConnectStateListener;
import com.norbenix.blesdk.listeners.SendStateListener;
import com.norbenix.blesdk.protocol.BleDeviceFeedback;

import java.util.List;
import java.util.Stack;

public class AwakenTask {

    private OnSendStateListener onSendStateListener;

    /**
     * Pending IMEIs; push("A").push("B") processes B first, then A.
     */
    private Stack<String> imeiStack;
    /**
     * Checked after each device to decide whether to pop the next one; cleared by stop() or when
     * the stack runs out.
     */
    private boolean isRunning;

    public interface OnSendStateListener {
        void onSendSuccessfully(String tip);
        void onFinish();
        void onSendFail(String imei);
    }

    public AwakenTask(){
        imeiStack = new Stack<>();
    }

    public AwakenTask push(String imei){
        imeiStack.push(imei);
        return this;
    }

    public AwakenTask pushList(List<String> imei){
        for(String item : imei){
            imeiStack.push(item);
        }
        return this;
    }

    public AwakenTask setOnSendStateListener(OnSendStateListener onSendStateListener) {
        this.onSendStateListener = onSendStateListener;
        return this;
    }

    public void start(){
        isRunning = true;
        // An empty stack, including one that was empty at the very first start(), reports onFinish
        // and ends the run.
        if(imeiStack.empty()){
            if(onSendStateListener != null){
                onSendStateListener.onFinish();
            }
            this.isRunning = false;
            return;
        }
        connect(imeiStack.pop());
    }

    private void connect(String imei) {
        BleManager.getInstance().connect(imei, new ConnectStateListener(){


            @Override
            public void onConnectSuccess() {
                Log.i("ETAG", "蓝牙连接成功");
                // Wake packets go out only after BleManager reports the notification channel open,
                // so the tag's reply can be received.
                remoteControl(imei);
            }

            @Override
            public void onConnectFail(String errorMessage) {
                sendFail(imei);
                Log.e("ETAG", "蓝牙连接失败");
            }

            @Override
            public void onOpenNotifyFail() {
                sendFail(imei);
                Log.e("ETAG", "打开通知失败");
            }
        });
    }

    private void remoteControl(String imei) {
        BleManager.getInstance().remoteControl(new SendStateListener() {
            @Override
            public void onSendSuccessfully(BleDeviceFeedback deviceFeedback) {
                if(onSendStateListener != null){
                    onSendStateListener.onSendSuccessfully(imei);
                }
                // Success and failure both end in closeConnect followed by start(), so one bad tag
                // does not halt the rest of the queue.
                complete();
            }

            @Override
            public void onSendFail(Throwable e) {
                sendFail(imei);
            }
        });
    }

    public void stop(){
        this.isRunning = false;
    }

    private void complete(){
        BleManager.getInstance().closeConnect();
        if(isRunning)start();
    }

    private void sendFail(String imei){
        if(onSendStateListener != null){
            onSendStateListener.onSendFail(imei);
        }
        // The connection is closed before start() because BleManager keeps a single connection at
        // a time.
        BleManager.getInstance().closeConnect();
        if(isRunning)start();
    }
}
