/*
 * Tracks whether the device is online and over which transport, polling the active network about
 * once per second while started. start() sets the flag and runs update(). update() reads the
 * active network and sets connectedType, lets getNetworkType() derive the cellular generation or
 * WiFi signal quality, then reschedules itself through a Timer that posts back to the main looper.
 * getNetworkInfo(), isOn() and isBadConnection() read that shared state. Separately, getWiFiData()
 * runs an asynchronous WiFi scan whose broadcast fills wifiData, and checkInternerAvailable()
 * makes two chained web requests to set isInternerAvailable.
 */
package com.f2p.face2place.managers.system;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkManager {
    /**
     * Created lazily by getInstance(); the public constructor still allows separate instances,
     * each with its own state.
     */
    private static NetworkManager instance;

    WifiManager wifiManager;

    /**
     * Written by the checkInternerAvailable() callbacks; it starts true and resetInternet() sets
     * it back to true.
     */
    public Boolean isInternerAvailable = true;
    /**
     * Counts only completed second-stage requests; a failure of the first request does not
     * increment it.
     */
    public int interner_checks = 0;
    /**
     * Each flag only matters for the matching connectedType, because isBadConnection() reads just
     * the one that fits.
     */
    Boolean isBadCellularConnection = false;
    Boolean isBadWiFiConnection = false;

    /**
     * Holds "wifi", "cellular" or the empty string; isOn() and getNetworkInfo() treat the empty
     * string as offline.
     */
    String connectedType = "";
    /**
     * Holds a generation label such as "2G" or "4G", while radioTypeFull holds the technology name
     * such as "LTE". Both stay empty unless a listed cellular subtype is active.
     */
    String radioType = "";
    String radioTypeFull = "";

    public Boolean isStarted = false;
    /**
     * Keeps the pending one-second tick so update() can cancel it before scheduling the next one.
     */
    private Timer timer;

    public NetworkManager () { }

    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    //
    // Main Func's
    //

    public void start () {
        // Prevents a second polling chain from starting.
        if (isStarted) return;

        isStarted = true;
        update();
    }
    /**
     * Refreshes the connection state and then schedules itself again after 1000 ms, so while
     * started the state is at most about a second old. Once stop() clears isStarted, the next call
     * returns before rescheduling, which ends the loop.
     */
    public void update () {
        if (! isStarted) return;

        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // With no active network, or one that is not connected, every field goes back to the
        // offline state.
        if (activeNetwork == null || ! activeNetwork.isConnected()) {
            connectedType = "";
            radioTypeFull = "";
            radioType = "";
            isBadCellularConnection = false;
            isBadWiFiConnection = false;
        } else {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connectedType = "wifi";
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectedType = "cellular";
            } else {
                // Transports other than WiFi and mobile are treated as offline, although
                // getNetworkType() below still runs for them.
                connectedType = "";
                radioTypeFull = "";
                radioType = "";
                isBadCellularConnection = false;
                isBadWiFiConnection = false;
            }
            // Sets the radio labels and bad-connection flags, and can clear connectedType again
            // for an unknown subtype or disabled WiFi.
            getNetworkType(activeNetwork);
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so posting to the main looper
                // keeps update() and every field it writes on the main thread.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post(() -> update());
            }
        };
        // Cancelling the previous Timer leaves only one tick pending even when update() is also
        // called from outside the timer.
        if (timer != null) { timer.cancel(); }
        timer = new Timer();
        timer.schedule(timerTask, 1000);
    }
    public void stop () {
        // Only clears the flag. A tick that is already scheduled still fires once, finds isStarted
        // false in update(), and stops the chain.
        isStarted = false;
    }

    /**
     * Derives the radio labels and quality flags from the active network. isBadCellularConnection
     * starts as true; only LTE, IWLAN, LTE_CA, NR and unknown subtypes reset it to false, so every
     * listed 2G and 3G subtype counts as bad. On enabled WiFi the cellular flag stays true, but
     * isBadConnection() ignores it while connectedType is "wifi".
     */
    public void getNetworkType (NetworkInfo activeNetwork) {
        // get Small Info
        radioTypeFull = "";
        radioType = "";
        isBadCellularConnection = true;
        if (activeNetwork == null || ! activeNetwork.isConnected()) { return; }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (activeNetwork.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    radioTypeFull = "GPRS"; radioType = "2G"; break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    radioTypeFull = "EDGE"; radioType = "2G"; break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    radioTypeFull = "CDMA"; radioType = "2G"; break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    radioTypeFull = "1xRTT"; radioType = "2G"; break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    radioTypeFull = "IDEN"; radioType = "2G"; break;
                case TelephonyManager.NETWORK_TYPE_GSM:
                    radioTypeFull = "GSM"; radioType = "2G"; break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    radioTypeFull = "UMTS"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    radioTypeFull = "HSDPA"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    radioTypeFull = "HSUPA"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    radioTypeFull = "HSPA"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    radioTypeFull = "EVDO_0"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    radioTypeFull = "EVDO_A"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    radioTypeFull = "EVDO_B"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    radioTypeFull = "EHRPD"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    radioTypeFull = "HSPAP"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    radioTypeFull = "TD_SCDMA"; radioType = "3G"; break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    radioTypeFull = "LTE"; radioType = "4G"; isBadCellularConnection = false; break;
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    radioTypeFull = "IWLAN"; radioType = "4G"; isBadCellularConnection = false; break;
                case 19: // NETWORK_TYPE_LTE_CA, hidden from the public SDK
                    radioTypeFull = "LTE_CA"; radioType = "4G"; isBadCellularConnection = false; break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    radioTypeFull = "NR"; radioType = "5G"; isBadCellularConnection = false; break;
                // An unknown or unlisted subtype clears connectedType, so isOn() then reports
                // offline and radioType stays empty.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    isBadCellularConnection = false;
                    connectedType = "";
                    break;
            }
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            isBadWiFiConnection = false;
            try {
                // Stores the manager in the field that scanSuccess() also reads.
                wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    // calculateSignalLevel maps the RSSI to a level from 0 to 4, and levels 0, 1
                    // and 2 count as bad. For example, level 2 sets the flag and level 3 leaves it
                    // false.
                    if (WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5) < 3) {
                        isBadWiFiConnection = true;
                    }
                } else {
                    // WiFi is reported as the active network but is disabled, so the state is
                    // reset to offline.
                    connectedType = "";
                    radioTypeFull = "";
                    radioType = "";
                    isBadCellularConnection = false;
                    isBadWiFiConnection = false;
                }
            } catch (Exception error) {
                // Any failure while reading WiFi state is handled as offline instead of being
                // thrown to the caller.
                connectedType = "";
                radioTypeFull = "";
                radioType = "";
                isBadCellularConnection = false;
                isBadWiFiConnection = false;
            }
        }
    }

    //
    // Mobile & Wifi Datas
    //

    public static class MobileData {
        /**
         * Fields are set once in the constructor and read only through the getters.
         */
        private String mobileCountryCode;
        private String mobileNetworkCode;
        private String carrierName;

        public MobileData (
                String mobileCountryCode,
                String mobileNetworkCode,
                String carrierName
        ) {
            this.mobileCountryCode = mobileCountryCode;
            this.mobileNetworkCode = mobileNetworkCode;
            this.carrierName = carrierName;
        }

        public String getMobileCountryCode() {
            return mobileCountryCode;
        }
        public String getMobileNetworkCode() {
            return mobileNetworkCode;
        }
        public String getCarrierName() {
            return carrierName;
        }
    }
    /**
     * Holds one entry per WiFi scan result. standart is null on devices below Android 11 (API 30),
     * because scanSuccess() passes null there.
     */
    public static class WiFiData {
        private String bssid;
        private String capabilities;
        private String ssid;
        private Integer centerFreq0;
        private Integer centerFreq1;
        private Integer channelWidth;
        private Integer frequency;
        private Integer level;
        private Integer standart; // Android 11
        private long timestamp;
        private CharSequence operatorFriendlyName;
        private CharSequence venueName;
        private Boolean is80211mcResponder;
        private Boolean isPasspointNetwork;

        public WiFiData (
                String bssid,
                String capabilities,
                String ssid,
                Integer centerFreq0,
                Integer centerFreq1,
                Integer channelWidth,
                Integer frequency,
                Integer level,
                Integer standart, // Android 11
                long timestamp,
                CharSequence operatorFriendlyName,
                CharSequence venueName,
                Boolean is80211mcResponder,
                Boolean isPasspointNetwork
        ) {
            this.bssid = bssid;
            this.capabilities = capabilities;
            this.ssid = ssid;
            this.centerFreq0 = centerFreq0;
            this.centerFreq1 = centerFreq1;
            this.channelWidth = channelWidth;
            this.frequency = frequency;
            this.level = level;
            this.standart = standart;
            this.timestamp = timestamp;
            this.operatorFriendlyName = operatorFriendlyName;
            this.venueName = venueName;
            this.is80211mcResponder = is80211mcResponder;
            this.isPasspointNetwork = isPasspointNetwork;
        }

        public String getBssid() {
            return bssid;
        }
        public String getCapabilities() {
            return capabilities;
        }
        public String getSsid() {
            return ssid;
        }
        public Integer getCenterFreq0() {
            return centerFreq0;
        }
        public Integer getCenterFreq1() {
            return centerFreq1;
        }
        public Integer getChannelWidth() {
            return channelWidth;
        }
        public Integer getFrequency() {
            return frequency;
        }
        public Integer getLevel() {
            return level;
        }
        public Integer getStandart() {
            return standart;
        }
        public long getTimestamp() {
            return timestamp;
        }
        public CharSequence getOperatorFriendlyName() {
            return operatorFriendlyName;
        }
        public CharSequence getVenueName() {
            return venueName;
        }
        public Boolean getIs80211mcResponder() {
            return is80211mcResponder;
        }
        public Boolean getIsPasspointNetwork() {
            return isPasspointNetwork;
        }
    }

    // Mobile
    public ArrayList<MobileData> mobileData = new ArrayList<MobileData>();

    /**
     * Only empties mobileData; no code in this class adds entries to it.
     */
    public void getMobileData () {
        mobileData.clear();
    }

    // WiFi
    public ArrayList<WiFiData> wifiData = new ArrayList<WiFiData>();

    /**
     * Starts an asynchronous WiFi scan. wifiData is emptied now and refilled only when the
     * scan-results broadcast reports success. When WiFi is off, it returns with the list empty and
     * no receiver registered.
     */
    public void getWiFiData () {
        wifiData.clear();

        wifiManager = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
        if (! wifiManager.isWifiEnabled()) { return; }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before startScan() so the results broadcast cannot arrive
        // unheard; scanSuccess() and scanFailure() unregister it.
        App.getContext().registerReceiver(receiver, intentFilter);

        boolean success = wifiManager.startScan();
        // startScan() can return false, for example when scans are throttled. The receiver is then
        // removed at once and the list stays empty.
        if (! success) {
            scanFailure();
        }
    }
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // EXTRA_RESULTS_UPDATED is false when the system has no fresh results, so older
            // results are not read.
            boolean success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
            if (success) {
                scanSuccess();
            } else {
                // scan failure handling
                scanFailure();
            }
        }
    };
    private void scanSuccess() {
        // Reading scan results requires fine location permission; without it wifiData stays empty.
        if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { return; }
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult result : results) {
            // getWifiStandard() is available from Android 11 (API 30), and older devices store
            // null in its place.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                wifiData.add(new WiFiData(
                        result.BSSID,
                        result.capabilities,
                        result.SSID,
                        result.centerFreq0,
                        result.centerFreq1,
                        result.channelWidth,
                        result.frequency,
                        result.level,
                        result.getWifiStandard(),
                        result.timestamp,
                        result.operatorFriendlyName,
                        result.venueName,
                        result.is80211mcResponder(),
                        result.isPasspointNetwork()
                ));
            } else {
                wifiData.add(new WiFiData(
                        result.BSSID,
                        result.capabilities,
                        result.SSID,
                        result.centerFreq0,
                        result.centerFreq1,
                        result.channelWidth,
                        result.frequency,
                        result.level,
                        null,
                        result.timestamp,
                        result.operatorFriendlyName,
                        result.venueName,
                        result.is80211mcResponder(),
                        result.isPasspointNetwork()
                ));
            }
        }

        App.getContext().unregisterReceiver(receiver);
    }
    /**
     * Removes the receiver and leaves wifiData empty.
     */
    private void scanFailure() {
        App.getContext().unregisterReceiver(receiver);
        wifiData.clear();
    }

    //
    // Returns
    //

    public String getNetworkInfo () {
        // When already offline, it returns "offline" without querying the system.
        if (! connectedType.isEmpty()) {
            ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Refreshes the radio labels before answering; an unknown subtype can clear
            // connectedType during this very call.
            if (activeNetwork != null && activeNetwork.isConnected()) { getNetworkType(activeNetwork); }
            if (connectedType.equals("wifi")) {
                return "wifi";
            } else {
                // Returns the generation, such as "4G" for LTE, or "cellular" when no label is
                // known. For an unknown subtype, getNetworkType() cleared both connectedType and
                // radioType, so this call still answers "cellular" while isOn() then reports
                // false.
                return radioType.isEmpty() ? "cellular" : radioType;
            }
        } else {
            return "offline";
        }
    }

    public Boolean isOn () {
        return ! connectedType.isEmpty();
    }

    public Boolean isBadConnection () {
        // Being offline counts as a bad connection.
        if (connectedType.isEmpty()) { return true; }
        return connectedType.equals("cellular") ? isBadCellularConnection : isBadWiFiConnection;
    }

    /**
     * Works in two stages: the second request is made only after the first succeeds, and its
     * result is the final one. A failure in the first stage sets false without counting. Each
     * second-stage result increments interner_checks, so callers can tell when a full check has
     * finished.
     */
    public void checkInternerAvailable () {
        Connection.getInstance().makeGetRequest("https://www.google.com", new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                isInternerAvailable = true;
                Connection.getInstance().makeGetRequest("https://www.apple.com", new ConnectionListener() {
                    @Override
                    public void onSuccess(byte[] data) {
                        interner_checks++;
                        isInternerAvailable = true;
                    }
                    @Override
                    public void onFailure() {
                        interner_checks++;
                        isInternerAvailable = false;
                    }
                    @Override
                    public void onProgress(double progress) {

                    }
                });
            }
            @Override
            public void onFailure() {
                isInternerAvailable = false;
            }
            @Override
            public void onProgress(double progress) {

            }
        });
    }

    /**
     * Restores the default of true and zeroes the counter before a new round of checks.
     */
    public void resetInternet () {
        isInternerAvailable = true;
        interner_checks = 0;
    }
}
