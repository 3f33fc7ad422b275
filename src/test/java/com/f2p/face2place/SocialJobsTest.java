package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.activity.ActivityContactsManualController;
import com.f2p.face2place.controllers.activity.ActivityFragment;
import com.f2p.face2place.controllers.activity.ActivityNearPeopleFragment;
import com.f2p.face2place.controllers.maps.MapSubscriptionsMonitoringFragment;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.profiles.ProfileFragment;
import com.f2p.face2place.controllers.profiles.ProfileSettingsFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.controllers.search.ActivitySearchController;
import com.f2p.face2place.controllers.subscriptions.SubscriptionsFragment;
import com.f2p.face2place.controllers.webviews.ActivityWebViewFacestat;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.managers.SearchManager;
import com.f2p.face2place.managers.profile.ProfileManager;
import com.f2p.face2place.managers.profile.UserProfileManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.yalantis.ucrop.UCropActivity;
import com.yandex.mapkit.map.PlacemarkMapObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The social jobs (search, profiles, follows, activity, people nearby, contacts, own profile, share, web pages). */
public class SocialJobsTest extends AppTestCase {

    @Before
    public void resetStatics() {
        // these keep their values in static fields between the tests of one JVM
        ManualsManager.load();
        SearchManager.clear();
    }

    // ---- seeding through the backend's HTTP API

    /** Signs a user in at the backend and applies profile updates; returns {token, id}. */
    private static String[] seed(String phone, String name, String... update) throws Exception {
        post("/auth", "auth_type", "f2p", "u_data", phone);
        JSONObject auth = new JSONObject(post("/auth", "auth_type", "f2p", "u_data", phone, "code", backend.State.lastCode(phone)));
        String token = auth.getString("token");
        String[] f = new String[update.length + 4];
        f[0] = "token"; f[1] = token; f[2] = "name"; f[3] = name;
        System.arraycopy(update, 0, f, 4, update.length);
        assertEquals(1, new JSONObject(post("/profile_update", f)).getInt("status"));
        return new String[]{token, auth.getString("user_id")};
    }

    private static void follow(String[] who, String[] whom) throws Exception {
        assertEquals(1, new JSONObject(post("/profile", "token", who[0], "action", "follow", "id", whom[1])).getInt("status"));
    }

    private static void locate(String[] who, double lat, double lon) throws Exception {
        post("/gps", "token", who[0], "latitude", String.valueOf(lat), "longitude", String.valueOf(lon));
    }

