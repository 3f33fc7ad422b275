/*
 * Fetches check-in place data from the server over the shared Connection and reports the outcome
 * asynchronously through caller-supplied listeners. getPlace posts an authenticated "near" action,
 * parses the reply with Gson and passes the parsed object, or null on any failure, to its
 * listener. updatePlace posts an "update" action and reduces the reply's status field to a
 * Boolean.
 */
package com.f2p.face2place.managers.checkin;

import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.FormBody;

import org.json.JSONObject;

public class CheckinPlacesManager {
    public static ArrayList<GetCheckinPlace.GetCheckinPlaceList> places = new ArrayList<>();
    public static OnResultListener listener;
    public interface OnResultListener {
        void onResult(GetCheckinPlace.GetCheckinPlaceList place);
    }
    static public void setResultListener(OnResultListener listener) {
        CheckinPlacesManager.listener = listener;
    }

    public static Boolean isNeedPlayAnimation = false;

    public interface OnResultGetPlacesListener {
        void onResult(GetCheckinPlace get_places);
    }
    /**
     * A non-empty key is sent as "id" and the coordinates are ignored. An empty key sends latitude
     * and longitude instead, formatted with String.valueOf, so 55.75 is sent as "55.75". The key
     * must not be null, because isEmpty is called on it.
     */
    public static void getPlace(String key, Double latitude, Double longitude, OnResultGetPlacesListener listener) {
        places.clear();


        FormBody.Builder postFormData = new FormBody.Builder();
        postFormData.add("token", AccountsManager.getToken());
        postFormData.add("action", "near");
        if (!key.isEmpty()) {
            postFormData.add("id", key);
        } else {
            postFormData.add("latitude", String.valueOf(latitude));
            postFormData.add("longitude", String.valueOf(longitude));
        }

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, postFormData, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responseBytes) {
                try {
                    // A reply that is not a JSON object throws here and lands in the catch, so the
                    // listener gets null.
                    JSONObject obj = new JSONObject(new String(responseBytes));
                    GetCheckinPlace retrofit = new Gson().fromJson(String.valueOf(obj), GetCheckinPlace.class);
                    // A parsed reply without a list counts as a failure, so a single null check
                    // covers parse errors, connection failures and empty results.
                    if (retrofit.getList() != null) {
                        listener.onResult(retrofit);
                    } else {
                        listener.onResult(null);
                    }
                } catch (Exception ignored) {
                    listener.onResult(null);
                }
            }
            @Override
            public void onProgress(double progress) {
            }
            @Override
            public void onFailure() {
                listener.onResult(null);
            }
        });
    }
    public static void getPlace(Double latitude, Double longitude, OnResultGetPlacesListener listener) {
        getPlace("", latitude, longitude, listener);
    }
    public static void getPlace(String key, OnResultGetPlacesListener listener) {
        // The zero coordinates are sent only when the key is empty; otherwise the id branch is
        // taken.
        getPlace(key, 0.0, 0.0, listener);
    }

    public interface OnResultUpdatePlaceListener {
        void onResult(Boolean result);
    }
    /**
     * The placeId argument is sent as "place_id" and the token argument as "id", while the form's
     * "token" field comes from AccountsManager.
     */
    public static void updatePlace(String token, String placeId, OnResultUpdatePlaceListener listener) {
        FormBody.Builder postFormData = new FormBody.Builder();
        postFormData.add("token", AccountsManager.getToken());
        postFormData.add("action", "update");
        postFormData.add("id", token);
        postFormData.add("place_id", placeId);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Сheckin, postFormData, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responseBytes) {
                try {
                    JSONObject obj = new JSONObject(new String(responseBytes));

                    // The result is true only when the reply holds an integer status of 1. A
                    // missing status, any other value, a parse error or a connection failure all
                    // give false.
                    if (obj.has("status")) {
                        if (obj.getInt("status") == 1) {
                            listener.onResult(true);
                        } else {
                            listener.onResult(false);
                        }
                    } else {
                        listener.onResult(false);
                    }
                } catch (Exception ignored) {
                    listener.onResult(false);
                }
            }
            @Override
            public void onProgress(double progress) {
            }
            @Override
            public void onFailure() {
                listener.onResult(false);
            }
        });
    }

}
