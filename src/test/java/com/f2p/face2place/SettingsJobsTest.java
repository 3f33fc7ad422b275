/*
 * Drives the signed-in app under Robolectric through the settings screens and the debug console,
 * and checks each change against the server's own copy. A test signs in with a phone number of its
 * own, reaches a screen through the profile tab and the settings list, acts on a segment, switch
 * or menu, then reads the user's settings back with a POST to /profile. The helpers build on each
 * other. screen opens the settings list only when its fragment is not yet shown, row scrolls the
 * list until the title appears, and fragment returns the visible fragment of the asked type. The
 * selected helper reads a segment row by its background drawable's resource id.
 */
package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UrlCacher;
import com.f2p.face2place.controllers.ActivityAuthorization;
import com.f2p.face2place.controllers.ActivityAuthorizationInput;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.debug.ActivityDebug;
import com.f2p.face2place.controllers.debug.DebugLogFragment;
import com.f2p.face2place.controllers.introduce.ActivityIntroduce;
import com.f2p.face2place.controllers.profiles.ProfileSettingsDataFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsNotificationsFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsPrivacyFragment;
import com.f2p.face2place.controllers.webviews.ActivityWebViewFacestat;
import com.f2p.face2place.managers.debug.DebugLogsManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.hbb20.CountryCodePicker;
import com.suke.widget.SwitchButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import okhttp3.FormBody;

/** Settings and the debug console. */
public class SettingsJobsTest extends AppTestCase {

    /** The debug options and log live in statics the next test's app would inherit. */
    @After
    public void clearDebug() {
        // Both stores are cleared even after a failed test, because @After always runs, so a test
        // that left "log" on cannot make the next app start logging.
        DebugOptionsManager.removeAll();
        DebugLogsManager.removeAll();
    }

    // ---- one test per job

    @Test
    public void mediaQualitySegmentIsSaved() throws Exception {
        // Each test signs in with a number of its own, so the settings asserted below differ from
        // the loaded values only by what this test changed.
        String token = signedIn("+79990023001");
        View data = screen("Данные и качество", ProfileSettingsDataFragment.class);
        LinearLayout upload = data.findViewById(R.id.upload_media_quality);
        // selected returns a zero-based child index, so 1 is the second segment of the upload row
        // as it was loaded.
        assertEquals(1, selected(upload));
        upload.getChildAt(2).performClick();
        // The pause gives the app time to send the update before the server copy is read. Reading
        // it earlier would see the old value.
        Device.settle(1000);
        assertEquals(2, selected(upload));
        // The server stores the segment index plus one: the click on child 2 is saved as 3. The
        // privacy and reset tests below follow the same rule.
        assertEquals(3, settings(token).getJSONObject("data").getInt("upload_media_quality"));
    }

