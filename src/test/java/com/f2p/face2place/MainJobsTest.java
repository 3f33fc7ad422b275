package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.filters.MainFiltersFragment;
import com.f2p.face2place.controllers.main.MainFragment;
import com.f2p.face2place.controllers.webviews.WebViewBottomFragment;
import com.f2p.face2place.handlers.adapters.main.EventsAdapter;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs of the main screen: onboarding, feeds, indicators, suggestions, filters. */
public class MainJobsTest extends AppTestCase {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private static final String TUTORIAL_1 = "Чекины и события — два основных раздела, содержание которых, адаптируются от вашей текущей геолокации";

    @Test
    public void newUserAcceptsLocationThenFeedAndTutorialFollow() throws Exception {
        checkin(register("+79990001511"), 59.93, 30.31);
        Activity tab = launchSignedIn("+79990001510");
        assertTrue(Device.texts(tab).contains("Сервисный центр Apple"));
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("location_manual");
        assertTrue(sheet.getDialog().isShowing());

        sheet.getDialog().findViewById(R.id.settings_button).performClick();
        focus(tab);
        assertEquals(List.of(LOCATION[0], LOCATION[1]), answer(tab, true));
        assertEquals(List.of(LOCATION[2]), answer(tab, true));
        Device.settle(2500);

        assertTrue(ManualsManager.exist("location_always"));
        List<String> texts = Device.texts(tab);
        assertTrue(texts.toString(), texts.contains("Пользователь 1511"));
        assertFalse(texts.contains("Сервисный центр Apple"));
        assertTrue(texts.toString(), texts.contains(TUTORIAL_1));
        assertEquals(0, ManualsManager.getStep("main_screen"));
        spotlight(tab).performClick();
        assertTrue(Device.texts(tab).contains("Для создания чекина или события, используйте главную кнопку внизу экрана"));
        assertEquals(1, ManualsManager.getStep("main_screen"));
    }

    @Test
    public void mainScreenShowsCheckinsAndEventsOfOthers() throws Exception {
        String other = register("+79990001521");
        checkin(other, 59.93, 30.31);
        event(other, "Лекция о городе", 24, 0, "Обучение");
        Activity tab = launchReady("+79990001520");
        MainFragment main = DelegateControllers.mainFragment;
        assertTrue(rows(main.mainPlacesFragment.recyclerView).contains("Пользователь 1521"));
        main.viewPager.setCurrentItem(1);
        Device.settle(1500);
        assertTrue(rows(list(main.viewPager, EventsAdapter.class)).contains("Лекция о городе"));
    }

