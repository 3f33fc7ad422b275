/*
 * Robolectric tests that drive the global map end to end. Other users are registered and given
 * check-ins or places through backend calls, then a signed-in user is launched at a simulated GPS
 * fix and opens the map from the main screen. The tests move the camera and dispatch touches, then
 * assert on the map fragment's private marker lists, on dialogs, on the page on top and on started
 * intents. Static filter and map state is reset before each test, and every screen's timers are
 * stopped after it. Waiting is done by polling a condition, so the tests never depend on a fixed
 * sleep being long enough.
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
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.main.MainFragment;
import com.f2p.face2place.controllers.maps.MapGlobalFragment;
import com.f2p.face2place.controllers.maps.MapSearchFragment;
import com.f2p.face2place.controllers.maps.filter.ActivityMapFilter;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.f2p.face2place.managers.map.MapGlobalManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.suke.widget.SwitchButton;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Calls such as register, post, fieldValue and launchSignedIn are unqualified and unimported, so
 * they resolve through AppTestCase or its ancestors. Each test works around its own latitude and
 * uses its own phone numbers.
 */
public class MapJobsTest extends AppTestCase {

    /** The map's statics start as in a fresh app. */
    @Before
    public void freshMapState() {
        // This must be a mutable ArrayList, because tests add "park" and "cafe" and remove
        // "checkins" from it, and a bare Arrays.asList list would throw on add. Rebuilding it
        // means one test's edits never reach the next.
        MapFilterManager.categories = new ArrayList<>(Arrays.asList("friends", "strangers", "checkins", "events", "poi"));
        MapFilterManager.status.clear();
        MapFilterManager.isOpenFriends = true;
        MapGlobalManager.isOpen = false;
        // "follow" is the starting mode that locationButtonModesAndClose expects to come back to
        // after two taps on the location button.
        MapGlobalManager.location_status = "follow";
        MapGlobalManager.latitude = 0.0;
        MapGlobalManager.longitude = 0.0;
        MapGlobalManager.clear();
    }

    /** The app goes away: every screen stops its timers, and what they queued runs out. */
    @After
    public void leaveScreens() {
        // The loop runs over a copy, so it does not depend on the app's own activity list staying
        // the same while fragments are deactivated. Only UniversalFragment pages are told
        // active(false); other fragments are left alone.
        for (Activity a : new ArrayList<>(App.getActivitys()))
            if (a instanceof FragmentActivity)
                for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
                    if (f instanceof UniversalFragment) ((UniversalFragment) f).active(false);
        // Idling the main looper runs whatever was posted before the timers stopped, so those
        // tasks finish here instead of firing during the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- helpers

    /** A returning user past the onboarding, located at the point, on the main screen. */
    private static Activity launchAt(String phone, double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manuals JSON is set before launch so the returning user skips onboarding. Its
        // numbers are passed as they stand.
        AppConfigManager.getInstance().set().getSettings().getOther().setManuals("{\"location_always\":0,\"main_screen\":6}");
        // Permissions are granted before the first fix is simulated, so the app can read location
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        // The fix is stamped with the current wall-clock time and a 5 m accuracy.
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        launchSignedIn(phone);
        // Startup is allowed up to 30 s because the sign-in and the main screen's first loads
        // happen in between.
        until(() -> DelegateControllers.mainFragment != null && DelegateControllers.mainFragment.isVisible(), 30000);
        // the device's fixes keep coming while the app sets up its location updates
        until(() -> {
            // Each poll re-stamps the same fix and sends it again, so a listener registered late
            // still receives a current fix. The loop ends as soon as the app's own LocationManager
            // (not Android's) holds a location.
            fix.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            return com.f2p.face2place.managers.LocationManager.getInstance().getLocation() != null;
        }, 20000);
        // If 20 s pass without a location, the loop just ends; this assertion is what fails the
        // test.
        assertNotNull(com.f2p.face2place.managers.LocationManager.getInstance().getLocation());
        // The tab controller is returned as the Activity that every later lookup of views,
        // fragments and back presses goes through.
        return DelegateControllers.tabController;
    }

    /** Lets the app run until the condition holds (at most the time given, in ms). */
    private static void until(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. The condition is checked before each settle, so a
        // condition that is already true costs no settling. A timeout returns silently, which is
        // why callers assert afterwards. With 15000 ms and 200 ms settles, there are at most about
        // 75 passes, fewer if settling itself takes longer.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Device.settle(200);
    }

    /** A finger tap at the view's centre. */
    private static void tap(View v) {
        // Down and up share one downTime and one centre point, 40 ms apart, so the view reads a
        // tap. longPressOnAMarkerRoutesToIt holds 1200 ms instead. The coordinates are relative to
        // the view: a 1080 px wide view is tapped at x = 540.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    private static List<PlacemarkMapObject> markers(MapGlobalFragment map, String layer) {
        // This reads the fragment's private field "saved_" plus the layer. For example, "places"
        // reads saved_places. The layers used here are places, checkins and poi.
        return fieldValue(map, "saved_" + layer);
    }

    /** Another user checks in at the point, open to everyone; returns the check-in id. */
    private static String checkin(String token, double lat, double lon, String note) throws Exception {
        // privacy_mode and note go to /checkin as strings. A response without "id" throws
        // JSONException and fails the test before launch.
        return new JSONObject(post("/checkin", "token", token, "action", "create", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon),
                "privacy_mode", "4", "note", note)).getString("id");
    }

