/*
 * A singleton that drives Bluetooth LE scanning, connecting, MTU changes, writes and notifications
 * through BleManager, and passes the results to an EventSink. Library callbacks wrap each result
 * in a Message with a numeric what code and post it to handler, which turns the code into a named
 * event for the sink. Scan hits are filtered and typed by getDeviceType, which reads the
 * advertised service UUID. That type picks the service UUID used by sendData and enableNotify.
 * init must set the sink before any event is posted, because handler and sendDeviceList call it
 * directly. scanFlag counts scans so that only the newest scan reports its end.
 */
package controller;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.HexUtils;

import event.EventSink;

import manager.BleManager;

import callback.ConnectCallback;
import callback.MtuChangeCallback;
import callback.NotifyCallback;
import callback.ScanListener;
import callback.WriteCallback;

import data.BleDevice;
import data.BleState;

import exception.BleException;

import scan.BleScanRule;


public class BleController {

    static private final int[] magicBytes = new int[]{2,1,6,13,0xFF,0xBD,0xFE,0x5C,0xA9,0x6B};
    final private String tag="jdoe";

    /**
     * Set only by the first init call that passes a non-null application; later calls leave it
     * unchanged.
     */
    private Application application;

    private boolean enabled = true;

    private EventSink eventSink;

    private int scanStep=0;
    private int connectStep=0;

    /**
     * Set true in onStartConnect and false again on failure, success or disconnect.
     */
    private boolean connecting=false;

    /**
     * Devices accepted during the current scan, one per MAC. The list is cleared at the start of
     * each scan that begins, and it feeds both sendDeviceList and the auto-connect in connectMode
     * 1.
     */
    private List<BleDevice> scanResults=new ArrayList<>();

    private List<String> macList=new ArrayList<>();

    private boolean autoScan = true;

    private HashMap<String,List<String>> deviceInfoCache=new HashMap<String,List<String>>();

    /**
     * A null name becomes "" here. A missing scan record gives an empty ble_scanRecord and type 0.
     */
    public HashMap<String,Object> buildDeviceMap(BleDevice bleDevice)
    {
        HashMap<String, Object> map = new HashMap<>();
        String str=HexUtils.toCompactHex(bleDevice.getScanRecord());
        if(str==null)str="";
        map.put("ble_name",bleDevice.getName()==null?"":bleDevice.getName());
        map.put("ble_address", bleDevice.getMac());
        map.put("ble_scanRecord",str);
        map.put("ble_rssi",bleDevice.getRssi());
        map.put("type",getDeviceType(bleDevice.getScanRecord()));
        return map;
    }

    private static BleController instance = null;

    /**
     * Creates the single instance lazily under a class lock. The second null check stops two
     * racing first callers from each building one.
     */
    public static BleController getInstance()
    {
        if(instance==null)
        {
            synchronized (BleController.class)
            {
                if(instance==null)
                {
                    instance = new BleController();
                    return instance;
                }
            }
        }
        return  instance;
    }

    /**
     * Sends the whole current list each time, not just the device that was newly added.
     */
    public void sendDeviceList()
    {
        ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
        for(BleDevice d : scanResults)
        {
            list.add(buildDeviceMap(d));
        }
        eventSink.sendEvent("deviceList",list);
    }
    /**
     * With 1, every accepted scan hit triggers connect to the first device in scanResults.
     */
    int connectMode = 0;


