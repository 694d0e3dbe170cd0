/*
 * Receives each BLE device a scan finds, with its RSSI.
 */
package com.norbenix.blesdk.listeners;

import android.bluetooth.BluetoothDevice;

public interface OnScanBleListener {

    /**
     * 添加可用设备(BLE)
     */
    void onAddBluetoothDevice(BluetoothDevice device, int rssi);
}
