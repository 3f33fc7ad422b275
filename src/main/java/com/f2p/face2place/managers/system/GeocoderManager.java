/*
 * Turns a place's coordinates into an address on a worker thread and posts the found fields to the
 * server as a place update. sendPlacemark records the place id in the shared sent set before any
 * work, so repeat calls are dropped. The lookup runs off the main thread and its result is handed
 * back to the main looper. There the id is either dropped again or passed to send. The id is also
 * dropped when the request fails, so only a found address with a request that did not fail keeps a
 * place from being sent again.
 */
package com.f2p.face2place.managers.system;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.managers.profile.AccountsManager;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.FormBody;

/**
 * Reverse-geocodes a place's point with the system geocoder and reports the placemark through
 * update_place. The server asks for this while the place's geocoders list lacks "android"; each
 * place is sent at most once per process, since the place screen re-renders on every poll.
 */
public class GeocoderManager {

    /**
     * Created lazily by getInstance; the sent set lives only as long as this instance.
     */
    private static GeocoderManager instance;
    private final Set<String> sent = new HashSet<>();

    public static GeocoderManager getInstance() {
        if (instance == null) { instance = new GeocoderManager(); }
        return instance;
    }

    public void sendPlacemark(Double latitude, Double longitude, String placeId) {
        // sent.add returns false for an id already recorded, which makes repeat calls no-ops; it
        // comes last so that null input or an absent geocoder never marks the id.
        if (latitude == null || longitude == null || placeId == null || !Geocoder.isPresent() || !sent.add(placeId)) return;
        new Thread(() -> {
            Address address = null;
            try {
                // getFromLocation blocks, hence the thread; only the first result is used, and any
                // exception leaves address null.
                List<Address> list = new Geocoder(App.getContext(), Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (list != null && !list.isEmpty()) address = list.get(0);
            } catch (Exception ignored) {}
            // A final copy of address for the posted lambda, which cannot capture the reassigned
            // variable.
            Address result = address;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Nothing found: the place may be tried again on a later render.
                if (result == null) { sent.remove(placeId); return; }
                send(result, latitude, longitude, placeId);
            });
        }).start();
    }

    private void send(Address address, Double latitude, Double longitude, String placeId) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("token", AccountsManager.getToken());
        body.add("place_id", placeId);
        body.add("geocoder", "android");
        body.add("latitude", String.valueOf(latitude));
        body.add("longitude", String.valueOf(longitude));
        // Pairs of form key and Address value; getAddressLine(0) is read only when the address has
        // at least one line, since getMaxAddressLineIndex is -1 when it has none.
        String[][] fields = {
                {"address", address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null},
                {"name", address.getFeatureName()}, {"street", address.getThoroughfare()},
                {"house", address.getSubThoroughfare()}, {"city", address.getLocality()},
                {"region", address.getAdminArea()}, {"postal_code", address.getPostalCode()},
                {"country", address.getCountryName()}, {"country_code", address.getCountryCode()}};
        for (String[] field : fields) {
            // Null values are skipped, so the form holds only the fields the geocoder filled in.
            if (field[1] != null) body.add(field[0], field[1]);
        }
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.PlaceUpdate, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
            }

            @Override
            public void onFailure() {
                // Forgets the place so a later render can try it again.
                sent.remove(placeId);
            }

            @Override
            public void onProgress(double pos) {
            }
        });
    }
}