    /**
     * Handler() binds to the Looper of the thread that constructs BleController. Messages posted
     * from library callback threads are therefore handled on that thread, which must have a
     * Looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 23:
                    eventSink.sendEvent("notifyFailure",msg.obj);
                    break;
                // These codes are sent as a bare number. In this class 12 means the manager was
                // not ready to scan, 17 means scan started, 18 means scan finished and 21 means
                // the MTU change failed.
                case 7:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                    eventSink.sendEvent("statusCode", msg.what);
                    break;
                case 1:
                    eventSink.sendEvent("connectState", msg.obj);
                    break;
                case 4:
                    eventSink.sendEvent("writeState", msg.obj);
                    break;
                case 6:
                    eventSink.sendEvent("receivedValue", msg.obj);
                    break;
                // arg1 carries the MTU that was requested and arg2 the value the library reported
                // back.
                case 20:
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("setValue",msg.arg1);
                    map.put("mtuValue",msg.arg2);
                    map.put("deviceMac",msg.obj);
                    eventSink.sendEvent("setMTUSuccess", map);
                    break;
                case 22:
                    eventSink.sendEvent("notifySuccess", msg.obj);
                    break;
            }
        }
    };

    public void init(Application application,EventSink sink)
    {
        if (this.application==null && application!=null)
        {
            this.application = application;
        }
        // The sink is replaced on every call, unlike application.
        this.eventSink = sink;

    }

    /**
     * Returns 0 for an unknown MAC or for hex that parses to nothing, and 1 once the write is
     * handed to BleManager. The outcome arrives later as a writeState event. For example, "0A1B"
     * is written as bytes {0x0A, 0x1B}.
     */
    public int sendData(String sendBytes,String deviceMac,int type)
    {
        BleDevice bleDevice = findDevice(deviceMac);
        if(bleDevice==null)return 0;
        byte[] bytes = HexUtils.hexToBytes(sendBytes);
        if (bytes == null || bytes.length == 0)
        {
            return 0;
        }
        // Type 2 matches getDeviceType's 0xFF00 devices. Any other value uses the 0xFF01 service,
        // and characteristic FF02 is used either way.
        String serviceUUIDStr = (type==2)?"0000FF00-0000-1000-8000-00805f9b34fb":"0000FF01-0000-1000-8000-00805f9b34fb";
        sending = true;
        Log.e(tag, "do send bytes:"+sendBytes);
        BleManager.getInstance().writeData(bleDevice,serviceUUIDStr,"0000FF02-0000-1000-8000-00805f9b34fb",
                bytes, false,new WriteCallback(){

            @Override
            public void onWriteFailure(BleException exception) {
                Log.e(tag,"Write Failure");
                sending = false;
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceMac",deviceMac);
                map.put("sendBytes",sendBytes);
                map.put("result",0);
                // The map carries result 0 plus the library's error code, under the writeState
                // event.
                map.put("errorCode",exception.getCode());
                Message msg = new Message();
                msg.what = 4;
                msg.obj = map;
                handler.sendMessage(msg);
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.e(tag,"send success");
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceMac",deviceMac);
                map.put("sendBytes",sendBytes);
                // The map carries result 1. current and total are passed through exactly as the
                // write callback supplies them.
                map.put("result",1);
                map.put("current",current);
                map.put("total",total);
                Message msg = new Message();
                msg.what = 4;
                msg.obj = map;
                handler.sendMessage(msg);
            }
        });
        return 1;
    }
    /**
     * Set true before each write and cleared in onWriteFailure.
     */
    private boolean sending = false;




    /**
     * Searches every device BleManager lists and keeps the last one whose MAC matches. It returns
     * null when none match.
     */
    BleDevice findDevice(String mac)
    {
        BleDevice dev = null;
        for(BleDevice d:BleManager.getInstance().getAllDevices())
        {
            if(d!=null && d.getMac().equals(mac))
            {
                dev = d;
            }
        }
        return dev;
    }

    // Looks for a 16-bit service UUID record: 0xFF01 gives type 1, 0xFF00 gives type 2
    private int getDeviceType(byte[] scanRecord)
    {
        if(scanRecord == null)return 0;
        int len = 0;
        // Walks the advertising structures; each begins with a length byte that covers its type
        // byte and data, so the next structure starts at i + 1 + len. Type 3 is the complete list
        // of 16-bit service UUIDs, stored little-endian, and only its first UUID is read. For
        // example, bytes 03 03 01 FF give 1 and 03 03 00 FF give 2. A zero length ends the walk.
        // The bound length - 3 keeps i + 3 inside the array.
        for (int i = 0; i < scanRecord.length - 3; i += 1 + len) {
            len = scanRecord[i] & 0xFF;
            if (len == 0) break;
            if ((scanRecord[i + 1] & 0xFF) == 3
                    && (scanRecord[i + 3] & 0xFF) == 0xFF) {
                if((scanRecord[i + 2] & 0xFF) == 1)return 1;
                if((scanRecord[i + 2] & 0xFF) == 0)return 2;
            }
        }
        return 0;
    }

