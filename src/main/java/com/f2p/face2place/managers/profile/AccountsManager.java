/*
 * Manages the stored login accounts in AppConfigManager, where each entry pairs a token with an
 * active flag. Profile details come from responses cached in UrlCacher under the "auth" key;
 * getAccountData checks them before getAccountsData and checkDublicates use them. changeAccount,
 * removeActiveAccount and removeAccount rewrite the stored list and save it through
 * set().setAccounts. Switching accounts also disconnects the socket, clears the other managers'
 * session state and restarts the UI from ActivityLoading.
 */
package com.f2p.face2place.managers.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.ActivityAuthorization;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.handlers.jsonformats.GetShortProfile;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.FiltersManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.SearchManager;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.map.MapGlobalManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class AccountsManager {
    /**
     * Returns the token of the first account flagged active, or an empty string when none is
     * active or the list is empty.
     */
    public static String getToken() {
        for (AppConfigManager.AppConfig.AppConfigAccounts account : AppConfigManager.getInstance().get().getAccounts()) {
            if (account.getIsActive())
                return account.getToken();
        }

        return "";
    }

    /**
     * Builds display entries holding the token, the active flag, the user's name and the avatar;
     * accounts whose cached profile is missing or fails the checks in getAccountData are left out.
     */
    public static ArrayList<AccountsData> getAccountsData() {
        ArrayList<AccountsData> list = new ArrayList<>();
        for (AppConfigManager.AppConfig.AppConfigAccounts account : AppConfigManager.getInstance().get().getAccounts()) {
            GetShortProfile profile = AccountsManager.getAccountData(account.getToken());
            if (profile == null)
                continue;
            list.add(new AccountsData(account.getToken(), account.getIsActive(), profile.getUser().getName(), profile.getUser().getAvatar()));
        }

        return list;
    }

    /**
     * Reads the cached "auth" response for this token and returns the profile only if it parses,
     * has no notification, has status 1, and has a user with a name and an avatar; otherwise it
     * returns null.
     */
    public static GetShortProfile getAccountData(String token) {
        byte[] bytes = UrlCacher.getInstance().getT("auth", token);
        if (bytes != null) {
            try {
                // The round trip through JSONObject makes invalid JSON throw, so the catch below
                // turns it into a null result.
                GetShortProfile profile = new Gson().fromJson(String.valueOf(new JSONObject(new String(bytes))), GetShortProfile.class);
                if (profile.getNotification() != null)
                    return null;

                if (profile.getStatus() == null || profile.getStatus() != 1 || profile.getUser() == null || profile.getUser().getName() == null || profile.getUser().getAvatar() == null)
                    return null;

                return profile;
            } catch (Exception ignored) { }
        }
        return null;
    }

    // удаляет неактивные аккаунты, id пользователя которых совпадает с другим сохраненным аккаунтом
    public static void checkDublicates() {
        // Collects, for each account with a valid profile, its token, its active flag and its user
        // id; the avatar is left null.
        ArrayList<AccountsData> accounts = new ArrayList<>();

        // получаем профили сохраненных аккаунтов (в поле name хранится id пользователя)
        ArrayList<AppConfigManager.AppConfig.AppConfigAccounts> save_accounts = AppConfigManager.getInstance().get().getAccounts();
        // With zero or one stored account there can be no duplicate, so nothing is checked.
        if (save_accounts.size() > 1) {
            // Iterates a copy of the stored list, so that changes to the stored list cannot
            // disturb this loop.
            for (AppConfigManager.AppConfig.AppConfigAccounts account : new ArrayList<>(save_accounts)) {
                GetShortProfile profile = AccountsManager.getAccountData(account.getToken());
                if (profile == null)
                    continue;
                accounts.add(new AccountsData(account.getToken(), account.getIsActive(), profile.getUser().getId(), null));
            }

            if (accounts.size() > 1) {
                // проверка на дубли
                for (AccountsData account : accounts) {
                    // Groups every account sharing this one's user id, itself included. For
                    // example, ids [7, 7, 9] give a group of two for each 7, so only those two are
                    // examined.
                    ArrayList<AccountsData> accounts_2 = new ArrayList<>();
                    for (AccountsData account_2 : accounts) {
                        if (account.getName().equals(account_2.getName()))
                            accounts_2.add(account_2);
                    }

                    if (accounts_2.size() > 1) {
                        // Every inactive member of a group is removed, even when no member is
                        // active. A group is visited once for each of its members, so
                        // removeAccount can run again for a token that is already gone; that finds
                        // nothing and simply saves the list again.
                        for (AccountsData account_2 : accounts_2) {
                            if (!account_2.getIsActive())
                                AccountsManager.removeAccount(account_2.token);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks AuthorizationManager to refetch the profile of each inactive account, but only when
     * more than one account is stored.
     */
    public static void updateAccountsData() {
        if (AppConfigManager.getInstance().get().getAccounts().size() > 1) {
            for (AppConfigManager.AppConfig.AppConfigAccounts account : AppConfigManager.getInstance().get().getAccounts()) {
                if (!account.getIsActive())
                    AuthorizationManager.GetProfile(account.getToken());
            }
        }
    }

    public static void changeAccount(String token) {
        // Runs on the main thread because it starts and finishes activities.
        new Handler(Looper.getMainLooper())
                .post(() -> {

                    // Tells the server the view is hidden while the socket for the outgoing
                    // account is still connected; the disconnect below comes after it.
                    try {
                        JSONObject emit = new JSONObject();
                        emit.put("view", "hidden");
                        SocketConnection.getInstance().emit("active_view", emit);
                    } catch (Exception e) { e.printStackTrace(); }

                    ArrayList<AppConfigManager.AppConfig.AppConfigAccounts> accounts = AppConfigManager.getInstance().get().getAccounts();

                    // Marks the account with the matching token active and all others inactive; if
                    // no token matches, none stays active.
                    for (AppConfigManager.AppConfig.AppConfigAccounts account : accounts) {
                        if (account.getToken().equals(token))
                            account.setIsActive(true);
                        else
                            account.setIsActive(false);
                    }

                    AppConfigManager.getInstance().set().setAccounts(accounts);
                    SocketConnection.getInstance().disconnect();

                    // Clears the state kept by other managers and stops location updates, so
                    // nothing from the previous account carries over into the new session.
                    FiltersManager.clear();
                    CheckinManager.stop();
                    SearchManager.clear();
                    MapGlobalManager.clear();
                    AutoUpdate.Stop();

                    LocationManager.getInstance().stop();
                    LocationManager.getInstance().removeListeners();

                    AuthorizationManager.isInAuthorize = false;

                    // Starts ActivityLoading and then finishes every activity that App lists as
                    // open, so the UI restarts for the newly active account.
                    Intent intent = new Intent(App.getActivity(), ActivityLoading.class);
                    App.getActivity().startActivity(intent);
                    Animatoo.animateSlideLeft(App.getActivity());

                    for (Activity open_activity : App.getActivitys())
                        open_activity.finish();
                });
    }

    /**
     * Starts the authorization screen on top of the current activity; nothing changes in the
     * stored accounts until saveNewAccount is called with the resulting token.
     */
    public static void addAccount() {
        Intent intent = new Intent(App.getActivity(), ActivityAuthorization.class);
        App.getActivity().startActivity(intent);

        Animatoo.animateInAndOut(App.getActivity());
    }

    /**
     * Appends the token as an active entry and saves the whole list; the active flags of the
     * existing entries are left as they are.
     */
    public static void saveNewAccount(String token) {
        ArrayList<AppConfigManager.AppConfig.AppConfigAccounts> accounts = AppConfigManager.getInstance().get().getAccounts();
        accounts.add(new AppConfigManager.AppConfig.AppConfigAccounts(token, true));
        AppConfigManager.getInstance().set().setAccounts(accounts);
    }

    // если удаляется активный аккаунт
    public static void removeActiveAccount() {
        // When more than one account is stored, it drops every active entry and its cached
        // responses, makes the first remaining entry active, saves the list and switches to that
        // account. With one account or none it logs out.
        ArrayList<AppConfigManager.AppConfig.AppConfigAccounts> save_accounts = AppConfigManager.getInstance().get().getAccounts();
        if (save_accounts.size() > 1) {
            for (AppConfigManager.AppConfig.AppConfigAccounts account : new ArrayList<>(save_accounts)) {
                if (account.getIsActive()) {
                    UrlCacher.getInstance().removeAll(account.getToken());
                    save_accounts.remove(account);
                }
            }
            save_accounts.get(0).setIsActive(true);
            AppConfigManager.getInstance().set().setAccounts(save_accounts);
            changeAccount(AppConfigManager.getInstance().get().getAccounts().get(0).getToken());
        } else {
            AuthorizationManager.logOut();
        }
    }

    /**
     * Removes every entry with this token, together with its cached responses, iterating over a
     * copy so that removing from the stored list is allowed. The list is saved even when nothing
     * matched.
     */
    public static void removeAccount(String token) {
        ArrayList<AppConfigManager.AppConfig.AppConfigAccounts> save_accounts = AppConfigManager.getInstance().get().getAccounts();
        for (AppConfigManager.AppConfig.AppConfigAccounts account : new ArrayList<>(save_accounts)) {
            if (account.getToken().equals(token)) {
                UrlCacher.getInstance().removeAll(account.getToken());
                save_accounts.remove(account);
            }
        }
        AppConfigManager.getInstance().set().setAccounts(save_accounts);
    }



    /**
     * A display record for one stored account. name holds the user's name in getAccountsData but
     * the user id in checkDublicates, where avatar is null.
     */
    public static class AccountsData implements Serializable {
        private String token;
        private Boolean isActive;
        private String name;
        private String avatar;

        public AccountsData (String token, Boolean isActive, String name, String avatar) {
            this.token = token;
            this.isActive = isActive;
            this.name = name;
            this.avatar = avatar;
        }

        public String getToken() {
            return token;
        }

        public Boolean getIsActive() {
            return isActive;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
