/*
 * Runs the app-side flow once: init, enable Bluetooth if off, print each found tag, scan, connect
 * by name, then send a bitmap from onConnectSuccess and print the tag's reply or the failure.
 * Every outcome sets done, and the loop below pumps the main looper for up to 10 seconds before
 * the connection is closed; nothing is asserted, so the test passes on success, failure or
 * timeout.
 */
package com.norbenix.blesdk.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norbenix.blesdk.BleManager;
import com.norbenix.blesdk.FakeTag;
import com.norbenix.blesdk.listeners.ConnectStateListener;
import com.norbenix.blesdk.listeners.SendStateListener;
import com.norbenix.blesdk.protocol.BleDeviceFeedback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends a 400x300 PNG to a tag as an app does, on Robolectric with the stand-in tag of stubs/:
 * mvn -q test -Dtest=SendImageExample -Dimage=path/to/picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class SendImageExample {

    @Test
    public void sendImage() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        BleManager manager = BleManager.getInstance();
        manager.init(context);
        if (!manager.isBlueEnable()) {
            manager.enableBluetooth();
        }

        FakeTag tag = new FakeTag(context, "86000001", "AA:BB:CC:DD:EE:01");
        tag.advertise(-55);
        manager.addOnScanBleListener((device, rssi) ->
                System.out.printf("found %s %s rssi %d%n", device.getName(), device.getAddress(), rssi));
        manager.scanBle(null);

        AtomicBoolean done = new AtomicBoolean();
        // Sending starts inside onConnectSuccess, so it runs only once the link is up.
        manager.connect("86000001", new ConnectStateListener() {
            @Override
            public void onConnectSuccess() {
                System.out.println("connected");
                // Robolectric decodes a missing file to a blank bitmap; a phone gives null, as here.
                String image = System.getProperty("image", "");
                // Without the image property the path is empty and not a file, so writeBitmap
                // receives null.
                Bitmap bitmap = new File(image).isFile() ? BitmapFactory.decodeFile(image) : null;
                manager.writeBitmap(bitmap, new SendStateListener() {
                    @Override
                    public void onSendSuccessfully(BleDeviceFeedback deviceFeedback) {
                        System.out.printf("sent: battery %.1f V, temperature %d C, the tag got %d packets%n",
                                deviceFeedback.getPower(), deviceFeedback.getTemperature(), tag.getPackets().size());
                        done.set(true);
                    }

                    @Override
                    public void onSendFail(Throwable e) {
                        System.out.println("send failed: " + e);
                        done.set(true);
                    }
                });
            }

            @Override
            public void onConnectFail(String errorMessage) {
                System.out.println("connect failed: " + errorMessage);
                done.set(true);
            }

            @Override
            public void onOpenNotifyFail() {
                System.out.println("opening notifications failed");
                done.set(true);
            }
        });

        long end = System.currentTimeMillis() + 10_000;
        while (!done.get() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A timeout is only printed; the test does not fail.
        if (!done.get()) {
            System.out.println("no answer in 10 s");
        }
        manager.closeConnect();
    }
}
