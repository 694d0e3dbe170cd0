/*
 * Drives BleManager on Robolectric against FakeTag devices through scanning, model lookup by name,
 * plain and dithered sends, error reporting, reconnecting and the AwakenTask and ConfigTask jobs.
 * Results land on listeners, are stored in AtomicReferences or lists and are polled by waitFor,
 * which runs the main looper until a condition holds or 10 seconds pass. Every test takes the
 * manager from getInstance, so tearDown closes the connection to keep one test's link out of the
 * next.
 */
package com.norbenix.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.norbenix.blesdk.Constants.TagType;
import com.norbenix.blesdk.exception.BleNotConnectedException;
import com.norbenix.blesdk.listeners.ConnectStateListener;
import com.norbenix.blesdk.listeners.SendStateListener;
import com.norbenix.blesdk.protocol.BleDeviceFeedback;
import com.norbenix.blesdk.utils.TagUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * The advertised name by which the tests find, connect to and push this tag.
     */
    private static final String TAG = "86000001";
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

    private Context context;
    private BleManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = BleManager.getInstance();
        manager.init(context);
    }

    @After
    public void tearDown() {
        manager.closeConnect();
    }

    /**
     * Two full scans run yet the tag is reported once, so a device already reported is not
     * reported again; the device named Phone is neither reported nor found by name.
     */
    @Test
    public void scanReportsEachTagOnce() {
        List<String> heard = new ArrayList<>();
        manager.addOnScanBleListener((device, rssi) -> heard.add(device.getName() + " " + rssi));
        new FakeTag(context, TAG, ADDRESS).advertise(-50);
        new FakeTag(context, "Phone", "AA:BB:CC:DD:EE:09").advertise(-40);

        for (int i = 0; i < 2; i++) {
            manager.scanBle(null);
            manager.stopScan();
        }

        assertEquals(List.of(TAG + " -50"), heard);
        assertEquals(ADDRESS, manager.getDeviceByName(TAG).getAddress());
        assertNull(manager.getDeviceByName("Phone"));
    }

    /**
     * TagUtils reads the model from the size in the name, so 420 and 213 map and 100 does not;
     * manager.getTagType gives UNKNOWN for the same name here.
     */
    @Test
    public void tagTypeFollowsName() {
        assertEquals(TagType.ETR420R, TagUtils.getTagNameByTagType("easyTag420-01"));
        assertEquals(TagType.ETR213R, TagUtils.getTagNameByTagType("easyTag213-01"));
        assertEquals(TagType.UNKNOWN, TagUtils.getTagNameByTagType("easyTag100-01"));
        assertEquals(TagType.UNKNOWN, manager.getTagType("easyTag420-01"));
    }

    /**
     * Checks that the reply the tag sends after the last announced packet reaches
     * onSendSuccessfully with its battery and below-zero temperature intact, and that the header's
     * count matches the packets written, for writeBitmap and writeDitherBitmap alike.
     */
    @Test
    public void sendImageGetsTagReply() throws Exception {
        FakeTag tag = found(TAG, ADDRESS);
        tag.setBattery(2.9);
        tag.setTemperature(-5);
        assertEquals("connected", connect(TAG));
        // 400 by 300 is the ETR420R screen size; failuresReachListeners shows a 296 by 128 bitmap
        // refused.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(10, 10, Color.BLACK);

        BleDeviceFeedback feedback = (BleDeviceFeedback) send(l -> manager.writeBitmap(bitmap, l));
        assertEquals(2.9, feedback.getPower(), 1e-9);
        assertEquals(-5, feedback.getTemperature());
        assertAllAnnounced(tag.getPackets());

        // Cleared so the second count covers only the dithered send's header and data packets.
        tag.getPackets().clear();
        assertTrue(send(l -> manager.writeDitherBitmap(bitmap, l)) instanceof BleDeviceFeedback);
        assertAllAnnounced(tag.getPackets());
    }

    /**
     * Failures arrive through onSendFail rather than being thrown: no connection gives
     * BleNotConnectedException, a wrong-sized bitmap gives IllegalArgumentException, and
     * connecting to a name no scan has found reports fail.
     */
    @Test
    public void failuresReachListeners() throws Exception {
        assertEquals("fail", connect("86999999"));
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        assertTrue(send(l -> manager.writeBitmap(bitmap, l)) instanceof BleNotConnectedException);

        found(TAG, ADDRESS);
        assertEquals("connected", connect(TAG));
        Bitmap wrongSize = Bitmap.createBitmap(296, 128, Bitmap.Config.ARGB_8888);
        assertTrue(send(l -> manager.writeBitmap(wrongSize, l)) instanceof IllegalArgumentException);
    }

    /**
     * A second connect to the same tag opens a new GATT client and closes the first; the shadow
     * device lists both in the order they were opened.
     */
    @Test
    public void connectAgainClosesEarlierClient() throws Exception {
        found(TAG, ADDRESS);
        assertEquals("connected", connect(TAG));
        assertEquals("connected", connect(TAG));

        ShadowBluetoothDevice device = Shadow.extract(manager.getDeviceByName(TAG));
        List<BluetoothGatt> gatts = device.getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(((ShadowBluetoothGatt) Shadow.extract(gatts.get(0))).isClosed());
        assertFalse(((ShadowBluetoothGatt) Shadow.extract(gatts.get(1))).isClosed());
    }

    /**
     * The tag pushed last is sent first, each success reports the tag's name, then finish; every
     * tag's first packet starts FF 54, the header marker followed by the awaken type byte.
     */
    @Test
    public void awakenTaskWakesEachTag() throws Exception {
        FakeTag first = found(TAG, ADDRESS);
        FakeTag second = found("86000002", "AA:BB:CC:DD:EE:02");
        List<String> events = new ArrayList<>();

        new AwakenTask().push(TAG).push("86000002").setOnSendStateListener(recorder(events)).start();
        waitFor(() -> events.contains("finish"));

        assertEquals(List.of("sent 86000002", "sent " + TAG, "finish"), events);
        for (FakeTag tag : List.of(first, second)) {
            assertEquals("FF54", String.format("%02X%02X", tag.getPackets().get(0)[0], tag.getPackets().get(0)[1]));
        }
    }

    /**
     * ConfigTask puts the server address in an AT command; with an empty server IP the pushed name
     * reaches onSendFail and the task still finishes.
     */
    @Test
    public void configTaskSendsServerAddress() throws Exception {
        FakeTag tag = found(TAG, ADDRESS);
        List<String> events = new ArrayList<>();

        new ConfigTask().setServerIP("127.0.0.1").setPort(9100).push(TAG)
                .setOnSendStateListener(recorder(events)).start();
        waitFor(() -> events.contains("finish"));
        assertEquals(List.of("sent " + TAG, "finish"), events);
        // Index 1 is the first data packet; there the command follows a two-byte packet number and
        // a short prefix, hence contains rather than an exact match.
        assertTrue(new String(tag.getPackets().get(1), StandardCharsets.US_ASCII)
                .contains("AT+MIPOPEN=1,,\"127.0.0.1\",9100,0"));

        events.clear();
        new ConfigTask().setServerIP("").push(TAG).setOnSendStateListener(recorder(events)).start();
        waitFor(() -> events.contains("finish"));
        assertEquals(List.of("fail " + TAG, "finish"), events);
    }

    /**
     * Makes the tag visible and runs one scan so the manager can find it by name for connect and
     * the tasks.
     */
    private FakeTag found(String name, String address) {
        FakeTag tag = new FakeTag(context, name, address);
        tag.advertise(-60);
        manager.scanBle(null);
        manager.stopScan();
        return tag;
    }

    /**
     * Returns connected, fail or notify fail by callback; if none fires within waitFor's 10
     * seconds it returns null.
     */
    private String connect(String name) throws InterruptedException {
        AtomicReference<String> state = new AtomicReference<>();
        manager.connect(name, new ConnectStateListener() {
            @Override
            public void onConnectSuccess() {
                state.set("connected");
            }

            @Override
            public void onConnectFail(String errorMessage) {
                state.set("fail");
            }

            @Override
            public void onOpenNotifyFail() {
                state.set("notify fail");
            }
        });
        waitFor(() -> state.get() != null);
        return state.get();
    }

    /** Runs one send and gives the feedback or the failure that its listener gets. */
    private static Object send(Consumer<SendStateListener> job) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        job.accept(new SendStateListener() {
            @Override
            public void onSendSuccessfully(BleDeviceFeedback deviceFeedback) {
                result.set(deviceFeedback);
            }

            @Override
            public void onSendFail(Throwable e) {
                result.set(e);
            }
        });
        // With no callback in 10 seconds this is null, so callers fail on their instanceof check
        // or first getter.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * ConfigTask takes this same listener type, so both task tests share it.
     */
    private static AwakenTask.OnSendStateListener recorder(List<String> events) {
        return new AwakenTask.OnSendStateListener() {
            @Override
            public void onSendSuccessfully(String tip) {
                events.add("sent " + tip);
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }

            @Override
            public void onSendFail(String imei) {
                events.add("fail " + imei);
            }
        };
    }

    /** The header's packet count (bytes 14-15) and every data packet after it. */
    private static void assertAllAnnounced(List<byte[]> packets) {
        byte[] header = packets.get(0);
        assertEquals(20, header.length);
        // Bytes 14 and 15 form a big-endian count, masked so bytes from 0x80 up do not
        // sign-extend; 0x01 0x2C gives 300, so 301 packets in all.
        assertEquals((header[14] & 0xff) << 8 | header[15] & 0xff, packets.size() - 1);
    }

    /**
     * Gives up silently, so callers see a timeout only as a value left unset; idleMainLooper runs
     * what was posted to the main looper and the sleep paces the polling.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
