/*
 * Sends HTTP requests to the app backend through one shared OkHttp client and tracks rough server
 * health. Callers pick an endpoint by Connection_Flags or give a full URL. Every makePostRequest
 * overload builds a body and passes it to the four-argument form, which adds the user agent and
 * account token, enqueues the call, and posts each listener callback to the main looper. POST
 * responses update the shared blocked flags and error_count, which isInError reads.
 * checkServerAvailable probes the Profile endpoint to set isServerAvailable, and with the "log"
 * debug option on, each outcome is also written to DebugLogsManager.
 */
package com.f2p.face2place.classes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.f2p.face2place.managers.debug.DebugLogsManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.NetworkManager;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class Connection {

    /**
     * Lazily created singleton. The constructor is private, so getInstance is the only way to
     * obtain it.
     */
    private static Connection instance;
    /**
     * Set true when the latest POST response has status 403. Every POST response clears it first,
     * so it reflects only the most recent one.
     */
    public boolean isServerBlocked = false;
    /**
     * Same as isServerBlocked, but set by status 500.
     */
    public boolean isServerTimedBlocked = false;

    /**
     * Result of the last checkServerAvailable probe. It starts true, and resetServer sets it back
     * to true.
     */
    public Boolean isServerAvailable = true;

    /**
     * Count of POST failures since the last successful POST. Transport errors, non-2xx codes and
     * unreadable bodies all add one, and isInError compares it with 5.
     */
    public Integer error_count = 0;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Connection getInstance(){
        if (instance == null){
            instance = new Connection();
        }
        return instance;
    }

    private OkHttpClient client;

    private Connection(){
        // One client serves all requests, so they share its connection pool. The write, connect
        // and read timeouts, and the limit on the whole call, are each 30 seconds.
        client = new OkHttpClient.Builder()
                .writeTimeout(30, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Base for API endpoints. The "test_node" debug option switches it to the test host, and it is
     * checked on every call, so a toggle applies to the next request. The system property
     * "f2p.backend" (a base URL such as http://127.0.0.1:8080) replaces it and getWebSite.
     */
    public String getAddress(){
        if (System.getProperty("f2p.backend") != null)
            return System.getProperty("f2p.backend");
        if (DebugOptionsManager.contains("test_node"))
            return "https://test.backend.example";
        else
            return "https://api.backend.example";
    }

    /**
     * Uses the same override and test-host switch as getAddress, but in production it returns the
     * site host instead of the API host. In test mode both methods return the same host.
     */
    public String getWebSite(){
        if (System.getProperty("f2p.backend") != null)
            return System.getProperty("f2p.backend");
        if (DebugOptionsManager.contains("test_node"))
            return "https://test.backend.example";
        else
            return "https://backend.example";
    }

    public String getURL(Connection_Flags flag){
        String result = "";
        String domain = getAddress();

        switch (flag){
            case Auth:
                result = String.format(domain + "/%s", "auth");
                break;
            case UpdateProfile:
                result = String.format(domain + "/%s", "profile_update");
                break;
            case GPS:
                result = String.format(domain + "/%s", "gps");
                break;
            case Profile:
                result = String.format(domain + "/%s", "profile");
                break;
            case GetInfo:
                result = String.format(domain + "/%s", "get_info");
                break;
            case Relations:
                result = String.format(domain + "/%s", "user_relations");
                break;
            case GetAdvicesList:
                result = String.format(domain + "/%s", "advices_list");
                break;
            case GetMap:
                result = String.format(domain + "/%s", "get_map");
                break;
            case Сheckin:
                result = String.format(domain + "/%s", "checkin");
                break;
            case Filters:
                result = String.format(domain + "/%s", "filters");
                break;
            case GetPlace:
                result = String.format(domain + "/%s", "get_place");
                break;
            case Search:
                result = String.format(domain + "/%s", "search");
                break;
            case Follow:
                result = String.format(domain + "/%s", "follow");
                break;
            case Account:
                result = String.format(domain + "/%s", "account");
                break;
            case EventCategories:
                result = String.format(domain + "/%s", "event_categories");
                break;
            case Event:
                result = String.format(domain + "/%s", "event");
                break;
            case Favorite:
                result = String.format(domain + "/%s", "favourite");
                break;
            case PlaceActions:
                result = String.format(domain + "/%s", "place_action");
                break;
            case Report:
                result = String.format(domain + "/%s", "report");
                break;
            case FaceStat:
                result = String.format(domain + "/%s", "facestat");
                break;
            case DeepLink:
                result = String.format(domain + "/%s", "deeplink");
                break;
            case EditPlace:
                result = String.format(domain + "/%s", "edit_place");
                break;
            case CreateAdvice:
                result = String.format(domain + "/%s", "create_advice");
                break;
            case EditAdvice:
                result = String.format(domain + "/%s", "edit_advice");
                break;
            case RemoveAdvice:
                result = String.format(domain + "/%s", "remove_advice");
                break;
            case Advice:
                result = String.format(domain + "/%s", "advice");
                break;
            case GetAdvice:
                result = String.format(domain + "/%s", "get_advice");
                break;
            case QR:
                result = String.format(domain + "/%s", "qr");
                break;
            case NDS:
                result = String.format(domain + "/%s", "nds");
                break;
            case PlaceUpdate:
                result = String.format(domain + "/%s", "update_place");
                break;
            case Activity:
                result = String.format(domain + "/%s", "activity");
                break;
            case Near:
                result = String.format(domain + "/%s", "near");
                break;
            case ContactsSync:
                result = String.format(domain + "/%s", "contacts_sync");
                break;
            case MarkerSearch:
                result = String.format(domain + "/%s", "marker_search");
                break;
            case WebTool:
                result = String.format(domain + "/%s", "web_tool");
                break;
        }
        return result;
    }

    /**
     * Returns the platform's default WebView user-agent string for the context. makePostRequest
     * sends it as the user-agent header on every POST.
     */
    public static String getUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * Multipart POST to a full URL. The built body is wrapped so upload progress reaches
     * connectionListener.onProgress as a percentage. The flag is passed as null, so urlBase
     * decides the address.
     */
    public void makePostRequest(String url, MultipartBody.Builder request, ConnectionListener connectionListener){
        RequestBody body = ProgressHelper.withProgress(request.build(), new ProgressUIListener() {

            // The start and finish hooks only defer to the base listener, so progress reaches the
            // caller only through onUIProgressChanged.
            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                // Each update is posted to the main looper, so onProgress runs on the same thread
                // as onSuccess and onFailure.
                Handler appHandler = new Handler(Looper.getMainLooper());
                appHandler.post(() -> {
                    connectionListener.onProgress(percent);
                });
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
            }

        });

        makePostRequest(url,null, body, connectionListener);
    }

    /**
     * Same progress wrapping as the URL variant, but the endpoint comes from the flag. urlBase is
     * passed as null and is not used.
     */
    public void makePostRequest(Connection_Flags flag, MultipartBody.Builder request, ConnectionListener connectionListener){
        RequestBody body = ProgressHelper.withProgress(request.build(), new ProgressUIListener() {

            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                Handler appHandler = new Handler(Looper.getMainLooper());
                appHandler.post(() -> {
                    connectionListener.onProgress(percent);
                });
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
            }

        });

        makePostRequest(null, flag, body, connectionListener);
    }

    /**
     * Form POST to a full URL. Form bodies get no progress wrapper, so this path never calls
     * onProgress.
     */
    public void makePostRequest(String url, FormBody.Builder request, ConnectionListener connectionListener){
        makePostRequest(url,null, request.build(), connectionListener);
    }

    /**
     * Form POST to a flag endpoint, also without progress reports.
     */
    public void makePostRequest(Connection_Flags flag, FormBody.Builder request, ConnectionListener connectionListener){
        makePostRequest(null, flag, request.build(), connectionListener);
    }

    /**
     * Posts an already built body. The empty urlBase is ignored whenever the flag is non-null,
     * because the flag takes priority.
     */
    public void makePostRequest(Connection_Flags flag, RequestBody body, ConnectionListener listener){
        makePostRequest("", flag, body, listener);
    }

    /**
     * Handles the request for every POST overload. A non-null flag's URL wins over urlBase, so one
     * of the two must be set. The user-agent header is always added, but x-api-key only for a
     * non-empty token. The call is enqueued, so this method returns at once. The callbacks below
     * run on an OkHttp worker thread, and each ends by posting onSuccess or onFailure to the main
     * looper.
     */
    public void makePostRequest(String urlBase, Connection_Flags flag, RequestBody body, ConnectionListener connectionListener){
        String token = AccountsManager.getToken();

        Request.Builder request = new Request.Builder();
        String url = "";
        if (flag != null) {
            url = getURL(flag);
        }else {
            url = urlBase;
        }
        request.url(url);
        request.post(body);
        request.addHeader("user-agent",getUserAgent(App.getContext()));
        if (!token.isEmpty())
            request.addHeader("x-api-key",token);

        Request rawRequest = request.build();
        // url is reassigned above, so the anonymous callback needs this final copy.
        final String requestUrl = url;

        Call call = client.newCall(rawRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Transport failures such as no connection, a timeout or a cancelled call count
                // toward isInError. They leave the blocked flags as they were.
                error_count ++;
                // The debug entry records the URL, the request body's toString, and the
                // exception's cause, stack trace, messages and suppressed list.
                if (DebugOptionsManager.contains("log")){
                    DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                            requestUrl,
                            String.valueOf(body.toString()),
                            "cause: "+e.getCause() +
                                    "\n\nStackTrace: " + Arrays.toString(e.getStackTrace()) +
                                    "\n\nMessage: "+e.getMessage() +
                                    "\n\nLocalized Message: " + e.getLocalizedMessage() +
                                    "\n\nSuppressed: " +Arrays.toString(e.getSuppressed())));
                }

                // The listener learns of the failure on the main looper, not on the OkHttp thread.
                Handler appHandler = new Handler(Looper.getMainLooper());
                appHandler.post(connectionListener::onFailure);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Both flags are cleared first so they describe only this response. 403 sets
                // isServerBlocked, 500 sets isServerTimedBlocked, and any other code leaves both
                // false.
                isServerBlocked = false;
                isServerTimedBlocked = false;

                if (response.code() == 403)
                    isServerBlocked = true;

                if (response.code() == 500)
                    isServerTimedBlocked = true;

                // This block only logs. peekBody copies the body without consuming it, so
                // response.body().bytes() below still reads the full content. The note depends on
                // the JSON status field: 0 logs the status plus error when present, 1 logs
                // success, other values log the status, a missing field logs "None status", and
                // text that is not JSON logs the parse error.
                if (DebugOptionsManager.contains("log")){
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.peekBody(Long.MAX_VALUE).bytes()));
                        if (jsonObject.has("status")){
                            if (jsonObject.getInt("status") == 0){
                                if (jsonObject.has("error")){
                                    // Each entry first tries to include the response decoded as
                                    // UTF-8. If that throws, the catch logs the same note without
                                    // the response text.
                                    try {
                                        DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                                requestUrl,
                                                body.toString() + "\n\nServer response: " + new String(response.peekBody(Long.MAX_VALUE).bytes(), "UTF-8"),
                                                "Status: " + jsonObject.getInt("status") + "\nError: " + jsonObject.getString("error")));
                                    } catch (Exception ignored){
                                        DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                                requestUrl,
                                                String.valueOf(body.toString()),
                                                "Status: " + jsonObject.getInt("status") + "\nError: " + jsonObject.getString("error")));
                                    }
                                }else {
                                    try {
                                        DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                                requestUrl,
                                                body.toString() + "\n\nServer response: " + new String(response.peekBody(Long.MAX_VALUE).bytes(), "UTF-8"),
                                                "Status: " + jsonObject.getInt("status")));
                                    } catch (Exception ignored){
                                        DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                                requestUrl,
                                                String.valueOf(body.toString()),
                                                "Status: " + jsonObject.getInt("status")));
                                    }
                                }
                            }else if (jsonObject.getInt("status") == 1){
                                try {
                                    DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                            requestUrl,
                                            body.toString() + "\n\nServer response: " + new String(response.peekBody(Long.MAX_VALUE).bytes(), "UTF-8"),
                                            "Success request"));
                                } catch (Exception ignored){
                                    DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                            requestUrl,
                                            String.valueOf(body.toString()),
                                            "Success request"));
                                }
                            }else {
                                try {
                                    DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                            requestUrl,
                                            body.toString() + "\n\nServer response: " + new String(response.peekBody(Long.MAX_VALUE).bytes(), "UTF-8"),
                                            "Status: " + jsonObject.getInt("status")));
                                } catch (Exception ignored){
                                    DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                            requestUrl,
                                            String.valueOf(body.toString()),
                                            "Status: " + jsonObject.getInt("status")));
                                }
                            }
                        }else {
                            try {
                                DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                        requestUrl,
                                        body.toString() + "\n\nServer response: " + new String(response.peekBody(Long.MAX_VALUE).bytes(), "UTF-8"),
                                        "None status"));
                            } catch (Exception ignored){
                                DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                        requestUrl,
                                        String.valueOf(body.toString()),
                                        "None status"));
                            }
                        }
                    }catch (Exception e){
                        try {
                            DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                    requestUrl,
                                    body.toString() + "\n\nServer response: " + new String(response.peekBody(Long.MAX_VALUE).bytes(), "UTF-8"),
                                    "Failed parse json.\nError: " + e.getLocalizedMessage()));
                        } catch (Exception ignored){
                            DebugLogsManager.add(new DebugLogsManager.DebugLogs(System.currentTimeMillis(),
                                    requestUrl,
                                    String.valueOf(body.toString()),
                                    "Failed parse json.\nError: " + e.getLocalizedMessage()));
                        }
                    }
                }

                // isSuccessful means a 2xx code. Any other code, including 403 and 500, ends in
                // onFailure and counts as an error.
                if (response.isSuccessful()) {
                    try {
                        // Reading the bytes consumes the body. The array is captured so the lambda
                        // can deliver it after this worker thread has moved on.
                        byte[] result = response.body().bytes();
                        Handler appHandler = new Handler(Looper.getMainLooper());
                        appHandler.post(() -> {
                            connectionListener.onSuccess(result);
                        });
                        // A delivered success resets the streak, so isInError needs five failures
                        // in a row. Example: four failures and then a success give 0, and five
                        // more failures make isInError true.
                        error_count = 0;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Handler appHandler = new Handler(Looper.getMainLooper());
                        appHandler.post(connectionListener::onFailure);
                        error_count ++;
                    }
                }else{
                    Handler appHandler = new Handler(Looper.getMainLooper());
                    appHandler.post(connectionListener::onFailure);
                    error_count ++;
                }
            }
        });
    }

    /**
     * Plain GET to a full address. It sends no user-agent or token header and does not touch
     * error_count or the blocked flags. Any response body, whatever its status code, goes to
     * onSuccess, and onFailure is posted only for transport failures.
     */
    public void makeGetRequest(String address, ConnectionListener connectionListener){
        Request.Builder request = new Request.Builder();
        request.url(address);
        request.get();
        Request rawRequest = request.build();

        Call call = client.newCall(rawRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                Handler appHandler = new Handler(Looper.getMainLooper());
                appHandler.post(connectionListener::onFailure);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                try {
                    byte [] result = response.body().bytes();
                    Handler appHandler = new Handler(Looper.getMainLooper());
                    appHandler.post(() -> {
                        connectionListener.onSuccess(result);
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True once error_count reaches 5. Counts 0 to 4 give false, and 5 or more give true until a
     * successful POST resets the count.
     */
    public Boolean isInError(){
        return error_count >= 5;
    }

    /**
     * Skips the probe and reports the server as available while NetworkManager's interner_checks
     * is below 1. Otherwise it posts the token to the Profile endpoint through makePostRequest, so
     * the probe also updates error_count and the blocked flags. The result arrives later, so a
     * read right after this call still sees the previous value.
     */
    public void checkServerAvailable(){
        if (NetworkManager.getInstance().interner_checks < 1){
            isServerAvailable = true;
            return;
        }

        FormBody.Builder body = new FormBody.Builder();
        body.add("token", AccountsManager.getToken());
        getInstance().makePostRequest(Connection_Flags.Profile, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                isServerAvailable = true;
            }

            @Override
            public void onFailure() {
                isServerAvailable = false;
            }

            // A form request carries no progress, so this stays empty.
            @Override
            public void onProgress(double pos) {

            }
        });
    }

    /**
     * Sets isServerAvailable back to true without sending any request.
     */
    public void resetServer(){
        isServerAvailable = true;
    }

    /**
     * Endpoint selectors for getURL. A new constant needs a matching case there, or getURL returns
     * an empty string for it.
     */
    public enum Connection_Flags{
        Auth,
        UpdateProfile,
        GPS,
        Profile,
        GetInfo,
        Relations,
        GetAdvicesList,
        GetMap,
        Сheckin,
        Filters,
        GetPlace,
        Search,
        Follow,
        Account,
        EventCategories,
        Event,
        Favorite,
        PlaceActions,
        Report,
        FaceStat,
        DeepLink,
        EditPlace,
        CreateAdvice,
        EditAdvice,
        RemoveAdvice,
        Advice,
        GetAdvice,
        QR,
        NDS,
        PlaceUpdate,
        Activity,
        Near,
        ContactsSync,
        MarkerSearch,
        WebTool
    }
}
