/*
 * Tracks the device's position and compass heading, and pushes them to listeners and to the
 * server. prepare builds a fused-location request and callback, and check_settings asks the
 * platform whether the device settings allow that request. On success, startMonitoring checks
 * permissions, then starts location updates, the rotation-vector sensor and a 5-second staleness
 * timer. Each new fix goes to the registered listeners, is stored with its time in location and
 * lastUpdateLocation, and is sent by updateLocation over a socket or, while AutoUpdate is paused,
 * by an HTTP POST. All state lives in one lazily made instance, and stop and restart undo what
 * startMonitoring registered.
 */
package com.f2p.face2place.managers;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.handlers.jsonformats.GetGPS;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.DeviceManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.f2p.face2place.managers.system.MediaPlayerManager;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;

import org.json.JSONObject;

public class LocationManager {
    /**
     * Created lazily by getInstance; updateLocation and other callers reach the manager through
     * it.
     */
    private static LocationManager instance;
    /**
     * Keyed by id, and addListener keeps at most one entry per id. Every location fix and heading
     * reading is delivered to each entry in list order.
     */
    public ArrayList<LocationListenerStruct> locationListeners = new ArrayList<>();

    private SensorManager sensorManager;
    /**
     * Sampling rate passed to registerListener for the rotation-vector sensor in startMonitoring
     * and resumeSensors.
     */
    private int sensor_type = SensorManager.SENSOR_DELAY_UI;

    private Sensor gravity;
    private Sensor accelerometer;
    private Sensor magnetometer;

    boolean haveGravity = false;
    boolean haveAccelerometer = false;
    boolean haveMagnetometer = false;

    /**
     * Heading in degrees, from 0 up to 360, set by the sensor listener. It is null before the
     * first reading and after pauseSensors.
     */
    public Double azimuth;

    public Location location;
    /**
     * Time the last accepted fix was stored. check_location measures staleness from it, and while
     * it is null that check does nothing.
     */
    public Date lastUpdateLocation;
    /**
     * Time of the last send attempt, used by updateLocation to throttle sends in low-energy mode.
     * It is stamped before sending, whether or not the send succeeds.
     */
    public Date lastUpdateServer;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * True between a successful startMonitoring and stop or restart. It stops prepare from running
     * twice, and keeps stop, restart and the sensor methods from touching clients that were never
     * set.
     */
    private Boolean isStarted = false;
    public Boolean isDenied = false;
    public Boolean isTelephoneDenied = false;
    public Boolean isTelephoneUnavailable = false;
    public Boolean isMockLocation = false;
    public Boolean isReducedAccuracy = false;
    /**
     * Set while a one-shot getLastLocation request from getUserLocation is outstanding, so later
     * timer ticks don't start another one.
     */
    public Boolean isCheckLocationBusy = false;

    public Boolean isOutdatedLocation = false;
    public String error_text = "";

    /**
     * Number of consecutive 5-second checks that found the fix older than 60 seconds. It is reset
     * when a fresh fix is seen or when the stored location is discarded.
     */
    public int count_check = 0;
    public Timer timer;

    public interface OnLocationListener {
        void onLocationResult(Location location);
        void onHeadingResult(Float direction);
    }

    /**
     * Registering an id that already exists replaces the old listener. The new entry goes to the
     * end of the list, so it is called last.
     */
    public void addListener(String id, OnLocationListener listener) {
        if(!locationListeners.isEmpty()) {
            locationListeners.removeIf(item -> item.getId().equals(id));
        }
        locationListeners.add(new LocationListenerStruct(id, listener));
    }

    public void removeListener(String id) {
        if(!locationListeners.isEmpty()) {
            locationListeners.removeIf(item -> item.getId().equals(id));
        }
    }

    public void removeListeners() {
        locationListeners.clear();
    }

    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * Pairs a listener with the id used later to replace or remove it.
     */
    public static class LocationListenerStruct implements Serializable {
        private String id;
        private OnLocationListener listener;

        public LocationListenerStruct(String id, OnLocationListener listener) {
            this.id = id;
            this.listener = listener;
        }

        public String getId() {
            return id;
        }

        public OnLocationListener getListener() {
            return listener;
        }
    }

