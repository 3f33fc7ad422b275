/*
 * Exercises the ways the app is driven from outside: intents from links, shared text and tray
 * taps, push messages, actions the server queues through its admin endpoints, lifecycle changes
 * and location fixes. Each test registers accounts on the backend and prepares a returning user
 * through the app's config and managers. It then checks the outcome on screen, in started intents
 * or broadcasts, or in the user record /admin/user returns. Waits use Device.settleUntil with a
 * deadline, since most outcomes arrive later through polling or the socket. Lifecycle steps and
 * window focus, which Robolectric does not produce, are driven through reflection and shadows.
 */
package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NotificationsService;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.controllers.share.ShareSystemFragment;
import com.f2p.face2place.controllers.webviews.ActivityWebViewFacestat;
import com.f2p.face2place.controllers.webviews.ActivityWebViewFull;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.controllers.webviews.WebViewUniversalFragment;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Deep links, shared text, push, server app_actions, background refresh, location. */
public class CallerJobsTest extends AppTestCase {

    /** What Android does at process start and Robolectric leaves out (its manifest providers don't run): the startup
     *  provider sets up the process lifecycle, so the app sees when it goes to the background and comes back. */
    @Before
    public void processStart() throws Exception {
        // ProcessLifecycleOwner is process-wide, so its counters and flags are reset per test;
        // otherwise the previous test's state could hide a start or stop.
        Object owner = ProcessLifecycleOwner.get();
        for (String name : new String[]{"startedCounter", "resumedCounter", "pauseSent", "stopSent"}) {
            Field f = ProcessLifecycleOwner.class.getDeclaredField(name);
            f.setAccessible(true);
            // Flags true and counters 0, as before any activity started, so the first start is
            // seen as the app coming to the foreground.
            f.set(owner, name.endsWith("Sent") ? (Object) true : (Object) 0);
        }
        // Calls the library's internal init with the test application, as the startup provider
        // would.
        ProcessLifecycleOwner.init$lifecycle_process_release(app());
    }

    // ---- one test per job

