/*
 * Drives end-to-end check-in scenarios through the app's screens under Robolectric and checks the
 * results against the test backend over HTTP. Each test starts a signed-in MenuTabController with
 * launchAt and may first seed other users' check-ins directly at the backend with checkin. It then
 * acts on the UI through clicks, long presses, dialog buttons and camera listener callbacks, and
 * reads server state back through info and myFeed. The static owners map lets info query a
 * check-in with the token that created it. Upload and polling statics are stopped before and after
 * every test so that one scenario's queue cannot leak into the next.
 */
package com.f2p.face2place;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.camera_view.CameraView;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.cameras.ActivityCheckinController;
import com.f2p.face2place.controllers.cameras.ActivityCheckinSelectPlace;
import com.f2p.face2place.controllers.cameras.CheckinCommentFragment;
import com.f2p.face2place.controllers.cameras.CheckinPhotoFragment;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.managers.checkin.CheckinManager;
import com.f2p.face2place.managers.checkin.CheckinStorageManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.ManualsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CheckinJobsTest extends AppTestCase {
    /**
     * Permission sets granted at launch: LOCATION is enough for quick check-in and feed actions,
     * while tests that open the camera screen need LOCATION_CAMERA.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] LOCATION_CAMERA = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA};

    // ---- the jobs

    @Test
    public void checkInWithAPhoto() throws Exception {
        // Launching with a position and camera permission leaves the centre button in check-in
        // mode, which openCamera asserts before tapping.
        MenuTabController tab = launchAt("+79990016001", 55.7501, 37.6101, LOCATION_CAMERA);
        Activity camera = openCamera(tab);
        byte[] shot = jpeg(Color.rgb(200, 120, 40));
        // No camera binds under Robolectric, so capturePhoto passes these exact bytes to the
        // camera listener; the last assertion compares the server's original against them.
        capturePhoto(camera, shot);

        CheckinCommentFragment comment = fragment(camera, CheckinCommentFragment.class);
        // Nothing was seeded near this position, so the comment screen shows its
        // undetermined-place text, and the check-in is still sent.
        assertTrue(Device.texts(camera).contains("Место не определено"));
        ((EditText) comment.getView().findViewById(R.id.note)).setText("Кофе у реки");
        comment.getView().findViewById(R.id.send_button).performClick();
        // Sending returns to the tab and hands the check-in to the upload queue, so the condition
        // requires both the tab on top and queueDone.
        assertTrue("queue drained", Device.settleUntil(() -> Device.top() == tab && queueDone(), 15000));

        // myFeed lists newest first, so index 0 is the check-in just sent; info queries it with
        // the app account's token because this id never entered owners.
        JSONObject media = info(myFeed().getJSONObject(0).getString("id")).getJSONArray("gallery").getJSONObject(0);
        assertEquals("image", media.getString("type"));
        assertEquals("Кофе у реки", media.getString("caption"));
        // The displayed url may serve a processed copy, so only non-empty bytes are required here.
        assertTrue(download(media.getString("url")).length > 0);
        // the capture's own bytes follow as the original (addload)
        assertArrayEquals(shot, download(media.getString("original_file")));
    }

    @Test
    public void checkInByAPlaceQrCode() throws Exception {
        // Another user's check-in creates a place near this spot, and its share link is then
        // fetched from /get_place.
        String other = register("+79990016061");
        JSONObject there = info(checkin(other, 55.8600, 37.7200, 4));
        String link = new JSONObject(post("/get_place", "token", other, "place_id", there.getJSONObject("place").getString("id"))).getJSONObject("place").getString("link");
        // The scanning user stands 0.0001 degrees of latitude from that check-in, close enough for
        // the place to be near.
        MenuTabController tab = launchAt("+79990016062", 55.8601, 37.7200, LOCATION_CAMERA);
        Activity camera = openCamera(tab);
        CheckinPhotoFragment photo = fragment(camera, CheckinPhotoFragment.class);

        // the place's NFC tag text, shown to the camera
        listener(camera).onScan(Device.qrFrame(link + "?fs=1", new boolean[1]));
        // The expected confirmation is the place name followed by the FaceStat reward line after a
        // newline.
        String done = "Вы отметились: " + there.getString("name") + "\n+1 FaceStat";
        assertTrue(Device.texts(camera).toString(), Device.settleUntil(() -> Device.texts(camera).contains(done), 5000));
        assertEquals(there.getString("name"), info(myFeed().getJSONObject(0).getString("id")).getString("name"));

        // a code in the place-link form that names no place
        assertTrue(Device.settleUntil(() -> !AppTestCase.<Boolean>fieldValue(photo, "isScannerBusy"), 10000));
        // Keeping the link up to and including its last slash and appending 0 gives a link of the
        // same shape that names no place; a link ending in /abc becomes one ending in /0.
        listener(camera).onScan(Device.qrFrame(link.substring(0, link.lastIndexOf('/') + 1) + "0", new boolean[1]));
        assertTrue(Device.settleUntil(() -> Device.texts(camera).contains("Не удалось распознать код"), 5000));
        // The failed scan must not add a second check-in to the feed.
        assertEquals(1, myFeed().length());
    }

    @Test
    public void quickCheckIn() throws Exception {
        MenuTabController tab = launchAt("+79990016002", 55.7701, 37.6301, LOCATION);
        // A long press on the centre button opens the dialog that offers the quick check-in.
        tab.findViewById(R.id.center_indicator).performLongClick();
        tapInDialog("Быстрый чекин");
        Device.settle(300);
        // The confirmation text is checked right after the tap, before the queue is required to
        // have uploaded anything.
        assertTrue(Device.texts(tab).contains("Готово"));
        assertTrue(Device.settleUntil(CheckinJobsTest::queueDone, 10000));

        JSONObject mine = myFeed().getJSONObject(0);
        // A quick check-in carries no media, so the server stores it as map content with the
        // device position; the 1e-9 tolerance means the coordinates must arrive unrounded.
        assertEquals("map", mine.getString("content_type"));
        assertEquals(55.7701, mine.getJSONObject("map").getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(37.6301, mine.getJSONObject("map").getJSONObject("location").getDouble("longitude"), 1e-9);
    }

    @Test
    public void changeThePlaceOfMyCheckin() throws Exception {
        // Two check-ins by another user, 0.0015 degrees apart, create two places; privacy 1 keeps
        // them out of the new user's feed so only the user's own row appears there.
        String other = register("+79990016031");
        checkin(other, 55.7800, 37.6400, 1);
        String there = info(checkin(other, 55.7815, 37.6400, 1)).getString("name");
        // The user's own check-in sits next to the first place, so the change-place list has more
        // than one candidate.
        String mine = checkin(register("+79990016032"), 55.7801, 37.6400, 4);
        String hereName = info(mine).getString("name");
        // Passing lat 0 skips the position, so the tab only shows the feed and nothing new is
        // checked in.
        MenuTabController tab = launchAt("+79990016032", 0, 0, LOCATION);

        longPressRow(tab, hereName);
        tapInDialog("Изменить место");
        Device.settle(1500);
        Activity select = Device.top();
        assertTrue(String.valueOf(select), select instanceof ActivityCheckinSelectPlace);
        // Picking the other place's name in the select screen reassigns the check-in; the tab must
        // come back and show the new name in a feed row.
        find(select.getWindow().getDecorView(), there).performClick();
        assertTrue(Device.settleUntil(() -> Device.top() == tab && row(tab, there) != null, 10000));

        assertEquals(there, info(mine).getString("name"));
        // row only accepts a place_name view, so the old name must be gone from the feed rows
        // specifically.
        assertNull(row(tab, hereName));
    }

    @Test
    public void deleteMyCheckin() throws Exception {
        String mine = checkin(register("+79990016004"), 55.7900, 37.6500, 4);
        String place = info(mine).getString("name");
        MenuTabController tab = launchAt("+79990016004", 0, 0, LOCATION);

        longPressRow(tab, place);
        tapInDialog("Удалить");
        // The row must leave the UI first; the server feed is then required to be empty too.
        assertTrue(Device.settleUntil(() -> row(tab, place) == null, 10000));
        assertEquals(0, myFeed().length());
    }

    @Test
    public void reportACheckin() throws Exception {
        String theirs = checkin(register("+79990016051"), 55.8000, 37.6600, 4);
        String place = info(theirs).getString("name");
        // The reporter is a different account, so the row long-pressed is someone else's check-in,
        // visible in the feed at privacy 4.
        MenuTabController tab = launchAt("+79990016052", 0, 0, LOCATION);

        longPressRow(tab, place);
        tapInDialog("Пожаловаться");
        Device.settle(500);
        // The report dialog is an ActivityInput fragment registered under the tag input; its input
        // and done views are used directly.
        ActivityInput input = (ActivityInput) tab.getSupportFragmentManager().findFragmentByTag("input");
        assertEquals("Пожаловаться", ((TextView) input.getDialog().findViewById(R.id.title)).getText().toString());
        input.input.setText("Чужое фото");
        input.done.performClick();
        Device.settle(1500);
        // The thank-you text embeds the report number, so a regex accepts any digits there.
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).stream().anyMatch(t -> t.matches("Спасибо! Жалоба №\\d+ принята")));
        // the same report again is known to the server
        assertTrue(post("/report", "token", AccountsManager.getToken(), "type", "checkin", "id", theirs, "text", "Чужое фото").contains("Вы уже отправили эту жалобу"));
    }

    @Test
    public void queueWaitsOfflineAndIsSentWhenTheNetworkReturns() throws Exception {
        MenuTabController tab = launchAt("+79990016007", 55.8101, 37.6701, LOCATION);
        ConnectivityManager cm = tab.getSystemService(ConnectivityManager.class);
        // The current NetworkInfo is kept so the same object can be restored later; setting null
        // makes the app see no active network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.settle(1500);

        tab.findViewById(R.id.center_indicator).performLongClick();
        tapInDialog("Быстрый чекин");
        Device.settle(2000);
        // Offline, the check-in stays in CheckinStorageManager: one stored entry with isCreated
        // true, and nothing on the server yet.
        assertEquals(1, CheckinStorageManager.getInstance().size());
        assertTrue(CheckinStorageManager.getInstance().isCreated());
        assertEquals(0, myFeed().length());

        // back online: the next profile poll (30 s) starts the queue again
        shadowOf(cm).setActiveNetworkInfo(online);
        // The 45000 ms limit leaves room for the 30 s poll period plus the upload itself.
        assertTrue(Device.settleUntil(CheckinJobsTest::queueDone, 45000));
        assertEquals(1, myFeed().length());
        assertEquals(55.8101, myFeed().getJSONObject(0).getJSONObject("map").getJSONObject("location").getDouble("latitude"), 1e-9);
    }

    // ---- rules and branches

    @Test
    public void checkinEntryNeedsAFixAndTheCamera() throws Exception {
        // Launching with lat 0 leaves the app without any position.
        MenuTabController tab = launchAt("+79990016011", 0, 0, LOCATION);
        View centre = tab.findViewById(R.id.center_indicator);
        // Without a position a plain tap only shows the location error, and the quick check-in
        // below stores nothing.
        centre.performClick();
        Device.settle(500);
        assertTrue(Device.texts(tab).contains("Не удалось определить ваше местоположение"));
        centre.performLongClick();
        tapInDialog("Быстрый чекин");
        Device.settle(500);
        assertEquals(0, CheckinStorageManager.getInstance().size());

        // Once a position exists, the tap asks only for CAMERA, because location was granted at
        // launch.
        fix(55.8201, 37.6801);
        centre.performClick();
        Device.settle(300);
        ShadowActivity.PermissionsRequest asked = shadowOf(tab).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The shadow records the request but answers nothing, so the denial is delivered by
        // calling onRequestPermissionsResult with the recorded request code.
        tab.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Device.settle(500);
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).contains("Камера недоступна. \n Пожалуйста, перейдите в настройки и разрешите приложению использовать камеру"));
        // The camera screen must not open after a denial: the tab stays on top.
        assertSame(tab, Device.top());
    }

    @Test
    public void videoToAnotherNearbyPlace() throws Exception {
        String other = register("+79990016021");
        // Two places 0.0012 degrees apart; the user at 55.8301 is nearer the first, so that one is
        // offered by default.
        String near = info(checkin(other, 55.8300, 37.6900, 1)).getString("name");
        String next = info(checkin(other, 55.8312, 37.6900, 1)).getString("name");
        MenuTabController tab = launchAt("+79990016022", 55.8301, 37.6900, LOCATION_CAMERA);
        Activity camera = openCamera(tab);
        // The bytes need not form a valid MP4; the test only requires them to reach the server
        // unchanged.
        byte[] clip = "not really an mp4, a clip's bytes".getBytes();
        File file = new File(camera.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(clip);
        }
        // The listener receives the path of the file just written, as it would after a recording.
        listener(camera).onVideoTaken(file.getPath());
        Device.settle(1500);

        // the nearest place is offered first; another one is picked from the list
        assertTrue(Device.texts(camera).toString(), Device.texts(camera).contains(near));
        CheckinCommentFragment comment = fragment(camera, CheckinCommentFragment.class);
        comment.getView().findViewById(R.id.place_layout).performClick();
        Device.settle(1500);
        Activity select = Device.top();
        assertTrue(String.valueOf(select), select instanceof ActivityCheckinSelectPlace);
        find(select.getWindow().getDecorView(), next).performClick();
        Device.settle(1000);
        assertTrue(Device.texts(camera).contains(next));

        comment.getView().findViewById(R.id.send_button).performClick();
        assertTrue(Device.settleUntil(() -> Device.top() == tab && queueDone(), 15000));
        JSONObject info = info(myFeed().getJSONObject(0).getString("id"));
        assertEquals(next, info.getString("name"));
        JSONObject media = info.getJSONArray("gallery").getJSONObject(0);
        assertEquals("video", media.getString("type"));
        // Unlike the photo url, the video url must return the clip byte for byte.
        assertArrayEquals(clip, download(media.getString("url")));
    }

    @Test
    public void inDataSaveModeTheOriginalWaits() throws Exception {
        // Data save mode is switched on at the backend before the app signs in with this account.
        post("/profile_update", "token", register("+79990016023"), "save_data_mode", "true");
        MenuTabController tab = launchAt("+79990016023", 55.8501, 37.7101, LOCATION_CAMERA);
        Activity camera = openCamera(tab);
        capturePhoto(camera, jpeg(Color.rgb(30, 160, 90)));
        fragment(camera, CheckinCommentFragment.class).getView().findViewById(R.id.send_button).performClick();
        // myFeedSize is used because a lambda can't throw checked exceptions; the condition needs
        // the check-in on the server and no upload running, but not an empty queue.
        assertTrue(Device.settleUntil(() -> Device.top() == tab && myFeedSize() == 1 && !CheckinManager.isNowUpload, 15000));
        // An extra second lets any follow-up upload start before the stored entry is inspected.
        Device.settle(1000);

        // The one entry still stored is the same check-in, matched by server id, and it still
        // names the original photo.
        CheckinStorageManager.CheckinStore waiting = CheckinStorageManager.getInstance().get().get(0);
        assertEquals(1, CheckinStorageManager.getInstance().size());
        assertEquals(myFeed().getJSONObject(0).getString("id"), waiting.getId());
        assertNotNull(waiting.getPhotoOriginalName());
        JSONObject media = info(waiting.getId()).getJSONArray("gallery").getJSONObject(0);
        // While the original waits, the server reports original_file equal to url.
        assertEquals(media.getString("url"), media.getString("original_file"));
    }

    @Test
    public void aCheckinWithOnlyOnePlaceNearStays() throws Exception {
        // Only the user's own check-in is near this spot, so the place list has a single
        // candidate.
        String mine = checkin(register("+79990016033"), 55.8400, 37.7000, 4);
        String place = info(mine).getString("name");
        MenuTabController tab = launchAt("+79990016033", 0, 0, LOCATION);

        longPressRow(tab, place);
        tapInDialog("Изменить место");
        Device.settle(1000);
        // No select screen opens; the tab stays on top and the place is unchanged on the server.
        assertSame(tab, Device.top());
        assertTrue(Device.texts(tab).contains("Это единственное место"));
        assertEquals(place, info(mine).getString("name"));
    }

    // ---- helpers

    @Before
    public void resetStatics() {
        // the poll timer and the upload state live in statics that outlast a test
        AutoUpdate.Stop();
        CheckinManager.stop();
    }

    /** The app goes away: the main screen loses focus (it stops its timers) and polling stops. */
    @After
    public void leave() {
        // tabController is null when a test failed before the tab launched, so focus loss is only
        // sent when it exists.
        if (DelegateControllers.tabController != null) DelegateControllers.tabController.onWindowFocusChanged(false);
        AutoUpdate.Stop();
        CheckinManager.stop();
    }

    /**
     * A signed-in launch on a device with a back camera (Robolectric's camera shadow), the given permissions and
     * (unless lat is 0) a fix; the window then gets focus as a shown window does.
     */
    private static MenuTabController launchAt(String phone, double lat, double lon, String... permissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application before launch, so the app's first check
        // already passes.
        shadowOf(app).grantPermissions(permissions);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Camera id "0" is registered with LENS_FACING_BACK so the app finds a back camera.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        // the location manual was accepted and the tutorial seen on an earlier run
        ManualsManager.load();
        ManualsManager.add("location_always", 0);
        ManualsManager.add("main_screen", 6);
        launchSignedIn(phone);
        Device.settle(1500);
        // lat 0 means no position, so a position exactly on the equator can't be set through this
        // helper.
        if (lat != 0) fix(lat, lon);
        MenuTabController tab = (MenuTabController) Device.top();
        tab.onWindowFocusChanged(true);
        Device.settle(500);
        return tab;
    }

    /** The same position from GPS and from the network provider (balanced power, as in data save mode, reads only the latter). */
    private static void fix(double lat, double lon) {
        // Both providers get the same coordinates with accuracy 5 and the current time.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        // The settle lets the app's location listeners receive the simulated positions.
        Device.settle(300);
    }

    /** Taps the centre button (check-in mode on the places page): the camera screen opens. */
    private static Activity openCamera(MenuTabController tab) {
        // The centre button must be in check-in mode, or the tap would not open the camera screen.
        assertEquals("Checkin", tab.active_center_indicator);
        tab.findViewById(R.id.center_indicator).performClick();
        Device.settle(1500);
        Activity camera = Device.top();
        assertTrue(String.valueOf(camera), camera instanceof ActivityCheckinController);
        return camera;
    }

    /**
     * Reads CheckinPhotoFragment's private cameraView field and then its listener through
     * fieldValue, so the test can call the callbacks a real capture would.
     */
    private static CameraView.CameraViewListener listener(Activity camera) {
        return fieldValue(fieldValue(fragment(camera, CheckinPhotoFragment.class), "cameraView"), "listener");
    }

    /** CameraX binds no camera here: the capture is handed on as CameraView's saved-image callback does (bitmap + JPEG bytes). */
    private static void capturePhoto(Activity camera, byte[] jpeg) throws Exception {
        File file = new File(camera.getCacheDir(), "capture.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        // The bitmap is decoded from the written file while the raw JPEG bytes are passed
        // unchanged; checkInWithAPhoto compares those bytes with original_file.
        listener(camera).onPhotoTaken(BitmapFactory.decodeFile(file.getPath()), jpeg);
        Device.settle(1000);
    }

    /**
     * The queue counts as done only when nothing is stored and no upload runs; either one alone
     * can hold mid-upload.
     */
    private static boolean queueDone() {
        return CheckinStorageManager.getInstance().size() == 0 && !CheckinManager.isNowUpload;
    }

    /**
     * Returns the first fragment of the type and fails the test instead of returning null.
     */
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " in " + activity);
    }

    /** The shown text view with exactly this text, or null. */
    private static View find(View root, String text) {
        // Hidden subtrees are skipped, so the same text on a hidden page or view can't match.
        if (!root.isShown()) return null;
        // The match is exact and case-sensitive; a row whose text only contains the name is not
        // found.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    private static void tapInDialog(String text) {
        // Only the most recently shown dialog is searched; assertNotNull names the missing label
        // on failure.
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
    }

    /** The place name of a check-in row in the main feed, or null. */
    private static View row(MenuTabController tab, String place) {
        View v = find(tab.getWindow().getDecorView(), place);
        // Only a view with id place_name counts, so the same name in a dialog or a title is not
        // taken for a feed row.
        return v != null && v.getId() == R.id.place_name ? v : null;
    }

    private static void longPressRow(MenuTabController tab, String place) {
        // The row may not be drawn yet, so it is awaited for up to 5000 ms before the long press.
        assertTrue("feed row " + place, Device.settleUntil(() -> row(tab, place) != null, 5000));
        row(tab, place).performLongClick();
    }

    /** A real JPEG (the JDK's encoder: Robolectric's legacy graphics, the one on every machine, writes none). */
    private static byte[] jpeg(int color) throws Exception {
        // A 64 by 48 image of one colour; the tests pass different colours so their captures
        // differ.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 48; y++)
                image.setRGB(x, y, color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] download(String url) throws Exception {
        // The url is fetched without a token and the response is closed by try-with-resources
        // after reading.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().bytes();
        }
    }

    /**
     * Maps ids made by checkin to the creating token; it is static and never cleared, so ids from
     * earlier tests stay mapped.
     */
    private static final Map<String, String> owners = new HashMap<>();

    /** A check-in made at the backend by the token's user (privacy 1 = only the owner sees it); returns its id. */
    private static String checkin(String token, double lat, double lon, int privacy) throws Exception {
        // A multipart form posted to /checkin with a solid blue JPEG as the attachment.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("action", "create")
                .addFormDataPart("latitude", String.valueOf(lat)).addFormDataPart("longitude", String.valueOf(lon))
                .addFormDataPart("privacy_mode", String.valueOf(privacy))
                .addFormDataPart("attachment", "attachment.jpg", RequestBody.create(jpeg(Color.BLUE), MediaType.get("image/jpg"))).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + "/checkin").post(body).build()).execute()) {
            // The id is recorded in owners so info later queries it with the owner's token.
            String id = new JSONObject(r.body().string()).getString("id");
            owners.put(id, token);
            return id;
        }
    }

    /** The check-in as its owner sees it at the backend (GetCheckinInfo result). */
    private static JSONObject info(String id) throws Exception {
        // Ids not made through checkin, such as check-ins sent from the UI, fall back to the app
        // account's current token.
        String token = owners.getOrDefault(id, AccountsManager.getToken());
        return new JSONObject(post("/checkin", "token", token, "action", "get", "id", id)).getJSONObject("result");
    }

    private static int myFeedSize() {
        // Wraps myFeed's checked exception so it can be used inside settleUntil lambdas.
        try {
            return myFeed().length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** My check-ins as the server lists them in my feed (newest first). */
    private static JSONArray myFeed() throws Exception {
        // /get_info with type places returns the places feed; only entries with a non-empty
        // allowed_actions array are kept as the user's own.
        JSONArray all = new JSONObject(post("/get_info", "token", AccountsManager.getToken(), "type", "places")).getJSONObject("places").getJSONArray("feeds");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getJSONArray("allowed_actions").length() > 0) mine.put(all.getJSONObject(i));
        return mine;
    }
}
