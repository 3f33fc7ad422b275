/*
 * Runs classic Bluetooth discovery from a process-wide singleton and keeps a short-lived list of
 * devices seen nearby. startScanning checks the adapter, its enabled state and the location and
 * scan permissions, registers one receiver for three broadcast actions and starts discovery. The
 * receiver appends a BluetoothData entry for each found device and drops entries older than ten
 * seconds. On adapter or connection state changes it calls stopScanning when the adapter is gone
 * or off or location is denied. stopScanning cancels discovery, unregisters the receiver and
 * empties the list.
 */
package com.f2p.face2place.managers.system;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.managers.LocationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class BluetoothManager {
    private static BluetoothManager instance = null;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Public list read by other code; entries are appended and pruned only inside the receiver and
     * emptied by stopScanning.
     */
    public ArrayList<BluetoothData> bluetoothData = new ArrayList<>();

    /**
     * Created on the first call and returned on every later one.
     */
    public static BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }

        return instance;
    }

    /**
     * Set only after every check in startScanning passes; stopScanning reads and clears it, so a
     * second stop returns at once.
     */
    public Boolean isStarted = false;

    public void startScanning() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each failed check returns silently and leaves isStarted false, so nothing is registered
        // and no discovery starts.
        if (bluetoothAdapter == null) return;
        if (!bluetoothAdapter.isEnabled())return;
        if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // From Android 12 (API level S) discovery also needs the runtime BLUETOOTH_SCAN
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return;
        }
        // The same receiver is registered once per filter; the single unregisterReceiver call in
        // stopScanning removes all three registrations.
        App.getContext().registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        App.getContext().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        App.getContext().registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        isStarted = true;
        // Discovery runs asynchronously; results arrive later as ACTION_FOUND broadcasts handled
        // by the receiver.
        bluetoothAdapter.startDiscovery();
    }

    public void stopScanning() {
        if (!isStarted) return; isStarted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return;
        }
        try {
            bluetoothAdapter.cancelDiscovery();
            App.getContext().unregisterReceiver(receiver);
            // The device list is emptied only here.
            bluetoothData.clear();
            // Dropping the adapter means a later startScanning fetches it anew.
            bluetoothAdapter = null;
        }catch (Exception ignored){}
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) return;
            }

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Each entry is stamped with the time of this sighting; the other fields start
                // null and are filled one by one below.
                BluetoothData bluetoothData_ = new BluetoothData(null, null, null, null, null, null, Calendar.getInstance().getTime());

                // Each read sits in its own try, so a failing getter leaves only that field null
                // and the entry is still added.
                try {if (device.getName() != null) bluetoothData_.setName(device.getName());}catch (Exception ignored){}
                try {if (device.getAddress() != null) bluetoothData_.setAddress(device.getAddress());}catch (Exception ignored){}
                // getAlias exists only from API level R (Android 11), so older devices keep a null
                // alias.
                try {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {if (device.getAlias() != null) {bluetoothData_.setAlias(device.getAlias());}} }catch (Exception ignored){}
                try {int bondState = device.getBondState();bluetoothData_.setBondState(device.getBondState());}catch (Exception ignored){}
                try {int type = device.getType();bluetoothData_.setType(device.getType());}catch (Exception ignored){}
                try {if (device.getUuids() != null) {bluetoothData_.setUuids(device.getUuids());}}catch (Exception ignored){}
                try {
                    // A device found again is appended as a new entry, not merged, so the list can
                    // hold several entries for one address.
                    bluetoothData.add(bluetoothData_);
                }catch (Exception ignored){}
                // Drop devices not seen for more than 10 seconds
                Iterator<BluetoothData> iterator = bluetoothData.iterator();
                while (iterator.hasNext()){
                    BluetoothData bt = iterator.next();
                    // Seconds are truncated: an entry 10.9 s old gives 10 and stays, one 12.4 s
                    // old gives 12 and goes. Pruning runs only when a device is found, so without
                    // new sightings old entries remain.
                    long difference = Calendar.getInstance().getTime().getTime() - bt.getDate().getTime();
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
                    if (seconds > 10) {
                        iterator.remove();
                    }
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A state change with no adapter or a disabled adapter ends scanning, which
                // unregisters this receiver.
                if (bluetoothAdapter == null) {
                    stopScanning();
                    return;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    stopScanning();
                    return;
                }
                // Location denial, as tracked by LocationManager, also ends scanning.
                if (LocationManager.getInstance().isDenied){
                    stopScanning();
                }
            }
        }
    };

    /**
     * Snapshot of one discovery result; the boxed Integer fields stay null when their value could
     * not be read.
     */
    public static class BluetoothData {
        private String name;
        private String address;
        private String alias;
        private Integer bondState;
        private Integer type;
        private ParcelUuid[] uuids;
        private Date date;
        public BluetoothData(String name, String address, String alias, Integer bondState, Integer type, ParcelUuid[] uuids, Date date) {
            this.name = name;
            this.address = address;
            this.alias = alias;
            this.bondState = bondState;
            this.type = type;
            this.uuids = uuids;
            this.date = date;
        }
        public String getName() {
            return name;
        }
        public String getAddress() {
            return address;
        }
        public String getAlias() {
            return alias;
        }
        public Integer getBondState() {
            return bondState;
        }
        public Integer getType() {
            return type;
        }
        public ParcelUuid[] getUuids() {
            return uuids;
        }
        public Date getDate() {
            return date;
        }
        public void setName(String name) {
            this.name = name;
        }
        public void setAddress(String address) {
            this.address = address;
        }
        public void setAlias(String alias) {
            this.alias = alias;
        }
        public void setBondState(Integer bondState) {
            this.bondState = bondState;
        }
        public void setType(Integer type) {
            this.type = type;
        }
        public void setUuids(ParcelUuid[] uuids) {
            this.uuids = uuids;
        }
        public void setDate(Date date) {
            this.date = date;
        }
    }
}
