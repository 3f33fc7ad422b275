/*
 * Robolectric checks of everything before and around the main screen: the intro pager, the
 * biometric app lock, sign-in by phone and SMS code, Facebook and Telegram, the rules page,
 * loading the profile from the server or the cache, several stored accounts, sign-out and account
 * deletion. Accounts are registered on the local backend and stored with
 * AccountsManager.saveNewAccount before Device.launch, with the intro flag set first so launch
 * skips the intro. Failures come from clearing the active network in ConnectivityManager and from
 * pointing the "f2p.backend" system property at a closed loopback port. WebViews render nothing
 * here, so page events are fed to each screen's WebViewClient by hand.
 */
package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.ActivityAuthorization;
import com.f2p.face2place.controllers.ActivityAuthorizationInput;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.introduce.ActivityIntroduce;
import com.f2p.face2place.controllers.profiles.ProfileSettingsDataFragment;
import com.f2p.face2place.controllers.webviews.ActivityWebViewRules;
import com.f2p.face2place.controllers.webviews.ActivityWebViewTelegram;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.NetworkManager;
import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.State;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Launch, intro, app lock, sign-in (phone, Facebook, Telegram), rules, session, accounts. */
public class LaunchJobsTest extends AppTestCase {
    // ---- one test per job

    @Test
    public void introGoesThroughFourPagesToSignIn() {
        // A fresh install opens the intro; three taps on "Далее" move the pager to pages 1, 2 and
        // 3.
        Activity intro = Device.launch();
        assertTrue(String.valueOf(intro), intro instanceof ActivityIntroduce);
        ViewPager2 pager = intro.findViewById(R.id.viewpager);
        for (int page = 1; page < 4; page++) {
            Device.tap(intro, "Далее");
            assertEquals(page, pager.getCurrentItem());
        }
        // Back on the last page neither finishes the intro nor marks it as seen; only the fourth
        // tap leads to sign-in and sets the flag.
        intro.onBackPressed();
        assertFalse(intro.isFinishing());
        assertFalse(AppConfigManager.getInstance().get().getSettings().getOther().getIntroduce());
        Device.tap(intro, "Далее");
        assertTop(ActivityAuthorization.class);
        assertTrue(AppConfigManager.getInstance().get().getSettings().getOther().getIntroduce());
    }

