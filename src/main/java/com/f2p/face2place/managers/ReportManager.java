/*
 * Sends a report to the server as a form POST carrying the account token, type and id. The outcome
 * reaches the caller through a single listener call, and an empty text or att_id is left out of
 * the form.
 */
package com.f2p.face2place.managers;

import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.managers.profile.AccountsManager;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ReportManager {
    public interface OnResultReportListener {
        void onResult(Boolean result, String message);
    }

    /**
     * Same as the full form, with no att_id.
     */
    public static void send(String type, String text, String id, OnResultReportListener listener) {
        send(type, text, id, "", listener);
    }

    /**
     * text and att_id must not be null, since isEmpty is called on them.
     */
    public static void send(String type, String text, String id, String att_id, OnResultReportListener listener) {
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("type", type);
        if(!text.isEmpty())
            formBody.add("text", text);
        formBody.add("id", id);
        if(!att_id.isEmpty())
            formBody.add("att_id", att_id);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Report, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responseBody) {
                try {
                    JSONObject response = new JSONObject(new String(responseBody));

                    // A status of 1 gives true, and any other status, or no status, gives false
                    // with the server's message. If the reply is not JSON or has no message, the
                    // exception path calls back with false and a null message, just as a network
                    // failure does.
                    if(response.has("status")) {
                        if(response.getInt("status") == 1) {
                            listener.onResult(true, response.getString("message"));
                        } else {
                            listener.onResult(false, response.getString("message"));
                        }
                    } else {
                        listener.onResult(false, response.getString("message"));
                    }
                } catch (Exception e) {
                    listener.onResult(false, null);
                }
            }

            @Override
            public void onFailure() {
                listener.onResult(false, null);
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }
}
