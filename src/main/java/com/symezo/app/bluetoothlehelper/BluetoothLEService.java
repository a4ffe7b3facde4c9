/*
 * Runs an Android service that owns the Bluetooth LE adapter, starts and stops LE scans, and keeps
 * one Peripheral per device address. connect opens a GATT connection using one shared callback.
 * Every GATT event is sent back to its Peripheral by looking up the device address in
 * mPeripheralList, then passed on to that Peripheral's callback. init must succeed, through onBind
 * or onStartCommand, before scanning or connecting does anything. Each Peripheral carries a state
 * code: 0 connected, 1 connecting, 2 disconnected.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothLEService extends Service {
    /**
     * Returned from onBind so that clients in the same process can call the service's methods
     * directly through getService.
     */
    public class LocalBinder extends Binder{
        public BluetoothLEService getService(){
            return BluetoothLEService.this;
        }
    }
    private final static String TAG = BluetoothLEService.class.getSimpleName();
    private boolean mInited;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * A gatt is added when it connects and removed when it disconnects; searched by
     * findGattWithAddress and isConnectedToAddress; closeGatt removes entries from it too.
     */
    private List<BluetoothGatt> mConnectedGattList = new CopyOnWriteArrayList<BluetoothGatt>();
    /**
     * Created with the service, so it posts to the looper of the thread that built the service,
     * which is the main thread for an Android service; runnables posted here run off the GATT
     * callback thread.
     */
    private Handler mHandler = new Handler();
    private BluetoothManager mBluetoothManager;
    /**
     * When filled through connect, it holds at most one Peripheral per address, because connect
     * reuses the existing entry for a known address; nothing here ever removes entries.
     */
    private List<Peripheral> mPeripheralList = new CopyOnWriteArrayList<Peripheral>();

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange status: "+status+" newState: "+newState);
            // The lookup relies on the device having been registered by connect; a failure, or any
            // status other than success, 8, 19 and 133, ends the attempt: the gatt is closed.
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (status==BluetoothGatt.GATT_FAILURE){
                Log.e(TAG, "连接失败");
                peripheral.setState(Peripheral.STATE_DISCONNECTED);
                gatt.close();
            }else if (status==BluetoothGatt.GATT_SUCCESS||
                    status==8||
                    status==19){
                // Both runnables go to the same handler in order, so onConnected runs before
                // discoverServices is called.
                if (newState==BluetoothGatt.STATE_CONNECTED){
                    peripheral.setState(Peripheral.STATE_CONNECTED);
                    mConnectedGattList.add(gatt);
                    if (peripheral.getCallback()!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                peripheral.getCallback().onConnected(peripheral);
                            }
                        });
                    }
                    try {
                        // Blocks the GATT callback thread for 500 ms before service discovery is
                        // queued.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    });
                }else{
                    peripheral.setState(Peripheral.STATE_DISCONNECTED);
                    mConnectedGattList.remove(gatt);
                    if (peripheral.getCallback()!=null){
                        Log.d(TAG, "onDisconnected perpheral");
                        // Unlike onConnected, this callback runs directly on the GATT callback
                        // thread. The gatt is closed afterwards, so reconnecting needs a fresh
                        // gatt from connect.
                        peripheral.getCallback().onDisconnected(peripheral);
                    }
                    gatt.close();
                }
            }else if (status==133){
                //未知状态，试着重连
                Log.d(TAG, "status = 133, unknown state, try to reconnect");
                // The failed gatt is closed before the Peripheral asks for a new connection.
                gatt.close();
                peripheral.connect();
            }else{
                peripheral.setState(Peripheral.STATE_DISCONNECTED);
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral!=null&&peripheral.getCallback()!=null){
                // The discovered flag is set only when a callback is registered.
                peripheral.setServiceDiscovered(true);
                peripheral.getCallback().onServicesDiscovered(peripheral, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral!=null&&peripheral.getCallback()!=null){
                peripheral.getCallback().onCharacteristicRead(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral!=null&&peripheral.getCallback()!=null){
                peripheral.getCallback().onCharacteristicWrite(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral!=null&&peripheral.getCallback()!=null){
                peripheral.getCallback().onCharacteristicChanged(peripheral, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral!=null&&peripheral.getCallback()!=null){
                peripheral.getCallback().onReadRemoteRssi(peripheral, rssi,status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral!=null&&peripheral.getCallback()!=null){
                peripheral.getCallback().onDescriptorWrite(peripheral, descriptor, status);
            }
        }
    };

    public LocalBinder mLocalBinder = new LocalBinder();
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // A failed init leaves mInited false, so the next bind or start command tries again.
        if (!mInited){
            mInited = init();
        }
        return mLocalBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mInited){
            mInited = init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAllPeripheral();
    }

    /**
     * Returns false when the system has no BluetoothManager or no adapter. A manager found on an
     * earlier try is kept, and only the adapter is looked up again.
     */
    private boolean init(){
        boolean ret = true;
        if (mBluetoothManager ==null){
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager ==null){
                Log.e(TAG, "Unable to initialize BluetoothManger");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter ==null){
            Log.e(TAG, "Unable to obtain a BluetoothAdapter");
            ret = false;
        }
        return ret;
    }

    public boolean startScan(final BluetoothAdapter.LeScanCallback callback){
        // Returns false without scanning until init has succeeded.
        if (mInited)
            return mBluetoothAdapter.startLeScan(callback);
        else
            return false;
    }

    public void stopScan(BluetoothAdapter.LeScanCallback callback){
        if (mInited){
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    public boolean isConnectedToAddress(String address){
        BluetoothGatt gatt = findGattWithAddress(address);
        return gatt != null;
    }

    /**
     * Returns the first gatt whose device address equals the given string, or null when none
     * matches.
     */
    public BluetoothGatt findGattWithAddress(String address){
        BluetoothGatt gatt=null;
        for (BluetoothGatt g : mConnectedGattList){
            if (g.getDevice().getAddress().equals(address)){
                gatt = g;
                break;
            }
        }
        return gatt;
    }

    /**
     * Removes the gatt from the list before disconnecting and releasing it; a null gatt is
     * ignored.
     */
    public void closeGatt(BluetoothGatt gatt){
        if (gatt!=null){
            mConnectedGattList.remove(gatt);
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Returns null when the service is not initialised. Example: a second call for a connected
     * address finds its Peripheral in state 0 and closes it. It then opens a fresh gatt with
     * autoConnect false and swaps it in, keeping the same Peripheral object and callback.
     */
    public Peripheral connect(String address){
        Peripheral peripheral = null;
        if (mInited){
            peripheral = findPeripheralWithAddress(address);
            // close a peripheral that is still connected before reconnecting
            if (peripheral!=null&&peripheral.getState() == Peripheral.STATE_CONNECTED)
                peripheral.close();
            // and release the gatt of one that is still connecting
            if (peripheral!=null&&peripheral.getState() == Peripheral.STATE_CONNECTING)
                closeGatt(peripheral.getBluetoothGatt());
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // Every connection shares mBluetoothGattCallback, which is why the callbacks above
            // must find the Peripheral by the device address.
            BluetoothGatt gatt = device.connectGatt(this, false, mBluetoothGattCallback);
            if (peripheral==null){
                peripheral = new Peripheral(gatt, this);
                peripheral.setAddress(address);
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
                mPeripheralList.add(peripheral);
            } else {
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setBluetoothGatt(gatt);
                peripheral.setAddress(address);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
            }
        }
        return peripheral;
    }

    //断开所有已连接的设备
    public void disconnectAllPeripheral(){
        for (Peripheral peripheral : mPeripheralList){
            if (peripheral.getState()==Peripheral.STATE_CONNECTED)
                peripheral.disconnect();
        }
    }

    /**
     * Closes every Peripheral whatever its state; onDestroy also runs this.
     */
    public void closeAllPeripheral(){
        for (Peripheral peripheral : mPeripheralList){
            peripheral.close();
        }
    }

    /**
     * Compares addresses exactly, case included, and logs each address it checks.
     */
    public Peripheral findPeripheralWithAddress(String address){
        Peripheral peripheral=null;
        for (Peripheral p : mPeripheralList){
            Log.d(TAG, "findPeripheralWithAddress "+p.getAddress());
            if (p.getAddress().equals(address)){
                peripheral = p;
                break;
            }
        }
        return peripheral;
    }

    /**
     * Matches by object identity, so it finds only the gatt a Peripheral currently holds.
     */
    public Peripheral findPeripheralWithGatt(BluetoothGatt gatt){
        Peripheral peripheral=null;
        for (Peripheral p : mPeripheralList){
            if (p.getBluetoothGatt()==gatt){
                peripheral = p;
                break;
            }
        }
        return peripheral;
    }

    public List<Peripheral> getConnectedPeripherals(){
        // Builds a new list of state-0 Peripherals; changing that list leaves the service's own
        // list untouched.
        List<Peripheral> list = new ArrayList<Peripheral>();
        for (Peripheral peripheral : mPeripheralList){
            if (peripheral.getState()==Peripheral.STATE_CONNECTED)
                list.add(peripheral);
        }
        return list;
    }
}
