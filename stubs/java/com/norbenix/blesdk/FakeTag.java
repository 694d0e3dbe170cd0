/*
 * Stand-in for an e-paper shelf tag, for the tests and the example only; it is not a tag's
 * firmware. Built on Robolectric's Bluetooth shadows: it advertises, offers the tag's service on a
 * GATT connection, keeps every packet written to RX and, once it has every data packet that the
 * 20-byte header announced, replies on TX with its battery and temperature.
 */
package com.norbenix.blesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connecting to the device makes the shadow GATT use a callback that passes connection and
 * discovery events on to the app's callback and records each RX write. A 20-byte write resets the
 * count and reads the announced total big-endian from bytes 14 and 15. The write that reaches that
 * total sends a four-byte notification: byte 2 is the battery times ten, and byte 3 is the
 * temperature, with the high bit set when it is below zero.
 */
public class FakeTag {

    private final BluetoothManager bluetoothManager;
    private final BluetoothDevice device;
    private final List<byte[]> packets = Collections.synchronizedList(new ArrayList<>());
    private double battery = 3.0;
    private int temperature = 25;
    private int announced;
    private int received;

    public FakeTag(Context context, String name, String address) {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        device = bluetoothManager.getAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
    }

    public void advertise(int rssi) {
        ShadowBluetoothLeScanner scanner = Shadow.extract(bluetoothManager.getAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, null, rssi, 0));
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public List<byte[]> getPackets() {
        return packets;
    }

    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BleManager.RX_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BleManager.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleManager.TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(BleManager.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);

        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                byte[] packet = ch.getValue().clone();
                packets.add(packet);
                if (packet.length == 20) {
                    announced = (packet[14] & 0xff) << 8 | packet[15] & 0xff;
                    received = 0;
                } else if (++received == announced) {
                    byte[] reply = {0, 0, (byte) Math.round(battery * 10),
                            (byte) (temperature < 0 ? 0x80 | -temperature : temperature)};
                    tx.setValue(reply);
                    app.onCharacteristicChanged(gatt, tx, reply);
                }
            }
        });
        shadowGatt.notifyConnection(device.getAddress());
    }
}
