/*
 * Decides at start-up whether the user goes to the authorization screen or the main screen, using
 * a cached profile response stored under the key "auth" that is refreshed from the server. Load
 * picks cache_load when saved accounts exist and LoadAuthorization otherwise. cache_load validates
 * the cached profile and then does one of four things: shows a server notification, drops the
 * active account, starts retry diagnostics through RepeatGetProfile, or opens the main screen.
 * GetProfile with an empty token requests the active account, stores the reply in the cache and
 * feeds it back into cache_load; with a non-empty token it only validates and caches that stored
 * account. check_status and LoadAuthorization stop shared managers before switching activity, and
 * the flow relies on AutoUpdate's static flags to tell a first launch from a return to the main
 * screen.
 */
package com.f2p.face2place.managers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.ActivityAuthorization;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.handlers.jsonformats.GetShortProfile;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.debug.DebugLogsManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.map.MapGlobalManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AlertMultiButtonsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.DeviceManager;
import com.f2p.face2place.managers.system.NetworkManager;
import com.f2p.face2place.managers.system.URLManager;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * All members are static, so the retry counter and the flag are process-wide and shared by every
 * caller.
 */
public class AuthorizationManager {

    /**
     * Counts silent re-runs of RepeatGetProfile. It grows by one per 500 ms re-run and is reset to
     * 0 when the dialog is shown, so each failure episode gets at most five silent re-runs.
     */
    static Integer RepeatLoadCount = 0;

    /**
     * Only cleared here, in LoadMain, before the main screen opens; nothing in this class sets it
     * to true.
     */
    public static Boolean isInAuthorize = false;

    /* * * * * Autorize user if its needed * * * * */
    public static void Load() {
        // A non-empty saved account list means a session may exist, so the cached profile is tried
        // first; with no accounts the user goes straight to the authorization screen.
        if (!AppConfigManager.getInstance().get().getAccounts().isEmpty()) cache_load();
        else LoadAuthorization();
    }

