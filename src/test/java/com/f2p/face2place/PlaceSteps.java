/*
 * Shared steps for the place tests. Backend setup goes through AppTestCase's register and post
 * calls. Screen driving searches the view tree of MenuTabController's top fragment or of the
 * newest dialog, and each tap is followed by Device.settle so the app's asynchronous work finishes
 * before the next lookup. Steps that look something up assert on a missing result, so a failing
 * step names the label it wanted and the texts that were shown.
 */
package com.f2p.face2place;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.managers.PlaceInfoManager;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.rating.RatingFiltersManager;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The steps the place and advice job tests share: seeding places at the backend, opening and driving their screens. */
final class PlaceSteps {
    private PlaceSteps() {
    }

    /**
     * Every seeded point shares this longitude; tests tell their places apart by distinct
     * latitudes.
     */
    static final String LON = "37.61";

    /** Puts back the app's statics these jobs set that the base reset leaves (debug options, rating filters). */
    static void resetStatics() {
        // RatingFiltersManager's category and status collections are static and would keep filters
        // from one test into the next.
        DebugOptionsManager.removeAll();
        RatingFiltersManager.categories.clear();
        RatingFiltersManager.status.clear();
    }

    /** A user checks in at a point (everyone may see it) and names the place there; returns {token, place id}. */
    static String[] seed(String phone, String lat, String name, String note) throws Exception {
        String token = AppTestCase.register(phone);
        // The check-in comes first so the naming request below finds a visit at the same point.
        AppTestCase.post("/checkin", "token", token, "action", "create", "latitude", lat, "longitude", LON, "note", note, "privacy_mode", "4");
        // Names the place at "lat,lon", for example "55.75,37.61", and reads the new place's id
        // from the response.
        JSONObject r = new JSONObject(AppTestCase.post("/marker_search", "token", token, "location", lat + "," + LON, "name", name));
        return new String[]{token, r.getJSONObject("place").getString("id")};
    }

    /** The user checks in at a point and names the place; being its first visitor, the user manages it. Returns its id. */
    static String ownPlace(String phone, String lat) throws Exception {
        // Every owned place starts with this fixed name; coverIsRequiredAndResetSavesAtOnce
        // asserts it survives a refused save.
        return seed(phone, lat, "Кафе Старое", "")[1];
    }

    /** Opens the place page the way every list does and waits for it to render. */
    static PlaceInfoFragment open(Activity tab, String placeId) {
        // Goes through PlaceInfoManager rather than building the fragment, then settles long
        // enough for the page's loads to finish before the top fragment is cast.
        PlaceInfoManager.open((MenuTabController) tab, placeId);
        Device.settle(2500);
        return (PlaceInfoFragment) ((MenuTabController) tab).getTopFragment();
    }

    static JSONObject place(String placeId) throws Exception {
        // Asks with the token of the account signed in to the app, so the place is read back as
        // that account sees it.
        return new JSONObject(AppTestCase.post("/get_place", "token", AccountsManager.getToken(), "place_id", placeId)).getJSONObject("place");
    }

    static String get(String url) throws Exception {
        // Try-with-resources closes the response. The result is the status code, a space and the
        // body, for example "200 " plus the page, which tests check by prefix.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return r.code() + " " + r.body().string();
        }
    }

    static View find(View v, String text) {
        // Depth-first, the first match wins; the text must be equal and the view shown, so hidden
        // duplicates are skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static View dialog() {
        // Works only on the most recently shown dialog and fails at once when none was shown.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d.getWindow().getDecorView();
    }

    /** Taps the shown entry with this label in the newest dialog (action sheets, pickers). */
    static void choose(String label) {
        View v = find(dialog(), label);
        // On failure, the message lists the texts the dialog did show.
        assertNotNull(label + " not in " + Device.texts(dialog()), v);
        v.performClick();
        // The settle lets the chosen action and its network call finish before the caller checks
        // results.
        Device.settle(1500);
    }

    static void actions(PlaceInfoFragment pif) {
        pif.getView().findViewById(R.id.open_actions).performClick();
        Device.settle(300);
    }

    /** Opens the owner panel from the place's action sheet. */
    static View manage(PlaceInfoFragment pif) {
        actions(pif);
        choose("Управление");
        return ((MenuTabController) pif.getActivity()).getTopFragment().getView();
    }

    /** The shown view with this text, scrolling the lists under root through their rows as a user would. */
    static View reveal(View root, String text) {
        // Tries once without scrolling and returns at once if found. Otherwise it scrolls each
        // shown list one row at a time until the text appears, and returns null if it never does.
        View v = find(root, text);
        List<RecyclerView> lists = new ArrayList<>();
        lists(root, lists);
        for (RecyclerView list : lists)
            for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                Device.settle(60);
                v = find(root, text);
            }
        return v;
    }

    private static void lists(View v, List<RecyclerView> out) {
        // Only shown lists with an adapter are collected; the search also descends into their
        // children, so nested lists are scrolled too.
        if (v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getAdapter() != null) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps the list row that shows this text. */
    static void row(View root, String text) {
        View v = reveal(root, text);
        assertNotNull(text + " not in " + Device.texts(root), v);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
        Device.settle(1500);
    }

    /** The user picks this picture in the system photo picker; the uCrop stand-in crops it and hands it back. */
    static void pickPicture(Activity tab, int color) throws Exception {
        // Writes an 80×60 JPEG of one solid color into the cache, giving the picker a real file to
        // return.
        java.io.File file = new java.io.File(tab.getCacheDir(), "pick.jpg");
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(80, 60, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        choose("Галерея");
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(tab).getNextStartedActivityForResult();
        assertNotNull(picker);
        // Answers the gallery request with the file's URI as the picked picture.
        shadowOf(tab).receiveResult(picker.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        Device.settle(500);
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = shadowOf(tab).getNextStartedActivityForResult();
        assertNotNull(crop);
        // The crop request is run as a real UCropActivity built from the app's intent, given up to
        // 50 settles of 100 ms to finish, and its result code and intent are handed back to the
        // tab.
        Activity cropper = org.robolectric.Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, crop.intent).setup().get();
        for (int i = 0; i < 50 && !cropper.isFinishing(); i++) Device.settle(100);
        shadowOf(tab).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Device.settle(500);
    }

    static <T extends DialogFragment> T sheet(Activity tab, String tag) {
        // The cast is unchecked; asking for the wrong fragment type fails with a
        // ClassCastException at the caller's assignment.
        @SuppressWarnings("unchecked") T f = (T) ((MenuTabController) tab).getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }
}