    @Test
    public void appLockAsksForIdentityThenOpensMain() throws Exception {
        // With the authentication setting on, launch stops on the loading screen under a biometric
        // prompt; success moves to the tabs and finishes the loading screen.
        Activity loading = launchLocked("+79990014021");
        assertEquals("Подтверждение личности", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTop(MenuTabController.class);
        assertTrue(loading.isFinishing());
    }

    @Test
    public void phoneAndSmsCodeSignIn() throws Exception {
        // Ten digits after the picked country code enable the continue button.
        ActivityAuthorizationInput input = phoneScreen("9990014031");
        View next = input.findViewById(R.id.continue_button_layout);
        assertTrue(next.isEnabled());
        Device.tap(input, "Продолжить");
        // The code step is in the same activity; its layout appears once the backend has sent a
        // code.
        Device.settleUntil(() -> input.findViewById(R.id.layout_code).isShown(), 5000);
        assertEquals("Код подтверждения из СМС", ((TextView) input.findViewById(R.id.subtitle)).getText().toString());
        ((EditText) input.findViewById(R.id.editText_codeNumber)).setText(code("79990014031"));
        assertMainAs("Пользователь 4031");
        // Typing the full code is enough to sign in; status 1 from /profile means the new token is
        // live.
        assertEquals(1, profileStatus(AccountsManager.getToken()));
    }

    @Test
    public void facebookCancelledLeavesSignInAsItWas() {
        // The Facebook login cannot complete here, so the tap must leave the sign-in screen
        // unchanged: no dialog, no stored account, buttons visible, spinner hidden.
        Activity auth = signInScreen();
        Device.tap(auth, "Войти через Facebook");
        assertSame(auth, Device.top());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppConfigManager.getInstance().get().getAccounts().isEmpty());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.linearLayout).getVisibility());
        assertEquals(View.GONE, auth.findViewById(R.id.activityIndicator).getVisibility());
    }

    @Test
    public void telegramPageTokenSignsIn() throws Exception {
        // The Telegram page is loaded in the app's WebView from the backend, and its redirect
        // carries the token.
        Device.tap(signInScreen(), "Войти через Telegram");
        Activity tg = assertTop(ActivityWebViewTelegram.class);
        WebView web = tg.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The screen starts at the backend's Telegram page.
        assertEquals(server.getBaseUrl() + "/telegram_auth", page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        load(client, web, page);
        // the page's form sends the Telegram name; the site answers with a redirect carrying the token
        String done = redirectOf(page + "?tg_user=" + URLEncoder.encode("Tg Tester5", StandardCharsets.UTF_8));
        // false lets the WebView follow the redirect itself; the app signs in on the finished load
        // of that URL.
        assertFalse(client.shouldOverrideUrlLoading(web, request(done)));
        load(client, web, done);
        assertMainAs("Tg Tester5");
        // The stored token is the part of the URL after "token=", whose six characters the offset
        // skips.
        assertEquals(done.substring(done.indexOf("token=") + 6), AccountsManager.getToken());
    }

    @Test
    public void rulesPageOpensAndCloses() throws Exception {
        // The rules link opens a WebView on the backend's privacy page, whose spinner stays up
        // until the page finishes.
        Activity auth = signInScreen();
        Device.tap(auth, "Продолжая, вы принимаете правила использования сервиса");
        Activity rules = assertTop(ActivityWebViewRules.class);
        WebView web = rules.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.getBaseUrl() + "/privacy", url);
        // The page is fetched directly to check the backend serves the expected content at that
        // URL.
        assertTrue(get(url).contains("Политика конфиденциальности"));
        assertEquals(View.VISIBLE, rules.findViewById(R.id.avi).getVisibility());
        load(shadowOf(web).getWebViewClient(), web, url);
        assertEquals(View.GONE, rules.findViewById(R.id.avi).getVisibility());
        Device.tap(rules, "Закрыть");
        assertSame(auth, Device.top());
    }

    @Test
    public void signedInLaunchLoadsTheProfileAndOpensTabs() throws Exception {
        // A signed-in launch stores the /profile reply under the "auth" key of UrlCacher, with
        // status 1.
        launchSignedIn("+79990014071");
        assertMainAs("Пользователь 4071");
        assertEquals(1, new JSONObject(new String(UrlCacher.getInstance().get("auth"))).getInt("status"));
    }

    @Test
    public void addASecondAccountAndSwitchBack() throws Exception {
        // The account sheet lists the add row first and then accounts, the newest above; a second
        // account is added through sign-in and the older one is switched back to.
        launchSignedIn("+79990014081");
        String first = AccountsManager.getToken();
        Dialog sheet = accountSheet();
        assertEquals(List.of("Добавить аккаунт", "Пользователь 4081"), Device.texts(sheet.getWindow().getDecorView()));
        Device.tap(sheet.getWindow().getDecorView(), "Добавить аккаунт");
        Activity auth = assertTop(ActivityAuthorization.class);
        // Sign-in opened from the sheet can be closed, unlike on first launch.
        assertEquals(View.VISIBLE, auth.findViewById(R.id.close).getVisibility());
        Device.tap(auth, "Войти по номеру телефона");
        signInByPhone((ActivityAuthorizationInput) assertTop(ActivityAuthorizationInput.class), "9990014082");
        assertMainAs("Пользователь 4082");
        assertEquals(2, AppConfigManager.getInstance().get().getAccounts().size());
        // Both accounts' data must be loaded before the sheet can list them both.
        Device.settleUntil(() -> AccountsManager.getAccountsData().size() == 2, 10000);
        sheet = accountSheet();
        assertEquals(List.of("Добавить аккаунт", "Пользователь 4082", "Пользователь 4081"), Device.texts(sheet.getWindow().getDecorView()));
        Device.tap(sheet.getWindow().getDecorView(), "Пользователь 4081");
        assertMainAs("Пользователь 4081");
        assertEquals(first, AccountsManager.getToken());
    }

    @Test
    public void signOutReturnsToSignIn() throws Exception {
        // Signing out of the only account clears the stored accounts and returns to sign-in.
        launchSignedIn("+79990014091");
        confirmExit();
        assertTop(ActivityAuthorization.class);
        assertTrue(AppConfigManager.getInstance().get().getAccounts().isEmpty());
    }

    @Test
    public void deleteAccountEndsTheSession() throws Exception {
        // After deletion the backend reports status 0 for the old token.
        launchSignedIn("+79990014101");
        String token = AccountsManager.getToken();
        deleteAccount();
        Device.settleUntil(() -> AccountsManager.getToken().isEmpty() || profileStatus(token) == 0, 5000);
        assertEquals(0, profileStatus(token));
        // the app re-checks the session on its next profile poll (every 30 s) and signs out
        Device.settleUntil(() -> Device.top() instanceof ActivityAuthorization, 40000);
        assertTop(ActivityAuthorization.class);
        assertTrue(AppConfigManager.getInstance().get().getAccounts().isEmpty());
    }

    // ---- rules, branches and error paths

    @Test
    public void appLockCancelledStaysLockedAndAsksAgainOnFocus() throws Exception {
        // Cancelling the prompt leaves the loading screen locked and without a prompt; regaining
        // window focus shows the prompt again.
        ActivityLoading loading = (ActivityLoading) launchLocked("+79990014022");
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отмена");
        Device.settle(1000);
        assertSame(loading, Device.top());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        loading.onWindowFocusChanged(true);
        Device.settle(500);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTop(MenuTabController.class);
    }

    @Test
    public void phoneSignInRejectsAShortNumberAndAWrongCode() throws Exception {
        // Five digits are too short, so continue stays disabled until the full number is typed.
        ActivityAuthorizationInput input = phoneScreen("99900");
        assertFalse(input.findViewById(R.id.continue_button_layout).isEnabled());
        ((EditText) input.findViewById(R.id.editText_carrierNumber)).setText("9990014032");
        Device.tap(input, "Продолжить");
        Device.settleUntil(() -> input.findViewById(R.id.layout_code).isShown(), 5000);
        String right = code("79990014032");
        ((EditText) input.findViewById(R.id.editText_codeNumber)).setText("0000".equals(right) ? "1111" : "0000");
        Device.settleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertSame(input, Device.top());
        assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Неверный код"));
        assertTrue(AppConfigManager.getInstance().get().getAccounts().isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
        // "Назад" returns from the code step to the phone step inside the same activity.
        Device.tap(input, "Назад");
        assertEquals("Ваш телефон", ((TextView) input.findViewById(R.id.subtitle)).getText().toString());
        assertSame(input, Device.top());
    }

    @Test
    public void webPagesCloseOnAPageErrorAndTelegramLinksLeaveTheApp() {
        // A failed sub-resource (a 404 image) leaves the rules page open; an HTTP error for the
        // page's own URL closes it.
        Activity auth = signInScreen();
        Device.tap(auth, "Продолжая, вы принимаете правила использования сервиса");
        Activity rules = Device.top();
        WebView web = rules.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        client.onReceivedHttpError(web, request(server.getBaseUrl() + "/img/missing.png"), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertFalse(rules.isFinishing());
        client.onReceivedHttpError(web, request(url), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertTrue(rules.isFinishing());
        // Lets the rules screen finish so the sign-in screen is on top again for the Telegram tap.
        Device.settle(500);

        Device.tap(auth, "Войти через Telegram");
        Activity tg = Device.top();
        web = tg.findViewById(R.id.webView);
        client = shadowOf(web).getWebViewClient();
        // A tg: link is taken over by the app and sent out as an ACTION_VIEW intent for the
        // Telegram store page.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tg://resolve?domain=f2p_bot")));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.telegram.messenger", store.getDataString());
        // A load error on the page itself closes the Telegram screen without storing an account.
        client.onReceivedError(web, request(shadowOf(web).getLastLoadedUrl()), null);
        assertTrue(tg.isFinishing());
        assertTrue(AppConfigManager.getInstance().get().getAccounts().isEmpty());
    }

    @Test
    public void cachedProfileOpensTabsWithoutTheServer() throws Exception {
        // A stored account plus the cached /profile reply lets launch reach the tabs with no
        // network and no server.
        String token = register("+79990014072");
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(token);
        // what the previous session stored from /profile
        UrlCacher.getInstance().add(post("/profile", "token", token, "os", "android").getBytes(StandardCharsets.UTF_8), "auth");
        networkOff();
        serverDown();
        Device.launch();
        assertMainAs("Пользователь 4072");
    }

    @Test
    public void refusedProfileDropsTheOnlyAccountAndShowsSignIn() throws Exception {
        // The account is removed on the backend before it is stored, so launch is refused its
        // profile.
        String token = register("+79990014073");
        post("/account", "token", token, "action", "remove");
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(token);
        Device.launch();
        // With no other account to fall back to, the token is dropped and sign-in is shown.
        assertTop(ActivityAuthorization.class);
        assertTrue(AppConfigManager.getInstance().get().getAccounts().isEmpty());
    }

    @Test
    public void refusedProfileSwitchesToAnotherStoredAccount() throws Exception {
        // gone is removed on the backend; clearing the active flag at index 1 leaves only index 0
        // active, and launch must drop gone and carry on with kept.
        String gone = register("+79990014074"), kept = register("+79990014075");
        post("/account", "token", gone, "action", "remove");
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(gone);
        AccountsManager.saveNewAccount(kept);
        AppConfigManager.getInstance().get().getAccounts().get(1).setIsActive(false);
        Device.launch();
        assertMainAs("Пользователь 4075");
        assertEquals(kept, AccountsManager.getToken());
        assertEquals(1, AppConfigManager.getInstance().get().getAccounts().size());
    }

    @Test
    public void unreachableServerShowsTheRetryDialogAndRetryRecovers() throws Exception {
        // With the network off and the server down, launch shows a retry dialog that cannot be
        // cancelled, naming the missing network as the reason.
        String token = register("+79990014076");
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(token);
        networkOff();
        serverDown();
        Activity loading = Device.launch();
        Device.settleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        assertSame(loading, Device.top());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        List<String> shown = Device.texts(dialog.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Приложению не удалось установить связь с серверами ExampleApp\n\nПричина:\nНет доступа к сети"));
        assertTrue(shown.toString(), shown.containsAll(List.of("Повторить", "Закрыть")));
        // The backend property is restored before "Повторить" is tapped, so the retry reaches the
        // server and signs in.
        System.setProperty("f2p.backend", server.getBaseUrl());
        Device.tap(dialog.getWindow().getDecorView(), "Повторить");
        assertMainAs("Пользователь 4076");
    }

    @Test
    public void accountSheetOffersNoAddRowAtFiveAccounts() throws Exception {
        // Phones "+79990014083" to "+79990014087"; all but index 0 are made inactive, and at five
        // accounts the sheet has no add row.
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        for (int i = 1; i <= 5; i++)
            AccountsManager.saveNewAccount(register("+7999001408" + (i + 2)));
        for (int i = 1; i < 5; i++)
            AppConfigManager.getInstance().get().getAccounts().get(i).setIsActive(false);
        Device.launch();
        Device.settleUntil(() -> AccountsManager.getAccountsData().size() == 5, 10000);
        List<String> rows = Device.texts(accountSheet().getWindow().getDecorView());
        assertFalse(rows.toString(), rows.contains("Добавить аккаунт"));
        for (int i = 1; i <= 5; i++)
            assertTrue(rows.toString(), rows.contains("Пользователь 408" + (i + 2)));
    }

    @Test
    public void signOutWithTwoAccountsSwitchesToTheOther() throws Exception {
        // Signing out of the active account switches to the other stored one; first stays valid on
        // the backend (status 1), so sign-out only removes it from the device.
        String first = register("+79990014092"), second = register("+79990014093");
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(first);
        AccountsManager.saveNewAccount(second);
        AppConfigManager.getInstance().get().getAccounts().get(1).setIsActive(false);
        Device.launch();
        confirmExit();
        assertMainAs("Пользователь 4093");
        assertEquals(second, AccountsManager.getToken());
        assertEquals(1, AppConfigManager.getInstance().get().getAccounts().size());
        assertEquals(1, profileStatus(first));
    }

    @Test
    public void deleteThatDoesNotReachTheServerShowsAnErrorAndKeepsTheAccount() throws Exception {
        // The server is taken down after the settings have loaded, so only the delete request
        // fails: an error dialog, the tabs stay, and the token is both kept and still live.
        launchSignedIn("+79990014102");
        String token = AccountsManager.getToken();
        openDataSettings();
        serverDown();
        confirmDelete();
        Device.settleUntil(() -> Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Не удалось удалить"), 5000);
        assertTrue(Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Не удалось удалить"));
        assertTrue(Device.top() instanceof MenuTabController);
        assertEquals(token, AccountsManager.getToken());
        assertEquals(1, profileStatus(token));
    }

    // ---- helpers

    private static Activity signInScreen() {
        // Marks the intro as seen so launch goes straight to sign-in.
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        Device.launch();
        return assertTop(ActivityAuthorization.class);
    }

    /** The phone step, Russia picked in the country list and the number typed. */
    private static ActivityAuthorizationInput phoneScreen(String number) {
        // Russia (code 7) is picked so the typed number is completed with the 7 prefix, which
        // code() expects.
        Device.tap(signInScreen(), "Войти по номеру телефона");
        Activity input = assertTop(ActivityAuthorizationInput.class);
        ((CountryCodePicker) input.findViewById(R.id.ccp)).setCountryForPhoneCode(7);
        ((EditText) input.findViewById(R.id.editText_carrierNumber)).setText(number);
        // Gives the input listeners time to update the continue button.
        Device.settle(200);
        return (ActivityAuthorizationInput) input;
    }

    /**
     * Same steps as phoneScreen, then the number is sent and the code typed, which signs in
     * without a further tap.
     */
    private static void signInByPhone(ActivityAuthorizationInput input, String number) {
        ((CountryCodePicker) input.findViewById(R.id.ccp)).setCountryForPhoneCode(7);
        ((EditText) input.findViewById(R.id.editText_carrierNumber)).setText(number);
        Device.tap(input, "Продолжить");
        Device.settleUntil(() -> input.findViewById(R.id.layout_code).isShown(), 5000);
        ((EditText) input.findViewById(R.id.editText_codeNumber)).setText(code("7" + number));
    }

    private static String code(String phone) {
        // The last code the backend sent to the full number, country code included; null when none
        // was sent.
        String code = State.lastCode(phone);
        assertNotNull("no code for " + phone, code);
        return code;
    }

    /**
     * Stores a registered account with the authentication setting on, so launch stops on
     * ActivityLoading under a biometric prompt.
     */
    private static Activity launchLocked(String phone) throws Exception {
        String token = register(phone);
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AppConfigManager.getInstance().set().getSettings().getOther().setAuthentication(true);
        AccountsManager.saveNewAccount(token);
        Activity loading = Device.launch();
        assertTrue(String.valueOf(loading), loading instanceof ActivityLoading);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        return loading;
    }

    /** Long-press on the profile tab: the account sheet. */
    private static Dialog accountSheet() {
        // The bottom navigation's first child holds the tab items; index 4 is the profile tab,
        // whose long press opens a DialogFragment tagged "item_selector".
        AppCompatActivity tabs = (AppCompatActivity) assertTop(MenuTabController.class);
        ViewGroup menu = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.bottom_navigation)).getChildAt(0);
        assertTrue(menu.getChildAt(4).performLongClick());
        // Waits until the sheet's dialog has been built and shows rows.
        Device.settleUntil(() -> {
            DialogFragment f = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("item_selector");
            return f != null && f.getDialog() != null && !Device.texts(f.getDialog().getWindow().getDecorView()).isEmpty();
        }, 5000);
        return ((DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("item_selector")).getDialog();
    }

    /** Profile tab → settings (once the own profile has loaded). */
    private static void openSettings() {
        // A plain tap on the profile tab opens the own profile.
        AppCompatActivity tabs = (AppCompatActivity) assertTop(MenuTabController.class);
        ViewGroup menu = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.bottom_navigation)).getChildAt(0);
        menu.getChildAt(4).performClick();
        // the settings button shows once the profile has loaded
        Device.settleUntil(() -> DelegateControllers.profileFragment != null && DelegateControllers.profileFragment.profile != null, 10000);
        assertNotNull("own profile not loaded", DelegateControllers.profileFragment.profile);
        DelegateControllers.profileFragment.getView().findViewById(R.id.settings_button).performClick();
        Device.settleUntil(() -> DelegateControllers.profileSettingsFragment != null && DelegateControllers.profileSettingsFragment.getView() != null, 5000);
    }

    /**
     * Taps exit in settings, confirms "Выйти" in the dialog and waits for the sign-out to finish.
     */
    private static void confirmExit() {
        openSettings();
        DelegateControllers.profileSettingsFragment.getView().findViewById(R.id.exit).performClick();
        Device.settle(300);
        Device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Выйти");
        Device.settle(2500);
    }

    private static void deleteAccount() {
        // Opens the data settings page, which also taps its delete button, then confirms both
        // dialogs.
        openDataSettings();
        confirmDelete();
    }

    private static void openDataSettings() {
        openSettings();
        Device.tap(DelegateControllers.profileSettingsFragment.getView(), "Данные и качество");
        Device.settleUntil(() -> dataSettings() != null, 5000);
        assertNotNull(dataSettings());
        // Pressing delete brings up the first confirmation dialog that confirmDelete answers.
        dataSettings().getView().findViewById(R.id.delete).performClick();
    }

    /**
     * The first ProfileSettingsDataFragment with a view on the top activity, or null until it is
     * shown.
     */
    private static Fragment dataSettings() {
        for (Fragment f : ((AppCompatActivity) Device.top()).getSupportFragmentManager().getFragments())
            if (f instanceof ProfileSettingsDataFragment && f.getView() != null)
                return f;
        return null;
    }

    /** Both confirmations of the delete button. */
    private static void confirmDelete() {
        // Delete asks twice; each tap answers the dialog that is latest at that moment.
        Device.settle(300);
        Device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Удалить");
        Device.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Удалить");
        Device.settle(1500);
    }

    /** Waits for the main screen signed in as the named user. */
    private static void assertMainAs(String name) {
        // Waits up to 10 s for the tabs and a short profile with that user name.
        Device.settleUntil(() -> Device.top() instanceof MenuTabController && ProfileManager.short_profile != null
                && name.equals(ProfileManager.short_profile.getUser().getName()), 10000);
        assertTop(MenuTabController.class);
        assertEquals(name, ProfileManager.short_profile.getUser().getName());
    }

    /** Waits for the screen of the type to come up and returns it. */
    private static Activity assertTop(Class<? extends Activity> type) {
        // Waits up to 10 s, then asserts so a wrong screen is named in the failure.
        Device.settleUntil(() -> type.isInstance(Device.top()), 10000);
        assertTrue(String.valueOf(Device.top()), type.isInstance(Device.top()));
        return Device.top();
    }

    /** Lets the app run until the condition holds (or the time is up). */
    private static void networkOff() {
        // Clears the active network info so the app sees no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // NetworkManager reads the state once a second
        Device.settle(1300);
    }

    private static void serverDown() throws IOException {
        // Points the app's backend at a loopback port that was free a moment ago, so requests find
        // nothing listening.
        System.setProperty("f2p.backend", "http://127.0.0.1:" + freePort());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed on return, releasing it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static int profileStatus(String token) {
        try {
            // Status from /profile for the token: 1 while the account is live, 0 after deletion.
            return new JSONObject(post("/profile", "token", token)).getInt("status");
        } catch (Exception e) {
            // Wrapped so the call can be used inside settleUntil lambdas.
            throw new AssertionError(e);
        }
    }

    private static String get(String url) throws IOException {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        }
    }

    private static String redirectOf(String url) throws IOException {
        // Redirects are not followed, so the 302 and its Location header can be read.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(302, r.code());
            return r.header("Location");
        }
    }

    /** A page load as the WebView reports it. */
    private static void load(WebViewClient client, WebView web, String url) {
        // A full page load as the WebView would report it: start, then finish.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with no headers, enough for the WebViewClient callbacks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

}