    // turning the device builds the main screen again with one main page on it
    @Test
    public void rebuiltMainScreenHoldsOneMainPage() throws Exception {
        Activity rebuilt = Device.recreate(launchReady("+79990001570"));
        Device.settle(1000);
        assertEquals(1, ((FragmentActivity) rebuilt).getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).count());
    }

    @Test
    public void deniedLocationShowsItsIndicatorWhichAsksAgainThenFixesReachTheServer() throws Exception {
        checkin(register("+79990001531"), 55.75, 37.62);
        Activity tab = launchReady("+79990001530", false);
        answer(tab, false);
        Device.settle(1500);
        View indicator = row(tab.findViewById(R.id.indicatorsRecyclerView), "🗺");
        assertNotNull(Device.texts(tab).toString(), indicator);

        indicator.performClick();
        tap("Геопозиция запрещена", "Запросить");
        assertEquals(List.of(LOCATION[0], LOCATION[1]), answer(tab, true));
        assertEquals(List.of(LOCATION[2]), answer(tab, true));
        Device.settle(1500);
        assertNull(row(tab.findViewById(R.id.indicatorsRecyclerView), "🗺"));

        fix(tab, 55.75, 37.62);
        assertEquals(55.75, LocationManager.getInstance().getLocation().getLatitude(), 1e-9);
        Device.settle(2000);
        // the mini-map follows the user and counts the places around
        assertEquals("1", ((TextView) tab.findViewById(R.id.places_count)).getText().toString());
        // the server got the fix: standing at the other's place, the user is asked whether they were there
        JSONArray advices = new JSONObject(post("/get_info", "token", AccountsManager.getToken(), "type", "places")).getJSONObject("places").getJSONArray("advices");
        assertEquals(1, advices.length());
    }

    @Test
    public void confirmingASuggestionChecksTheUserInThere() throws Exception {
        checkin(register("+79990001541"), 59.95, 30.33);
        post("/gps", "token", register("+79990001540"), "latitude", "59.95", "longitude", "30.33");
        Activity tab = launchReady("+79990001540");
        RecyclerView feed = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        assertEquals(1, suggestions(feed));

        item(feed, 0).findViewById(R.id.confirm).performClick();
        Device.settle(1500);
        assertFalse(DelegateControllers.mainFragment.hud.isShowing());
        assertEquals(0, suggestions(feed));
        assertEquals("Пользователь 1540", ((TextView) item(feed, 0).findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void checkinFeedFilterWithMediaHidesMapOnlyCheckins() throws Exception {
        checkin(register("+79990001551"), 59.93, 30.31);
        Activity tab = launchReady("+79990001550");
        RecyclerView feed = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        find(feed, "Пользователь 1551").performLongClick();
        tap("Выберите действие:", "Отфильтровать");
        MainFiltersFragment sheet = (MainFiltersFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("main_filter");
        Device.settle(1000);

        sheet.getDialog().findViewById(R.id.only_media_switch).performClick();
        Device.settle(1000);
        assertTrue(((TextView) sheet.getDialog().findViewById(R.id.info)).getText().toString().contains("с медиа"));
        assertTrue(new JSONObject(post("/filters", "token", AccountsManager.getToken(), "type", "checkins")).getJSONObject("result").getBoolean("with_media"));

        sheet.getDialog().findViewById(R.id.info_card).performClick();
        Device.settle(1500);
        assertFalse(DelegateControllers.mainFragment.hud.isShowing());
        assertNull(row(feed, "Пользователь 1551"));
        assertTrue(Device.texts(tab).contains("Места не обнаружены"));
    }

    @Test
    public void eventsFeedFilterFreeHidesPaidEvents() throws Exception {
        String other = register("+79990001561");
        event(other, "Концерт", 24, 500, "Концерты");
        event(other, "Пикник", 26, 0, "Встречи");
        Activity tab = launchReady("+79990001560");
        MainFragment main = DelegateControllers.mainFragment;
        main.viewPager.setCurrentItem(1);
        Device.settle(1500);
        RecyclerView events = list(main.viewPager, EventsAdapter.class);
        assertTrue(rows(events).containsAll(List.of("Концерт", "Пикник")));

        MainFiltersFragment sheet = openFilters(tab);
        sheet.getDialog().findViewById(R.id.free_switch).performClick();
        Device.settle(1000);
        assertTrue(new JSONObject(post("/filters", "token", AccountsManager.getToken(), "type", "events")).getJSONObject("result").getBoolean("free"));
        assertEquals("бесплатные", ((TextView) sheet.getDialog().findViewById(R.id.info)).getText().toString());

        sheet.getDialog().findViewById(R.id.info_card).performClick();
        Device.settle(1500);
        assertFalse(main.hud.isShowing());
        List<String> texts = rows(events);
        assertTrue(texts.toString(), texts.contains("Пикник"));
        assertFalse(texts.contains("Концерт"));
    }

    // the tutorial goes on from the step reached; its end brings the startup page 30 s later
    @Test
    public void tutorialResumesAtTheStoredStepAndEndsWithTheStartupPage() throws Exception {
        AppConfigManager.getInstance().set().getSettings().getOther().setManuals("{\"location_always\":0,\"main_screen\":5}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Activity tab = launchSignedIn("+79990001512");
        focus(tab);
        Device.settle(1500);
        assertTrue(Device.texts(tab).contains("На карте отображаются основные индикаторы активности и уведомления"));
        assertFalse(Device.texts(tab).contains(TUTORIAL_1));
        spotlight(tab).performClick();
        assertEquals(6, ManualsManager.getStep("main_screen"));
        assertTrue(Device.texts(tab).contains("Попробуй сделать свой первый чекин прямо сейчас"));
        spotlight(tab).performClick();
        assertFalse(Device.texts(tab).contains("Попробуй сделать свой первый чекин прямо сейчас"));

        Device.settle(31000);
        WebViewBottomFragment startup = (WebViewBottomFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("manual");
        assertNotNull(startup);
        assertEquals(server.getBaseUrl() + "/startup", startup.link);
    }

    // the feed pages on when scrolled near its end; a long press on a tab picks the first tab
    @Test
    public void feedPagesOnAndTheFirstTabCanBeChanged() throws Exception {
        String other = register("+79990001523");
        for (int i = 0; i < 12; i++) checkin(other, 59.90 + i * 0.01, 30.30);
        Activity tab = launchReady("+79990001522");
        MainFragment main = DelegateControllers.mainFragment;
        RecyclerView feed = main.mainPlacesFragment.recyclerView;
        assertEquals(11, feed.getAdapter().getItemCount());
        for (int i = 0; i < 11; i++) item(feed, i);
        Device.settle(1000);
        assertTrue(String.valueOf(feed.getAdapter().getItemCount()), feed.getAdapter().getItemCount() >= 13);
        item(feed, 0);
        Device.settle(1000);
        assertEquals(11, feed.getAdapter().getItemCount());

        longPress(tab.findViewById(R.id.swipe_button_1));
        tap("Основная вкладка:", "События");
        assertFalse(AppConfigManager.getInstance().get().getSettings().getMainScreen().getFirstPlaces());
        List<String> texts = Device.texts(tab);
        assertTrue(texts.toString(), texts.indexOf("События") < texts.indexOf("Места"));
        assertFalse(main.isOpenPlaces);
    }

    // the phone's location switch, background work and the server's own indicators
    @Test
    public void indicatorsForPhoneLocationBackgroundAndServerSignals() throws Exception {
        checkin(register("+79990001533"), 59.96, 30.34);
        post("/gps", "token", register("+79990001532"), "latitude", "59.96", "longitude", "30.34");
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        Activity tab = launchReady("+79990001532");
        RecyclerView indicators = tab.findViewById(R.id.indicatorsRecyclerView);

        row(indicators, "📍").performClick();
        Device.settle(300);
        assertNotNull(dialog("Предложения"));
        tap("Предложения", "ОК");

        row(indicators, "✴️️").performClick();
        Device.settle(300);
        view(dialog("Запросить").getWindow().getDecorView(), "Запросить").performClick();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:" + tab.getPackageName(), asked.getDataString());
        shadowOf((PowerManager) tab.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(tab.getPackageName(), true);
        Device.settle(1500);
        assertNull(row(indicators, "✴️️"));

        View phone = row(indicators, "📱");
        assertNotNull(Device.texts(tab).toString(), phone);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        phone.performClick();
        tap("Геопозиция телефона отключена", "Запросить");
        Device.settle(1000);
        assertNull(row(indicators, "📱"));
        fix(tab, 59.961, 30.341);
        assertEquals(59.961, LocationManager.getInstance().getLocation().getLatitude(), 1e-9);
    }

    // reject one, a suggestion answered elsewhere meanwhile, reject all
    @Test
    public void suggestionsCanBeRejectedOneByOneOrAllAtOnce() throws Exception {
        String other = register("+79990001543"), mine = register("+79990001542");
        for (double lat : new double[]{59.97, 59.98, 59.99}) {
            checkin(other, lat, 30.35);
            post("/gps", "token", mine, "latitude", String.valueOf(lat), "longitude", "30.35");
        }
        Activity tab = launchReady("+79990001542");
        RecyclerView feed = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        assertEquals(3, suggestions(feed));

        item(feed, 0).findViewById(R.id.reject).performClick();
        Device.settle(1500);
        assertEquals(2, suggestions(feed));
        assertEquals(2, new JSONObject(post("/get_info", "token", mine, "type", "places")).getJSONObject("places").getJSONArray("advices").length());

        String id = new JSONObject(post("/get_info", "token", mine, "type", "places")).getJSONObject("places").getJSONArray("advices").getJSONObject(0).getString("id");
        post("/checkin", "token", mine, "action", "confirm", "id", id);
        item(feed, 0).findViewById(R.id.confirm).performClick();
        Device.settle(1500);
        assertFalse(DelegateControllers.mainFragment.hud.isShowing());
        assertFalse(DelegateControllers.mainFragment.isInEditing);

        item(feed, 1).findViewById(R.id.reject).performLongClick();
        tap("Отклонить все", "Отклонить");
        Device.settle(1500);
        assertEquals(0, suggestions(feed));
        assertEquals(0, new JSONObject(post("/get_info", "token", mine, "type", "places")).getJSONObject("places").getJSONArray("advices").length());
    }

    // hiding a user through the picker
    @Test
    public void hiddenUsersAreLeftOutOfTheCheckinFeed() throws Exception {
        checkin(register("+79990001553"), 59.93, 30.31);
        checkin(register("+79990001554"), 59.93, 30.31);
        Activity tab = launchReady("+79990001552");
        RecyclerView feed = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        assertTrue(rows(feed).containsAll(List.of("Пользователь 1553", "Пользователь 1554")));
        find(feed, "Пользователь 1554").performLongClick();
        tap("Выберите действие:", "Отфильтровать");
        MainFiltersFragment sheet = (MainFiltersFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("main_filter");
        Device.settle(1000);

        sheet.getDialog().findViewById(R.id.select_hidden_users).performClick();
        Device.settle(1000);
        Activity picker = Device.top();
        ((EditText) picker.findViewById(R.id.search_field)).setText("Пользователь 1554");
        Device.settle(2000);
        find(picker.findViewById(R.id.recycler_view), "Пользователь 1554").performClick();
        picker.onBackPressed();
        Device.settle(1000);
        assertEquals("Пользователь 1554", ((TextView) sheet.getDialog().findViewById(R.id.hidden_users)).getText().toString());
        JSONArray hidden = new JSONObject(post("/filters", "token", AccountsManager.getToken(), "type", "checkins")).getJSONObject("result").getJSONArray("hide");
        assertEquals("Пользователь 1554", hidden.getJSONObject(0).getString("name"));

        sheet.getDialog().findViewById(R.id.info_card).performClick();
        Device.settle(1500);
        List<String> texts = rows(feed);
        assertTrue(texts.toString(), texts.contains("Пользователь 1553"));
        assertFalse(texts.contains("Пользователь 1554"));
    }

    // a category picked in its list becomes the filter's chip and narrows the feed
    @Test
    public void eventsFeedFilterByCategory() throws Exception {
        String other = register("+79990001563");
        event(other, "Джаз у реки", 24, 0, "Концерты");
        event(other, "Шахматы", 25, 0, "Встречи");
        Activity tab = launchReady("+79990001562");
        MainFragment main = DelegateControllers.mainFragment;
        main.viewPager.setCurrentItem(1);
        Device.settle(1500);
        MainFiltersFragment sheet = openFilters(tab);

        sheet.getDialog().findViewById(R.id.select_category).performClick();
        Device.settle(1500);
        Activity categories = Device.top();
        find(categories.findViewById(R.id.recycler_view), "Концерты").findViewById(R.id.layout).performClick();
        categories.onBackPressed();
        Device.settle(1000);
        assertEquals("Концерты", ((TextView) sheet.getDialog().findViewById(R.id.filter_category)).getText().toString());
        assertEquals("Концерты", new JSONObject(post("/filters", "token", AccountsManager.getToken(), "type", "events")).getJSONObject("result").getString("category"));

        sheet.getDialog().findViewById(R.id.info_card).performClick();
        Device.settle(1500);
        List<String> texts = rows(list(main.viewPager, EventsAdapter.class));
        assertTrue(texts.toString(), texts.contains("Джаз у реки"));
        assertFalse(texts.contains("Шахматы"));
    }

    /** A price range whose upper bound has eleven digits closes without a crash and its lower bound reaches the server. */
    @Test
    public void eventsFeedFilterPriceWithAHugeUpperBound() throws Exception {
        String other = register("+79990001565");
        event(other, "Лекция за 300", 24, 300, "Встречи");
        event(other, "Ужин за 800", 25, 800, "Встречи");
        Activity tab = launchReady("+79990001564");
        MainFragment main = DelegateControllers.mainFragment;
        main.viewPager.setCurrentItem(1);
        Device.settle(1500);
        MainFiltersFragment sheet = openFilters(tab);

        View select = sheet.getDialog().findViewById(R.id.select_price);
        select.performClick();
        Device.settle(1000);
        DialogFragment prices = (DialogFragment) androidx.fragment.app.FragmentManager.findFragment(select).getChildFragmentManager().findFragmentByTag("filter_select_price");
        ((EditText) prices.getDialog().findViewById(R.id.price_from)).setText("500");
        ((EditText) prices.getDialog().findViewById(R.id.price_to)).setText("12345678901");
        prices.dismiss();
        Device.settle(1500);
        assertEquals("500₽ - 12345678901₽", ((TextView) sheet.getDialog().findViewById(R.id.filter_price)).getText().toString());
        JSONArray feed = new JSONObject(post("/get_info", "token", AccountsManager.getToken(), "type", "events", "limit", "50")).getJSONArray("events");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < feed.length(); i++) titles.add(feed.getJSONObject(i).getString("title"));
        assertTrue(titles.toString(), titles.contains("Ужин за 800"));
        assertFalse(titles.contains("Лекция за 300"));
    }

    // ---- helpers

    /** The filter sheet, opened from the centre button's menu. */
    private static MainFiltersFragment openFilters(Activity tab) {
        ((MenuTabController) tab).center_indicator.performLongClick();
        tap("Что будем делать?", "Настроить фильтры");
        MainFiltersFragment sheet = (MainFiltersFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("main_filter");
        Device.settle(1000);
        return sheet;
    }

    /** A returning user who went through the location onboarding and the tutorial, location allowed. */
    private static Activity launchReady(String phone) throws Exception {
        return launchReady(phone, true);
    }

    private static Activity launchReady(String phone, boolean located) throws Exception {
        AppConfigManager.getInstance().set().getSettings().getOther().setManuals("{\"location_always\":0,\"main_screen\":6}");
        if (located) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        Activity tab = launchSignedIn(phone);
        focus(tab);
        Device.settle(1500);
        return tab;
    }

    /** The window manager gives the activity's window focus, as when it is shown or a sheet over it goes. */
    private static void focus(Activity activity) {
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        Device.settle(300);
    }

    /** The user's answer in the system's permission dialog (all granted or all denied); returns what was asked. */
    private static List<String> answer(Activity tab, boolean grant) {
        ShadowActivity.IntentForResult asked = null;
        for (ShadowActivity.IntentForResult r; (r = shadowOf(tab).getNextStartedActivityForResult()) != null; )
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction())) asked = r;
        assertNotNull("no permission request", asked);
        String[] names = shadowOf(tab).getLastRequestedPermission().requestedPermissions;
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(tab).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        Device.settle(300);
        return List.of(names);
    }

    /** A GPS fix at the point. */
    private static void fix(Activity tab, double lat, double lon) {
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Device.settle(1000);
    }

    private static View spotlight(Activity tab) {
        ViewGroup decor = (ViewGroup) tab.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1);
    }

    /** The row of a list that shows the text, or null. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (Device.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        return null;
    }

    /** How many suggestion rows head the check-in feed. */
    private static int suggestions(RecyclerView feed) {
        int n = 0;
        while (n < feed.getAdapter().getItemCount() && Device.texts(item(feed, n)).contains("Принять")) n++;
        item(feed, 0);
        return n;
    }

    /** A finger held on the view until it counts as a long press, then lifted. */
    private static void longPress(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Device.settle(1000);
        long u = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, u, MotionEvent.ACTION_UP, 5, 5, 0));
        Device.settle(300);
    }

    /** The row at the position, scrolled into view. */
    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        Device.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row that shows the text, scrolled into view, or null. */
    private static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (Device.texts(item(list, i)).contains(text)) return item(list, i);
        return null;
    }

    /** The texts of all rows of a list, scrolled through from the top and back. */
    private static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.addAll(Device.texts(item(list, i)));
        item(list, 0);
        return out;
    }

    /** The list under the view whose adapter is of the type. */
    private static RecyclerView list(View root, Class<?> adapter) {
        if (root instanceof RecyclerView && adapter.isInstance(((RecyclerView) root).getAdapter())) return (RecyclerView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = list(((ViewGroup) root).getChildAt(i), adapter);
                if (r != null) return r;
            }
        return null;
    }

    /** The open dialog that shows the text, or null. */
    private static Dialog dialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && Device.texts(dialogs.get(i).getWindow().getDecorView()).contains(text)) return dialogs.get(i);
        return null;
    }

    /** Taps a button of the open dialog that shows the title. */
    private static void tap(String title, String button) {
        Dialog d = dialog(title);
        assertNotNull("no dialog " + title, d);
        View b = view(d.getWindow().getDecorView(), button);
        assertNotNull(button, b);
        b.performClick();
        Device.settle(500);
    }

    /** The shown view whose text is the text. */
    private static View view(View root, String text) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = view(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Another user checks in at a point, open to everyone; returns the check-in id. */
    private static String checkin(String token, double lat, double lon) throws Exception {
        return new JSONObject(post("/checkin", "token", token, "action", "create", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "privacy_mode", "4")).getString("id");
    }

    /** Another user creates an open event that starts in the hours given. */
    private static String event(String token, String title, int hours, int price, String category) throws Exception {
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + hours * 3600000L));
        return new JSONObject(post("/event", "token", token, "action", "create", "title", title, "start_date", start, "location", "59.93,30.31",
                "price", String.valueOf(price), "category", category)).getString("id");
    }
}
