package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.classes.gallery_list.ActivityVideoPlayer;
import com.f2p.face2place.classes.gallery_list.GalleryListViewActivity;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;
import com.f2p.face2place.controllers.gallery.ActivityGalleryLikedController;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.google.android.exoplayer2.Player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GalleryJobsTest extends AppTestCase {

    /**
     * Another user checks in, open to everyone, with a photo or video per kind ("image", "video"),
     * seconds ago, at a point of its own; returns {token, check-in id}.
     */
    private static String[] checkinAsOther(String phone, String note, int secondsAgo, String... kinds) throws Exception {
        String token = register(phone);
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("action", "create").addFormDataPart("note", note)
                .addFormDataPart("latitude", "55." + phone.substring(phone.length() - 4)).addFormDataPart("longitude", "37.61").addFormDataPart("privacy_mode", "4")
                .addFormDataPart("timestamp", String.valueOf(System.currentTimeMillis() / 1000 - secondsAgo));
        for (int i = 0; i < kinds.length; i++) {
            boolean video = "video".equals(kinds[i]);
            byte[] data = video ? ("clip " + phone).getBytes() : get("/img/photo_" + phone.substring(phone.length() - 3) + i + ".png");
            body.addFormDataPart("attachment", "attachment.jpg", RequestBody.create(data, MediaType.get(video ? "video/mp4" : "image/jpg")));
        }
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + "/checkin").post(body.build()).build()).execute()) {
            return new String[]{token, new JSONObject(r.body().string()).getString("id")};
        }
    }

    private static byte[] get(String path) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + path).build()).execute()) {
            return r.body().bytes();
        }
    }

    /** The check-in as the signed-in user gets it from the backend. */
    private static JSONObject checkinInfo(String id) {
        try {
            return new JSONObject(post("/checkin", "token", AccountsManager.getToken(), "action", "get", "id", id)).getJSONObject("result");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run until the condition holds (at most the time given, in ms). */
    private static void until(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            Device.settle(200);
    }

    /** The app goes away: every screen stops its timers, and what they queued runs out. */
    @After
    public void leaveScreens() {
        for (Activity a : new java.util.ArrayList<>(App.getActivitys()))
            if (a instanceof FragmentActivity)
                for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments())
                    if (f instanceof UniversalFragment) ((UniversalFragment) f).active(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A returning user past the location onboarding and the tutorial, location allowed. */
    private static Activity launchReady(String phone) throws Exception {
        AppConfigManager.getInstance().set().getSettings().getOther().setManuals("{\"location_always\":0,\"main_screen\":6}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launchSignedIn(phone);
        until(() -> feedRow(0) != null, 30000);
        assertTrue(Device.top() + " " + Device.texts(Device.top()), feedRow(0) != null);
        return Device.top();
    }

    /** The feed card at the index, null while the feed is not shown. */
    private static View feedRow(int index) {
        if (DelegateControllers.mainFragment == null || DelegateControllers.mainFragment.mainPlacesFragment == null) return null;
        RecyclerView list = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(index);
        return row == null || row.itemView.findViewById(R.id.gallery_preview) == null ? null : row.itemView;
    }

    /** Waits for a screen of the type to come on top and returns it. */
    private static <T extends Activity> T await(Class<T> type) {
        until(() -> type.isInstance(Device.top()), 15000);
        assertTrue(String.valueOf(Device.top()), type.isInstance(Device.top()));
        return type.cast(Device.top());
    }

    /** Signs in, taps the first feed card's preview and returns the gallery once its page is filled. */
    private static Activity openGallery(String phone) throws Exception {
        launchReady(phone);
        feedRow(0).findViewById(R.id.gallery_preview).performClick();
        Activity gallery = await(ActivityGalleryController.class);
        until(() -> page(gallery) != null && !text(page(gallery), R.id.timestamp).isEmpty(), 15000);
        return gallery;
    }

    private static ViewPager2 pager(Activity gallery) {
        return gallery.findViewById(R.id.gallery_pager);
    }

    /** The holder of the pager page on screen, null before it is laid out. */
    private static RecyclerView.ViewHolder holder(Activity gallery) {
        ViewPager2 pager = pager(gallery);
        if (pager == null) return null;
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem());
    }

    /** The pager page on screen, null before it is laid out. */
    private static View page(Activity gallery) {
        RecyclerView.ViewHolder holder = holder(gallery);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A finger tap at the view's centre, as the gesture listeners see it. */
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    @Test
    public void feedPreviewOpensTheGalleryThatAdvancesByItself() throws Exception {
        checkinAsOther("+79001110102", "Парк вечером", 1, "image");
        checkinAsOther("+79001110101", "Кофе у реки", 0, "image");
        Activity gallery = openGallery("+79002220101");

        assertTrue(pager(gallery).getAdapter().getItemCount() >= 2);
        assertEquals(0, pager(gallery).getCurrentItem());
        View page = page(gallery);
        assertEquals("Кофе у реки", text(page, R.id.comment));
        SubsamplingScaleImageView photo = page.findViewById(R.id.photo);
        until(photo::isImageLoaded, 10000);
        assertTrue(photo.isImageLoaded());
        until(() -> pager(gallery).getCurrentItem() == 1, 15000);
        assertEquals(1, pager(gallery).getCurrentItem());
        until(() -> page(gallery) != null && "Парк вечером".equals(text(page(gallery), R.id.comment)), 10000);
        assertEquals("Парк вечером", text(page(gallery), R.id.comment));
    }

    @Test
    public void tapOnTheHeartSendsALike() throws Exception {
        String id = checkinAsOther("+79001110201", "Закат", 0, "image")[1];
        Activity gallery = openGallery("+79002220201");
        View page = page(gallery);
        assertEquals("0", text(page, R.id.like_counter));

        touch(page.findViewById(R.id.like));
        until(() -> checkinInfo(id).toString().contains("\"my_count\":1"), 10000);
        JSONObject reactions = checkinInfo(id).getJSONArray("gallery").getJSONObject(0).getJSONObject("reactions");
        assertEquals(1, reactions.getInt("total_count"));
        assertEquals(1, reactions.getInt("my_count"));
        until(() -> page.findViewById(R.id.like_counter).getVisibility() == View.VISIBLE, 5000);
        assertEquals("1", text(page, R.id.like_counter));

        page.findViewById(R.id.like_counter).performClick();
        Activity liked = await(ActivityGalleryLikedController.class);
        until(() -> Device.texts(liked).contains("♥ 1"), 5000);
        assertTrue(Device.texts(liked).toString(), Device.texts(liked).containsAll(java.util.List.of("Реакции: 1", "♥ 1")));
    }

    // a card further down opens the gallery on its own page
    @Test
    public void secondCardOpensTheGalleryOnItsPage() throws Exception {
        checkinAsOther("+79001111102", "Второй", 1, "image");
        checkinAsOther("+79001111101", "Первый", 0, "image");
        launchReady("+79002221101");
        RecyclerView list = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        list.scrollToPosition(1);
        until(() -> feedRow(1) != null, 5000);
        feedRow(1).findViewById(R.id.gallery_preview).performClick();
        Activity gallery = await(ActivityGalleryController.class);
        until(() -> page(gallery) != null && !text(page(gallery), R.id.comment).isEmpty(), 15000);
        assertEquals(1, pager(gallery).getCurrentItem());
        assertEquals("Второй", text(page(gallery), R.id.comment));
    }

    // from a profile: the author's check-in list opens the gallery on the tapped check-in
    @Test
    public void authorsCheckinListOpensTheGalleryOnTheTappedCheckin() throws Exception {
        checkinAsOther("+79001111201", "Утро", 1, "image");
        checkinAsOther("+79001111201", "Вечер", 0, "image");
        Activity tab = launchReady("+79002221201");
        feedRow(0).findViewById(R.id.user_avatar).performClick();
        until(() -> profileName(tab).equals("Пользователь 1201"), 10000);
        RecyclerView checkins = top(tab).getView().findViewById(R.id.places_recycler_view);
        until(() -> checkins.getAdapter() != null && checkins.getAdapter().getItemCount() >= 2 && checkins.findViewHolderForAdapterPosition(1) != null, 10000);
        checkins.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gallery_preview).performClick();
        Activity gallery = await(ActivityGalleryController.class);
        until(() -> page(gallery) != null && !text(page(gallery), R.id.comment).isEmpty(), 15000);
        assertEquals(2, pager(gallery).getAdapter().getItemCount());
        assertEquals(1, pager(gallery).getCurrentItem());
        assertEquals("Утро", text(page(gallery), R.id.comment));
    }

    @Test
    public void authorAvatarOpensTheSimpleViewer() throws Exception {
        checkinAsOther("+79001110301", "Двор", 0, "image");
        Activity tab = launchReady("+79002220301");
        feedRow(0).findViewById(R.id.user_avatar).performClick();
        until(() -> profileName(tab).equals("Пользователь 0301"), 10000);
        assertEquals("Пользователь 0301", profileName(tab));

        top(tab).getView().findViewById(R.id.avatar).performClick();
        Activity viewer = await(GalleryListViewActivity.class);
        ViewPager2 pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals(View.GONE, viewer.findViewById(R.id.indicator).getVisibility());
    }

    /** The page on top of the tab's current stack. */
    private static Fragment top(Activity tab) {
        java.util.List<Fragment> shown = new java.util.ArrayList<>();
        for (Fragment f : ((FragmentActivity) tab).getSupportFragmentManager().getFragments())
            if (f.isVisible()) shown.add(f);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static String profileName(Activity tab) {
        Fragment top = top(tab);
        return top instanceof ProfileUserFragment && top.getView() != null ? text(top.getView(), R.id.name) : "";
    }

    /** Opens the place of the first feed card and returns its photo list once filled. */
    private static RecyclerView placeGallery(Activity tab, int count) {
        feedRow(0).findViewById(R.id.place_name).performClick();
        until(() -> {
            RecyclerView photos = tab.findViewById(R.id.gallery_recycler_view);
            return photos != null && photos.isShown() && photos.getAdapter() != null && photos.getAdapter().getItemCount() == count
                    && photos.findViewHolderForAdapterPosition(count - 1) != null;
        }, 15000);
        RecyclerView photos = tab.findViewById(R.id.gallery_recycler_view);
        assertEquals(count, photos.getAdapter().getItemCount());
        return photos;
    }

    // a place's gallery without the new gallery opens the simple viewer; a video plays in the player
    @Test
    public void placeGalleryOpensTheViewerAtTheTappedItemAndPlaysVideo() throws Exception {
        String id = checkinAsOther("+79001110401", "Концерт", 0, "image", "video")[1];
        Activity tab = launchReady("+79002220401");
        String video = checkinInfo(id).getJSONArray("gallery").getJSONObject(1).getString("url");
        RecyclerView photos = placeGallery(tab, 2);

        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        Activity viewer = await(GalleryListViewActivity.class);
        until(() -> "2/2".equals(((TextView) viewer.findViewById(R.id.indicator)).getText().toString()), 5000);
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.indicator)).getText().toString());
        ViewPager2 pager = viewer.findViewById(R.id.pager);
        View videoPage = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView;
        videoPage.findViewById(R.id.play_button).performClick();
        Activity player = await(ActivityVideoPlayer.class);
        assertEquals(video, player.getIntent().getStringExtra("url"));
        Player exo = (Player) fieldValue(player, "player");
        assertEquals(video, exo.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(exo.getPlayWhenReady());
    }

    // with the new gallery: a place's photo opens its check-in on that very photo
    @Test
    public void placeGalleryOpensTheCheckinOnTheTappedPhoto() throws Exception {
        checkinAsOther("+79001110501", "Два фото", 0, "image", "image");
        Activity tab = launchReady("+79002220501");
        DebugOptionsManager.add("gallery_part2");
        RecyclerView photos = placeGallery(tab, 2);
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        Activity gallery = await(ActivityGalleryController.class);
        until(() -> page(gallery) != null && !text(page(gallery), R.id.counter).isEmpty(), 15000);
        assertEquals("2/2", text(page(gallery), R.id.counter));
    }

    // a check-in gone by the time it is opened
    @Test
    public void checkinRemovedMeanwhileShowsNoInformation() throws Exception {
        String[] checkin = checkinAsOther("+79001110601", "Скоро удалю", 0, "image");
        launchReady("+79002220601");
        post("/checkin", "token", checkin[0], "action", "remove", "id", checkin[1]);
        feedRow(0).findViewById(R.id.gallery_preview).performClick();
        Activity gallery = await(ActivityGalleryController.class);
        until(() -> page(gallery) != null && !text(page(gallery), R.id.error_text).isEmpty(), 15000);
        assertEquals("Нет информации о чекине", text(page(gallery), R.id.error_text));
    }

    // no connection, then a tap on the error retries
    @Test
    public void unreachableBackendShowsARetryThatLoadsOnTap() throws Exception {
        checkinAsOther("+79001110701", "Без сети", 0, "image");
        launchReady("+79002220701");
        String backend = System.getProperty("f2p.backend");
        System.setProperty("f2p.backend", "http://127.0.0.1:1");
        Activity gallery;
        try {
            feedRow(0).findViewById(R.id.gallery_preview).performClick();
            gallery = await(ActivityGalleryController.class);
            until(() -> page(gallery) != null && !text(page(gallery), R.id.error_text).isEmpty(), 15000);
        } finally {
            System.setProperty("f2p.backend", backend);
        }
        View page = page(gallery);
        assertEquals("Не удалось загрузить чекин. Нажмите, чтобы попробовать еще раз", text(page, R.id.error_text));

        touch(page.findViewById(R.id.error_view));
        until(() -> "Без сети".equals(text(page, R.id.comment)), 15000);
        assertEquals(View.GONE, page.findViewById(R.id.error_view).getVisibility());
        assertEquals("Без сети", text(page, R.id.comment));
    }

    // the menu offers a download only with the debug option, and it goes to the download manager
    @Test
    public void menuDownloadIsOfferedOnlyWithItsOptionAndEnqueuesTheOriginal() throws Exception {
        String id = checkinAsOther("+79001110801", "Скачай меня", 0, "image")[1];
        Activity gallery = openGallery("+79002220801");
        Application app = RuntimeEnvironment.getApplication();
        View page = page(gallery);

        page.findViewById(R.id.more).performClick();
        Device.settle(300);
        assertFalse(menuTitles(app).contains("Скачать на устройство"));
        shadowOf(app).getLatestPopupWindow().dismiss();

        DebugOptionsManager.add("download_media_from_gallery");
        page.findViewById(R.id.more).performClick();
        Device.settle(300);
        java.util.List<String> titles = menuTitles(app);
        int index = titles.indexOf("Скачать на устройство");
        assertTrue(titles.toString(), index >= 0);
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        Device.settle(300);
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0) != null ? shadowOf(downloads).getRequest(0) : shadowOf(downloads).getRequest(1);
        String original = checkinInfo(id).getJSONArray("gallery").getJSONObject(0).getString("download_url");
        assertEquals(original, shadowOf(request).getUri().toString());
    }

    // a like the backend refuses is rolled back
    @Test
    public void refusedLikeIsRolledBack() throws Exception {
        String[] checkin = checkinAsOther("+79001110901", "Исчезну", 0, "image");
        Activity gallery = openGallery("+79002220901");
        post("/checkin", "token", checkin[0], "action", "remove", "id", checkin[1]);
        View page = page(gallery);
        touch(page.findViewById(R.id.like));
        until(() -> Device.texts(gallery).contains("Не удалось"), 10000);
        assertTrue(Device.texts(gallery).toString(), Device.texts(gallery).contains("Не удалось"));
        assertEquals("0", text(page, R.id.like_counter));
    }

    private static ListView findList(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** The titles of the items of the menu on screen. */
    private static java.util.List<String> menuTitles(Application app) throws Exception {
        ListView items = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            titles.add(String.valueOf(item.getClass().getMethod("getTitle").invoke(item)));
        }
        return titles;
    }

    // a video that cannot be played gets one fresh player, then the page is left stopped
    @Test
    public void unplayableVideoIsTriedOnceMoreThenLeft() throws Exception {
        checkinAsOther("+79001111001", "Битое видео", 0, "video");
        Activity gallery = openGallery("+79002221001");
        Object zoom = fieldValue(holder(gallery), "galleryZoomView");
        java.util.Set<Object> players = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (int i = 0; i < 40; i++, Device.settle(100))
            if (fieldValue(zoom, "player") != null) players.add(fieldValue(zoom, "player"));
        assertTrue(String.valueOf(players.size()), !players.isEmpty() && players.size() <= 2);
        assertEquals(View.GONE, ((View) fieldValue(zoom, "zoom_surface")).getVisibility());
    }

    // turning the device builds the gallery again without the saved page left under the new one
    @Test
    public void rebuiltGalleryHoldsOnlyItsNewPage() throws Exception {
        checkinAsOther("+79001111301", "Поворот", 0, "image");
        Activity rebuilt = Device.recreate(openGallery("+79002221301"));
        assertEquals(1, ((FragmentActivity) rebuilt).getSupportFragmentManager().getFragments().size());
    }
}