    /** A check-in at a named place (the place is made where the name was given). */
    private static void checkinAt(String[] who, String place, double lat, double lon) throws Exception {
        post("/marker_search", "token", who[0], "name", place, "location", lat + "," + lon);
        post("/checkin", "token", who[0], "action", "create", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon));
    }

    private static JSONArray relations(String[] asker, String uid, String type) throws Exception {
        return new JSONObject(post("/user_relations", "token", asker[0], "uid", uid, "type", type)).getJSONArray("users");
    }

    private static String get(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        }
    }

    // ---- the screen

    private static MenuTabController start(String phone) throws Exception {
        Activity top = launchSignedIn(phone);
        assertTrue(String.valueOf(top), top instanceof MenuTabController);
        return (MenuTabController) top;
    }

    /** Settles until the condition holds, or fails after the time given. */
    private static void waitFor(String what, BooleanSupplier ok, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!test(ok)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; screen: " + (Device.top() == null ? "-" : Device.texts(Device.top())));
            Device.settle(200);
        }
    }

    private static boolean test(BooleanSupplier ok) {
        try {
            return ok.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Every window on screen (activities, dialogs, sheets, popups), newest first. */
    private static List<View> windows() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        List<View> out = new ArrayList<>();
        for (String name : g.getViewRootNames()) out.add(0, g.getRootView(name));
        return out;
    }

    private static View withText(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** The shown view with exactly this text in the newest window holding one. */
    private static View shown(String text) {
        for (View w : windows()) {
            View v = withText(w, text);
            if (v != null) return v;
        }
        return null;
    }

    /** Taps what the user sees with this text: a list row, or the nearest clickable view. */
    private static void tap(String text) {
        View v = shown(text);
        assertNotNull("not on screen: " + text, v);
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("nothing to tap at " + text);
    }

    private static Fragment fragment(NavigationActivity activity, String tag) {
        return activity.fm.findFragmentByTag(tag);
    }

    private static ProfileUserFragment openProfile(MenuTabController tab, String uid, String name) {
        UserProfileManager.open(tab, uid);
        waitFor("profile of " + name, () -> shown(name) != null && ((ProfileUserFragment) fragment(tab, uid)).profile != null, 8000);
        return (ProfileUserFragment) fragment(tab, uid);
    }

    /** Opens the more-menu of another user's profile once its content has faded in. */
    private static void more(ProfileUserFragment profile) {
        View more = profile.getView().findViewById(R.id.more_button);
        waitFor("more menu enabled", more::isEnabled, 5000);
        more.performClick();
        Device.settle(300);
    }

    private static ProfileFragment openMyProfile(MenuTabController tab) {
        tab.findViewById(R.id.action_profile).performClick();
        waitFor("my profile", () -> DelegateControllers.profileFragment.profile != null
                && DelegateControllers.profileFragment.getView().findViewById(R.id.share_button).isEnabled(), 8000);
        return DelegateControllers.profileFragment;
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** Main screen "signed" button → the activity page; the contacts manual it opens first is returned. */
    private static ActivityContactsManualController openActivityPage(MenuTabController tab) {
        DelegateControllers.mainFragment.getView().findViewById(R.id.signed).performClick();
        waitFor("contacts manual", () -> Device.top() instanceof ActivityContactsManualController, 5000);
        return (ActivityContactsManualController) Device.top();
    }

    private static ActivityFragment activityPage(MenuTabController tab) {
        return (ActivityFragment) tab.getTopFragment();
    }

    // ---- global search

    @Test
    public void searchFindsAUserAndOpensTheProfile() throws Exception {
        String[] anna = seed("+79990022101", "Анна Поисковая", "privacy_search_visibility", "true");
        MenuTabController tab = start("+79990022102");
        tab.findViewById(R.id.action_search).performClick();
        Device.settle(1000);
        assertTrue(Device.top() instanceof ActivitySearchController);
        ActivitySearchController search = (ActivitySearchController) Device.top();
        ((EditText) search.findViewById(R.id.search_field)).setText("Анна");
        waitFor("search row", () -> shown("Анна Поисковая") != null, 6000);
        View row = (View) shown("Анна Поисковая").getParent().getParent();
        assertEquals(R.drawable.search_people_background, background(row));

        row.performClick();
        waitFor("profile in the search stack", () -> ((ProfileUserFragment) fragment(search, anna[1])).profile != null, 6000);
        assertEquals("Анна Поисковая", ((TextView) fragment(search, anna[1]).getView().findViewById(R.id.name)).getText().toString());
        assertNull(shown("@user" + anna[1]));
    }

    @Test
    public void searchWithoutMatchesSaysNothingFoundAndClearingEmptiesTheList() throws Exception {
        String[] cafe = seed("+79990022111", "Кофейный Гость");
        checkinAt(cafe, "Кофейня Зерно", 55.70, 37.60);
        MenuTabController tab = start("+79990022112");
        tab.findViewById(R.id.action_search).performClick();
        Device.settle(1000);
        ActivitySearchController search = (ActivitySearchController) Device.top();
        EditText field = search.findViewById(R.id.search_field);

        field.setText("Зерно");
        waitFor("place row", () -> shown("Кофейня Зерно") != null, 6000);
        assertEquals(R.drawable.search_bussines_background, background((View) shown("Кофейня Зерно").getParent().getParent()));

        field.setText("Нетакогоместа");
        waitFor("nothing found", () -> shown("Ничего не найдено") != null, 6000);
        assertNull(shown("Кофейня Зерно"));

        field.setText("");
        Device.settle(1500);
        assertTrue(SearchManager.search.isEmpty());
        assertNull(shown("Ничего не найдено"));
    }

    /** Two quick backs from a profile opened in search go back to the results, then leave the search. */
    @Test
    public void twoQuickBacksFromAProfileInSearchLeaveTheSearch() throws Exception {
        String[] vera = seed("+79990022121", "Вера Быстрова", "privacy_search_visibility", "true");
        MenuTabController tab = start("+79990022122");
        tab.findViewById(R.id.action_search).performClick();
        Device.settle(1000);
        ActivitySearchController search = (ActivitySearchController) Device.top();
        ((EditText) search.findViewById(R.id.search_field)).setText("Вера");
        waitFor("search row", () -> shown("Вера Быстрова") != null, 6000);
        ((View) shown("Вера Быстрова").getParent().getParent()).performClick();
        waitFor("profile in the search stack", () -> ((ProfileUserFragment) fragment(search, vera[1])).profile != null, 6000);

        search.onBackPressed();
        search.onBackPressed();
        Device.settle(1000);
        assertTrue(search.isFinishing());
        assertFalse(tab.isSearchOpen);
    }

    // ---- another user's profile

    @Test
    public void anotherUsersProfileShowsNameStatusCountersAndCheckins() throws Exception {
        String[] boris = seed("+79990022201", "Борис Профилев", "status", "На связи", "privacy_checkins", "4");
        checkinAt(boris, "Кафе Ромашка", 55.71, 37.61);
        String[] fan = seed("+79990022203", "Поклонник Бориса");
        follow(fan, boris);
        MenuTabController tab = start("+79990022202");

        ProfileUserFragment profile = openProfile(tab, boris[1], "Борис Профилев");
        View page = profile.getView();
        waitFor("check-in row", () -> withText(page, "Кафе Ромашка") != null, 5000);
        assertEquals("На связи", ((TextView) page.findViewById(R.id.status)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.subscribers)).getText().toString());
        assertEquals("0", ((TextView) page.findViewById(R.id.followers)).getText().toString());
        assertEquals("100", ((TextView) page.findViewById(R.id.facestat)).getText().toString());
    }

    @Test
    public void profileWhoseCheckinsArePrivateShowsTheNoteInsteadOfThem() throws Exception {
        String[] shy = seed("+79990022211", "Скрытный Сергей");
        checkinAt(shy, "Тайное Место", 55.72, 37.62);
        MenuTabController tab = start("+79990022212");

        ProfileUserFragment profile = openProfile(tab, shy[1], "Скрытный Сергей");
        assertNotNull(withText(profile.getView(), "Пользователь скрыл свои отметки"));
        assertNull(withText(profile.getView(), "Тайное Место"));
    }

    @Test
    public void messageButtonOpensTheChatWithThatUser() throws Exception {
        String[] chatty = seed("+79990022221", "Болтливый Борис");
        MenuTabController tab = start("+79990022222");
        ProfileUserFragment profile = openProfile(tab, chatty[1], "Болтливый Борис");

        profile.getView().findViewById(R.id.message_button).performClick();
        waitFor("chat page", () -> tab.getTopFragment() instanceof WebViewChatFragment && tab.getTopFragment().getView() != null, 3000);
        String url = server.getBaseUrl() + "/chat/user/" + chatty[1] + "?key=" + ProfileManager.getWebKey();
        assertEquals(url, shadowOf((WebView) tab.getTopFragment().getView().findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(get(url).contains("<h2>Чат</h2>"));
    }

    // ---- follow / unfollow, block, ignore

    @Test
    public void followButtonFollowsAndUnfollows() throws Exception {
        String[] vera = seed("+79990022301", "Вера Подписная");
        MenuTabController tab = start("+79990022302");
        String me = ProfileManager.getID();
        ProfileUserFragment profile = openProfile(tab, vera[1], "Вера Подписная");
        View page = profile.getView();
        View button = page.findViewById(R.id.subscriptions_button);
        assertEquals(R.drawable.profile_subscribe_button, background(button));

        page.findViewById(R.id.subscriptions_layout).performClick();
        waitFor("followed", () -> "1".equals(((TextView) page.findViewById(R.id.subscribers)).getText().toString()), 6000);
        assertEquals(R.drawable.profile_unsubscribe_button, background(button));
        assertEquals(me, relations(vera, vera[1], "subscribers").getJSONObject(0).getString("id"));

        page.findViewById(R.id.subscriptions_layout).performClick();
        waitFor("unfollowed", () -> "0".equals(((TextView) page.findViewById(R.id.subscribers)).getText().toString()), 6000);
        assertEquals(R.drawable.profile_subscribe_button, background(button));
        assertEquals(0, relations(vera, vera[1], "subscribers").length());
    }

    @Test
    public void moreMenuRemovesAFollowerIgnoresAndBlocksByUserState() throws Exception {
        String[] gleb = seed("+79990022311", "Глеб Меню");
        String[] mine = seed("+79990022312", "Я Сам");
        follow(gleb, mine);
        MenuTabController tab = start("+79990022312");
        ProfileUserFragment profile = openProfile(tab, gleb[1], "Глеб Меню");
        View page = profile.getView();

        // he follows me: the menu offers to remove him from my followers
        more(profile);
        tap("Отписать от меня");
        waitFor("follower removed", () -> !profile.profile.getUser().getUserState().contains("subscriber"), 6000);
        assertEquals(0, relations(mine, mine[1], "subscribers").length());

        more(profile);
        assertNull(shown("Отписать от меня"));
        tap("Игнорировать");
        waitFor("ignored", () -> profile.profile.getUser().getUserState().contains("ignored"), 6000);
        more(profile);
        tap("Отслеживать");
        waitFor("unignored", () -> !profile.profile.getUser().getUserState().contains("ignored"), 6000);

        more(profile);
        tap("Заблокировать");
        waitFor("blocked", () -> page.findViewById(R.id.unblock_button).getVisibility() == View.VISIBLE, 6000);
        assertEquals(View.GONE, page.findViewById(R.id.subscriptions_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.message_button).getVisibility());
        assertEquals(0, new JSONObject(post("/search", "token", mine[0], "text", "Глеб Меню")).getJSONArray("results").length());

        page.findViewById(R.id.unblock_button).performClick();
        waitFor("unblocked", () -> page.findViewById(R.id.subscriptions_layout).getVisibility() == View.VISIBLE, 6000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.message_button).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.unblock_button).getVisibility());

        // the menu's unblock item unblocks as the button does
        more(profile);
        tap("Заблокировать");
        waitFor("blocked again", () -> page.findViewById(R.id.unblock_button).getVisibility() == View.VISIBLE, 6000);
        more(profile);
        tap("Разблокировать");
        waitFor("unblocked from the menu", () -> page.findViewById(R.id.unblock_button).getVisibility() == View.GONE, 6000);
    }

    // ---- report a user

    private static ActivityInput reportSheet(MenuTabController tab, ProfileUserFragment profile) {
        more(profile);
        tap("Нарушение");
        waitFor("report sheet", () -> ((ActivityInput) tab.getSupportFragmentManager().findFragmentByTag("input")).input != null, 3000);
        return (ActivityInput) tab.getSupportFragmentManager().findFragmentByTag("input");
    }

    @Test
    public void reportAUserShowsTheServersMessage() throws Exception {
        String[] rude = seed("+79990022401", "Грубиян Грубиянов");
        MenuTabController tab = start("+79990022402");
        ProfileUserFragment profile = openProfile(tab, rude[1], "Грубиян Грубиянов");

        ActivityInput sheet = reportSheet(tab, profile);
        sheet.input.setText("Оскорбления в чате");
        sheet.done.performClick();
        waitFor("report toast", () -> Device.texts(tab).stream().anyMatch(t -> t.startsWith("Спасибо! Жалоба №") && t.endsWith("принята")), 5000);
    }

    @Test
    public void emptyReportIsNotSentAndARepeatedOneIsRefused() throws Exception {
        String[] rude = seed("+79990022411", "Спамер Спамов");
        MenuTabController tab = start("+79990022412");
        ProfileUserFragment profile = openProfile(tab, rude[1], "Спамер Спамов");

        ActivityInput sheet = reportSheet(tab, profile);
        sheet.done.performClick();
        Device.settle(1000);
        assertTrue(sheet.isAdded() && sheet.getDialog().isShowing());
        sheet.input.setText("Спам");
        sheet.done.performClick();
        waitFor("first report", () -> Device.texts(tab).stream().anyMatch(t -> t.endsWith("принята")), 5000);

        sheet = reportSheet(tab, profile);
        sheet.input.setText("Спам");
        sheet.done.performClick();
        waitFor("repeat refused", () -> Device.texts(tab).contains("Вы уже отправили эту жалобу"), 5000);
    }

    // ---- followers / following lists, live tracking

    @Test
    public void followingListTracksAFriendOnTheMap() throws Exception {
        String[] mine = seed("+79990022502", "Следящий");
        String[] dina = seed("+79990022501", "Дина Движется", "privacy_location", "4");
        follow(mine, dina);
        locate(mine, 55.7000, 37.6000);
        locate(dina, 55.7010, 37.6010);
        MenuTabController tab = start("+79990022502");
        ProfileFragment profile = openMyProfile(tab);

        profile.getView().findViewById(R.id.signed).performClick();
        waitFor("following list", () -> shown("Дина Движется") != null, 8000);
        SubscriptionsFragment list = (SubscriptionsFragment) tab.getTopFragment();
        assertEquals("Мои подписки", ((TextView) list.getView().findViewById(R.id.title)).getText().toString());
        assertNotNull(withText(list.getView(), "Заведения"));

        View row = (View) shown("Дина Движется").getParent();
        while (row.findViewById(R.id.distance) == null) row = (View) row.getParent();
        row.findViewById(R.id.distance).performClick();
        waitFor("map sheet", () -> marker(tab) != null, 5000);
        assertEquals(55.7010, marker(tab).getGeometry().getLatitude(), 1e-6);

        // she moves; the list's next poll and the sheet's next poll bring the marker there
        locate(dina, 55.7100, 37.6200);
        waitFor("marker follows", () -> Math.abs(marker(tab).getGeometry().getLatitude() - 55.7100) < 1e-4
                && Math.abs(marker(tab).getGeometry().getLongitude() - 37.6200) < 1e-4, 60000);
    }

    private static PlacemarkMapObject marker(MenuTabController tab) {
        try {
            Fragment sheet = tab.getSupportFragmentManager().findFragmentByTag("map_subscription");
            Field f = MapSubscriptionsMonitoringFragment.class.getDeclaredField("selectMarker");
            f.setAccessible(true);
            return sheet == null ? null : (PlacemarkMapObject) f.get(sheet);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void myFollowersListRemovesAFollowerOnLongPress() throws Exception {
        String[] mine = seed("+79990022512", "Популярный");
        String[] egor = seed("+79990022511", "Егор Подписчик");
        follow(egor, mine);
        MenuTabController tab = start("+79990022512");
        ProfileFragment profile = openMyProfile(tab);

        profile.getView().findViewById(R.id.follow).performClick();
        waitFor("followers list", () -> shown("Егор Подписчик") != null, 8000);
        View row = (View) shown("Егор Подписчик").getParent();
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.performLongClick();
        Device.settle(300);
        tap("Отписать");
        waitFor("follower gone", () -> shown("Пользователи не найдены") != null, 8000);
        assertEquals(0, relations(mine, mine[1], "subscribers").length());
    }

    // ---- activity page

    @Test
    public void activityPageListsFriendsAndARowActionReachesTheServer() throws Exception {
        String[] mine = seed("+79990022602", "Активный");
        String[] fedor = seed("+79990022601", "Фёдор Друг");
        follow(mine, fedor);
        follow(fedor, mine);
        checkinAt(fedor, "Парк Горького", 55.73, 37.60);
        MenuTabController tab = start("+79990022602");

        ActivityContactsManualController manual = openActivityPage(tab);
        tap("Не сейчас");
        waitFor("manual closed", manual::isFinishing, 3000);
        waitFor("friend row", () -> shown("Фёдор Друг") != null, 8000);
        assertTrue(Device.texts(tab).stream().anyMatch(t -> t.startsWith("Отметка в «Парк Горького»")));

        shown("Фёдор Друг").performLongClick();
        Device.settle(300);
        tap("Отписаться");
        waitFor("server toast", () -> Device.texts(tab).contains("Вы отписались от Фёдор Друг"), 6000);
        assertEquals(0, relations(mine, mine[1], "follower").length());
    }

    // ---- people nearby

    @Test
    public void peopleNearbyGridOpensAProfile() throws Exception {
        String[] mine = seed("+79990022702", "Соседка");
        String[] gosha = seed("+79990022701", "Гоша Рядом", "privacy_location", "4");
        locate(mine, 55.7500, 37.6100);
        locate(gosha, 55.7520, 37.6120);
        MenuTabController tab = start("+79990022702");
        ActivityContactsManualController manual = openActivityPage(tab);
        tap("Не сейчас");
        waitFor("manual closed", manual::isFinishing, 3000);

        activityPage(tab).getView().findViewById(R.id.near).performClick();
        waitFor("near grid", () -> shown("Гоша Рядом") != null, 8000);
        assertTrue(tab.getTopFragment() instanceof ActivityNearPeopleFragment);
        View tile = shown("Гоша Рядом");
        while (tile.getId() != R.id.layout) tile = (View) tile.getParent();
        tile.performClick();
        waitFor("profile", () -> tab.getTopFragment() instanceof ProfileUserFragment && ((ProfileUserFragment) tab.getTopFragment()).profile != null, 8000);
        assertEquals(gosha[1], ((ProfileUserFragment) tab.getTopFragment()).uid);
    }

    // ---- contacts

    /** Robolectric's stand-in for the contacts provider: the rows a test inserts, read back by projection. */
    public static class ContactsProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return Uri.withAppendedPath(uri, String.valueOf(rows.size())); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void addContact(String name, String phone) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** The system permission dialog answers the last request of the activity. */
    private static void answerPermission(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    private static AppConfigManager.AppConfig.AppConfigSettingsOther other() {
        return AppConfigManager.getInstance().get().getSettings().getOther();
    }

    @Test
    public void allowingContactsSyncsThemToTheServer() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        seed("+79990022801", "Друг Из Книжки");
        addContact("Друг", "+7 999 002-28-01");
        addContact("Мама", "8 (900) 000-00-00");
        MenuTabController tab = start("+79990022802");

        ActivityContactsManualController manual = openActivityPage(tab);
        tap("Разрешить");
        answerPermission(manual, true);
        waitFor("synced", () -> other().getContactsSize() == 2.0, 6000);
        assertTrue(manual.isFinishing());
        assertEquals(Boolean.TRUE, other().getContactRequest());
        assertTrue(ManualsManager.exist("contacts"));
    }

    @Test
    public void refusingContactsStoresTheAnswerSyncsNothingAndNearbyKeepsTheRequestButton() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        addContact("Друг", "+7 999 002-28-11");
        MenuTabController tab = start("+79990022812");

        ActivityContactsManualController manual = openActivityPage(tab);
        tap("Разрешить");
        answerPermission(manual, false);
        Device.settle(1500);
        assertTrue(manual.isFinishing());
        assertEquals(Boolean.FALSE, other().getContactRequest());
        assertEquals(0.0, other().getContactsSize(), 0);

        activityPage(tab).getView().findViewById(R.id.near).performClick();
        Device.settle(1000);
        View request = tab.getTopFragment().getView().findViewById(R.id.request_button);
        assertEquals(View.VISIBLE, request.getVisibility());
        request.performClick();
        waitFor("manual again", () -> Device.top() instanceof ActivityContactsManualController, 3000);
        // a stored answer asks again through a dialog first
        tap("Разрешить");
        assertNotNull(shown("Перейти в настройки"));
    }

    // ---- my profile and avatar

    @Test
    public void newAvatarFromTheGalleryIsUploadedAndShown() throws Exception {
        MenuTabController tab = start("+79990022902");
        ProfileFragment profile = openMyProfile(tab);
        String before = profile.profile.getUser().getAvatar();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) for (int y = 0; y < 60; y++) image.setRGB(x, y, x < 40 ? 0xCC3333 : 0x3333CC);
        ImageIO.write(image, "png", picture);

        // the system photo picker hands back a content URI that its provider serves
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });

        profile.getView().findViewById(R.id.avatar).performClick();
        tap("Галерея");
        ShadowActivity.IntentForResult pick = shadowOf(tab).getNextStartedActivityForResult();
        assertNotNull("gallery not asked", pick);
        shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        returnResult(tab, shadowOf(tab).getNextStartedActivityForResult());

        waitFor("new avatar", () -> !profile.profile.getUser().getAvatar().equals(before), 8000);
        String avatar = profile.profile.getUser().getAvatar();
        assertTrue(avatar, avatar.startsWith(server.getBaseUrl() + "/files/avatar/"));
        assertTrue(get(avatar).length() > 0);
        assertEquals("80x60", size(profile.profile.getUser().getAvatarOriginal()));
    }

    @Test
    public void newAvatarFromAUrlIsUploaded() throws Exception {
        MenuTabController tab = start("+79990022903");
        ProfileFragment profile = openMyProfile(tab);
        String before = profile.profile.getUser().getAvatar();
        // only what this pick starts: the launch's own activity starts are passed over
        while (shadowOf(tab).getNextStartedActivityForResult() != null) ;

        profile.getView().findViewById(R.id.avatar).performClick();
        tap("URL");
        Device.settle(500);
        ActivityInput input = (ActivityInput) tab.getSupportFragmentManager().findFragmentByTag("input");
        input.input.setText(server.getBaseUrl() + "/img/promo.png");
        input.done.performClick();
        waitFor("editor asked", () -> shadowOf(tab).peekNextStartedActivityForResult() != null, 8000);
        returnResult(tab, shadowOf(tab).getNextStartedActivityForResult());

        waitFor("new avatar", () -> !profile.profile.getUser().getAvatar().equals(before), 8000);
        assertEquals("64x64", size(profile.profile.getUser().getAvatarOriginal()));
    }

    @Test
    public void newAvatarPastedFromTheClipboardIsUploaded() throws Exception {
        MenuTabController tab = start("+79990022904");
        ProfileFragment profile = openMyProfile(tab);
        String before = profile.profile.getUser().getAvatar();
        while (shadowOf(tab).getNextStartedActivityForResult() != null) ;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copied.png");
        ImageIO.write(new BufferedImage(48, 36, BufferedImage.TYPE_INT_RGB), "png", picture);
        ClipboardManager clipboard = (ClipboardManager) tab.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newUri(tab.getContentResolver(), "picture", Uri.fromFile(picture)));

        profile.getView().findViewById(R.id.avatar).performClick();
        tap("Вставить изображение");
        returnResult(tab, shadowOf(tab).getNextStartedActivityForResult());

        waitFor("new avatar", () -> !profile.profile.getUser().getAvatar().equals(before), 8000);
        assertEquals("48x36", size(profile.profile.getUser().getAvatarOriginal()));
    }

    /** A photo taken with the camera is uploaded as the avatar together with its original. */
    @Test
    public void newAvatarFromTheCameraIsUploaded() throws Exception {
        MenuTabController tab = start("+79990022905");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ProfileFragment profile = openMyProfile(tab);
        String before = profile.profile.getUser().getAvatar();
        while (shadowOf(tab).getNextStartedActivityForResult() != null) ;
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(72, 54, BufferedImage.TYPE_INT_RGB), "png", picture);

        profile.getView().findViewById(R.id.avatar).performClick();
        tap("Камера");
        ShadowActivity.IntentForResult shot = shadowOf(tab).getNextStartedActivityForResult();
        assertNotNull("camera not asked", shot);
        // the camera writes the photo to the media entry the app named, and the media provider serves it
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(output, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        shadowOf(tab).receiveResult(shot.intent, Activity.RESULT_OK, null);
        returnResult(tab, shadowOf(tab).getNextStartedActivityForResult());

        waitFor("new avatar", () -> !profile.profile.getUser().getAvatar().equals(before), 8000);
        assertEquals("72x54", size(profile.profile.getUser().getAvatarOriginal()));
    }

    /** The size of the image at the URL, read by the JDK. */
    private static String size(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            BufferedImage image = ImageIO.read(r.body().byteStream());
            return image.getWidth() + "x" + image.getHeight();
        }
    }

    /** Runs the activity the caller started for a result and hands its result back, as Android does. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult request) {
        assertNotNull("no activity started for a result", request);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<UCropActivity> crop = Robolectric.buildActivity(UCropActivity.class, request.intent).setup();
        waitFor("editor result", crop.get()::isFinishing, 8000);
        shadowOf(caller).receiveResult(request.intent, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());
        crop.pause().stop().destroy();
    }

    // ---- inventory

    @Test
    public void centreButtonOnTheProfileOpensTheInventoryPage() throws Exception {
        MenuTabController tab = start("+79990023002");
        openMyProfile(tab);
        assertEquals("BackPack", tab.active_center_indicator);

        tab.findViewById(R.id.center_indicator).performClick();
        waitFor("inventory screen", () -> Device.top() instanceof ActivityWebViewFacestat, 6000);
        ActivityWebViewFacestat page = (ActivityWebViewFacestat) Device.top();
        assertEquals(server.getBaseUrl() + "/inventory?key=" + ProfileManager.getWebKey(), page.link);
        assertEquals(page.link, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        String html = get(page.link);
        assertTrue(html, html.contains("Рюкзак") && html.contains("Баланс FaceStat: 100"));
    }

    // ---- share

    @Test
    public void shareOnMyProfileOffersTheLinkInTheChooser() throws Exception {
        MenuTabController tab = start("+79990023102");
        ProfileFragment profile = openMyProfile(tab);

        profile.getView().findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(server.getBaseUrl() + "/user/" + ProfileManager.getID(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- web chat and support

    @Test
    public void supportPageOpensWithTheWebKeyAndWindowCloseGoesBack() throws Exception {
        MenuTabController tab = start("+79990023202");
        ProfileFragment profile = openMyProfile(tab);
        View settings = profile.getView().findViewById(R.id.settings_button);
        waitFor("settings enabled", settings::isEnabled, 3000);
        settings.performClick();
        waitFor("settings page", () -> tab.getTopFragment() instanceof ProfileSettingsFragment && tab.getTopFragment().getView() != null, 3000);

        tab.getTopFragment().getView().findViewById(R.id.support).performClick();
        waitFor("chat page", () -> tab.getTopFragment() instanceof WebViewChatFragment && tab.getTopFragment().getView() != null, 3000);
        WebViewChatFragment chat = (WebViewChatFragment) tab.getTopFragment();
        WebView web = chat.getView().findViewById(R.id.webView);
        String url = server.getBaseUrl() + "/support?key=" + ProfileManager.getWebKey();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(get(url).contains(ProfileManager.short_profile.getUser().getName()));

        Object js = shadowOf(web).getJavascriptInterface("listener");
        Method receive = js.getClass().getDeclaredMethod("receiveMessage", String.class);
        receive.setAccessible(true);
        receive.invoke(js, "window_close");
        waitFor("back on settings", () -> tab.getTopFragment() instanceof ProfileSettingsFragment, 3000);
    }
}