    /**
     * Returns 0 and posts code 12 when the manager is not ready; otherwise it returns 1.
     */
    public int startScan(final int timeOut,int connectMod) {
        // Raising the counter before scanning makes any still-running older scan's finish callback
        // fail the startRound check.
        scanFlag++;
        int timeout = timeOut;
        // Any timeout below 10000 is replaced with 20000, so 5000 becomes 20000 while 15000 is
        // kept.
        if (timeout < 10000) timeout = 20000;
        this.connectMode = connectMod;
        BleScanRule scanRule = new BleScanRule.BleScanRuleBuilder()
                .setScanTimeOut(timeout)
                .build();
        BleManager.getInstance().setScanRule(scanRule);

        if (BleManager.getInstance().getState() == BleState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        // cancelScan runs again even when the state was not scanning.
        BleManager.getInstance().cancelScan();
        if (BleManager.getInstance().isReady()) {
            scanResults.clear();
            connectMode = connectMod;
            BleManager.getInstance().scan(new ScanListener() {
                int startRound=0;
                @Override
                public void onLeScan(BleDevice bleDevice) {
                    // Devices without a MAC or scan record, or whose record gives type 0, are
                    // ignored.
                    if (bleDevice == null || bleDevice.getMac() == null || bleDevice.getScanRecord() == null) return;
                    if(getDeviceType(bleDevice.getScanRecord()) <= 0)return;
                    boolean existFlag = false;
                    // Duplicates are matched by MAC, so repeated advertisements neither add
                    // entries nor resend the list.
                    for (BleDevice dev : scanResults) {
                        if (dev.getMac().equals(bleDevice.getMac())) {
                            existFlag = true;
                        }
                    }
                    if (!existFlag) {
                        scanResults.add(bleDevice);
                        sendDeviceList();
                    }
                    if(connectMode==1){
                        // This runs on every accepted hit, repeats included. connect cancels an
                        // active scan and returns early when the MAC is already connected.
                        if(scanResults.size()>0)connect(scanResults.get(0).getMac());
                    }
                }

                @Override
                public void onScanStarted(boolean success) {
                    Log.d(tag, "Scan Start");
                    Message msg = new Message();
                    msg.what = 17;
                    handler.sendMessage(msg);
                    // Records which startScan this listener belongs to, for the comparison in
                    // onScanFinished.
                    startRound = scanFlag;
                }

                @Override
                public void onScanning(BleDevice bleDevice) {
                    super.onScanning(bleDevice);
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    Log.d(tag, "Scan Finished: "+startRound+"  scanFlag:"+scanFlag);
                    // only report the end of the most recent scan
                    if (scanFlag == startRound) {
                        Message msg = new Message();
                        msg.what = 18;
                        handler.sendMessage(msg);
                    }
                }
            });
        } else {
            Message msg = new Message();
            msg.what = 12;
            handler.sendMessage(msg);
            return 0;
        }
        return 1;
    }

    public int stopScan()
    {
        BleManager.getInstance().cancelScan();
        return 1;
    }

    public int disconnectAll()
    {
        BleManager.getInstance().disconnectAllDevice();
        return 1;
    }

    @SuppressLint("MissingPermission")
    public int disconnect(String mac)
    {
        BleDevice bleDevice = null;
        if (BleManager.getInstance().getAllDevices() != null) {
            for (BleDevice d : BleManager.getInstance().getAllDevices()) {
                if (d.getMac().equals(mac)) {
                    bleDevice = d;
                    break;
                }
            }
        }
        if (bleDevice != null) {
            BleManager.getInstance().disconnect(bleDevice);
            return 1;
        }
        return 0;
    }

    /**
     * Returns 0 for an unknown MAC. Otherwise the result is posted later as code 20 (requested and
     * reported MTU plus MAC) or code 21 (MAC only).
     */
    public int setMtu(final String mac,final int mtu)
    {
        BleDevice bleDevice = findDevice(mac);
        if(bleDevice==null)return 0;
        BleManager.getInstance().setMtu(bleDevice,mtu, new MtuChangeCallback() {
            @Override
            public void onSetMtuFailure(BleException exception) {
                Message msg = new Message();
                msg.what = 21;
                msg.obj = mac;
                handler.sendMessage(msg);
            }

            @Override
            public void onMtuChanged(int mtuValue) {
                Message msg = new Message();
                msg.what = 20;
                msg.arg1 = mtu;
                msg.arg2 = mtuValue;
                msg.obj = mac;
                handler.sendMessage(msg);
            }
        });
        return 1;
    }

    /**
     * Return codes: 0 means an empty MAC or no GATT returned, 2 means already connected, and 1
     * means a connection attempt started. Progress is reported as connectState events: 1 started,
     * 2 failed, 100 connected and 101 disconnected.
     */
    public int connect(String mac)
    {
        if (mac.isEmpty())
            return 0;
        // Any running scan is stopped before connecting.
        if (BleManager.getInstance().getState() == BleState.STATE_SCANNING) {
            BleManager.getInstance().cancelScan();
        }
        if (BleManager.getInstance().isConnected(mac)) {
            return 2;
        }
        BluetoothGatt gatt = BleManager.getInstance().connect(mac, new ConnectCallback() {
            @Override
            public void onStartConnect() {
                connecting = true;
                Message msg = new Message();
                msg.what = 1;
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceMac",mac);
                map.put("connectState",1);
                msg.obj = map;
                handler.sendMessage(msg);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                connecting=false;
                Message msg = new Message();
                msg.what = 1;
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceMac",bleDevice.getMac());
                map.put("connectState",2);
                msg.obj = map;
                handler.sendMessage(msg);
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                connecting = false;
                int devType=0;
                // The type comes from the discovered services rather than the scan record.
                // UUID.toString is lowercase, so "ff01" gives 1 and "ff00" gives 2, and a later
                // matching service overrides an earlier one.
                for(int i=0;i<gatt.getServices().size();i++){
                    BluetoothGattService bluetoothGattService = gatt.getServices().get(i);
                    Log.e(tag, "services:" + bluetoothGattService.getUuid().toString());
                    if(bluetoothGattService.getUuid().toString().contains("ff01"))devType=1;
                    else if(bluetoothGattService.getUuid().toString().contains("ff00"))devType=2;
                }
                Message msg = new Message();
                msg.what = 1;
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceMac",bleDevice.getMac());
                map.put("connectState",100);
                map.put("type",devType);
                String str=HexUtils.toCompactHex(bleDevice.getScanRecord());
                if(str==null)str="";
                // Unlike buildDeviceMap, a null name is put here as null, not "".
                map.put("ble_name",bleDevice.getName());
                map.put("ble_address", bleDevice.getMac());
                map.put("ble_scanRecord",str);
                map.put("ble_rssi",bleDevice.getRssi());
                msg.obj = map;
                handler.sendMessage(msg);
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                connecting = false;
                Message msg = new Message();
                msg.what = 1;
                HashMap<String, Object> map = new HashMap<>();
                map.put("deviceMac",device.getMac());
                map.put("connectState",101);
                msg.obj = map;
                handler.sendMessage(msg);
                // The GATT is closed only while BleManager still tracks the device and holds a
                // GATT for it.
                if (BleManager.getInstance().findBleDevice(device) != null && BleManager.getInstance().findBleDevice(device).getBluetoothGatt() != null){
                    BleManager.getInstance().findBleDevice(device).getBluetoothGatt().close();
                }
            }

        });
        // A null GATT from BleManager.connect is reported as 0, even though the callbacks may
        // already have run.
        if (gatt == null) {
            return 0;
        }

        return 1;
    }

    /**
     * Returns 0 for an unknown MAC or a device whose scan record gives type 0. Type 2 listens on
     * the FF00 service and type 1 on FF01, both on characteristic FF03.
     */
    public int enableNotify(String mac) {
        BleDevice bleDevice = findDevice(mac);
        if(bleDevice==null)return 0;
        int devType = getDeviceType(bleDevice.getScanRecord());
        String notifyServiceUUID;
        if(devType==2)
        {
            notifyServiceUUID = "0000FF00-0000-1000-8000-00805f9b34fb";
        }else if (devType==0)
        {
            return 0;
        }else{
            notifyServiceUUID = "0000FF01-0000-1000-8000-00805f9b34fb";
        }
        BleManager.getInstance().startNotify(bleDevice, notifyServiceUUID,
                "0000FF03-0000-1000-8000-00805f9b34fb", new NotifyCallback()
                {
                    @Override
                    public void onNotifyFailure(BleException exception)
                    {
                        Log.e(tag, "Notify Failure");
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("deviceMac",bleDevice.getMac());
                        map.put("errorCode",exception.getCode());
                        map.put("error",exception.getDescription());
                        Message msg = new Message();
                        msg.what = 23;
                        msg.obj = map;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onNotifySuccess()
                    {
                        Log.e(tag, "Notify Success");
                        Message msg = new Message();
                        msg.what = 22;
                        msg.obj = bleDevice.getMac();
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] receivedValue)
                    {
                        Log.e(tag, "Characteristic Changed:" + HexUtils.toLowerHex(receivedValue));
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("deviceMac",bleDevice.getMac());
                        // Incoming bytes are sent as compact lowercase hex under code 6; an empty
                        // array gives null here.
                        map.put("bytes",HexUtils.toCompactHex(receivedValue));
                        Message msg = new Message();
                        msg.what = 6;
                        msg.obj = map;
                        handler.sendMessage(msg);
                    }
                });
        return 1;
    }

    /**
     * Incremented by each startScan and read by the listener to ignore finish callbacks from older
     * scans.
     */
    private int scanFlag =0;


}