    @Test
    public void privacySegmentIsSavedAndAppLockNeedsIdentity() throws Exception {
        String token = signedIn("+79990023002");
        // The shadow biometric manager must report that it can authenticate before the screen is
        // built, because the authentication row checked next depends on it.
        biometrics();
        View privacy = screen("Приватность", ProfileSettingsPrivacyFragment.class);
        assertEquals(View.VISIBLE, privacy.findViewById(R.id.authentication_layout).getVisibility());
        LinearLayout photos = privacy.findViewById(R.id.segment_photos);
        // The photos segment starts on index 3, and the click below moves it to index 0, which the
        // server stores as 1.
        assertEquals(3, selected(photos));
        photos.getChildAt(0).performClick();
        Device.settle(1000);
        assertEquals(1, settings(token).getJSONObject("privacy").getInt("photos"));

        // Turning the lock on raises a biometric prompt first, and the setting is written only
        // after the prompt succeeds.
        privacy.findViewById(R.id.authentication).performClick();
        Device.settle(300);
        assertEquals("Подтверждение личности", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Device.settle(300);
        // The app lock is kept in the local AppConfigManager, not in the server's settings, so it
        // is read from there.
        assertTrue(AppConfigManager.getInstance().get().getSettings().getOther().getAuthentication());
    }

    @Test
    public void notificationSwitchIsSaved() throws Exception {
        String token = signedIn("+79990023003");
        View notifications = screen("Уведомления", ProfileSettingsNotificationsFragment.class);
        SwitchButton nearby = notifications.findViewById(R.id.nearby_events);
        // nearby_events starts off, so one click must turn it on both on screen and on the server.
        assertFalse(nearby.isChecked());
        nearby.performClick();
        Device.settle(1000);
        assertTrue(settings(token).getJSONObject("notification").getBoolean("nearby_events"));
    }

    @Test
    public void serverRowIsSentOverTheSocket() throws Exception {
        signedIn("+79990023004");
        openSettings();
        View row = row("Рюкзак");
        // The inventory row is drawn at half opacity, yet a click on it still opens the web page
        // asserted below.
        assertEquals(0.5f, row.getAlpha(), 0.01f);
        row.performClick();
        Device.settle(2000);
        Activity top = Device.top();
        assertTrue(String.valueOf(top), top instanceof ActivityWebViewFacestat);
        // The link is used as the failure message, so a wrong URL shows up in the report. The key
        // parameter comes from the signed-in session.
        assertTrue(((ActivityWebViewFacestat) top).link, ((ActivityWebViewFacestat) top).link.contains("/inventory?key="));
    }

    @Test
    public void resetSettingsRestartsWithDefaultsAndKeepsTheAccount() throws Exception {
        signedIn("+79990023005");
        // The token is taken before the reset so the same account can be shown to survive it.
        String token = AccountsManager.getToken();
        openSettings();
        // The reset entry sits in the data menu that a long press on the exit button opens, and it
        // asks for confirmation in a dialog.
        dataMenu("Сбросить настройки");
        Device.tap(dialog(), "Да");
        Device.settle(1500);
        // The reset restarts on the introduce screen with the introduce flag cleared, keeps
        // exactly one account with its old token, and leaves the auto-update unstarted.
        assertTrue(String.valueOf(Device.top()), Device.top() instanceof ActivityIntroduce);
        assertFalse(AppConfigManager.getInstance().get().getSettings().getOther().getIntroduce());
        assertEquals(1, AppConfigManager.getInstance().get().getAccounts().size());
        assertEquals(token, AccountsManager.getToken());
        assertFalse(AutoUpdate.isStarted);
    }

    @Test
    public void debugConsoleLogsRequestsAndExportsThem() throws Exception {
        // Fifteen taps on the logo, with no settle between them, open the debug screen. The loop
        // count is what this gesture needs here.
        Activity auth = signInScreen();
        for (int i = 0; i < 15; i++)
            auth.findViewById(R.id.logo).performClick();
        Device.settle(1000);
        Activity debug = Device.top();
        assertTrue(String.valueOf(debug), debug instanceof ActivityDebug);
        List<String> rows = Device.texts(debug);
        assertTrue(rows.toString(), rows.contains("Тестовая нода") && rows.contains("Консоль логирования"));
        switchOf(debug, "Логирование").performClick();
        // The switch writes the "log" option at once, with no settle, so logging is on before the
        // next request is made.
        assertTrue(DebugOptionsManager.contains("log"));
        debug.onBackPressed();
        Device.settle(800);

        // a code request while logging: it is logged, and its reply still reaches the screen
        Device.tap(Device.top().getWindow().getDecorView(), "Войти по номеру телефона");
        // After the tap, the phone entry screen must be on top. Otherwise the cast fails with a
        // ClassCastException.
        ActivityAuthorizationInput input = (ActivityAuthorizationInput) Device.top();
        ((CountryCodePicker) input.findViewById(R.id.ccp)).setCountryForPhoneCode(7);
        ((EditText) input.findViewById(R.id.editText_carrierNumber)).setText("9990023006");
        Device.tap(input.getWindow().getDecorView(), "Продолжить");
        // The subtitle changes only when the reply to the code request reached the screen, which
        // shows that logging did not swallow the response.
        assertEquals("Код подтверждения из СМС", ((TextView) input.findViewById(R.id.subtitle)).getText().toString());
        assertTrue(DebugLogsManager.size() > 0);
        // The first log entry is the /auth request just made, because the logs were empty when the
        // test started.
        assertTrue(DebugLogsManager.get().get(0).getLink().endsWith("/auth"));

        // The same logo gesture also opens the debug screen from the phone entry screen.
        for (int i = 0; i < 15; i++)
            input.findViewById(R.id.logo).performClick();
        Device.settle(1000);
        debug = Device.top();
        assertTrue(String.valueOf(debug), debug instanceof ActivityDebug);
        Device.tap(debug.getWindow().getDecorView(), "Консоль логирования");
        assertTrue(Device.texts(debug).toString(), String.join("\n", Device.texts(debug)).contains("/auth"));

        DebugLogFragment console = fragment(debug, DebugLogFragment.class);
        console.getView().findViewById(R.id.share_button).performClick();
        // The share is started from the application context, so it is read from the application's
        // shadow rather than the activity's.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log file is handed over through the app's FileProvider authority, and the receiving
        // app reads it through a content URI.
        assertEquals("com.f2p.face2place.FileProvider", file.getAuthority());
        // The file is read through the content resolver, as a receiving app would. Its text begins
        // with "Всего: " and the number of log entries.
        String text = new String(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(file).readAllBytes());
        assertTrue(text, text.startsWith("Всего: " + DebugLogsManager.size()) && text.contains("/auth"));
    }

    // ---- rules, branches and error paths

    /** A refused update shows the server's error and puts the control back as loaded. */
    @Test
    public void refusedUpdatesRollBack() throws Exception {
        String token = signedIn("+79990023011");
        View data = screen("Данные и качество", ProfileSettingsDataFragment.class);
        // Removing the account on the server makes the token invalid, so every update the screen
        // sends after this is refused.
        post("/account", "token", token, "action", "remove");
        LinearLayout request = data.findViewById(R.id.request_media_quality);
        request.getChildAt(3).performClick();
        // The screen selects the tapped segment at once, before the server answers. The rollback
        // to the loaded index 1 is checked after the settle.
        assertEquals(3, selected(request));
        Device.settle(1000);
        assertEquals(1, selected(request));
        // The server's refusal text is shown on the top screen as it came.
        assertTrue(Device.texts(Device.top()).contains("Сессия недействительна, войдите снова"));

        SwitchButton saving = data.findViewById(R.id.save_data_mode);
        saving.performClick();
        // While the save request is pending, the quality segments are disabled. After the refusal
        // the switch goes back off and they are enabled again, on the old value.
        assertFalse(request.getChildAt(1).isEnabled());
        Device.settle(1000);
        assertFalse(saving.isChecked());
        assertTrue(request.getChildAt(1).isEnabled());
        assertEquals(1, selected(request));
    }

    /** Data saving: the quality rows lock on the lowest, and the bootstrap puts the app in save mode. */
    @Test
    public void saveDataModeLocksQualityAndReachesTheProfile() throws Exception {
        String token = signedIn("+79990023012");
        View data = screen("Данные и качество", ProfileSettingsDataFragment.class);
        ((SwitchButton) data.findViewById(R.id.save_data_mode)).performClick();
        LinearLayout upload = data.findViewById(R.id.upload_media_quality);
        assertEquals(0, selected(upload));
        assertFalse(upload.getChildAt(2).isEnabled());
        Device.settle(1500);
        // The pause is longer here because the app both saves the setting and loads its profile
        // again before ProfileManager is read.
        assertTrue(settings(token).getJSONObject("data").getBoolean("save_data_mode"));
        assertTrue(ProfileManager.isSaveMode());
        assertEquals("Low", ProfileManager.getCameraQuality());
    }

    /** Each screen's reset puts the server defaults back. */
    @Test
    public void resetButtonsSendTheDefaults() throws Exception {
        String token = signedIn("+79990023013");
        // Non-default values are written through the server first so each reset has something to
        // undo. For example, privacy_checkins 1 is shown as segment 0.
        post("/profile_update", "token", token, "privacy_checkins", "1", "privacy_near_friends", "false", "notifications_chats_actions", "false",
                "upload_media_quality", "1");
        View privacy = screen("Приватность", ProfileSettingsPrivacyFragment.class);
        assertEquals(0, selected(privacy.findViewById(R.id.segment_checkins)));
        privacy.findViewById(R.id.reset).performClick();
        // The reset selects segment 2 at once, and the server then holds 3, following the
        // index-plus-one rule.
        assertEquals(2, selected(privacy.findViewById(R.id.segment_checkins)));
        Device.settle(1000);
        JSONObject p = settings(token).getJSONObject("privacy");
        assertEquals(3, p.getInt("checkins"));
        assertTrue(p.getBoolean("near_friends"));

        // Going back returns to the settings list. Its fragment is still set, so screen reuses it
        // without opening settings again.
        DelegateControllers.tabController.onBackPressed();
        Device.settle(800);
        View notifications = screen("Уведомления", ProfileSettingsNotificationsFragment.class);
        notifications.findViewById(R.id.reset).performClick();
        Device.settle(1000);
        assertTrue(settings(token).getJSONObject("notification").getBoolean("chats_actions"));

        DelegateControllers.tabController.onBackPressed();
        Device.settle(800);
        View data = screen("Данные и качество", ProfileSettingsDataFragment.class);
        data.findViewById(R.id.reset).performClick();
        Device.settle(1000);
        // The data defaults are upload quality 4 on the server and auto low-energy mode on in the
        // local config.
        assertEquals(4, settings(token).getJSONObject("data").getInt("upload_media_quality"));
        assertTrue(AppConfigManager.getInstance().get().getSettings().getOther().getAutoLowEnergyMode());
    }

    /** The app lock is set only when the identity is confirmed. */
    @Test
    public void appLockStaysOffWhenTheIdentityCheckIsCancelled() throws Exception {
        signedIn("+79990023014");
        // The prompt can only appear when the shadow manager reports that it can authenticate.
        biometrics();
        View privacy = screen("Приватность", ProfileSettingsPrivacyFragment.class);
        SwitchButton lock = privacy.findViewById(R.id.authentication);
        lock.performClick();
        Device.settle(300);
        // A user cancel ends the prompt with an error, so the switch must go back off and nothing
        // may be stored.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Отмена");
        Device.settle(300);
        assertFalse(lock.isChecked());
        assertFalse(AppConfigManager.getInstance().get().getSettings().getOther().getAuthentication());
    }

    /** Clearing the request data asks first, then empties the request cache while the app keeps running. */
    @Test
    public void clearRequestsEmptiesTheRequestCache() throws Exception {
        signedIn("+79990023015");
        openSettings();
        // Signing in leaves the "auth" reply in the request cache, which gives the clearing below
        // something to remove.
        assertNotNull(UrlCacher.getInstance().get("auth"));
        dataMenu("Очистить данные запросов");
        // Cancelling the confirmation must leave the cache as it was.
        Device.tap(dialog(), "Отменить");
        assertNotNull(UrlCacher.getInstance().get("auth"));
        dataMenu("Очистить данные запросов");
        Device.tap(dialog(), "Да");
        assertNull(UrlCacher.getInstance().get("auth"));
        assertTrue(Device.texts(Device.top()).contains("Готово"));
        // Unlike the full reset, clearing the request data leaves the auto-update running.
        assertTrue(AutoUpdate.isStarted);
    }

    /** While logging, a POST to a plain URL is logged under that URL and its reply still reaches the caller. */
    @Test
    public void loggedPostToAPlainUrlStillAnswers() throws Exception {
        signInScreen();
        // Logging is switched on directly, without the console, so only the connection path is
        // tested.
        DebugOptionsManager.add("log");
        String url = server.getBaseUrl() + "/auth";
        String[] reply = new String[1];
        // The request goes through Connection with a full URL rather than a path. The listener
        // records the body, or "failure", which would make the JSON parse below throw.
        Connection.getInstance().makePostRequest(url, new FormBody.Builder().add("auth_type", "f2p").add("u_data", "+79990023016"), new ConnectionListener() {
            public void onSuccess(byte[] data) { reply[0] = new String(data); }
            public void onFailure() { reply[0] = "failure"; }
            public void onProgress(double pos) { }
        });
        // settleUntil gives up after 5000 ms, and the assertion fails if no callback ran by then.
        assertTrue(Device.settleUntil(() -> reply[0] != null, 5000));
        assertEquals(1, new JSONObject(reply[0]).getInt("status"));
        // The log entry keeps the URL exactly as the caller passed it.
        assertTrue(DebugLogsManager.get().stream().anyMatch(log -> url.equals(log.getLink())));
    }

    // ---- helpers

    private static String signedIn(String phone) throws Exception {
        ManualsManager.load();
        Activity main = launchSignedIn(phone);
        // The failure message is the activity's toString, which names the screen that opened
        // instead.
        assertTrue(String.valueOf(main), main instanceof MenuTabController);
        // The token is read after launch, once sign-in has stored it in the account store.
        return AccountsManager.getToken();
    }

    private static Activity signInScreen() {
        // The introduce flag is set before launch so the app opens on the sign-in screen. After a
        // reset clears it, the introduce screen opens instead.
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        Activity auth = Device.launch();
        assertTrue(String.valueOf(auth), auth instanceof ActivityAuthorization);
        return auth;
    }

    /** The device has a screen lock or a fingerprint set up. */
    private static void biometrics() {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    /** Profile tab → settings. */
    private static void openSettings() {
        MenuTabController tabs = DelegateControllers.tabController;
        // Choosing the tab through the bottom navigation runs the same listener as a user tap. The
        // settle lets the profile fragment load before its settings button is used.
        tabs.bottomNavigationView.setSelectedItemId(R.id.action_profile);
        Device.settle(1500);
        DelegateControllers.profileFragment.getView().findViewById(R.id.settings_button).performClick();
        Device.settle(1000);
    }

    /** Settings → the row with the title → the loaded screen of the fragment's type. */
    private static View screen(String title, Class<? extends Fragment> type) {
        // Settings is opened only once. After a back press from a screen, the settings fragment
        // stays set and is reused.
        if (DelegateControllers.profileSettingsFragment == null)
            openSettings();
        row(title).performClick();
        Device.settle(1500);
        View view = fragment(Device.top(), type).getView();
        // A scroll view at full alpha marks the screen as loaded. A screen still fading in fails
        // here rather than in a later assertion.
        assertEquals(1f, view.findViewById(R.id.scrollView).getAlpha(), 0.01f);
        return view;
    }

    /** The settings row with the title, scrolled into view. */
    private static View row(String title) {
        RecyclerView list = DelegateControllers.profileSettingsFragment.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only rows near the screen, so the row is scrolled to first.
            // Otherwise findViewHolderForAdapterPosition would return null for rows further down.
            list.scrollToPosition(i);
            Device.settle(100);
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (Device.texts(item).contains(title))
                return item;
        }
        // Reached when no row in the adapter shows the title.
        throw new AssertionError("no row " + title);
    }

    /** Long-press on exit, then the data menu entry starting with the text. */
    private static void dataMenu(String entry) {
        // The data menu opens from a long press on the exit button, not from a click.
        DelegateControllers.profileSettingsFragment.getView().findViewById(R.id.exit).performLongClick();
        Device.settle(300);
        View menu = dialog();
        // Entries are matched by their opening words, so callers pass only the start of an entry's
        // text.
        for (String text : Device.texts(menu))
            if (text.startsWith(entry)) {
                Device.tap(menu, text);
                return;
            }
        throw new AssertionError(entry + " not in " + Device.texts(menu));
    }

    private static View dialog() {
        // The newest dialog from ShadowDialog is the one just opened. Its decor view is what
        // Device.tap searches for the button text.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Only visible fragments count, so a fragment of the same type that is hidden under
        // another is skipped.
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isVisible())
                return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The index of the highlighted segment in a row. */
    private static int selected(LinearLayout row) {
        // -1 means no segment is highlighted. The assertion in the loop fails when two are. For
        // backgrounds [plain, selected, plain] the result is 1.
        int found = -1;
        for (int i = 0; i < row.getChildCount(); i++) {
            android.graphics.drawable.Drawable bg = row.getChildAt(i).getBackground();
            if (bg != null && shadowOf(bg).getCreatedFromResId() == R.drawable.settings_segment_selected_background) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    /** The switch on the debug row with the title. */
    private static SwitchButton switchOf(Activity activity, String title) {
        // The title's text view must sit directly in the row that holds the switch, because only
        // one parent is climbed.
        View row = (View) Device.find(activity.getWindow().getDecorView(), title).get(0).getParent();
        return row.findViewById(R.id.item_switch);
    }

    /** The user's settings as the server holds them. */
    private static JSONObject settings(String token) throws Exception {
        // The reply nests the settings under "user". Callers then pick a group such as "data",
        // "privacy" or "notification".
        return new JSONObject(post("/profile", "token", token, "type", "settings")).getJSONObject("user").getJSONObject("settings");
    }

}
