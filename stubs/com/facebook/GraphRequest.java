// Stand-in for the Facebook SDK's GraphRequest (com.facebook): the Graph API can't be reached here, so a request
// completes on the main thread with an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK's, this returns no task and sends nothing: the token and any parameters set
     * are never used.
     */
    public void executeAsync() {
        GraphResponse response = new GraphResponse(null, new FacebookRequestError("Graph API not available"));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onCompleted(null, response);
        });
    }
}
