/*
 * Subclasses supply only the three outcomes; this class routes GATT events to them and turns each
 * tag reply into a BleDeviceFeedback with BleProtocol.getBleFeedback before passing it on.
 */
package com.norbenix.blesdk.listeners;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.norbenix.blesdk.protocol.BleDeviceFeedback;
import com.norbenix.blesdk.protocol.BleProtocol;

import java.util.UUID;

/**
 * GATT 回调: 连接成功后发现服务, 服务发现后回调 onConnectSuccess, 其它状态变化回调 onConnectFail;
 * notifyUuid 特征的通知为标签回复
 */
public abstract class TagBleConnectCallback extends BluetoothGattCallback {

    private final UUID notifyUuid;

    public TagBleConnectCallback(UUID notifyUuid) {
        this.notifyUuid = notifyUuid;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Both checks must pass, so a connect reported with an error status, and any later
        // disconnect too, reach onConnectFail.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // Characteristics are only known after discovery, so success waits for
            // onServicesDiscovered.
            gatt.discoverServices();
        } else {
            onConnectFail();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            onConnectSuccess(gatt);
        } else {
            onConnectFail();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // notifyUuid must not be null, since equals is called on it; notifications from any other
        // characteristic are ignored.
        if (notifyUuid.equals(characteristic.getUuid())) {
            onReceiveMessage(gatt, BleProtocol.getBleFeedback(characteristic.getValue()));
        }
    }

    protected abstract void onConnectSuccess(BluetoothGatt gatt);

    protected abstract void onConnectFail();

    protected abstract void onReceiveMessage(BluetoothGatt gatt, BleDeviceFeedback deviceFeedback);
}