    /* * * * * Cache Loading * * * * */
    static void cache_load() {
        Log.e("cache_load", "cache_load");
        // The "auth" entry holds the raw last profile reply written by GetProfile for the active
        // account. Null means nothing is cached yet, which falls through to a fresh request in the
        // else branch.
        byte[] bytes = UrlCacher.getInstance().get("auth");
        if (bytes != null) {
            try {
                Log.e("cache_load", "cache_load 1");
                Log.e("cache_load", new String(bytes));
                Gson gson = new Gson();
                // The bytes go through JSONObject first, so malformed JSON throws here and lands
                // in the catch, which starts retry diagnostics instead of opening the main screen.
                JSONObject jsonObject = new JSONObject(new String(bytes));
                GetShortProfile get_profile = gson.fromJson(String.valueOf(jsonObject), GetShortProfile.class);

                // Проверяем notification
                if (get_profile.getNotification() != null && get_profile.getNotification().getTitle() != null && get_profile.getNotification().getText() != null && get_profile.getNotification().getButtons() != null && get_profile.getNotification().getButtons().size() > 0) {
                    // Buttons lacking a type or text are skipped, so the list handed to
                    // check_status can end up shorter than the reply's list; for example, two
                    // buttons where one has no text yield a one-item list.
                    ArrayList<AlertMultiButtonsManager.AlertButton> buttons = new ArrayList<>();
                    for (GetShortProfile.GetShortProfileNotificationButtons b : get_profile.getNotification().getButtons()) {
                        if (b.getType() != null && b.getText() != null) {
                            buttons.add(new AlertMultiButtonsManager.AlertButton(b.getType(), b.getText(), b.getLink(), null, b.getFrame()));
                        }
                    }
                    // A notification takes priority over the status and user checks: check_status
                    // drops the cached entry and either shows the alert or tears down to the
                    // loading screen, and nothing below runs.
                    check_status(get_profile.getNotification().getTitle(), get_profile.getNotification().getText(), buttons);
                    return;
                }
                Log.e("cache_load", "cache_load 3");
                // Проверяем статус
                if (get_profile.getStatus() == null) {
                    Log.e("cache_load", "8");
                    // The AutoUpdate.isStarted guard, repeated in each failure branch below, means
                    // retry diagnostics only run before auto-update has started; otherwise an
                    // incomplete cached profile is ignored silently.
                    if (!AutoUpdate.isStarted) RepeatGetProfile();
                    return;
                }
                // Only status 1 continues. -1, 0 and any other value drop the active account and
                // return, so an unknown status code is treated like a rejected session.
                switch (get_profile.getStatus()) {
                    case -1:
                        Log.e("cache_load", "cache_load 4");
                        AccountsManager.removeActiveAccount();
                        return;
                    case 0:
                        Log.e("cache_load", "cache_load 5");
                        AccountsManager.removeActiveAccount();
                        return;
                    case 1:
                        Log.e("cache_load", "cache_load 6");
                        break;
                    default:
                        Log.e("cache_load", "7");
                        AccountsManager.removeActiveAccount();
                        return;
                }
                // Проверяем user
                if (get_profile.getUser() == null) {
                    Log.e("cache_load", "12");
                    if (!AutoUpdate.isStarted) RepeatGetProfile();
                    return;
                }
                Log.e("cache_load", "cache_load 65");
                // Проверяем user info
                if (get_profile.getUser().getAvatar() == null || get_profile.getUser().getId() == null || get_profile.getUser().getDataSaveMode() == null || get_profile.getUser().getCameraQuality() == null) {
                    Log.e("cache_load", "11");
                    if (!AutoUpdate.isStarted) RepeatGetProfile();
                    return;
                }
                Log.e("cache_load", "cache_load 66");

                // Профиль
                ProfileManager.short_profile = get_profile;
                DebugOptionsManager.update();
                // Аккаунт
                AccountsManager.updateAccountsData();
                AccountsManager.checkDublicates();
                // Загружаем главную (первый раз)
                if (!AutoUpdate.isStarted) {
                    // First pass: the main screen opens from cached data at once, then
                    // GetProfile("") refreshes it. On success that request rewrites the cache and
                    // calls cache_load again, which takes the else branch if auto-update is
                    // running by then.
                    Log.e("cache_load", "cache_load 67");
                    AutoUpdate.Start();
                    LoadMain();
                    // Делаем запрос обновления профиля
                    GetProfile("");
                }
                // При возвращении на главную
                else {
                    // Return path: the profile is already in place, so only background services
                    // are restarted and the tab controller rechecks the avatar.
                    Log.e("cache_load", "cache_load 68");
                    // Запускаем кэширование локации
                    LocationManager.getInstance().prepare();
                    // Проверяем Safe Mode
                    AutoUpdate.CheckSafeMode();
                    // Запускаем очередь checkin
                    CheckinStorageManager.getInstance().start();
                    // Проверяем аватар профиля
                    DelegateControllers.tabController.checkProfileAvatar();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("cache_load", "9");
                if (!AutoUpdate.isStarted) RepeatGetProfile();
            }
        } else {
            // No cached profile, so it is requested for the active account; on success GetProfile
            // stores it and calls back into this method.
            Log.e("cache_load", "cache_load 2");
            GetProfile("");
        }
    }

    /**
     * Diagnoses why the profile could not be loaded rather than re-requesting it. It gathers
     * reasons from network and server flags, joined by a comma and newline, and when none is found
     * it re-runs itself every 500 ms up to five times before showing a blocking dialog.
     */
    private static void RepeatGetProfile() {
        String alertString = "";
        if (!NetworkManager.getInstance().isOn()) alertString = alertString + "Нет доступа к сети";
        else if (NetworkManager.getInstance().isBadConnection())
            alertString = alertString + "Плохое соединение с сетью";

        // Internet reachability is only probed when the network is on, so an offline device
        // reports just the network reason.
        if (NetworkManager.getInstance().isOn()) {
            NetworkManager.getInstance().checkInternerAvailable();
            if (!NetworkManager.getInstance().isInternerAvailable) {
                if (!alertString.isEmpty()) alertString = alertString + ",\n";
                alertString = alertString + "Отсутствует подключение к интернету";
            }
        }

        if (Connection.getInstance().isServerBlocked) {
            if (!alertString.isEmpty()) alertString = alertString + ",\n";
            alertString = alertString + "Доступ к серверу ExampleApp запрещен";
        }

        if (Connection.getInstance().isServerTimedBlocked) {
            if (!alertString.isEmpty()) alertString = alertString + ",\n";
            alertString = alertString + "Доступ к серверам ExampleApp временно ограничен";
        }

        // The server availability probe runs only when no local or blocking reason was found; a
        // failure there also adds the status-page button.
        boolean isServerStatusAction = false;
        if (alertString.isEmpty()) {
            Connection.getInstance().checkServerAvailable();
            if (!Connection.getInstance().isServerAvailable) {
                isServerStatusAction = true;
                alertString = alertString + "Наблюдаются проблемы на стороне ExampleApp";
            }
        }

        // With no reason found, the check re-runs silently. RepeatLoadCount climbs from 0 to 5
        // across five re-runs 500 ms apart, and the sixth pass, seeing 5, gives up with an
        // undetermined reason and offers the status page.
        if (alertString.isEmpty()) {
            if (RepeatLoadCount == 5) {
                alertString = "Не определено";
                // Причина неизвестна - предлагаем проверить статус серверов
                isServerStatusAction = true;
            } else {
                RepeatLoadCount++;
                TimerTask tt = new TimerTask() {
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the re-run is posted
                        // back to the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> RepeatGetProfile());
                    }
                };
                Timer timer = new Timer();
                timer.schedule(tt, 500);
                return;
            }
        }

        // Reset so the next failure episode again gets five silent re-runs.
        RepeatLoadCount = 0;

        final String alertStringFinal = alertString;
        final Boolean isServerStatusActionFinal = isServerStatusAction;

        AlertView alert = new AlertView("", "Приложению не удалось установить связь с серверами ExampleApp" + "\n\n" + "Причина:\n" + alertStringFinal, AlertStyle.DIALOG);
        alert.setTheme(AlertTheme.DARK);
        // Not cancelable, so the user must pick an action; every action either schedules a new
        // GetProfile("") after 1500 ms or exits the process.
        alert.setCancelable(false);

        // Retry requests the active account's profile after 1500 ms; if that fails before
        // start-up, its onFailure path leads back into this method.
        alert.addAction(new AlertAction("Повторить", AlertActionStyle.DEFAULT, action -> {
            TimerTask tt = new TimerTask() {
                public void run() {
                    new Handler(Looper.getMainLooper()).post(() -> GetProfile(""));
                }
            };
            Timer timer = new Timer();
            timer.schedule(tt, 1500);
        }));

        if (isServerStatusActionFinal) {
            // Offered only when the server probe failed or the cause stayed unknown; it schedules
            // the same retry and also opens the status page through URLManager.
            alert.addAction(new AlertAction("Узнать статус работы", AlertActionStyle.DEFAULT, action -> {
                TimerTask tt = new TimerTask() {
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(() -> GetProfile(""));
                    }
                };
                Timer timer = new Timer();
                timer.schedule(tt, 1500);
                URLManager.open("https://status.service.example", "_blank");
            }));
        }

