/*
 * Turns the platform's BLE scan callbacks into one listener call per result, passing on only the
 * device and its RSSI; results that arrive while no listener is set are dropped, not queued.
 */
package com.norbenix.blesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.util.List;

/**
 * 扫描回调, 把每个扫描结果的设备和信号强度交给 onScanResult
 */
public class TagScanCallback extends ScanCallback {

    public interface onScanResult {
        void onScanResult(BluetoothDevice device, int rs);
    }

    private onScanResult onScanResultListener;

    public void setOnScanResult(onScanResult onScanResultListener) {
        this.onScanResultListener = onScanResultListener;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (onScanResultListener != null) {
            onScanResultListener.onScanResult(result.getDevice(), result.getRssi());
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // A batch carries no callback type of its own, so each result is replayed through
        // onScanResult as an all-matches result.
        for (ScanResult result : results) {
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }
}