    /** Another user names a place at a point (as a tap on the base map does); returns its id. */
    private static String place(String token, String name, double lat, double lon) throws Exception {
        // The location is sent as one "lat,lon" string, for example "56.1008,37.61". The place id
        // is read from the nested "place" object of the response.
        return new JSONObject(post("/marker_search", "token", token, "name", name, "from", "yandex_map", "location", lat + "," + lon))
                .getJSONObject("place").getString("id");
    }

    /** Taps the main screen's map card and waits for the global map's first markers answer. */
    private static MapGlobalFragment openMap(Activity tab) {
        tap(tab.findViewById(R.id.open_map));
        // Boolean.TRUE.equals allows the isFirst field to be null or false while the fragment is
        // still being built. The delegate must also be non-null, because the tap only starts the
        // transition.
        until(() -> DelegateControllers.mapGlobalFragment != null && Boolean.TRUE.equals(fieldValue(DelegateControllers.mapGlobalFragment, "isFirst")), 20000);
        MapGlobalFragment map = DelegateControllers.mapGlobalFragment;
        assertTrue(map.isVisible());
        return map;
    }

    private static MapView mapView(MapGlobalFragment map) {
        return fieldValue(map, "mapView");
    }

    /** Pans the camera onto the point, as a drag there would. */
    private static void panTo(MapView view, double lat, double lon, float zoom) {
        // The move is not animated: target, zoom, azimuth 0 and tilt 0. The 300 ms settle lets
        // camera listeners run and the marker request start.
        view.getMap().move(new CameraPosition(new Point(lat, lon), zoom, 0, 0));
        Device.settle(300);
    }

    /** The page on top of the tab's current stack. */
    private static Fragment top(Activity tab) {
        // With the map over the main screen both may be visible. The last visible
        // UniversalFragment in the manager's list wins, which is the one added later. The result
        // is null when none is visible.
        Fragment shown = null;
        for (Fragment f : ((FragmentActivity) tab).getSupportFragmentManager().getFragments())
            if (f.isVisible() && f instanceof UniversalFragment) shown = f;
        return shown;
    }