        alert.addAction(new AlertAction("Закрыть", AlertActionStyle.DEFAULT, action -> {
            // Closing ends the whole process instead of leaving the app without a profile.
            System.exit(0);
        }));
        alert.show(App.getActivity());
    }

    /* * * * * Change status of user account * * * * */
    public static void check_status(String title, String text, ArrayList<AlertMultiButtonsManager.AlertButton> buttons) {
        UrlCacher.getInstance().remove("auth", "");
        if (!AutoUpdate.isStarted && !AutoUpdate.isPaused) {
            AlertMultiButtonsManager.show(title, text, buttons);
        } else {
            // Останавливаем все задачи автообновления
            CheckinManager.stop();
            // Останавливаем авто-обновление
            AutoUpdate.Stop();
            // Очищаем поисковый запрос
            SearchManager.clear();
            // Очищаем фильтры
            FiltersManager.clear();
            // Очищаем карту
            MapGlobalManager.clear();
            // Останавливаем кэширование локации
            LocationManager.getInstance().stop();
            // Убираем подписчиков
            LocationManager.getInstance().removeListeners();
            // Unlike LoadAuthorization, this teardown keeps saved accounts, other cache entries
            // and debug data.
            DelegateControllers.clear();
            // Переходим на экран загрузки
            App.getActivity().startActivity(new Intent(App.getActivity(), ActivityLoading.class));
            Animatoo.animateSlideLeft(App.getActivity());
            App.getActivity().finish();
        }
    }

    /* * * * * Redirect to authorization screen * * * * */
    public static void LoadAuthorization() {
        // Tells the server over the socket that the view is hidden; any failure building or
        // sending it is swallowed so the teardown below still runs.
        try {
            JSONObject data = new JSONObject();
            data.put("view", "hidden");
            SocketConnection.getInstance().emit("active_view", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Очищаем фильтры
        FiltersManager.clear();
        // Останавливаем все задачи автообновления
        CheckinManager.stop();
        // Очищаем поисковый запрос
        SearchManager.clear();
        // Очищаем карту
        MapGlobalManager.clear();
        // Останавливаем авто-обновление
        AutoUpdate.Stop();
        // Останавливаем кэширование локации
        LocationManager.getInstance().stop();
        // Убираем подписчиков
        LocationManager.getInstance().removeListeners();
        // Удаляем кэш
        UrlCacher.getInstance().removeAll();
        // Удаляем аккаунты
        AppConfigManager.getInstance().set().setAccounts(new ArrayList<>());
        // Удаляем отладочные настройки и логи
        DebugOptionsManager.removeAll();
        // Unlike check_status, this full reset erases every cached response, all saved accounts
        // and all debug state, so a later Load finds no accounts and returns here.
        DebugLogsManager.removeAll();
        // Убираем подписчиков
        DelegateControllers.clear();
        // Переходим на экран авторизации
        App.getActivity().startActivity(new Intent(App.getActivity(), ActivityAuthorization.class));
        Animatoo.animateSlideLeft(App.getActivity());
        // finish removes the current activity, so back navigation cannot return to the torn-down
        // screen.
        App.getActivity().finish();
    }

    /* * * * * Check user profile data * * * * */
    public static void GetProfile(String token) {
        // An empty token means the active account: its reply is cached as plain "auth" and handed
        // to cache_load. A non-empty token is another stored account, whose reply is only
        // validated and cached through addT with that token, and whose failures are ignored.
        Log.e("GetProfile", "GetProfile 11");
        Log.e("GetProfile", "token " + (token.isEmpty() ? "active" : "stored"));
        // Параметры
        FormBody.Builder parameters = new FormBody.Builder();
        parameters.add("token", token.isEmpty() ? AccountsManager.getToken() : token);
        parameters.add("os", "android");

        // Получаем информацию о версии приложения
        PackageInfo pinfo = null;
        try {
            // If the package lookup fails, version and build are left out of the request.
            pinfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Отправляем версию и build
        if (pinfo != null) {
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            parameters.add("version", versionName);
            parameters.add("build", String.valueOf(versionNumber));
        }

        // Push Token
        String push_token = AppConfigManager.getInstance().get().getSettings().getOther().getPushToken();
        // An empty push token is omitted rather than sent as an empty field.
        if (!push_token.isEmpty()) parameters.add("push_token", push_token);
        // Network Type
        parameters.add("network_type", NetworkManager.getInstance().getNetworkInfo());

        // Battery Info
        for (Map.Entry<String, String> entry : DeviceManager.getBatteryInfo().entrySet()) {
            // Each battery entry becomes its own form field, using the map key as the field name.
            parameters.add(entry.getKey(), entry.getValue());
        }

        // Device info
        parameters.add("device_id", Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        parameters.add("device_model", Build.DEVICE);
        parameters.add("device_model_full", Components.getDeviceName());
        // The time zone is optional; any error leaves the field out without stopping the request.
        try {
            TimeZone tz = TimeZone.getDefault();
            parameters.add("timezone", tz.getID());
        } catch (Exception ignored) {
        }
        // Запрос
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Profile, parameters, new ConnectionListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onSuccess(byte[] bytes) {
                // Stored-account branch: nothing is shown and no screen changes; the reply only
                // decides whether the account is kept and cached.
                if (!token.isEmpty()) {
                    // Парсим данные
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        GetShortProfile get_profile = gson.fromJson(String.valueOf(jsonObject), GetShortProfile.class);

                        // Проверяем notification
                        if (get_profile.getNotification() != null) {
                            // Unlike cache_load, any non-null notification stops here without
                            // caching, whatever its fields contain.
                            return;
                        }

                        // Проверяем статус
                        if (get_profile.getStatus() == null) {
                            return;
                        }
                        switch (get_profile.getStatus()) {
                            case -1:
                                Log.e("GetProfile", "1");
                                // Any status other than 1 removes this specific stored account by
                                // its token, not the active one.
                                AccountsManager.removeAccount(token);
                                return;
                            case 0:
                                Log.e("GetProfile", "2");
                                AccountsManager.removeAccount(token);
                                return;
                            case 1:
                                break;
                            default:
                                Log.e("GetProfile", "3");
                                AccountsManager.removeAccount(token);
                                return;
                        }

                        // Проверяем user
                        if (get_profile.getUser() == null) {
                            return;
                        }

                        // Проверяем user info
                        if (get_profile.getUser().getAvatar() == null || get_profile.getUser().getId() == null || get_profile.getUser().getDataSaveMode() == null || get_profile.getUser().getCameraQuality() == null) {
                            return;
                        }

                    } catch (Exception e) {
                        Log.e("GetProfile", "34");
                        // Parse errors leave the reply uncached.
                        return;
                    }

                    // Сохраняем кэш
                    try {
                        // Only a fully valid reply gets here; it is stored through addT with the
                        // token, separately from the add call used for the active account.
                        UrlCacher.getInstance().addT(bytes, "auth", token);
                    } catch (Exception ignored) {
                    }
                } else {
                    // Устанавливаем что загрузка статуса пользователя завершена
                    Log.e("GetProfile", "44");
                    // The reply is cached first because cache_load reads the profile back from
                    // UrlCacher instead of receiving these bytes.
                    AutoUpdate.isLoading = false;
                    // Сохраняем кэш
                    try {
                        UrlCacher.getInstance().add(bytes, "auth");
                    } catch (Exception ignored) {
                    }
                    // Обработка кэша
                    cache_load();
                }
            }

            @Override
            public void onFailure() {
                Log.e("GetProfile", "45");
                // Only failures for the active account are handled; a failed stored-account check
                // leaves that account untouched.
                if (token.isEmpty()) {
                    Log.e("GetProfile", "50");
                    // Устанавливаем что загрузка статуса пользователя завершена
                    AutoUpdate.isLoading = false;
                    // Diagnostics run only before auto-update has started, so a failed refresh
                    // after start-up changes nothing.
                    if (!AutoUpdate.isStarted) {
                        Log.e("GetProfile", "51");
                        RepeatGetProfile();
                    }
                }
            }
        });
    }

    public static void logOut() {
        // The socket is disconnected before the reset; LoadAuthorization then clears all stored
        // state and opens the authorization screen.
        SocketConnection.getInstance().disconnect();
        // Очищаем весь мусор
        LoadAuthorization();
    }

    /* * * * * Redirect to main screen * * * * */
    private static void LoadMain() {
        // Cleared before switching to the tab screen; the finish call below closes the current
        // activity.
        isInAuthorize = false;
        // Меняем контроллер
        App.getActivity().startActivity(new Intent(App.getActivity(), MenuTabController.class));
        Animatoo.animateSlideLeft(App.getActivity());
        App.getActivity().finish();
    }
}