    /**
     * Runs on the main thread every 5 seconds via start_check_location. While the stored fix is
     * older than 60 seconds, each tick requests a one-shot fix and counts up. After 30 such ticks
     * in a row, the next one marks the location outdated and clears it. For example, the count
     * goes 0, 1, ..., 30 across stale ticks, and the 31st stale tick, about 150 seconds after the
     * first, drops location and lastUpdateLocation. From then on this check idles until a new fix
     * sets lastUpdateLocation again.
     */
    public void check_location() {
        if(lastUpdateLocation != null) {
            Date now = Calendar.getInstance().getTime();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lastUpdateLocation.getTime());
            // A fix at most 60 seconds old counts as fresh and ends the stale streak.
            if(seconds > 60) {
                if(count_check == 30) {
                    isOutdatedLocation = true;
                    lastUpdateLocation = null;
                    location = null;
                    count_check = 0;
                    getUserLocation();
                } else {
                    count_check++;
                    getUserLocation();
                }
            } else {
                isOutdatedLocation = false;
                count_check = 0;
            }
        }
    }

    /**
     * Returns at once if a timer already exists, so repeated calls schedule only one task.
     */
    public void start_check_location() {
        if(timer != null) return;

        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's background thread. Posting to the main looper
                // keeps check_location, and the state it changes, on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> check_location());
            }
        };

        if(timer != null) {
            // The first check runs after 5 seconds, then every 5 seconds after that.
            timer.schedule(task, 5000, 5000);
        }
    }

    /**
     * Cancels the timer and drops it so a later start_check_location can create a new one.
     * error_text is cleared only when a timer was running.
     */
    public void stop_check_location() {
        count_check = 0;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            error_text = "";
        }
    }

    /**
     * Does nothing until prepare has built locationRequest. It asks the settings client whether
     * the current device settings satisfy that request, with the resolution dialog set to always
     * show. On success startMonitoring runs. On failure, the status code decides between flagging
     * the service unavailable, prompting the user, or filling error_text.
     */
    public void check_settings() {
        if(locationRequest == null) return;

        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest).setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(DelegateControllers.tabController);

        Task<LocationSettingsResponse> task =
                settingsClient.checkLocationSettings(locationSettingsRequestBuilder.build());

        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                startMonitoring();
            }
        });

        // Runs on both success and failure. On success getResult returns normally and nothing more
        // happens here, so only failures reach the ApiException branch.
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                } catch (ApiException e) {
                    switch(e.getStatusCode()) {
                        // Marks the service unavailable only when neither fine nor coarse location
                        // permission is granted.
                        case 8502:
                            if (ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                isTelephoneUnavailable = true;
                            }
                            break;
                        // Stops any running monitoring, then prompts the user once.
                        // isTelephoneDenied stays true until startMonitoring resets it, so
                        // repeated failures with this code don't reopen the prompt. The prompt's
                        // result goes to tabController with request code 101.
                        case 6:
                            stop();
                            if(isTelephoneDenied) return;

                            isTelephoneDenied = true;

                            try {
                                // Ask to turn on GPS automatically
                                ResolvableApiException resolvableApiException =  (ResolvableApiException) e;
                                resolvableApiException.startResolutionForResult(DelegateControllers.tabController, 101);
                            } catch (IntentSender.SendIntentException | ClassCastException ex) {
                                // Ignore the error.
                            }
                            break;
                        default:
                            // Any other status leaves monitoring off and stores a user-facing
                            // message in Russian that includes the status code.
                            error_text = "Возникли проблемы с запуском службы определения местоположения.\n"
                                    + "Ошибка: " + e.getStatusCode() +
                                    "\nОбратитесь в службу поддержки за помощью";
                    }
                }
            }
        });
    }

    /**
     * Skips when monitoring has already started, or when ManualsManager has no "location_always"
     * entry. Priority is high accuracy unless profile save mode or automatic low-energy mode is
     * on, in which case balanced power is used. The interval and the maximum update delay are both
     * 1000 ms. restart clears isStarted and calls this again, which is how a priority change takes
     * effect.
     */
    public void prepare() {
        if(isStarted || !ManualsManager.exist("location_always")) return;

        locationRequest = new LocationRequest.Builder(!ProfileManager.isSaveMode() && !Components.isNeedAutoLowEnergyMode() ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY, 1000)
                .setMaxUpdateDelayMillis(1000)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // Only the newest fix in a batch is used, and null fixes or fixes at exactly (0,
                // 0) are dropped.
                if(locationResult.getLocations().size() > 0) {
                    Location loc = locationResult.getLocations().get(locationResult.getLocations().size() - 1);
                    if(loc == null) return;
                    if(loc.getLatitude() == 0 && loc.getLongitude() == 0) return;

                    isMockLocation = loc.isFromMockProvider();

                    // Listeners run before location is updated, so while they run the field still
                    // holds the previous fix.
                    if(!locationListeners.isEmpty()) {
                        for(LocationListenerStruct item : locationListeners) {
                            item.getListener().onLocationResult(loc);
                        }
                    }

                    location = loc;
                    lastUpdateLocation = Calendar.getInstance().getTime();

                    // In profile save mode, fixes are kept locally but not sent to the server.
                    if(!ProfileManager.isSaveMode()) {
                        updateLocation(location);
                    }
                }
            }
        };

        // Monitoring starts only from check_settings' success listener, so prepare by itself
        // requests no updates.
        check_settings();
    }

    /**
     * First clears all permission and settings flags. Fine location is required: with neither
     * permission isDenied is set, with coarse only isReducedAccuracy is set, and in both cases
     * nothing starts. Otherwise it requests fused updates with prepare's callback, sets isStarted,
     * starts the staleness timer and listens to the rotation-vector sensor. prepare must run
     * first, since locationRequest and locationCallback come from it.
     */
    public void startMonitoring() {
        isTelephoneUnavailable = isTelephoneDenied = isDenied = isReducedAccuracy = false;

        if (ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isDenied = true;
            return;
        } else if(ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isReducedAccuracy = true;
            return;
        }

        error_text = "";

        locationClient = LocationServices.getFusedLocationProviderClient((Context) DelegateControllers.tabController);
        locationClient.requestLocationUpdates(locationRequest, locationCallback,null);
        isStarted = true;
        start_check_location();

        sensorManager = (SensorManager) DelegateControllers.tabController.getSystemService(Context.SENSOR_SERVICE);

        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), sensor_type);
    }

    /**
     * Undoes startMonitoring and resets the busy and outdated flags. It does nothing when
     * monitoring has not started, and the last location and its time are kept.
     */
    public void stop() {
        if (isStarted) {
            stop_check_location();
            isStarted = false;
            error_text = "";
            locationClient.removeLocationUpdates(locationCallback);
            sensorManager.unregisterListener(sensorEventListener);
            isCheckLocationBusy = false;
            isOutdatedLocation = false;
        }
    }

    /**
     * Unlike stop, this keeps error_text and the busy and outdated flags. It then rebuilds the
     * request through prepare, which re-checks the settings before monitoring resumes.
     */
    public void restart() {
        if (isStarted) {
            stop_check_location();
            isStarted = false;
            locationClient.removeLocationUpdates(locationCallback);
            sensorManager.unregisterListener(sensorEventListener);
        }

        prepare();
    }

    /**
     * Clears azimuth so callers don't read a heading from before the pause. Location updates
     * continue.
     */
    public void pauseSensors() {
        if(isStarted) {
            azimuth = null;
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    public void resumeSensors() {
        if(isStarted) {
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), sensor_type);
        }
    }

    /**
     * Sends a fix to the server. If AutoUpdate is paused and low-energy mode is needed, it first
     * switches AutoUpdate into safe mode, once, and restarts the shared instance so prepare picks
     * the balanced-power priority. While not paused in low-energy mode, sends are limited to one
     * per 180 seconds. For example, a send 140 seconds ago means this fix is skipped, while one
     * 200 seconds ago lets it through.
     */
    public void updateLocation(Location location) {
        if(AutoUpdate.isPaused && !AutoUpdate.isSafeMode && Components.isNeedAutoLowEnergyMode()) {
            AutoUpdate.isSafeMode = true;
            LocationManager.getInstance().restart();
        }

        if(lastUpdateServer != null && Components.isNeedAutoLowEnergyMode() && !AutoUpdate.isPaused) {
            Date now = Calendar.getInstance().getTime();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - lastUpdateServer.getTime());
            if(seconds < 180) { //3мин
                return;
            }
        }

        lastUpdateServer = Calendar.getInstance().getTime();

        // While paused, the fix goes out as an HTTP form POST with the account token, and any
        // media item in the reply is played. Otherwise it is emitted as a "gps" socket event. Both
        // carry the time in Unix seconds, and both add the battery percentage only while charging.
        if(AutoUpdate.isPaused) {
            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("token", AccountsManager.getToken());
            formBody.add("latitude", String.valueOf(location.getLatitude()));
            formBody.add("longitude", String.valueOf(location.getLongitude()));
            formBody.add("horizontalAccuracy", String.valueOf(location.getAccuracy()));
            formBody.add("verticalAccuracy", String.valueOf(location.getVerticalAccuracyMeters()));
            formBody.add("date", String.valueOf(System.currentTimeMillis() / 1000));
            formBody.add("course", String.valueOf(location.getBearing()));
            if(DeviceManager.getBatteryState() == BatteryManager.BATTERY_STATUS_CHARGING) {
                formBody.add("charging", String.valueOf(DeviceManager.getBatteryPercentage()));
            }
            Connection.getInstance().makePostRequest(Connection.Connection_Flags.GPS, formBody, new ConnectionListener() {
                @Override
                public void onSuccess(byte[] responseBody) {
                    try {
                        // Any failure to parse the reply is ignored, so a bad reply only means no
                        // media is played.
                        String body = String.valueOf(new JSONObject(new String(responseBody)));
                        Gson gson = new Gson();
                        GetGPS gps = gson.fromJson(body, GetGPS.class);
                        if(gps.getMedia() != null) {
                            MediaPlayerManager.getInstance().play(gps.getMedia());
                        }
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onProgress(double progress) {

                }
            });
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                json.put("horizontalAccuracy", location.getAccuracy());
                json.put("verticalAccuracy", location.getVerticalAccuracyMeters());
                // Only the socket payload carries the reducedAccuracy flag.
                json.put("reducedAccuracy", isReducedAccuracy);
                json.put("date", System.currentTimeMillis() / 1000);
                json.put("course", location.getBearing());
                if(DeviceManager.getBatteryState() == BatteryManager.BATTERY_STATUS_CHARGING) {
                    json.put("charging", DeviceManager.getBatteryPercentage());
                }
                SocketConnection.getInstance().emit("gps", json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public LocationManager() {}

    /**
     * Requests the last known fix once, outside the regular update stream; check_location calls it
     * while the stored fix is stale. Like startMonitoring it needs fine location, and it does
     * nothing until startMonitoring has created locationClient.
     */
    public void getUserLocation() {
        if (ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else if(ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(DelegateControllers.tabController, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            isReducedAccuracy = true;
            return;
        }

        if(locationClient != null && !isCheckLocationBusy) {
            isCheckLocationBusy = true;
            // The success listener is tied to tabController as an activity, and
            // isCheckLocationBusy is cleared only here, when a result arrives. The fix is ignored
            // if monitoring has stopped in the meantime. An accepted fix goes through the same
            // steps as the regular callback in prepare.
            locationClient.getLastLocation().addOnSuccessListener(DelegateControllers.tabController, location -> {
                isCheckLocationBusy = false;
                if(!isStarted) return;
                if (location == null) return;
                if(location.getLatitude() == 0 && location.getLongitude() == 0) return;

                isMockLocation = location.isFromMockProvider();

                if(!locationListeners.isEmpty()) {
                    for(LocationListenerStruct item : locationListeners) {
                        item.getListener().onLocationResult(location);
                    }
                }

                this.location = location;
                lastUpdateLocation = Calendar.getInstance().getTime();

                if(!ProfileManager.isSaveMode()) {
                    updateLocation(this.location);
                }
            });
        }
    }

    /**
     * Turns rotation-vector events into a compass heading. The matrix and orientation arrays are
     * reused across events rather than allocated each time.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        float[] orientation = new float[3];
        float[] rMat = new float[9];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rMat, event.values);
                // orientation[0] is the azimuth in radians, from -π to π. After conversion to
                // degrees, adding 360 and taking the remainder maps it to the range 0 up to 360,
                // so -90° becomes 270° and 45° stays 45°. The result then goes through
                // Components.round with 2.
                azimuth = Components.round((Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + 360) % 360, 2);

                if(azimuth < 0) {
                    azimuth = null;
                    return;
                }

                // The heading is sent to the server only while AutoUpdate is not paused and the
                // global map's location status is "followHeading". Listeners receive it either
                // way.
                if(!AutoUpdate.isPaused && AppConfigManager.getInstance().get().getSettings().getGlobalMap().getLocationStatus().equals("followHeading")) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("direction", azimuth);
                        SocketConnection.getInstance().emit("gps_direction", object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(!locationListeners.isEmpty()) {
                    for(LocationListenerStruct item : locationListeners) {
                        item.getListener().onHeadingResult(azimuth.floatValue());
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * Returns the last accepted fix. It is null before any fix arrives and after check_location
     * discards a stale one.
     */
    public Location getLocation() {
        return location;
    }
}
