/*
 * Drives the advice and rating screens end to end against the in-process backend. Advices are
 * published by posting straight to the server. A second signed-in user then opens, votes on,
 * browses and filters them through the real views. Each step is checked both on screen and in the
 * server's stored data. Helpers from PlaceSteps and the AppTestCase base supply accounts,
 * navigation and server reads, and each test seeds its own phones and coordinates so tests share
 * no places.
 */
package com.f2p.face2place;

import static com.f2p.face2place.PlaceSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.advices.ActivityAdviceController;
import com.f2p.face2place.controllers.advices.AdvicesPlaceListFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.rating.ActivityRatingFilters;
import com.f2p.face2place.controllers.rating.RatingAdvicesFragment;
import com.f2p.face2place.controllers.rating.RatingFragment;
import com.f2p.face2place.controllers.rating.RatingPlacesFragment;
import com.f2p.face2place.managers.profile.AccountsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AdviceJobsTest extends AppTestCase {
    @After
    public void resetStatics() {
        // JUnit runs this subclass @After before the base class resets the app, so PlaceSteps'
        // static state is cleared first.
        PlaceSteps.resetStatics();
    }

    /** The place's owner publishes an advice at the backend, as the create form posts it. */
    private static void publish(String token, String place, String title, String text) throws Exception {
        // Built like the app's create form: a fixed price of 150, facestat on, and a three-byte
        // cover part.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token)
                .addFormDataPart("place_id", place).addFormDataPart("title", title).addFormDataPart("text", text)
                .addFormDataPart("price", "150").addFormDataPart("facestat", "true")
                .addFormDataPart("cover", "cover.jpg", RequestBody.create(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, MediaType.parse("image/jpg"))).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + "/create_advice").post(body).build()).execute()) {
            // Any reply other than status 1 fails the test at the publish step rather than later
            // on screen.
            assertEquals(1, new JSONObject(r.body().string()).getInt("status"));
        }
    }

    private static JSONObject advice(String id) throws Exception {
        // Reads the advice back as the signed-in account, so is_liked reflects that account's own
        // vote.
        return new JSONObject(post("/advice", "token", AccountsManager.getToken(), "advice_id", id)).getJSONObject("result");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View top(Activity tab) {
        // The cast assumes the tab activity is a MenuTabController and throws otherwise.
        return ((MenuTabController) tab).getTopFragment().getView();
    }

    /** The rating page of this type (places or advices). */
    private static View page(RatingFragment rating, Class<? extends Fragment> type) {
        // Rating pages are child fragments of RatingFragment; the first one of the requested class
        // is used, and a missing one fails with its class name.
        for (Fragment f : rating.getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName());
    }

    /** Whether the page lists every one of these texts. */
    private static boolean lists(View page, String... texts) {
        // A null from reveal counts as the text being absent; one absent text makes the result
        // false.
        for (String t : texts) if (reveal(page, t) == null) return false;
        return true;
    }

    /** Opens the advice card from the place page's advices list. */
    private static Activity openAdvice(Activity tab, String place, String title) {
        // row taps the titled row on the place page; the advice card is expected as a new activity
        // on top.
        row(open(tab, place).getView(), title);
        Activity card = Device.top();
        assertTrue(String.valueOf(card), card instanceof ActivityAdviceController);
        return card;
    }

    @Test
    public void viewAndRateAdvice() throws Exception {
        // seed's result holds the owner's token first and the place id second, as the publish
        // arguments use them.
        String[] owner = seed("+79990001801", "55.90", "Кафе Акция", "");
        publish(owner[0], owner[1], "Кофе в подарок", "Каждый пятый кофе бесплатно");
        Activity tab = launchSignedIn("+79990001802");
        Activity card = openAdvice(tab, owner[1], "Кофе в подарок");
        List<String> shown = Device.texts(card);
        // Nobody has voted yet, so the rating reads "Нет оценок"; the place name shows the card is
        // linked to its place.
        assertTrue(shown.toString(), shown.containsAll(List.of("Кофе в подарок", "Каждый пятый кофе бесплатно", "Нет оценок", "Кафе Акция")));
        card.findViewById(R.id.rating_up).performClick();
        // Gives the vote request time to finish and the card time to redraw.
        Device.settle(1000);
        // One up-vote out of one vote: 1*100/1 gives "100% из 1".
        assertEquals("100% из 1", text(card, R.id.rating));
        String id = ((ActivityAdviceController) card).advice_id;
        // The vote is checked at the server too, not only on screen.
        assertTrue(advice(id).getBoolean("is_liked"));
    }

    @Test
    public void voteTogglesAndPlaceOpens() throws Exception {
        String[] owner = seed("+79990001803", "55.901", "Бар Акция", "");
        publish(owner[0], owner[1], "Счастливый час", "С 17 до 19");
        Activity tab = launchSignedIn("+79990001804");
        Activity card = openAdvice(tab, owner[1], "Счастливый час");
        String id = ((ActivityAdviceController) card).advice_id;
        card.findViewById(R.id.rating_down).performClick();
        Device.settle(1000);
        // One down-vote out of one vote gives 0%.
        assertEquals("0% из 1", text(card, R.id.rating));
        assertFalse(advice(id).getBoolean("is_liked"));
        // Pressing the same vote again withdraws it: the label returns to no ratings and is_liked
        // becomes JSON null rather than false.
        card.findViewById(R.id.rating_down).performClick();
        Device.settle(1000);
        assertEquals("Нет оценок", text(card, R.id.rating));
        assertTrue(advice(id).isNull("is_liked"));
        card.findViewById(R.id.place_name).performClick();
        // A longer wait, because the place page loads its data before showing.
        Device.settle(2500);
        assertTrue(Device.texts(card).toString(), Device.texts(card).contains("Бар Акция"));
        boolean placePage = false;
        // The place page opens inside the card's own fragment manager, so a visible
        // PlaceInfoFragment there shows the tap reached it.
        for (Fragment f : ((ActivityAdviceController) card).getSupportFragmentManager().getFragments())
            placePage |= f instanceof PlaceInfoFragment && f.isVisible();
        assertTrue(placePage);
    }

    @Test
    public void createEditDeleteAdvice() throws Exception {
        String place = ownPlace("+79990001811", "55.91");
        Activity tab = launchSignedIn("+79990001811");
        // As owner, the place's manage screen lists the "Акции" section, which leads to the advice
        // list.
        row(manage(open(tab, place)), "Акции");
        top(tab).findViewById(R.id.create_button).performClick();
        Device.settle(1000);
        View form = top(tab);
        ((TextView) form.findViewById(R.id.name)).setText("Кофе в подарок");
        ((TextView) form.findViewById(R.id.advice_description)).setText("Каждый пятый кофе бесплатно");
        ((TextView) form.findViewById(R.id.price)).setText("150");
        form.findViewById(R.id.change_avatar).performClick();
        Device.settle(300);
        // pickPicture answers the cover picker that change_avatar opened.
        pickPicture(tab, 0xFFCC6633);
        form.findViewById(R.id.save_button).performClick();
        Device.settle(1500);
        // Saving returns to the place's advice list.
        assertTrue(((MenuTabController) tab).getTopFragment() instanceof AdvicesPlaceListFragment);
        assertTrue(Device.texts(top(tab)).toString(), Device.texts(top(tab)).containsAll(List.of("Кофе в подарок", "150")));
        // The place had no advices before, so index 0 is the one just created.
        JSONObject saved = place(place).getJSONArray("advices").getJSONObject(0);
        assertEquals("150", saved.getString("price"));
        // The cover URL must answer with a reply starting "200 ", so the uploaded file is
        // reachable.
        assertTrue(get(saved.getString("cover")).startsWith("200 "));

        // Tapping the advice row opens the same form for editing.
        row(top(tab), "Кофе в подарок");
        form = top(tab);
        ((TextView) form.findViewById(R.id.name)).setText("Два кофе по цене одного");
        form.findViewById(R.id.save_button).performClick();
        Device.settle(1500);
        assertTrue(Device.texts(top(tab)).toString(), Device.texts(top(tab)).contains("Два кофе по цене одного"));
        // Only the title changed, and the server keeps the same advice at index 0.
        assertEquals("Два кофе по цене одного", place(place).getJSONArray("advices").getJSONObject(0).getString("title"));

        row(top(tab), "Два кофе по цене одного");
        // remove_button on the edit form deletes the advice and returns to the list.
        top(tab).findViewById(R.id.remove_button).performClick();
        Device.settle(1500);
        assertTrue(((MenuTabController) tab).getTopFragment() instanceof AdvicesPlaceListFragment);
        assertFalse(Device.texts(top(tab)).contains("Два кофе по цене одного"));
        assertEquals(0, place(place).getJSONArray("advices").length());
    }

    @Test
    public void formNeedsCoverAndTitle() throws Exception {
        String place = ownPlace("+79990001812", "55.911");
        Activity tab = launchSignedIn("+79990001812");
        row(manage(open(tab, place)), "Акции");
        top(tab).findViewById(R.id.create_button).performClick();
        Device.settle(1000);
        View form = top(tab);
        ((TextView) form.findViewById(R.id.advice_description)).setText("Без названия");
        form.findViewById(R.id.save_button).performClick();
        Device.settle(300);
        // The cover is checked before the title: with neither filled in, only the cover message
        // shows.
        assertTrue(Device.texts(tab).contains("Не заполнена обложка акции"));
        form.findViewById(R.id.change_avatar).performClick();
        Device.settle(300);
        pickPicture(tab, 0xFF339966);
        form.findViewById(R.id.save_button).performClick();
        Device.settle(300);
        // Once a cover is set, the missing title is reported next, and nothing reaches the server.
        assertTrue(Device.texts(tab).contains("Не заполнено название акции"));
        assertEquals(0, place(place).getJSONArray("advices").length());
    }

    @Test
    public void browseRatingAndFilter() throws Exception {
        String[] cafe = seed("+79990001821", "55.92", "Кафе Рейтинг", "");
        publish(cafe[0], cafe[1], "Скидка 10%", "На всё меню");
        // A second owner's place with no advices, so it appears only on the places page.
        seed("+79990001822", "55.93", "Парк Рейтинг", "");
        Activity tab = launchSignedIn("+79990001823");
        // The rating screen holds two pages, places and advices, as child fragments.
        tab.findViewById(R.id.rating).performClick();
        Device.settle(2500);
        RatingFragment rating = (RatingFragment) ((MenuTabController) tab).getTopFragment();
        assertTrue(lists(page(rating, RatingPlacesFragment.class), "Кафе Рейтинг", "Парк Рейтинг"));
        assertTrue(lists(page(rating, RatingAdvicesFragment.class), "Кафе Рейтинг", "Скидка 10%"));

        rating.getView().findViewById(R.id.filter).performClick();
        Device.settle(500);
        Activity filters = Device.top();
        assertTrue(String.valueOf(filters), filters instanceof ActivityRatingFilters);
        // Chooses the "Парки" category in the filters screen.
        row(filters.getWindow().getDecorView(), "Парки");
        ((ActivityRatingFilters) filters).close(null);
        Device.settle(500);
        // Robolectric does not hand focus back to the tab activity when the filters screen closes,
        // so the focus event is sent by hand; the test relies on it to bring in the filtered list.
        tab.onWindowFocusChanged(true);
        Device.settle(1500);
        View places = page(rating, RatingPlacesFragment.class);
        assertTrue(lists(places, "Парк Рейтинг"));
        // Filtering on parks hides the cafe.
        assertFalse(lists(places, "Кафе Рейтинг"));
    }

    @Test
    public void ratingRowsOpenPlaceAndAdvice() throws Exception {
        String[] cafe = seed("+79990001824", "55.94", "Кофейня Рейтинг", "");
        publish(cafe[0], cafe[1], "Круассан даром", "К любому кофе");
        Activity tab = launchSignedIn("+79990001825");
        tab.findViewById(R.id.rating).performClick();
        Device.settle(2500);
        RatingFragment rating = (RatingFragment) ((MenuTabController) tab).getTopFragment();
        // Advice rows open the card as a separate activity.
        row(page(rating, RatingAdvicesFragment.class), "Круассан даром");
        Activity card = Device.top();
        assertTrue(String.valueOf(card), card instanceof ActivityAdviceController);
        assertTrue(Device.texts(card).contains("К любому кофе"));
        // Closing the card returns to the rating screen, whose places page is still in place.
        card.findViewById(R.id.close).performClick();
        Device.settle(1000);
        row(page(rating, RatingPlacesFragment.class), "Кофейня Рейтинг");
        Device.settle(1500);
        // Place rows open the place inside the tab stack rather than as a new activity.
        assertTrue(((MenuTabController) tab).getTopFragment() instanceof PlaceInfoFragment);
        assertTrue(Device.texts(tab).contains("Кофейня Рейтинг"));
    }
}