    private static String text(View root, int id) {
        View v = root == null ? null : root.findViewById(id);
        // A missing view or a non-text view gives "" rather than null, so assertEquals reports a
        // mismatch instead of a NullPointerException.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** Waits for a page of the type to be on top, with the text shown in it. */
    private static Fragment awaitPage(Activity tab, Class<?> type, String text) {
        // The page must be both on top and laid out (getView not null), and its text must appear
        // somewhere in the tab. top(tab) is re-evaluated on each check because the stack changes
        // while waiting.
        until(() -> type.isInstance(top(tab)) && top(tab).getView() != null && Device.texts(tab).contains(text), 15000);
        // The failure message lists the page on top and every text shown, which is what a
        // timed-out wait needs for diagnosis.
        assertTrue(top(tab) + " " + Device.texts(tab), type.isInstance(top(tab)) && Device.texts(tab).contains(text));
        return top(tab);
    }

    private static TextView findText(View root, String text) {
        // The search is depth-first in child order and matches the whole text exactly. The first
        // match is returned, and null means no match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * The dialog's whole decor view is walked, so titles, messages and button labels all show up
     * in one list.
     */
    private static List<String> dialogTexts(Dialog dialog) {
        List<String> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Empty texts are skipped, so blank labels do not pad the list that failure messages
        // print.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Waits for a dialog showing the text, then taps the button with the label. */
    private static Dialog answer(String shown, String button) {
        // Only the most recent dialog is watched, and it must be showing and must contain the
        // text; earlier dialogs are ignored.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogTexts(ShadowDialog.getLatestDialog()).contains(shown), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog == null ? null : dialogTexts(dialog)), dialog != null && dialogTexts(dialog).contains(shown));
        // A null button leaves the dialog open, so a route chooser can be inspected. A label that
        // is not present makes findText return null, and the click then fails the test.
        if (button != null) findText(dialog.getWindow().getDecorView(), button).performClick();
        return dialog;
    }

    /** Makes an app the package manager lists for views of the URI scheme. */
    private static void install(String name, String scheme) {
        Application app = RuntimeEnvironment.getApplication();
        // The component's package and class are made up under "test.", so they cannot clash with a
        // real package.
        ComponentName component = new ComponentName("test." + name, "test." + name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        // ACTION_VIEW plus CATEGORY_DEFAULT plus the scheme is what an implicit view intent for a
        // URI of that scheme resolves against. The fake app therefore counts as installed for that
        // scheme.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }


    @Test
    public void mapCardOpensTheGlobalMapWhoseMarkersOpenTheirPages() throws Exception {
        // The check-in is 0.0008° south of the place, and the user starts at 56.08, about 2 km
        // away. Panning to 56.1008 at zoom 17 centres the named place.
        checkin(register("+79003330101"), 56.1000, 37.61, "");
        place(register("+79003330102"), "Кофейня Север", 56.1008, 37.61);
        Activity tab = launchAt("+79003330100", 56.08, 37.61);
        MapGlobalFragment map = openMap(tab);
        panTo(mapView(map), 56.1008, 37.61, 17);
        until(() -> markers(map, "places").size() == 2 && markers(map, "checkins").size() == 1, 15000);
        assertEquals(2, markers(map, "places").size());
        assertEquals(1, markers(map, "checkins").size());
        // The places counter is expected to match the size of the places marker list, "2".
        assertEquals("2", text(map.getView(), R.id.places_count));

        // The camera is centred on the place at 56.1008, so a centre tap lands on its marker.
        tap(mapView(map));
        awaitPage(tab, PlaceInfoFragment.class, "Кофейня Север");
    }

    // a check-in marker with a text asks first, then shows the author; with the new gallery it opens the check-in
    @Test
    public void checkinMarkerOpensItsAuthorOrItsGallery() throws Exception {
        String author = register("+79003330201");
        place(author, "Кофейня у парка", 56.2000, 37.61);
        // The check-in is 0.0005° north of the place, and the pan centres the check-in marker.
        checkin(author, 56.2005, 37.61, "Заходите на кофе");
        Activity tab = launchAt("+79003330200", 56.1980, 37.61);
        MapGlobalFragment map = openMap(tab);
        panTo(mapView(map), 56.2005, 37.61, 17);
        until(() -> markers(map, "checkins").size() == 1, 15000);

        tap(mapView(map));
        // The dialog shows the note, and "Посмотреть" goes on to the author.
        answer("Заходите на кофе", "Посмотреть");
        // The expected name carries the last four digits of the author's registered phone.
        awaitPage(tab, ProfileUserFragment.class, "Пользователь 0201");

        ((com.f2p.face2place.classes.NavigationActivity) tab).onBackPressed();
        // Back must bring the map itself to the top again before the second tap.
        until(() -> top(tab) == map, 5000);
        DebugOptionsManager.add("gallery_part2");
        // The 1200 ms settle lets the app pick up the debug option before the same marker is
        // tapped again.
        Device.settle(1200);
        tap(mapView(map));
        answer("Заходите на кофе", "Посмотреть");
        // With the option on, the same tap and answer open ActivityGalleryController as a new
        // activity instead of the profile page.
        until(() -> Device.top() instanceof ActivityGalleryController, 10000);
        assertTrue(String.valueOf(Device.top()), Device.top() instanceof ActivityGalleryController);
    }

    // a pending check-in suggestion is a POI marker asking whether the user was there
    @Test
    public void suggestionMarkerAsksAndOpensThePlace() throws Exception {
        place(register("+79003330301"), "Булочная", 56.3000, 37.61);
        // The user's own /gps point equals the place, and the launch below uses the same point.
        post("/gps", "token", register("+79003330300"), "latitude", "56.3", "longitude", "37.61");
        Activity tab = launchAt("+79003330300", 56.3000, 37.61);
        MapFilterManager.categories.add("park"); // place markers narrowed to parks: only the suggestion marks the point
        MapGlobalFragment map = openMap(tab);
        // The user already stands on the point, so the poi marker is awaited before any pan.
        until(() -> markers(map, "poi").size() == 1, 15000);
        assertEquals(1, markers(map, "poi").size());

        panTo(mapView(map), 56.3000, 37.61, 17);
        tap(mapView(map));
        answer("Вы были в «Булочная»?", "Посмотреть");
        awaitPage(tab, PlaceInfoFragment.class, "Булочная");
    }

    // zoomed out, the server asks for clustering and close markers become one cluster a tap does not open
    @Test
    public void zoomedOutMarkersFormAClusterThatATapDoesNotOpen() throws Exception {
        String other = register("+79003330401");
        // The two kiosks are 0.003° apart, about 330 m. At zoom 10 this is close enough to group.
        place(other, "Киоск А", 56.4000, 37.61);
        place(other, "Киоск Б", 56.4030, 37.61);
        Activity tab = launchAt("+79003330400", 56.4000, 37.61);
        MapGlobalFragment map = openMap(tab);
        // The camera is centred on their midpoint, 56.4015, at zoom 10.
        panTo(mapView(map), 56.4015, 37.61, 10);
        // isInClaster is a private flag on the fragment. The places list still holds both markers
        // while clustered.
        until(() -> Boolean.TRUE.equals(fieldValue(map, "isInClaster")) && markers(map, "places").size() == 2, 15000);
        assertTrue(fieldValue(map, "isInClaster"));
        assertEquals(2, markers(map, "places").size());
        Device.settle(1000);

        tap(mapView(map));
        Device.settle(1500);
        // After the tap and 1.5 s of settling, the map must still be the page on top, so nothing
        // opened.
        assertTrue(String.valueOf(top(tab)), top(tab) == map);
    }

    // a tap on a base-map object finds (or makes) its place at the backend and opens it
    @Test
    public void baseMapObjectOpensItsPlace() throws Exception {
        // No fixture is posted. The page title comes from the backend's answer for the base map
        // object under the centre of the camera.
        Activity tab = launchAt("+79003330500", 55.7280, 37.6011);
        MapGlobalFragment map = openMap(tab);
        panTo(mapView(map), 55.7298, 37.6011, 17);
        tap(mapView(map));
        awaitPage(tab, PlaceInfoFragment.class, "Парк Горького");
    }

    // the location button turns on heading follow and back; a drag leaves follow mode; close returns to main
    @Test
    public void locationButtonModesAndClose() throws Exception {
        Activity tab = launchAt("+79003330600", 56.60, 37.61);
        MapGlobalFragment map = openMap(tab);
        View button = map.getView().findViewById(R.id.navigation_location_view);
        tap(button);
        // Starting from "follow", the first tap switches to "followHeading" and the second
        // switches back.
        assertEquals("followHeading", MapGlobalManager.location_status);
        tap(button);
        assertEquals("follow", MapGlobalManager.location_status);

        MapView view = mapView(map);
        long t = SystemClock.uptimeMillis();
        // The drag goes from (100,100) to (180,220) in two moves over 90 ms. That is a pan, not a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 140, 160, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 180, 220, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 180, 220, 0));
        Device.settle(300);
        assertEquals("return", MapGlobalManager.location_status);
        // The new mode is also stored in the app config's global map settings, not only in the
        // static field.
        assertEquals("return", AppConfigManager.getInstance().get().getSettings().getGlobalMap().getLocationStatus());

        // performClick is used rather than tap, because only the click handler matters here.
        map.getView().findViewById(R.id.close).performClick();
        until(() -> top(tab) instanceof MainFragment, 5000);
        assertTrue(String.valueOf(top(tab)), top(tab) instanceof MainFragment);
    }


    @Test
    public void untickedCheckinsLeaveTheMapAndACategoryNarrowsThePlaces() throws Exception {
        String other = register("+79003330701");
        checkin(other, 56.7000, 37.61, "");
        place(other, "Кафе Лето", 56.7010, 37.61);
        // The user starts 0.01° south of the check-in, and the pan at 348 centres between the
        // check-in and the place.
        Activity tab = launchAt("+79003330700", 56.69, 37.61);
        MapGlobalFragment map = openMap(tab);
        panTo(mapView(map), 56.7005, 37.61, 17);
        until(() -> markers(map, "checkins").size() == 1 && markers(map, "places").size() == 2, 15000);
        assertEquals(1, markers(map, "checkins").size());

        tap(map.getView().findViewById(R.id.navigation_filter_view));
        until(() -> Device.top() instanceof ActivityMapFilter, 10000);
        Activity filter = Device.top();
        assertTrue(String.valueOf(filter), filter instanceof ActivityMapFilter);
        SwitchButton checkins = filter.findViewById(R.id.checkins);
        assertTrue(checkins.isChecked());
        checkins.performClick();
        // Unticking the switch takes "checkins" out of the shared category list at once, before
        // the filter closes.
        assertFalse(MapFilterManager.categories.contains("checkins"));
        ((ActivityMapFilter) filter).close(null);
        Device.settle(500);
        // Focus is handed back to the tab, as when the filter activity goes away on a device.
        tab.onWindowFocusChanged(true);
        until(() -> markers(map, "checkins").isEmpty(), 15000);
        assertTrue(markers(map, "checkins").isEmpty());
        // The places layer keeps its two markers; only the check-in layer empties.
        assertEquals(2, markers(map, "places").size());

        tap(map.getView().findViewById(R.id.navigation_filter_view));
        until(() -> Device.top() instanceof ActivityMapFilter, 10000);
        Activity filter2 = Device.top();
        ((androidx.viewpager.widget.ViewPager) filter2.findViewById(R.id.viewpager)).setCurrentItem(1);
        Device.settle(500);
        RecyclerView categories = filter2.findViewById(R.id.recycler_view);
        until(() -> categories.getAdapter() != null && categories.getAdapter().getItemCount() > 0 && categories.getChildCount() > 0, 5000);
        View row = findText(categories, "Кафе и рестораны");
        while (row.getId() != R.id.layout) row = (View) row.getParent();
        row.performClick();
        assertTrue(MapFilterManager.categories.contains("cafe"));
        ((ActivityMapFilter) filter2).close(null);
        Device.settle(500);
        tab.onWindowFocusChanged(true);
        until(() -> markers(map, "places").size() == 1, 15000);
        assertEquals(1, markers(map, "places").size());
        // The single remaining marker carries a GetMapPlaces as user data, and its name must be
        // the cafe.
        assertEquals("Кафе Лето", ((com.f2p.face2place.handlers.jsonformats.GetMap.GetMapPlaces) markers(map, "places").get(0).getUserData()).getName());
    }


    @Test
    public void searchListsMatchingPlacesAndTheChosenOneOpens() throws Exception {
        place(register("+79003330801"), "Кофейня Юг", 56.8010, 37.61);
        Activity tab = launchAt("+79003330800", 56.80, 37.61);
        MapGlobalFragment map = openMap(tab);
        tap(map.getView().findViewById(R.id.navigation_search_view));
        until(() -> ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("map_search") != null, 5000);
        MapSearchFragment search = (MapSearchFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("map_search");

        // setText stands in for typing the query.
        search.search_field.setText("Кофейня Юг");
        until(() -> search.recyclerView.getAdapter().getItemCount() == 1 && search.recyclerView.getChildCount() == 1, 15000);
        View row = search.recyclerView.getChildAt(0);
        assertEquals("Кофейня Юг", text(row, R.id.title));
        // The first click on the row only moves the camera to the place's latitude, 56.8010.
        row.findViewById(R.id.layout).performClick();
        MapView view = mapView(map);
        until(() -> Math.abs(view.getMap().getCameraPosition().getTarget().getLatitude() - 56.8010) < 1e-6, 5000);
        assertEquals(56.8010, view.getMap().getCameraPosition().getTarget().getLatitude(), 1e-6);

        until(() -> fieldValue(map, "searchMarker") != null, 5000);
        // Once searchMarker exists, a second click on the same row opens the place page.
        row.findViewById(R.id.layout).performClick();
        awaitPage(tab, PlaceInfoFragment.class, "Кофейня Юг");
    }

    // a query nothing matches shows the empty state
    @Test
    public void searchWithoutMatchesShowsEmpty() throws Exception {
        Activity tab = launchAt("+79003330900", 56.90, 37.61);
        MapGlobalFragment map = openMap(tab);
        tap(map.getView().findViewById(R.id.navigation_search_view));
        until(() -> ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("map_search") != null, 5000);
        MapSearchFragment search = (MapSearchFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("map_search");
        View empty = search.view.findViewById(R.id.empty_view);
        search.search_field.setText("Нет такого места");
        // Both visibility and full alpha are awaited, so the check does not pass while the empty
        // state is still fading in.
        until(() -> empty.getVisibility() == View.VISIBLE && empty.getAlpha() == 1f, 15000);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // An empty adapter confirms that nothing was listed behind the empty state.
        assertEquals(0, search.recyclerView.getAdapter().getItemCount());
    }


    @Test
    public void addressOpensTheMapSheetAndItsObjectRoutesInAnInstalledNavigator() throws Exception {
        checkin(register("+79003331001"), 57.0005, 37.61, "");
        // Only the google.navigation scheme is installed in this test, so the chooser's contents
        // depend on it.
        install("gmaps", "google.navigation");
        Activity tab = launchAt("+79003331000", 57.00, 37.61);
        // The check-in should appear as the first item of the main feed; its address opens the map
        // sheet.
        RecyclerView feed = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        until(() -> feed.findViewHolderForAdapterPosition(0) != null && feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address) != null, 15000);
        feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.address).performClick();
        until(() -> ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("map_object_location") != null, 5000);
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) tab).getSupportFragmentManager().findFragmentByTag("map_object_location");
        MapView view = sheet.getDialog().findViewById(R.id.mapview);
        // The sheet zooms to three below the map's maximum, and the wait lasts until the camera
        // reaches it.
        until(() -> Math.abs(view.getMap().getCameraPosition().getZoom() - (view.getMap().getMaxZoom() - 3)) < 1e-3, 10000);
        assertEquals(57.0005, view.getMap().getCameraPosition().getTarget().getLatitude(), 1e-6);

        tap(view);
        Dialog chooser = answer("Проложить маршрут", null);
        List<String> apps = dialogTexts(chooser);
        // Яндекс.Такси is expected even though nothing was installed for it, while the other
        // navigators must be missing.
        assertTrue(apps.toString(), apps.contains("Google Карты") && apps.contains("Яндекс.Такси"));
        assertFalse(apps.toString(), apps.contains("Waze") || apps.contains("Яндекс.Навигатор") || apps.contains("Яндекс.Карты") || apps.contains("2GIS"));
        findText(chooser.getWindow().getDecorView(), "Google Карты").performClick();
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        Uri data = route.getData();
        assertEquals("google.navigation", data.getScheme());
        // For "q=57.0005,37.61&…", the code strips "q=", keeps the text before the first "&" and
        // splits it at the comma into 57.0005 and 37.61.
        String[] q = data.getSchemeSpecificPart().replace("q=", "").split("&")[0].split(",");
        assertEquals(57.0005, Double.parseDouble(q[0]), 1e-4);
        assertEquals(37.61, Double.parseDouble(q[1]), 1e-4);
    }

    // a long press on a marker of the global map routes to the marker's point
    @Test
    public void longPressOnAMarkerRoutesToIt() throws Exception {
        place(register("+79003331101"), "Аптека", 57.1005, 37.61);
        install("waze", "waze");
        Activity tab = launchAt("+79003331100", 57.09, 37.61);
        MapGlobalFragment map = openMap(tab);
        panTo(mapView(map), 57.1005, 37.61, 17);
        until(() -> markers(map, "places").size() == 1, 15000);
        MapView view = mapView(map);
        long t = SystemClock.uptimeMillis();
        // The down event goes to the marker at the centre; the 1200 ms settle before the up makes
        // it a long press, not a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Device.settle(1200);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Dialog chooser = answer("Проложить маршрут", null);
        // Only Waze is installed in this test, so Google Карты must not be offered.
        assertFalse(dialogTexts(chooser).contains("Google Карты"));
        findText(chooser.getWindow().getDecorView(), "Waze").performClick();
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The URI is compared whole, so the order of ll and navigate and the printed coordinates
        // must match exactly.
        assertEquals("waze://?ll=57.1005,37.61&navigate=yes", route.getDataString());
    }
}
