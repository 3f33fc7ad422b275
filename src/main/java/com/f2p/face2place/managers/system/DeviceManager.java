/*
 * Reports the device's battery charge, charging status and power-save flag, and packs them into
 * form fields. Each getter first reads the sticky ACTION_BATTERY_CHANGED broadcast, which
 * registerReceiver with a null receiver returns without registering anything. It falls back to
 * BatteryManager properties when that broadcast is missing or lacks the value. getBatteryInfo
 * calls both getters, so each call reads the broadcast twice.
 */
package com.f2p.face2place.managers.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.f2p.face2place.classes.App;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Battery state of the device, read from the sticky battery broadcast or, without one, from
 * BatteryManager.
 */
public class DeviceManager {

    /**
     * Any exception from registerReceiver is swallowed and turned into null, so callers take the
     * BatteryManager path instead of failing.
     */
    private static Intent batteryIntent() {
        try {
            return App.getContext().getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            return null;
        }
    }

    private static BatteryManager batteryManager() {
        return (BatteryManager) App.getContext().getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * Charge level 0-100, or -1 when unknown.
     */
    public static int getBatteryPercentage() {
        Intent intent = batteryIntent();
        if (intent != null) {
            // Level is relative to scale, so the percentage is level*100/scale rounded: level 37
            // with scale 50 gives 74. A missing extra leaves -1, and a zero scale would divide by
            // zero, so both of these fall through to BatteryManager.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) return Math.round(level * 100f / scale);
        }
        BatteryManager manager = batteryManager();
        // An unsupported property can yield a negative or out-of-range number, so anything outside
        // 0-100 is reported as -1.
        int capacity = manager == null ? -1 : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        return capacity >= 0 && capacity <= 100 ? capacity : -1;
    }

    /**
     * One of the BatteryManager.BATTERY_STATUS_* values.
     */
    public static int getBatteryState() {
        Intent intent = batteryIntent();
        // hasExtra is checked because getIntExtra alone cannot tell a missing status from one
        // equal to its default.
        if (intent != null && intent.hasExtra(BatteryManager.EXTRA_STATUS))
            return intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        BatteryManager manager = batteryManager();
        int status = manager == null ? -1 : manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
        // The property value is kept only inside the STATUS_UNKNOWN..STATUS_FULL range of
        // constants; the -1 from a missing manager, or any other value, becomes UNKNOWN.
        return status >= BatteryManager.BATTERY_STATUS_UNKNOWN && status <= BatteryManager.BATTERY_STATUS_FULL ? status : BatteryManager.BATTERY_STATUS_UNKNOWN;
    }

    /**
     * Form fields sent with the profile request: level, state and the system power-save flag.
     */
    public static Map<String, String> getBatteryInfo() {
        // LinkedHashMap keeps the fields in insertion order: level, state, then the power-save
        // flag.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("battery_level", String.valueOf(getBatteryPercentage()));
        String state;
        switch (getBatteryState()) {
            case BatteryManager.BATTERY_STATUS_CHARGING: state = "charging"; break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING: state = "discharging"; break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING: state = "not_charging"; break;
            case BatteryManager.BATTERY_STATUS_FULL: state = "full"; break;
            // Any status other than the four named ones, UNKNOWN included, is sent as "unknown".
            default: state = "unknown"; break;
        }
        info.put("battery_state", state);
        PowerManager power = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is sent as "false" rather than leaving the field out.
        info.put("battery_low_power_mode", String.valueOf(power != null && power.isPowerSaveMode()));
        return info;
    }
}
