/*
 * Singleton that owns the Bluetooth adapter, LE scanning, one GATT connection, and packet writes
 * to tags. init must run first: it creates the device map, listener list, protocol builder and
 * scan settings, then starts a background loop that scans for 20 s out of every 25 s. Scan results
 * whose names start with a fixed prefix are cached by name, and connect looks devices up by that
 * name. GATT callbacks arrive off the caller's thread and are forwarded as numbered messages to a
 * Handler, which calls the ConnectStateListener or the single pending SendStateListener. The send
 * methods build hex packets with BleProtocol on a new thread and write them one by one; the tag's
 * reply completes the send.
 */
package com.norbenix.blesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norbenix.blesdk.Constants.TagType;
import com.norbenix.blesdk.exception.BleAdapterUninitializedException;
import com.norbenix.blesdk.exception.BleNotConnectedException;
import com.norbenix.blesdk.exception.BleWriteException;
import com.norbenix.blesdk.imagefilters.ImageDither;
import com.norbenix.blesdk.listeners.ConnectStateListener;
import com.norbenix.blesdk.listeners.OnScanBleListener;
import com.norbenix.blesdk.listeners.SendStateListener;
import com.norbenix.blesdk.listeners.TagBleConnectCallback;
import com.norbenix.blesdk.protocol.BleDeviceFeedback;
import com.norbenix.blesdk.protocol.BleProtocol;
import com.norbenix.blesdk.utils.StringUtils;
import com.norbenix.blesdk.utils.TagUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {

    /**
     * Milliseconds slept after each packet in writePack; public and mutable so callers can tune
     * the write speed.
     */
    public static int PACE = 20;
    /**
     * Packets are written to RX_CHAR_UUID, and replies arrive as notifications on TX_CHAR_UUID;
     * both live under this service.
     */
    public final static UUID RX_SERVICE_UUID = UUID.fromString("933d87bd-63d6-14ab-e911-f312d435317e");
    public final static UUID RX_CHAR_UUID = UUID.fromString("943d87bd-63d6-14ab-e911-f312d435317e");
    public final static UUID TX_CHAR_UUID = UUID.fromString("953d87bd-63d6-14ab-e911-f312d435317e");
    /**
     * Standard Client Characteristic Configuration descriptor, written in openNotify to turn
     * notifications on.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    private static BleManager instance;

    /**
     * Prefix a scanned device name must start with to be cached and reported.
     */
    private final String NAME_FILTER = "86";
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;

    private BluetoothLeScanner scanner;
    private ScanSettings scanSettings;
    /**
     * Keyed by advertised device name rather than address; the first device seen under a name
     * wins.
     */
    private Map<String, BluetoothDevice> deviceMap;
    private List<OnScanBleListener> onScanBleListener;
    private TagScanCallback tagScanCallback;
    /**
     * True while a scan is running; lets scanBle and stopScan ignore repeated calls.
     */
    private boolean scanning;    //扫描状态
    /**
     * The single active connection, null when none; every send method checks it before building
     * packets.
     */
    private BluetoothGatt connectGatt;  //连接
    private BleProtocol bleProtocol;


    /**
     * Set by closeConnect so the failure callback caused by our own disconnect is not reported;
     * connect resets it.
     */
    private boolean activeClose = false; //主动关闭
    /**
     * Set during a connection so the periodic loop does not start scans; cleared on connect
     * failure, on a reply, or by closeConnect.
     */
    private volatile boolean scanLock  = false; //锁住取扫描(连接成功后锁住容许扫描设备)

    /**
     * Keeps the background scan loop alive; runContinuedScan uses it to avoid starting a second
     * thread.
     */
    private volatile boolean scanState = false; //循环扫描状态


    public static BleManager getInstance() {
        if(instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Must be called before any other method, because deviceMap and the listener list stay null
     * until then. Without an adapter, it returns before creating the scanner or starting the scan
     * loop.
     */
    public void init(Context context){
        mContext = context;
        deviceMap = new HashMap<>();
        onScanBleListener = new ArrayList<>();

        final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        bleProtocol = new BleProtocol();

        if (mBluetoothAdapter == null) {
            return;
        }

        // The scan callback exists only on Lollipop and later; older versions use leScanCallback
        // instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tagScanCallback = new TagScanCallback();
            tagScanCallback.setOnScanResult(new TagScanCallback.onScanResult() {
                @Override
                public void onScanResult(BluetoothDevice device, int rs) {
                    addBluetoothDevice(device, rs);
                }
            });
        }

        scanner = mBluetoothAdapter.getBluetoothLeScanner();

        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        }

        // A delay of 0 delivers each result immediately instead of batching results.
        if (mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
            builder.setReportDelay(0);
        }

        scanSettings = builder.build();


        //启动持续扫描
        runContinuedScan();
    }

    public boolean isSupportBle(){
        return mBluetoothAdapter != null;
    }

    public boolean isBlueEnable(){
        if(mBluetoothAdapter == null){
            return false;
        }

        return mBluetoothAdapter.isEnabled();
    }

    @SuppressLint("MissingPermission")
    public void enableBluetooth(){
        mBluetoothAdapter.enable();
    }

    /**
     * Puts the listener in obj and any strings in the bundle under "DATA"; the shown callers pass
     * only a code and a listener.
     */
    private void sendCallbackMessage(int what, ConnectStateListener connectStateListener, String... str){
        Message message = new Message();
        message.what = what;
        message.obj = connectStateListener;
        if(str != null && str.length > 0){
            Bundle bundle = new Bundle();
            bundle.putStringArray("DATA", str);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * Carries the payload for codes 1004 (device feedback) and 1005 (send exception) under "DATA".
     */
    private void sendCallbackMessage(int what, Serializable serializable){
        Message message = new Message();
        message.what = what;
        if(serializable != null){
            Bundle bundle = new Bundle();
            bundle.putSerializable("DATA", serializable);
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that first called
     * getInstance; GATT and worker-thread events are handed over to that thread here.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);

            ConnectStateListener connectStateListener = null;
            if(msg.obj instanceof ConnectStateListener){
                connectStateListener = (ConnectStateListener) msg.obj;
            }

            // Code 1000 is sent on connect but has no case, so it is dropped; codes 1001 to 1003
            // go to the listener stored in obj.
            switch (msg.what) {
                case 1:
                    stopScan();
                    break;
                case 1001: //打开通知成功
                    connectStateListener.onConnectSuccess();
                    break;
                case 1002: //打开通知失败
                    connectStateListener.onOpenNotifyFail();
                    break;
                case 1003: //蓝牙连接失败
                    // A failure that follows closeConnect is an expected disconnect and is
                    // swallowed.
                    if(activeClose)return;
                    connectStateListener.onConnectFail("蓝牙链接失败！");
                    break;
                case 1004: //后台回复数据
                    BleDeviceFeedback deviceFeedback = (BleDeviceFeedback) msg.getData().getSerializable("DATA");
                    if(sendStateListener != null){
                        sendStateListener.onSendSuccessfully(deviceFeedback);
                    }
                    // The pending listener is cleared after one result, so each send is answered
                    // once and later replies with nothing pending are ignored.
                    sendStateListener = null;
                    break;
                case 1005: //数据发送失败
                    Throwable throwable = (Throwable) msg.getData().getSerializable("DATA");
                    if(sendStateListener != null){
                        sendStateListener.onSendFail(throwable);
                    }
                    sendStateListener = null;
                    break;
            }

        }
    };

    /**
     * Each cycle waits 5 s, scans for 20 s, then stops, for 25 s in total. With Bluetooth off, it
     * skips straight to the next 5 s wait. The stopScan at the end stops whatever scan is active,
     * including one a caller started.
     */
    private Runnable scanTask = () -> {
        while (scanState){
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(!isBlueEnable()){
                Log.e("ETAG", "蓝牙未开启--------》");
                continue;
            }

            scanBle(null);

            //持续20秒
            try {
                Thread.sleep(20 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stopScan();
        }
    };

    /**
     * The loop thread exits only after it finishes its current cycle, which can take up to 25 s.
     */
    public void stopContinuedScan(){
        scanState = false;
    }

    public void runContinuedScan(){
        if(scanState)return;
        scanState = true;
        new Thread(scanTask).start();
    }

    /**
     * Does nothing while locked by a connection, while already scanning, or before an adapter
     * exists. A non-empty mac restricts the scan to that address; otherwise all devices are
     * reported.
     */
    @SuppressLint("MissingPermission")
    public synchronized void scanBle(String mac) {
        if(scanLock)return;    //扫描锁住
        if(scanning)return;     //已经在扫描
        if(mBluetoothAdapter == null)return;
        //android 5.0
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fetched again here, since init gets null while Bluetooth is off.
            if(scanner == null) scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if(scanner == null) return;
            scanning = true;
            if (!TextUtils.isEmpty(mac)){
                List<ScanFilter> filters = new ArrayList<>();
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setDeviceAddress(mac)
                        .build();
                filters.add(scanFilter);// 可以是多个
                scanner.startScan(filters, scanSettings, tagScanCallback);
            }else{
                scanner.startScan(null, scanSettings, tagScanCallback);
            }
        } else {
            scanning = true;
            mBluetoothAdapter.startLeScan(leScanCallback);
        }

    }

    /**
     * Does nothing when no scan is running; the flag is cleared before the platform stop call.
     */
    @SuppressLint("MissingPermission")
    public synchronized void stopScan() {
        if(!scanning)return;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(scanner == null)return;
            scanning = false;
            scanner.stopScan(tagScanCallback);
        } else {
            scanning = false;
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Devices with no name, or a name lacking the prefix, are ignored. A name already in the map
     * is skipped, so listeners hear about each name once until init rebuilds the map. Runs on the
     * scan callback thread.
     */
    @SuppressLint("MissingPermission")
    private void addBluetoothDevice(BluetoothDevice device, int rs){
        String name = device.getName();
        if(name == null || !name.startsWith(NAME_FILTER)){
            return;
        }

        if(deviceMap.containsKey(name)){
            return;
        }
        deviceMap.put(name, device);

        for(OnScanBleListener l : onScanBleListener){
            l.onAddBluetoothDevice(device, rs);
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = (device, i, bytes) -> {
        addBluetoothDevice(device, i);
    };

    /**
     * imei is the advertised name used as the deviceMap key, so the tag must have been scanned
     * first; otherwise onConnectFail runs immediately on the caller's thread. Scanning is stopped
     * and locked before connecting without autoConnect.
     */
    @SuppressLint("MissingPermission")
    public void connect(String imei, ConnectStateListener connectStateListener){
        if(TextUtils.isEmpty(imei)){
            throw new IllegalArgumentException("imei地址错误,请检查参数是否正确：" + imei);
        }

        if(mBluetoothAdapter == null){
            throw new BleAdapterUninitializedException();
        }
        // Cleared so a failure from this new attempt is reported, even if the previous connection
        // was closed on purpose.
        activeClose = false; //重置

        stopScan();     //关闭扫描

        BluetoothDevice deviceInfo = getDeviceByName(imei);

        if (deviceInfo == null){
            connectStateListener.onConnectFail("无法找到标签！");
            return;
        }

        // A device object is fetched afresh from the cached device's address before connecting.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(
                deviceInfo.getAddress());

        if (device == null){
            connectStateListener.onConnectFail("无法找到标签！");
            return;
        }

        scanLock = true;

        // A retry or a second connect releases the earlier client first.
        if(connectGatt != null) connectGatt.close();

        // From Marshmallow on, LE transport is forced; both branches otherwise use the same
        // callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            connectGatt = device.connectGatt(mContext, false, new TagBleConnectCallback(TX_CHAR_UUID) {
                @Override
                protected void onConnectSuccess(BluetoothGatt gatt) {

                    sendCallbackMessage(1000, connectStateListener);

                    // openNotify runs on the GATT callback thread and blocks it for 300 ms.
                    boolean result = openNotify(gatt);

                    //通知
                    if(result){
                        sendCallbackMessage(1001, connectStateListener);
                    }else{
                        sendCallbackMessage(1002, connectStateListener);
                    }
                }

                @Override
                protected void onConnectFail() {
                    scanLock = false;
                    sendCallbackMessage(1003, connectStateListener);
                }

                @Override
                protected void onReceiveMessage(BluetoothGatt gatt, BleDeviceFeedback deviceFeedback){
                    // A reply from the tag unlocks scanning and is delivered to the pending send
                    // listener as code 1004.
                    scanLock = false;
                    sendCallbackMessage(1004, deviceFeedback);
                }
            }, BluetoothDevice.TRANSPORT_LE);
        else
            connectGatt = device.connectGatt(mContext, false, new TagBleConnectCallback(TX_CHAR_UUID) {
                @Override
                protected void onConnectSuccess(BluetoothGatt gatt) {

                    sendCallbackMessage(1000, connectStateListener);

                    boolean result = openNotify(gatt);

                    //通知
                    if(result){
                        sendCallbackMessage(1001, connectStateListener);
                    }else{
                        sendCallbackMessage(1002, connectStateListener);
                    }
                }

                @Override
                protected void onConnectFail() {
                    scanLock = false;
                    sendCallbackMessage(1003, connectStateListener);
                }

                @Override
                protected void onReceiveMessage(BluetoothGatt gatt, BleDeviceFeedback deviceFeedback){
                    scanLock = false;
                    sendCallbackMessage(1004, deviceFeedback);
                }
            });
    }

    /**
     * Enables notifications locally, then writes the CCCD to the tag. Only the writeDescriptor
     * result is returned; the two earlier results are just logged. The 300 ms sleep gives the
     * descriptor write time before success is reported.
     */
    @SuppressLint("MissingPermission")
    private boolean openNotify(BluetoothGatt gatt){
        //打开发送通道
        BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            return false;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            return false;
        }
        boolean result = gatt.setCharacteristicNotification(TxChar, true);
        Log.e("ETAG", "打开通知状态1："+result);

        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        result = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Log.e("ETAG", "打开通知状态2："+result);


        result = gatt.writeDescriptor(descriptor);
        Log.e("ETAG", "打开通知状态3："+result);

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Returns null for any name no scan has cached.
     */
    public BluetoothDevice getDeviceByName(String name){
        if(!deviceMap.containsKey(name)){
            //无连接设备返回null
            return null;
        }

        return deviceMap.get(name);
    }

    /**
     * 写图像包
     */
    public void writeBitmap(Bitmap bitmap, SendStateListener sendFeedbackListener){
        writeBitmap(bitmap, null,sendFeedbackListener);
    }

    public void writeDitherBitmap(Bitmap bitmap, SendStateListener sendFeedbackListener){
        // Uses the dithering path with the black, white and red palette.
        writeBitmap(bitmap, new ImageDither(true, TagColor.Black_White_Red),sendFeedbackListener);
    }

    private SendStateListener sendStateListener;
    /**
     * A null listener throws. Other precondition failures call onSendFail synchronously on the
     * caller's thread, not through the Handler. On success, the listener is stored and answered
     * later by the tag's reply (1004), or by 1005 if building or writing the packets throws.
     */
    public void writeBitmap(Bitmap bitmap, ImageDither imageDither, SendStateListener sendStateListener){
        if(sendStateListener == null){
            throw new NullPointerException("sendStateListener is null");
        } 
        
        if(bitmap == null){
            sendStateListener.onSendFail(new NullPointerException("bitmap is null"));
            return;
        }

        if(mBluetoothAdapter == null){
            sendStateListener.onSendFail(new BleAdapterUninitializedException());
            return;
        }

        if(connectGatt == null) {
            sendStateListener.onSendFail(new BleNotConnectedException());
            return;
        }

        this.sendStateListener = sendStateListener;

        String mac = connectGatt.getDevice().getAddress();
        TagType tagType = TagType.ETR420R;

        if(tagType == TagType.UNKNOWN){
            sendStateListener.onSendFail(new IllegalArgumentException(String.format("无法识别的标签类型：%s", mac)));
        }

        //生成多个包
        new Thread(() -> {
            try {
                List<String> hexArray = bleProtocol.getData(tagType, mac, bitmap, imageDither);
                writePack(hexArray);
            } catch (Exception ex) {
                sendCallbackMessage(1005, ex);
            }
        }).start();
        
    }

    /**
     * 远程唤醒
     */
    void remoteControl(SendStateListener sendStateListener){

        // Used by AwakenTask; it sends the wake packets that getAwakenData builds for the
        // connected address, with the same preconditions and result path as writeBitmap.
        if(sendStateListener == null){
            throw new NullPointerException("sendStateListener is null");
        }

        if(mBluetoothAdapter == null){
            sendStateListener.onSendFail(new BleAdapterUninitializedException());
            return;
        }

        if(connectGatt == null) {
            sendStateListener.onSendFail(new BleNotConnectedException());
            return;
        }

        this.sendStateListener = sendStateListener;

        String mac = connectGatt.getDevice().getAddress();

        new Thread(() -> {
            try {
                List<String> hexArray = bleProtocol.getAwakenData(mac);
                writePack(hexArray);
            } catch (Exception ex) {
                sendCallbackMessage(1005, ex);
            }
        }).start();
    }

    /**
     * 远程配置服务器
     */
    void config(String serverIp, int port, SendStateListener sendStateListener){
        // Sends packets built from the server address and port; an empty serverIp fails before the
        // connection is checked.
        if(sendStateListener == null){
            throw new NullPointerException("sendStateListener is null");
        }

        if(TextUtils.isEmpty(serverIp)){
            sendStateListener.onSendFail(new NullPointerException("serverIp is null"));
            return;
        }

        if(mBluetoothAdapter == null){
            sendStateListener.onSendFail(new BleAdapterUninitializedException());
            return;
        }

        if(connectGatt == null) {
            sendStateListener.onSendFail(new BleNotConnectedException());
            return;
        }

        this.sendStateListener = sendStateListener;

        String mac = connectGatt.getDevice().getAddress();

        new Thread(() -> {
            try {
                List<String> hexArray = bleProtocol.configData(mac, serverIp, port);
                writePack(hexArray);
            } catch (Exception ex) {
                sendCallbackMessage(1005, ex);
            }
        }).start();

    }

    /**
     * Runs on a worker thread. A write failure throws BleWriteException numbered from 1, and the
     * caller's catch turns it into code 1005. For example, 12 packets with PACE 20 sleep 1000 + 12
     * × 20 + 3 × 3 = 1249 ms, since the extra 3 ms applies at i = 0, 5 and 10.
     */
    private void writePack(List<String> hexArray){

        /**
         * 仅仅sleep线程 （java.lang中提供的Thread的sleep() 方法） 只能让发生阻塞的线程在阻塞时间过去之后再变成运行状态
         * ，而不能保证该线程一旦变成运行状态就得以持续运行
         */
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        if(debug) {
            Log.d("DATA_BLE", hexArray.toString());
        }


        for(int i = 0; i < hexArray.size(); i++) {
            byte[] buffer = StringUtils.hexStringToBytes(hexArray.get(i));
            // False when disconnected, when the service or characteristic is missing, or when the
            // platform rejects the write; the remaining packets are then abandoned.
            boolean result = writeData(buffer);
            if (!result) {
                throw new BleWriteException(String.format("数据包【%d】写入失败", i + 1));
            }
            
            try {
                Thread.sleep(PACE);
            } catch (InterruptedException e) {

            }

            // Adds 3 ms after packets 1, 6, 11 and so on, on top of PACE.
            if(i % 5 == 0){
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private boolean writeData(byte[] buffer){

        if(connectGatt == null)return false;
        BluetoothGattService RxService = connectGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
        if (RxChar == null) {
            return false;
        }

        RxChar.setValue(buffer);

        // Only whether the write was queued is returned; completion is not awaited, so the sleeps
        // in writePack do the pacing.
        return connectGatt.writeCharacteristic(RxChar);
    }


    /**
     * Resets the lock and the pending listener, and sets activeClose so the disconnect is not
     * reported as a failure. With no connection, it returns once those flags are reset.
     */
    @SuppressLint({"MissingPermission", "HandlerLeak"})
    public void closeConnect(){
        scanLock = false;
        sendStateListener = null;
        activeClose = true; //主动关闭
        if(connectGatt == null)return;
        connectGatt.close();
        connectGatt.disconnect();
        connectGatt = null;
    }

    public void addOnScanBleListener(OnScanBleListener onScanBleListener){
        // Listeners are called from addBluetoothDevice on the scan callback thread.
        this.onScanBleListener.add(onScanBleListener);
    }

    public void removeOnScanBleListener(OnScanBleListener onScanBleListener){
        this.onScanBleListener.remove(onScanBleListener);
    }

    /**
     * When true, writePack logs every packet's hex string before sending.
     */
    private boolean debug = false;
    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    /**
     * deviceMap is keyed by device name, so the argument must match a stored name; an unknown key
     * gives UNKNOWN.
     */
    public TagType getTagType(String imei){
        if(!deviceMap.containsKey(imei)){
            return TagType.UNKNOWN;
        }

        BluetoothDevice device = deviceMap.get(imei);

        return TagUtils.getTagNameByTagType(device.getName());
    }
}