    @Test
    public void deepLinkOpensTheLinkedProfileOnceTheMainScreenIsUp() throws Exception {
        String other = newUser("+79990024101");
        prepare("+79990024001");
        // The link arrives before the main screen has window focus; the profile is expected only
        // after focus is given below.
        Activity first = deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("f2p://user/" + other)));
        assertTrue(String.valueOf(first), first instanceof MenuTabController);
        focus(first, true);
        assertTrue(Device.settleUntil(() -> top() instanceof ProfileUserFragment, 5000));
        // The profile opened must be the one the link named.
        assertEquals(other, ((ProfileUserFragment) top()).uid);
        // The profile's name label appears once its data has loaded from the server.
        assertTrue(Device.settleUntil(() -> Device.texts(Device.top()).contains("Пользователь 4101"), 5000));
    }

    @Test
    public void sharedLinkGoesThroughTheShareToolToItsPage() throws Exception {
        String other = newUser("+79990024102");
        signedIn("+79990024002");
        // The server's own address inside shared text is taken as an app link and routed to its
        // page.
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Смотри " + server.getBaseUrl() + "/user/" + other));
        assertTrue(Device.settleUntil(() -> top() instanceof ProfileUserFragment, 5000));
        assertEquals(other, ((ProfileUserFragment) top()).uid);
    }

    @Test
    public void pushShowsABannerAndItsTapOpensWhatItNames() throws Exception {
        String other = newUser("+79990024103");
        signedIn("+79990024003");
        push("Новый подписчик", "Пользователь 4103 подписался на вас", "open_user " + other);
        Device.settle(800);
        // The banner is found by its combined title and message text.
        View banner = view(Device.top(), "Новый подписчик\nПользователь 4103 подписался на вас");
        assertNotNull(banner);
        banner.performClick();
        assertTrue(Device.settleUntil(() -> top() instanceof ProfileUserFragment, 5000));
        assertEquals(other, ((ProfileUserFragment) top()).uid);
    }

    @Test
    public void serverOpenFrameFullOpensTheFullScreenPage() throws Exception {
        String me = signedIn("+79990024004");
        String url = server.getBaseUrl() + "/privacy";
        // action queues the JSON at the server, which delivers it to the signed-in app.
        action(me, "{\"action\":\"open_frame\",\"type\":\"_full\",\"url\":\"" + url + "\"}");
        assertTrue(Device.settleUntil(() -> Device.top() instanceof ActivityWebViewFull, 5000));
        assertEquals(url, ((ActivityWebViewFull) Device.top()).link);
    }

    @Test
    public void backgroundAndBackKeepsTheSessionInStep() throws Exception {
        String me = signedIn("+79990024005");
        // online turns true once the app has reported to the server after launch.
        assertTrue(Device.settleUntil(() -> admin(me).optBoolean("online"), 5000));
        Activity tabs = Device.top();
        // Pause, then stop, on the main screen, as pressing home would.
        background(tabs);
        assertTrue(AutoUpdate.isPaused);
        assertTrue(Device.settleUntil(() -> !admin(me).optBoolean("online"), 5000));
        // The server marks the session hidden while the app is in the background.
        assertEquals("hidden", admin(me).getString("view"));
        foreground(tabs);
        assertTrue(AutoUpdate.isStarted && !AutoUpdate.isPaused);
        // The return to the foreground is reported as "restored".
        assertTrue(Device.settleUntil(() -> "restored".equals(admin(me).optString("view")), 5000));
    }

    @Test
    public void locationFixIsReportedToTheServer() throws Exception {
        String me = signedIn("+79990024006");
        fix(55.7512, 37.6184);
        // Polls the server record until the reported latitude appears.
        assertTrue(Device.settleUntil(() -> admin(me).optDouble("latitude") == 55.7512, 5000));
        assertEquals(37.6184, admin(me).getDouble("longitude"), 1e-9);
    }

    // ---- rules, branches and error paths

    /** A link the server can't resolve is reported and opens nothing; the site's https links open like f2p ones. */
    @Test
    public void unknownLinksAreReportedAndSiteLinksOpen() throws Exception {
        String other = newUser("+79990024111");
        prepare("+79990024011");
        // "000" names no user the server knows.
        Activity main = deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("f2p://user/000")));
        focus(main, true);
        assertTrue(Device.settleUntil(() -> Device.texts(Device.top()).contains("Ссылка не распознана"), 5000));
        assertFalse(top() instanceof ProfileUserFragment);
        // An https link to the site is handled like an f2p link and opens the same profile.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facetoplace.app/user/" + other)));
        assertTrue(Device.settleUntil(() -> top() instanceof ProfileUserFragment, 5000));
        assertEquals(other, ((ProfileUserFragment) top()).uid);
    }

    /** An outside link asks first and then leaves for the browser; text without a link ends empty. */
    @Test
    public void sharedOutsideLinkAsksAndTextWithoutLinkEndsEmpty() throws Exception {
        signedIn("+79990024012");
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://shop.example/item/7"));
        // The outside link first asks in a dialog that names its host.
        assertTrue(Device.settleUntil(() -> ShadowDialog.getLatestDialog() != null && Device.texts(dialog()).contains("Открыть shop.example?"), 5000));
        Device.find(dialog(), "Открыть").get(0).performClick();
        // Robolectric records the browser intent instead of starting anything.
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/item/7", browser.getDataString());

        // Text with no link opens the share sheet in its empty state.
        deliver(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "просто текст"));
        ShareSystemFragment sheet = (ShareSystemFragment) ((AppCompatActivity) Device.top()).getSupportFragmentManager().findFragmentByTag("shareSystem");
        assertNotNull(sheet);
        assertEquals(View.VISIBLE, sheet.view.findViewById(R.id.empty_view).getVisibility());
    }

    /** A tap on the system notification starts the app with its action, which then opens its target. */
    @Test
    public void trayTapStartsTheAppAndOpensTheTarget() throws Exception {
        String other = newUser("+79990024113");
        prepare("+79990024013");
        // The tray tap as the system delivers it: ActivityLoading started with an action extra
        // such as "open_user <id>".
        Intent tap = new Intent(app(), ActivityLoading.class).putExtra("action", "open_user " + other);
        // Focus is given so the main screen can act on the pending action.
        focus(Device.start(tap), true);
        assertTrue(Device.settleUntil(() -> top() instanceof ProfileUserFragment, 5000));
        assertEquals(other, ((ProfileUserFragment) top()).uid);
    }

    /** A push without an action, or without any text, shows nothing. */
    @Test
    public void pushWithoutActionOrTextShowsNoBanner() throws Exception {
        signedIn("+79990024014");
        push("Без действия", "текст", null);
        // The second push has an action but no title or message.
        push(null, null, "open_user 1");
        Device.settle(800);
        assertFalse(Device.texts(Device.top()).contains("Без действия\nтекст"));
        // A single child in android.R.id.content means no banner view was added over the screen.
        assertEquals(1, ((ViewGroup) Device.top().findViewById(android.R.id.content)).getChildCount());
    }

    /** A new push token is kept and goes to the server with the next profile request. */
    @Test
    public void newPushTokenReachesTheServer() throws Exception {
        // The token arrives before sign-in; it must be stored and then sent with the profile
        // request the launch makes.
        Robolectric.buildService(NotificationsService.class).create().get().onNewToken("fcm-token-24021");
        String me = signedIn("+79990024021");
        assertEquals("fcm-token-24021", admin(me).getString("push_token"));
    }

    /** The launcher badge follows the server's count; a named sound is played. */
    @Test
    public void serverBadgeAndSound() throws Exception {
        launcherWithBadges();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source gets an 800 ms duration and no preparation delay, so playback can
        // start in the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // Collects the shadow of every MediaPlayer the app creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String me = signedIn("+79990024022");
        String follower = register("+79990024122");
        // A follow by another account raises the count the server then reports as the badge.
        post("/profile", "token", follower, "action", "follow", "id", me);
        assertTrue(Device.settleUntil(() -> badge() == 1, 5000));

        // "ping" is not a URL, so MediaPlayerManager plays the bundled raw sound of that name.
        action(me, "{\"action\":\"play_media\",\"media\":\"ping\"}");
        // The last player created must have reached STARTED.
        assertTrue(Device.settleUntil(() -> !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED, 5000));
    }

    /** Each frame opens where its name says. */
    @Test
    public void serverFramesOpenInTheirPlaces() throws Exception {
        String me = signedIn("+79990024015");
        String base = server.getBaseUrl();
        frame(me, "_inventory", base + "/inventory");
        // "_inventory" opens as its own activity; back closes it before the next frame.
        assertTrue(Device.settleUntil(() -> Device.top() instanceof ActivityWebViewFacestat, 5000));
        Device.top().onBackPressed();
        Device.settle(800);
        frame(me, "_selfBottom", base + "/support");
        // "_selfBottom" opens a bottom fragment tagged with its URL on the top activity.
        assertTrue(Device.settleUntil(() -> ((AppCompatActivity) Device.top()).getSupportFragmentManager().findFragmentByTag(base + "/support") instanceof WebViewBottomFragment, 5000));
        frame(me, "_self", base + "/coop");
        assertTrue(Device.settleUntil(() -> top() instanceof WebViewUniversalFragment, 5000));
        frame(me, "_chat", base + "/chat/user/1");
        assertTrue(Device.settleUntil(() -> top() instanceof WebViewChatFragment, 5000));
        // "_blank" hands the URL to the system as a plain VIEW intent.
        frame(me, "_blank", "https://shop.example/");
        Intent view = nextStarted(5000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/", view.getDataString());
        frame(me, "_app", "https://shop.example/app");
        Intent tab = nextStarted(5000);
        assertEquals("https://shop.example/app", tab.getDataString());
        // "_app" opens a Custom Tab, whose intent carries the session extra.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    /** A server notification shows as a toast, or as an alert with its buttons. */
    @Test
    public void serverNotificationsShowAsToastOrAlert() throws Exception {
        String me = signedIn("+79990024016");
        // A toast notification: its text shows on the current screen.
        action(me, "{\"action\":\"notification\",\"type\":\"toast\",\"notification\":{\"type\":\"warning\",\"position\":\"top\",\"text\":\"Сервер: внимание\"}}");
        assertTrue(Device.settleUntil(() -> Device.texts(Device.top()).contains("Сервер: внимание"), 5000));
        // An alert shows its title, text and every button's label.
        action(me, "{\"action\":\"notification\",\"type\":\"alert\",\"notification\":{\"title\":\"Обновление\",\"text\":\"Доступна новая версия\","
                + "\"buttons\":[{\"type\":6,\"text\":\"Проверить\"},{\"type\":1,\"text\":\"Позже\",\"data\":{\"action\":\"open_privacy\"}}]}}");
        assertTrue(Device.settleUntil(() -> ShadowDialog.getLatestDialog() != null && Device.texts(dialog()).contains("Доступна новая версия"), 5000));
        assertTrue(Device.texts(dialog()).containsAll(List.of("Обновление", "Проверить", "Позже")));
    }

    /** A theme: the launcher icon is offered and switched on acceptance; the background is kept. */
    @Test
    public void serverThemeSwitchesTheLauncherIconAndBackground() throws Exception {
        String me = signedIn("+79990024017");
        String background = server.getBaseUrl() + "/img/theme.png";
        // The theme names a launcher icon and a background image.
        action(me, "{\"action\":\"theme\",\"theme\":{\"app_icon\":\"neon\",\"background\":\"" + background + "\"}}");
        assertTrue(Device.settleUntil(() -> ShadowDialog.getLatestDialog() != null && Device.texts(dialog()).contains("Добавление ярлыка"), 5000));
        // The background is saved to config before the user answers the shortcut dialog.
        assertEquals(background, AppConfigManager.getInstance().get().getSettings().getTheme().getBackground());
        Device.find(dialog(), "Добавить").get(0).performClick();
        ComponentName neon = new ComponentName(app(), "com.f2p.face2place.neon");
        // Accepting enables the launcher alias component named after the icon.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(neon));
        assertEquals("neon", AppConfigManager.getInstance().get().getSettings().getTheme().getIcon());
    }

    /** A fix in the background goes by HTTP (the socket is closed then). */
    @Test
    public void backgroundFixGoesToTheGpsEndpoint() throws Exception {
        String me = signedIn("+79990024018");
        // With the app in the background and the socket closed, the fix has to go by HTTP.
        background(Device.top());
        assertTrue(Device.settleUntil(() -> !admin(me).optBoolean("online"), 5000));
        fix(59.9386, 30.3141);
        assertTrue(Device.settleUntil(() -> admin(me).optDouble("latitude") == 59.9386, 5000));
        // The background fix is also stored among the device fields, as a string.
        assertEquals("59.9386", admin(me).getJSONObject("device").getString("gps_latitude"));
    }

    /** The background refresh picks up an account notice: everything stops and the notice blocks the loading screen. */
    @Test
    public void backgroundRefreshShowsAnAccountNoticeOnTheLoadingScreen() throws Exception {
        String me = signedIn("+79990024019");
        // Puts a notice on the account at the server; the next background refresh picks it up.
        post("/admin/notice", "user_id", me, "text", "Проверка документов");
        // The long deadline leaves room for a background refresh cycle to come round.
        assertTrue(Device.settleUntil(() -> Device.top() instanceof ActivityLoading && ShadowDialog.getLatestDialog() != null
                && Device.texts(dialog()).contains("Проверка документов"), 35000));
        // Polling is stopped while the notice shows.
        assertFalse(AutoUpdate.isStarted);
        assertTrue(Device.texts(dialog()).containsAll(List.of("Учётная запись ограничена", "Поддержка", "Закрыть")));
    }

    /** The background refresh drops an account the server no longer knows. */
    @Test
    public void backgroundRefreshDropsARemovedAccount() throws Exception {
        signedIn("+79990024020");
        // Removes the account at the server with the app's own token.
        post("/account", "token", AccountsManager.getToken(), "action", "remove");
        assertTrue(Device.settleUntil(() -> AppConfigManager.getInstance().get().getAccounts().isEmpty(), 35000));
    }

    /** A poll tick that finds a profile request still loading skips it, and polling goes on: a later tick asks again. */
    @Test
    public void pollingGoesOnAfterATickThatFoundARequestLoading() throws Exception {
        signedIn("+79990024023");
        // Stops the running poll so only the timer started below runs.
        AutoUpdate.Stop();
        // Marks a request as in flight, so the ticks during the next second skip.
        AutoUpdate.isLoading = true;
        AutoUpdate.start_timer(300);
        Device.settle(1000);
        // Clearing the flag lets a later tick run; the removed account is noticed only if polling
        // kept going.
        AutoUpdate.isLoading = false;
        post("/account", "token", AccountsManager.getToken(), "action", "remove");
        assertTrue(Device.settleUntil(() -> AppConfigManager.getInstance().get().getAccounts().isEmpty(), 5000));
    }

    // ---- helpers
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A returning user who went through the tutorials and allowed location, not yet started. */
    private static String prepare(String phone) throws Exception {
        String token = register(phone);
        // A fixed device id for the secure-settings lookup.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "f2p0test0device");
        // Loaded first so the map starts from the current config; then both tutorials are marked
        // done, main_screen at its last step, 6.
        ManualsManager.load();
        ManualsManager.add("location_always", 0);
        ManualsManager.add("main_screen", 6);
        // Grants location, background included, so the app can start location without asking.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(token);
        // The user id is read from the full profile reply.
        return new JSONObject(post("/profile", "token", token, "type", "full")).getJSONObject("user").getString("id");
    }

    private static String signedIn(String phone) throws Exception {
        String id = prepare(phone);
        // The launch must end on the main tab screen.
        Activity main = Device.launch();
        assertTrue(String.valueOf(main), main instanceof MenuTabController);
        return id;
    }

    private static String newUser(String phone) throws Exception {
        return new JSONObject(post("/profile", "token", register(phone), "type", "full")).getJSONObject("user").getString("id");
    }

    /** Hands the intent to the activity the manifest names for it, as the system does. */
    private static Activity deliver(Intent intent) {
        // MATCH_DEFAULT_ONLY matches only filters with the DEFAULT category, as implicit
        // startActivity calls do.
        ResolveInfo to = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no activity for " + intent, to);
        // The resolved component is set on the intent so Device.start opens exactly that activity.
        intent.setComponent(new ComponentName(to.activityInfo.packageName, to.activityInfo.name));
        return Device.start(intent);
    }

    /** A data message as Firebase hands it to the service. */
    private static void push(String title, String message, String action) {
        // Keys are left out when null, so a test can send a message that lacks any of them.
        Bundle data = new Bundle();
        if (title != null) data.putString("title", title);
        if (message != null) data.putString("message", message);
        if (action != null) data.putString("action", action);
        // A fresh service instance each time, created and then handed a RemoteMessage built from
        // the bundle.
        Robolectric.buildService(NotificationsService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private static void action(String user, String json) throws Exception {
        // The admin endpoint queues the action for this user; status 1 confirms it was accepted.
        assertEquals(1, new JSONObject(post("/admin/app_action", "user_id", user, "action", json)).getInt("status"));
    }

    private static void frame(String user, String type, String url) throws Exception {
        // The url goes into the JSON unescaped, so it must not hold quotes.
        action(user, "{\"action\":\"open_frame\",\"type\":\"" + type + "\",\"url\":\"" + url + "\"}");
    }

    /** The device's home screen is a launcher that shows badges (it takes the common badge broadcast). */
    private static void launcherWithBadges() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName home = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        // A home activity in the package manager, so the app finds a launcher to badge.
        pm.addActivityIfNotPresent(home);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_HOME);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, main);
        ComponentName badges = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        // A receiver for the badge count broadcast.
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count of the last badge broadcast to the launcher, -1 if none. */
    private static int badge() {
        int count = -1;
        // Scans every broadcast sent so far; the last badge broadcast wins.
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                count = i.getIntExtra("badge_count", -1);
        return count;
    }

    /** The user as the server holds it. */
    private static JSONObject admin(String user) {
        try {
            // Wraps checked exceptions so admin can be called inside settleUntil lambdas.
            return new JSONObject(post("/admin/user", "user_id", user)).getJSONObject("user");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fix from the GPS, as the device's location service hands it out. */
    private static void fix(double lat, double lon) {
        Location l = new Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        // Time stamps are set to now; 8 is the accuracy in metres.
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the app's registered listeners.
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The user leaves the app (home button), then comes back: the system pauses and stops the screen, later restarts it. */
    private static void background(Activity activity) throws Exception {
        // performPause and performStop are hidden Activity methods; calling them runs the
        // activity's lifecycle callbacks, which the process lifecycle observes.
        lifecycle(activity, "performPause", new Class<?>[0]);
        // The arguments follow the parameter types: a boolean, then a reason string.
        lifecycle(activity, "performStop", new Class<?>[]{boolean.class, String.class}, false, "stop");
        Device.settle(1500);
    }

    private static void foreground(Activity activity) throws Exception {
        // performRestart(true) starts the activity again before it resumes.
        lifecycle(activity, "performRestart", new Class<?>[]{boolean.class}, true);
        lifecycle(activity, "performResume", new Class<?>[]{boolean.class, String.class}, false, "resume");
        Device.settle(1500);
    }

    private static void lifecycle(Activity activity, String step, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod with exact parameter types throws NoSuchMethodException if the
        // platform signature differs.
        Method m = Activity.class.getDeclaredMethod(step, types);
        m.setAccessible(true);
        m.invoke(activity, args);
    }

    /** The window manager gives the activity's window focus, or takes it (Robolectric leaves that to the test). */
    private static void focus(Activity activity, boolean on) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(on);
        // A short settle so work driven by focus gets to run.
        Device.settle(200);
    }

    /** The top fragment of the tab screen. */
    private static Fragment top() {
        // Null before the main screen exists.
        return DelegateControllers.tabController == null ? null : DelegateControllers.tabController.getTopFragment();
    }

    /** The next activity the app starts without naming it (the system would pick one), watched as the app runs. */
    private static Intent nextStarted(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Runs pending main-thread work on each pass, so the app can start the activity during
            // the wait.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).peekNextStartedActivity();
            if (next != null)
                return shadowOf(app()).getNextStartedActivity();
            Thread.sleep(50);
        }
        throw new AssertionError("nothing started");
    }

    private static View dialog() {
        // Callers check getLatestDialog for null first; here a missing dialog would throw.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View view(Activity activity, String text) {
        List<View> found = Device.find(activity.getWindow().getDecorView(), text);
        return found.isEmpty() ? null : found.get(0);
    }

}
