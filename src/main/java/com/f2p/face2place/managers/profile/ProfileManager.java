/*
 * Keeps the signed-in user's short profile in a static field and offers getters that tolerate
 * nulls, falling back to a fixed default whenever any link in the profile chain is missing.
 * Profile edits go through the update overloads, which add the account token to a form or
 * multipart body and then funnel into one method. That method posts the body and turns the JSON
 * reply into a success flag and error text for a listener. Prefetch size and index are resolved
 * once and cached in static fields, and the index is checked against the size, so getPrefetchIndex
 * depends on getPrefetchSize.
 */
package com.f2p.face2place.managers.profile;

import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.handlers.jsonformats.GetShortProfile;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class ProfileManager {

    /**
     * Every getter below reads this field, and while it is null each of them returns its default.
     */
    public static GetShortProfile short_profile;

    // Кэш для методов
    public static Integer prefetch_index = -1;
    public static Integer prefetch_size = 0;

    /**
     * Overloads without with_hud pass false, so no progress HUD is shown. The token must be added
     * before build(), because a built body can no longer take fields.
     */
    public static void update(FormBody.Builder body, Fragment context, OnProfileUpdateListener listener) {
        body.add("token", AccountsManager.getToken());
        update(body.build(), context, listener, false);
    }

    public static void update(MultipartBody.Builder body, Fragment context, OnProfileUpdateListener listener) {
        body.addFormDataPart("token", AccountsManager.getToken());
        update(body.build(), context, listener, false);
    }

    public static void update(FormBody.Builder body, Fragment context, OnProfileUpdateListener listener, Boolean with_hud) {
        body.add("token", AccountsManager.getToken());
        update(body.build(), context, listener, with_hud);
    }

    public static void update(MultipartBody.Builder body, Fragment context, OnProfileUpdateListener listener, Boolean with_hud) {
        body.addFormDataPart("token", AccountsManager.getToken());
        update(body.build(), context, listener, with_hud);
    }

    /**
     * The context is only used when with_hud is true, to create the HUD. The HUD is not
     * cancellable by the user, so it stays up until the request succeeds or fails.
     */
    public static void update(RequestBody body, Fragment context, OnProfileUpdateListener listener, Boolean with_hud) {

        KProgressHUD hud = null;
        if (with_hud) {
            hud = KProgressHUD.create(context.requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(Color.parseColor("#2B2A2A"))
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
        // The anonymous listener needs an effectively final copy of hud. It stays null when
        // with_hud is false, and the with_hud check before isShowing() keeps it from being
        // dereferenced.
        KProgressHUD finalHud = hud;

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.UpdateProfile, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {

                // The HUD is dismissed before the reply is parsed, so it closes even when parsing
                // fails.
                if (with_hud && finalHud.isShowing()) {
                    finalHud.dismiss();
                }

                try {

                    // The bytes are decoded with the platform default charset.
                    JSONObject object = new JSONObject(new String(data));

                    // Only status 1 counts as success and reports a null error. Any other status,
                    // or a missing status, reports the server's "error" text if it has one and the
                    // generic message otherwise. For example, {"status":0,"error":"x"} gives
                    // (false, "x"), {"status":2} gives the generic message, and {"status":1} gives
                    // (true, null).
                    if (object.has("status")) {

                        if (object.getInt("status") == 1) {
                            listener.onResult(true, null);
                        } else if (object.has("error")) {
                            listener.onResult(false, object.getString("error"));
                        } else {
                            listener.onResult(false, "Не удалось внести изменения");
                        }

                    } else if (object.has("error")) {
                        listener.onResult(false, object.getString("error"));
                    } else {
                        listener.onResult(false, "Не удалось внести изменения");
                    }

                } catch (Exception e) {
                    // Malformed JSON or a non-numeric status ends up here and is reported with the
                    // generic message.
                    listener.onResult(false, "Не удалось внести изменения");
                }

            }

            @Override
            public void onFailure() {

                // A transport failure closes the HUD in the same way and always reports the
                // generic message.
                if (with_hud && finalHud.isShowing()) {
                    finalHud.dismiss();
                }

                listener.onResult(false, "Не удалось внести изменения");
            }

            @Override
            public void onProgress(double progress) {
            }
        });
    }

    /**
     * The error is null exactly when isOk is true, and it carries a message otherwise.
     */
    public interface OnProfileUpdateListener {
        void onResult(Boolean isOk, String error);
    }

    /**
     * Returns false while no own id is known. The id argument must not be null, because equals is
     * called on it.
     */
    public static Boolean isMy(String id) {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getId() != null) {
            return id.equals(short_profile.getUser().getId());
        } else return false;
    }

    /**
     * When no group is stored, the level falls back to 1.
     */
    public static Integer getLevel() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getGroup() != null) {
            return short_profile.getUser().getGroup();
        } else return 1;
    }

    /**
     * These list getters return a new empty list rather than null, so callers can iterate the
     * result without checking it.
     */
    public static List<String> getDebugOptions() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getDebugOptions() != null) {
            return short_profile.getUser().getDebugOptions();
        } else return new ArrayList<>();
    }

    public static List<String> getActiveOptions() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getActiveOptions() != null) {
            return short_profile.getUser().getActiveOptions();
        } else return new ArrayList<>();
    }

    public static Boolean isSaveMode() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getDataSaveMode() != null) {
            return short_profile.getUser().getDataSaveMode();
        } else return false;
    }

    public static String getAvatar() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getAvatar() != null) {
            return short_profile.getUser().getAvatar();
        } else return "";
    }

    public static String getID() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getId() != null) {
            return short_profile.getUser().getId();
        } else return "";
    }

    /**
     * Data-save mode overrides the stored quality: "High" becomes "Low". If no quality is stored,
     * the result is "" even in save mode.
     */
    public static String getCameraQuality() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getCameraQuality() != null) {
            String quality = short_profile.getUser().getCameraQuality();
            if (isSaveMode()) {
                quality = "Low";
            }
            return quality;
        } else return "";
    }

    public static List<GetShortProfile.GetShortProfileUserFaceStatPayHints> getFaceStatHints() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getFacestatPay() != null && short_profile.getUser().getFacestatPay().getHints() != null) {
            return short_profile.getUser().getFacestatPay().getHints();
        } else return new ArrayList<>();
    }

    /**
     * A missing value, or a 0 from the profile, falls back to 10. For example, a profile value of
     * 20 is cached and returned, and later calls keep 20.
     */
    public static Integer getPrefetchSize() {
        if (prefetch_size == 0 && short_profile != null && short_profile.getPrefetchSize() != null) {
            prefetch_size = short_profile.getPrefetchSize();
        }
        if (prefetch_size == 0) {
            prefetch_size = 10;
        }
        return prefetch_size;
    }

    /**
     * The profile's index is accepted only within [0, size). With size 10, an index of 12 is
     * rejected and the default 3 is used, and that default is not itself checked against the size.
     */
    public static Integer getPrefetchIndex() {
        if (prefetch_index == -1 && short_profile != null && short_profile.getPrefetchIndex() != null) {
            if (short_profile.getPrefetchIndex() >= 0 && short_profile.getPrefetchIndex() < getPrefetchSize()) {
                prefetch_index = short_profile.getPrefetchIndex();
            }
        }
        if (prefetch_index == -1) {
            prefetch_index = 3;
        }
        return prefetch_index;
    }

    public static Double getAccurateLocation() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getInaccurateLocation() != null) {
            return short_profile.getUser().getInaccurateLocation();
        } else return 0.0;
    }

    public static Boolean isPoorNetwork() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getPoorNetwork() != null) {
            return short_profile.getUser().getPoorNetwork();
        } else return false;
    }

    public static String getName() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getName() != null) {
            return short_profile.getUser().getName();
        } else return "";
    }

    public static Integer getFaceStat() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getFacestat() != null) {
            return short_profile.getUser().getFacestat();
        } else return 0;
    }

    /**
     * Returns the filter only when both its title and text are present, otherwise null, so callers
     * must check for null.
     */
    public static GetShortProfile.GetShortProfileFeedFilter getFeedFilter() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getFeedFilter() != null && short_profile.getUser().getFeedFilter().getTitle() != null && short_profile.getUser().getFeedFilter().getText() != null) {
            return short_profile.getUser().getFeedFilter();
        } else return null;
    }

    /**
     * Unlike the list getters above, this returns null for both a missing and an empty list.
     */
    public static ArrayList<String> getScannerConditions() {
        if (short_profile != null && short_profile.getScannerConditions() != null && !short_profile.getScannerConditions().isEmpty()) {
            return short_profile.getScannerConditions();
        } else return null;
    }

    /**
     * When no web key is stored, the fallback is "guest".
     */
    public static String getWebKey() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getWebKey() != null) {
            return short_profile.getUser().getWebKey();
        } else return "guest";
    }

    public static Boolean getNDS() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getNDS() != null) {
            return short_profile.getUser().getNDS();
        } else return false;
    }

    /**
     * When no privacy mode is stored, the fallback is 4.
     */
    public static Integer getPrivacyMode() {
        if (short_profile != null && short_profile.getUser() != null && short_profile.getUser().getPrivacyMode() != null) {
            return short_profile.getUser().getPrivacyMode();
        } else return 4;
    }
}
