/*
 * Connects to one BLE peripheral by MAC address, picks a characteristic from a matching service in
 * a fixed list, and exchanges raw bytes with it. ConnectBLE starts the GATT connection and blocks,
 * polling the volatile connecting flag, which the callback sets only after service discovery has
 * chosen a characteristic and the request to enable notifications on it is accepted. BLESend
 * clears the receive buffer and writes in chunks of BLE_MAX_SIZE. Notifications are appended to a
 * synchronized list on the callback thread, and BLERead waits until that list stops growing before
 * joining it. Calls are meant to go connect, send, read, since each send discards unread
 * notifications.
 */
package com.brivenor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Bluetooth_LE {
    private final String TAG = "BLE SDK";
    /**
     * Written by the GATT callback thread and polled by ConnectBLE: true only once
     * enableNotifications succeeds, false again when the current connection drops.
     */
    private volatile boolean connecting=false;
    /**
     * Appended by onCharacteristicChanged, cleared by BLESend and only read, never cleared, by
     * BLERead, so a second read returns the same bytes plus any newer ones.
     */
    private List<byte[]> BLE_receive_data=Collections.synchronizedList(new ArrayList<byte[]>());
    private Context context;
    /**
     * True makes discovery prefer a writable characteristic, false a notifying one; ConnectBLE
     * sets it before connectGatt so discovery sees the new value.
     */
    private boolean bSendingMode=true;
    private BluetoothGatt bluetoothGatt=null;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic=null;
    /**
     * Compared with upper-cased service UUID strings, so entries must stay uppercase; each
     * matching service overwrites the choice, so the last match in the peripheral's service order
     * wins.
     */
    private final String[] use_service=new String[]{"0000FFF0-0000-1000-8000-00805F9B34FB",
            "3A1BC6E0-FB06-11E1-B9C2-0002A5D5C51B",
            "0000A002-0000-1000-8000-00805F9B34FB"
                                                    };
    /**
     * Standard client characteristic configuration descriptor, written by enableNotifications to
     * switch notifications on at the peripheral.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Chunk size for BLESend. Service discovery sets it to 512, the longest attribute value, for the
     * A002 service and to 20 for the others.
     */
    private int BLE_MAX_SIZE=600;
    /**
     * Only requests the disconnect; closing the client and resetting state happen in
     * onConnectionStateChange, and the result is true whatever the state.
     */
    public boolean DisconnectBLE(){
        Log.d(TAG,"DisconnectBLE");
        if(bluetoothGatt!=null) bluetoothGatt.disconnect();
        return true;
    }
    //MacAddress: uppercase
    public boolean ConnectBLE(String MacAddress){
        // Defaults to sending mode, so discovery prefers a writable characteristic.
        return ConnectBLE(MacAddress,true);
    }
    /**
     * Blocks the calling thread with 50 ms sleeps; timeout is checked after each sleep and hits 50
     * on the 51st pass, about 2.55 s. If connecting is still true from a current connection, the
     * loop exits at once.
     */
    public boolean ConnectBLE(String MacAddress,boolean sendingMode){
        bSendingMode=sendingMode;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothDevice btdevice=bluetoothAdapter.getRemoteDevice(MacAddress);
        // autoConnect false asks for a direct connection; all later events arrive through
        // bluetoothGattCallback on a binder thread.
        bluetoothGatt= btdevice.connectGatt(context.getApplicationContext(),false, bluetoothGattCallback);
        int timeout=0;
        try {
            while(!connecting){//wait for notifications to be enabled, about 2.5 sec
                Thread.sleep(50);
                if(timeout++>=50){
                    //Timeout: the GATT client is closed, so a retry does not leave it open
                    BluetoothGatt gatt=bluetoothGatt;
                    bluetoothGatt=null;
                    if(gatt!=null) gatt.close();
                    return false;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // The connect handshake continues in onServicesDiscovered; ConnectBLE keeps
                    // waiting until that sets connecting.
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED: {
                    // Clearing the characteristic makes later sends return false until ConnectBLE
                    // succeeds again.
                    // A late disconnect of an earlier connection closes only that one.
                    gatt.close();
                    if(gatt!=bluetoothGatt) break;
                    connecting=false;
                    bluetoothGatt=null;
                    bluetoothGattCharacteristic=null;//reset
                    break;
                }
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only a request on API 26 and later; the link may stay on the default PHY.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK,BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            // On a failed discovery, connecting stays false and ConnectBLE times out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(BluetoothGattService gattService: gatt.getServices() ) {
                    for(String s: use_service){
                        // UUID.toString gives lowercase hex, hence the upper-casing before
                        // comparing with use_service.
                        if (gattService.getUuid().toString().toUpperCase().equals(s)) {
                            boolean bFound = false;
                            // The chunk size is set as soon as the service matches, even if no
                            // usable characteristic is found in it.
                            if(s.contains("0000A002-0000-1000-8000-00805F9B34FB")) BLE_MAX_SIZE=512;
                            else BLE_MAX_SIZE=20;
                            // First pass takes the first characteristic in service order with
                            // PROPERTY_WRITE in sending mode, or PROPERTY_NOTIFY otherwise;
                            // write-without-response alone does not qualify here.
                            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                                // 特徵
                                if (bSendingMode) {
                                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                        bFound = true;
                                        bluetoothGattCharacteristic = characteristic;
                                        break;
                                    }
                                } else {
                                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                        bFound = true;
                                        bluetoothGattCharacteristic = characteristic;
                                        break;
                                    }
                                }
                            }
                            // Fallback in either mode accepts write or write-without-response; if
                            // nothing qualifies, the choice from an earlier matched service, or
                            // null, stays.
                            if (!bFound) {
                                for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                                    // 特徵
                                    if (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) ||
                                            ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
                                        bFound = true;
                                        bluetoothGattCharacteristic = characteristic;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // Succeeds only if the chosen characteristic also notifies and has the descriptor;
                // for example, a characteristic with PROPERTY_WRITE but no PROPERTY_NOTIFY leaves
                // connecting false and ConnectBLE returns false after its wait.
                connecting=enableNotifications(bluetoothGattCharacteristic);
            }
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Each notification becomes one list entry, kept as received with no framing.
            BLE_receive_data.add(characteristic.getValue());
        }
    };
    /**
     * setCharacteristicNotification enables delivery on this side and the descriptor write tells
     * the peripheral; true means the write was queued, since onDescriptorWrite is not overridden
     * to confirm it.
     */
    private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt == null || characteristic == null) {
            return false;
        }
        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            return false;
        }
        bluetoothGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return false;
        }

        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The context supplies the Bluetooth system service and the application context handed to
     * connectGatt.
     */
    public Bluetooth_LE(Context context){
        this.context=context;
    }
    /**
     * Clears the receive list first so BLERead returns only what arrives after this send. Example
     * with BLE_MAX_SIZE 20: 45 bytes give times 2, remain 5, sent as bytes 0–19, 20–39, then
     * 40–44; 40 bytes give remain 0, so the third pass is skipped. Before discovery the size is
     * 600.
     */
    public boolean BLESend(byte[] databyte){
        BLE_receive_data.clear();
        if(databyte.length>BLE_MAX_SIZE){
            //Send by divide...
            int times=(databyte.length/BLE_MAX_SIZE);
            int remain=databyte.length%BLE_MAX_SIZE;
            for(int i=0;i<=times;i++){
                int m=0;
                byte[] chunk;
                if (i!=times) {
                    chunk=new byte[BLE_MAX_SIZE];
                    for(int j=BLE_MAX_SIZE*i;j<BLE_MAX_SIZE*i+BLE_MAX_SIZE;j++) chunk[m++]=databyte[j];
                }else{
                    if(remain==0) continue;
                    chunk=new byte[remain];
                    for(int j=BLE_MAX_SIZE*i;j<BLE_MAX_SIZE*i+remain;j++) chunk[m++]=databyte[j];
                }
                // A chunk that fails ends the split send with false.
                if(!BLEsendcommand(chunk)) return false;
            }
            return true;
        }else{
           return BLEsendcommand(databyte);
        }
    }
    /**
     * writeCharacteristic returns false while another GATT operation is pending, so it is retried
     * every 100 ms; the sleep also follows a success, so each chunk takes at least 100 ms. Success
     * means queued, as onCharacteristicWrite does not signal completion.
     */
    private boolean BLEsendcommand(byte[] cmd){
        if(bluetoothGattCharacteristic==null) return false;
        bluetoothGattCharacteristic.setValue(cmd);
        int wait=0;
        try {
            boolean bret=false;
            do {
                bret=bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                Thread.sleep(100);
                // Returns false once ++wait reaches 51, about 5.1 s of failed attempts.
                if((++wait)>50){
                    //write CMD timeout
                    return false;
                }
            } while (!bret);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Polls every 300 ms and stops once two checks in a row see the same count: with no
     * notifications it returns an empty array after about 300 ms, while packets arriving in every
     * window keep it waiting.
     */
    public byte[] BLERead(){
        boolean wait_receive=true;
        int receive_size=0;
        while(wait_receive){
            try {
                Thread.sleep(300);
                if(receive_size!=BLE_receive_data.size()) {
                    receive_size= BLE_receive_data.size();
                    continue;
                }
                wait_receive=false;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // On interrupt it stops waiting and returns whatever has been collected.
                break;
            }
        }
        int totalbyte=0;
        int new_len=0;
        // One snapshot serves both passes, so a notification arriving meanwhile cannot change them.
        byte[][] packets=BLE_receive_data.toArray(new byte[0][]);
        for (byte[] bytes : packets) {
            totalbyte += bytes.length;
        }
        byte[] newbyte = new byte[totalbyte];
        for (byte[] bytes : packets) {
            System.arraycopy(bytes, 0, newbyte, new_len, bytes.length);
            new_len+=bytes.length;
        }
        return newbyte;
    }
}
