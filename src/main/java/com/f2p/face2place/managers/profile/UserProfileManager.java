/*
 * Opens a profile screen and sends profile actions to the server. The open methods push the
 * own-profile fragment when the id belongs to the signed-in user, and a user-profile fragment
 * keyed by that id otherwise. sendAction posts the token, the action name and the target id, and
 * reduces the JSON reply to a single success flag.
 */
package com.f2p.face2place.managers.profile;

import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.profiles.ProfileFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;

import okhttp3.FormBody;

import org.json.JSONObject;

public class UserProfileManager {

    // Открыть профиль
    public static void open(NavigationActivity activity, String id) {

        // isMy is true only when id equals ProfileManager.getID(), so the own profile is pushed
        // under the same key in either branch.
        if (ProfileManager.isMy(id)) {
            ProfileFragment fr = new ProfileFragment();
            fr.isStatic = false;
            activity.push(fr, ProfileManager.getID());
        } else {
            ProfileUserFragment fr = new ProfileUserFragment();
            fr.uid = id;
            activity.push(fr, id);
        }
    }

    /**
     * open_fs_pay is passed only to another user's profile and is ignored when the id is the
     * user's own.
     */
    public static void open(NavigationActivity activity, String id, Boolean open_fs_pay) {

        if (ProfileManager.isMy(id)) {
            ProfileFragment fr = new ProfileFragment();
            fr.isStatic = false;
            activity.push(fr, ProfileManager.getID());
        } else {
            ProfileUserFragment fr = new ProfileUserFragment();
            fr.uid = id;
            fr.open_fs_pay = open_fs_pay;
            activity.push(fr, id);
        }
    }

    // Отправить запрос на профиль
    public static void sendAction(String action, String uid, OnResultProfileListener listener) {

        // The token is read when the request is built, so it reflects the account active at call
        // time.
        FormBody.Builder body = new FormBody.Builder();
        body.add("token", AccountsManager.getToken());
        body.add("action", action);
        body.add("id", uid);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {

                try {

                    JSONObject object = new JSONObject(new String(data));

                    // Only status 1 succeeds. A missing or different status, an unparsable reply
                    // and a transport failure all report false, with no error text to tell them
                    // apart.
                    if (object.has("status")) {

                        if (object.getInt("status") == 1) {
                            listener.onResult(true);
                        } else listener.onResult(false);

                    } else listener.onResult(false);

                } catch (Exception e) {
                    listener.onResult(false);
                }

            }

            @Override
            public void onFailure() {
                listener.onResult(false);
            }

            @Override
            public void onProgress(double progress) {
            }
        });
    }

    public interface OnResultProfileListener {
        void onResult(Boolean isOk);
    }
}
