package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.camera.core.ImageProxy;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.classes.camera_view.CameraView;
import com.f2p.face2place.controllers.FavoriteFragment;
import com.f2p.face2place.controllers.ActivitySearchLocation;
import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.events.ActivityEventQR;
import com.f2p.face2place.controllers.events.selectors.ActivityEventCategory;
import com.f2p.face2place.controllers.events.EventCreateFragment;
import com.f2p.face2place.controllers.events.EventInfoFragment;
import com.f2p.face2place.controllers.events.EventInvitesFragment;
import com.f2p.face2place.controllers.events.EventLocationFragment;
import com.f2p.face2place.controllers.events.EventManagerFragment;
import com.f2p.face2place.controllers.events.EventManagmentFragment;
import com.f2p.face2place.controllers.other.ActivityInput;
import com.f2p.face2place.controllers.other.EditTextFragment;
import com.f2p.face2place.controllers.other.ItemSelectorFragment;
import com.f2p.face2place.controllers.webviews.ActivityWebViewEventShowTicket;
import com.f2p.face2place.controllers.webviews.ActivityWebViewEventTickets;
import com.f2p.face2place.controllers.webviews.WebViewUniversalFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.event.EventInfoManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.ManualsManager;
import com.suke.widget.SwitchButton;
import com.yalantis.ucrop.UCropActivity;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.mapview.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The event jobs, reached as a user reaches them, against the backend stand-in; then the rules they rest on. */
public class EventJobsTest extends AppTestCase {

    @Test
    public void openAnEvent() throws Exception {
        String owner = register("+79001900101");
        seed(owner, "Джаз на крыше", "type", "open");
        MenuTabController tab = launch("+79001900102");
        eventsTab(tab);
        row(tab, "Джаз на крыше").performClick();
        EventInfoFragment page = shownPage(tab);
        List<String> texts = Device.texts(tab);
        JSONObject shown = event(owner, page.event_id);
        for (String text : new String[]{"Джаз на крыше", "Описание Джаз на крыше", "Открытое событие", shown.getString("date"), shown.getString("time_range")})
            assertTrue(text + " in " + texts, texts.contains(text));
        assertTrue(shown(page, R.id.ticket_free_layout));
        assertFalse(shown(page, R.id.ticket_buy_layout) || shown(page, R.id.ticket_show_layout));
    }

    @Test
    public void joinAFreeEventThenDecline() throws Exception {
        String owner = register("+79001900201");
        String id = seed(owner, "Субботник", "type", "open");
        MenuTabController tab = launch("+79001900202");
        EventInfoFragment page = open(tab, id);
        page.getView().findViewById(R.id.ticket_free).performClick();
        assertTrue(until(() -> shown(page, R.id.ticket_show_layout)));
        assertEquals(1, event(owner, id).getJSONObject("guests").getInt("now"));

        page.getView().findViewById(R.id.action_button).performClick();
        tapDialog("Отказаться от участия");
        assertTrue(until(() -> shown(page, R.id.ticket_free_layout)));
        assertEquals(0, event(owner, id).getJSONObject("guests").getInt("now"));
    }

    @Test
    public void buyATicketOnItsPageAndShowOne() throws Exception {
        String owner = register("+79001900301");
        String paid = seed(owner, "Концерт", "type", "open", "price", "500", "payment_scheme", "now", "commission_from", "owner");
        String free = seed(owner, "Лекция", "type", "open");
        String me = register("+79001900302");
        post("/event", "token", me, "action", "join", "id", free);
        MenuTabController tab = launch("+79001900302");

        EventInfoFragment page = open(tab, paid);
        assertTrue(Device.texts(tab).contains("500₽"));
        page.getView().findViewById(R.id.ticket_buy).performClick();
        Device.settle(1000);
        Activity buy = Device.top();
        assertTrue(String.valueOf(buy), buy instanceof ActivityWebViewEventTickets);
        WebView web = buy.findViewById(R.id.webView);
        assertEquals(event(me, paid).getJSONObject("ticket").getString("url"), shadowOf(web).getLastLoadedUrl());
        // the page's buy link, unpaid: no ticket, the screen stays and the event still offers to buy
        Matcher buyLink = Pattern.compile("href='([^']+/buy[^']*)'>Купить").matcher(browse(shadowOf(web).getLastLoadedUrl())[1]);
        assertTrue(buyLink.find());
        String[] unpaid = browse(buyLink.group(1));
        assertTrue(unpaid[1], unpaid[1].contains("Оплата не прошла"));
        shadowOf(web).getWebViewClient().onPageFinished(web, unpaid[0]);
        assertFalse(buy.isFinishing());
        assertEquals(1, event(me, paid).getJSONObject("ticket").getInt("event_type"));
        assertTrue(shown(page, R.id.ticket_buy_layout));
        // the payment service reports the order paid: the link issues the ticket and goes on to the success page
        post("/admin/paid", "user_id", new JSONObject(post("/profile", "token", me, "type", "full")).getJSONObject("user").getString("id"), "id", paid);
        shadowOf(web).getWebViewClient().onPageFinished(web, browse(buyLink.group(1))[0]);
        assertTrue(buy.isFinishing());
        EventInfoFragment bought = page;
        assertTrue(until(() -> shown(bought, R.id.ticket_show_layout)));

        page = open(tab, free);
        page.getView().findViewById(R.id.ticket_show).performClick();
        Device.settle(1000);
        Activity show = Device.top();
        assertTrue(String.valueOf(show), show instanceof ActivityWebViewEventShowTicket);
        web = show.findViewById(R.id.webView);
        assertEquals(event(me, free).getJSONObject("ticket").getString("url"), shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("listener");
        Method receive = bridge.getClass().getMethod("receiveMessage", String.class);
        receive.setAccessible(true);
        receive.invoke(bridge, "resize");
        Device.settle(200);
        assertFalse(show.isFinishing());
        receive.invoke(bridge, "window_close");
        Device.settle(200);
        assertTrue(show.isFinishing());
    }

    @Test
    public void favoriteAnEventAndTheLikedTab() throws Exception {
        String owner = register("+79001900401");
        String id = seed(owner, "Ярмарка", "type", "open");
        MenuTabController tab = launch("+79001900402");
        EventInfoFragment page = open(tab, id);
        CheckBox favorite = page.getView().findViewById(R.id.favorite);
        assertFalse(favorite.isChecked());
        favorite.performClick();
        String me = register("+79001900402");
        assertTrue(until(() -> event(me, id).getBoolean("favorite")));
        Device.settle(1500);
        assertTrue(favorite.isChecked());

        tab.bottomNavigationView.setSelectedItemId(R.id.action_liked);
        assertTrue(until(() -> tab.getTopFragment() instanceof FavoriteFragment && find(tab.getTopFragment().getView(), "Ярмарка") != null));
        View row = find(tab.getTopFragment().getView(), "Ярмарка");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        CheckBox like = row.findViewById(R.id.favorite);
        assertTrue(like.isChecked());
        like.performClick();
        assertTrue(Device.texts(tab).toString(), until(() -> find(tab.getTopFragment().getView(), "Ярмарка") == null));
        assertFalse(event(me, id).getBoolean("favorite"));
    }

    @Test
    public void reportAnEvent() throws Exception {
        String owner = register("+79001900501");
        String id = seed(owner, "Шумная вечеринка", "type", "open");
        MenuTabController tab = launch("+79001900502");
        EventInfoFragment page = open(tab, id);
        page.getView().findViewById(R.id.action_button).performClick();
        tapDialog("Сообщить о нарушении");
        Device.settle(500);
        ActivityInput input = (ActivityInput) tab.getSupportFragmentManager().findFragmentByTag("input");
        input.done.performClick();
        Device.settle(300);
        assertTrue("empty text keeps the sheet", input.isAdded());
        input.input.setText("Мошенники");
        input.done.performClick();
        assertTrue(Device.texts(tab).toString(), until(() -> Device.texts(tab).stream().anyMatch(t -> t.matches("Спасибо! Жалоба №\\d+ принята"))));
    }

    @Test
    @Config(shadows = PlaceJobsTest.DeviceGeocoder.class)
    public void createAnEvent() throws Exception {
        MenuTabController tab = launch("+79001900601");
        eventsTab(tab);
        assertEquals("OpenCreateEvent", tab.active_center_indicator);
        tab.center_indicator.performClick();
        Device.settle(1000);
        EventCreateFragment form = (EventCreateFragment) tab.getTopFragment();
        View v = form.getView();

        v.findViewById(R.id.avatar).performClick();
        tapDialog("Галерея");
        pickPicture(tab);

        ((EditText) v.findViewById(R.id.name)).setText("Открытие сезона");

        v.findViewById(R.id.category).performClick();
        until(() -> Device.top() instanceof ActivityEventCategory && find(Device.top().getWindow().getDecorView(), "Встречи") != null);
        Activity categories = Device.top();
        row(categories, "Встречи").findViewById(R.id.layout).performClick();
        categories.findViewById(R.id.close).performClick();
        Device.settle(500);

        v.findViewById(R.id.event_type).performClick();
        select(form, "event_type", "Открытое");

        v.findViewById(R.id.date).performClick();
        Device.settle(1000);
        Activity dates = Device.top();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        String from = String.format(Locale.US, "%tF", day);
        dates.findViewById(R.id.click_selector).performClick();
        DatePicker picker = dates.findViewById(R.id.date_picker);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dates.findViewById(R.id.segment_2_button).performClick();
        day.add(Calendar.DATE, 1);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        String to = String.format(Locale.US, "%tF", day);
        dates.findViewById(R.id.apply).performClick();
        Device.settle(500);

        ((EditText) v.findViewById(R.id.people_count)).setText("30");

        TextView description = v.findViewById(R.id.description);
        description.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        description.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Device.settle(500);
        EditTextFragment editor = (EditTextFragment) tab.getSupportFragmentManager().findFragmentByTag("edit_text");
        editor.input.setText("Пикник и музыка");
        editor.close.performClick();
        Device.settle(300);

        v.findViewById(R.id.format).performClick();
        select(form, "event_format", "Живое событие");

        v.findViewById(R.id.location_layout).performClick();
        Device.settle(1000);
        EventLocationFragment place = (EventLocationFragment) tab.getTopFragment();
        MapView map = place.getView().findViewById(R.id.mapview);
        // the address search looks the name up off the main thread and moves the map to it
        place.getView().findViewById(R.id.selected_location).performClick();
        Device.settle(500);
        ActivitySearchLocation search = (ActivitySearchLocation) tab.getSupportFragmentManager().findFragmentByTag("search_location");
        ((SearchView) search.getDialog().findViewById(R.id.suggest_query)).setQuery("Тверская 7", false);
        search.getDialog().findViewById(R.id.select).performClick();
        assertTrue(until(() -> !search.isAdded()));
        assertNotSame(Looper.getMainLooper().getThread(), PlaceJobsTest.DeviceGeocoder.thread);
        assertEquals(55.7577, map.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude(), 1e-4);
        map.getMapWindow().getMap().move(new CameraPosition(new Point(55.7539, 37.6208), 17, 0, 0));
        Device.settle(500);
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).contains("Красная площадь"));
        place.getView().findViewById(R.id.succes_layout).performClick();
        ((EditText) place.getView().findViewById(R.id.address_description)).setText("У фонтана");
        place.getView().findViewById(R.id.succes_layout).performClick();
        Device.settle(1000);
        assertEquals("CreateEvent", tab.active_center_indicator);

        tab.center_indicator.performClick();
        assertTrue(until(() -> tab.last_item_id == R.id.action_main));
        JSONObject made = feed(register("+79001900601"), "Открытие сезона");
        assertEquals("Встречи", made.getString("category"));
        assertEquals("open", made.getString("type"));
        assertEquals("live", made.getString("format"));
        assertTrue(made.getString("start_date"), made.getString("start_date").startsWith(from));
        assertTrue(made.getString("end_date"), made.getString("end_date").startsWith(to));
        assertEquals("Пикник и музыка", made.getString("description"));
        assertEquals("У фонтана", made.getJSONObject("location").getString("location_description"));
        assertEquals(55.7539, made.getJSONObject("location").getDouble("latitude"), 1e-4);
        assertEquals(30, made.getJSONObject("guests").getInt("total"));
        assertTrue(made.getString("cover"), made.getString("cover").contains("/files/"));
    }

    @Test
    public void editSeeStatsAndDeleteMyEvent() throws Exception {
        String owner = register("+79001900701");
        String id = seed(owner, "Старое название", "type", "open");
        MenuTabController tab = launch("+79001900701");
        EventManagerFragment manager = manage(open(tab, id));

        manager.getView().findViewById(R.id.stat_layout).performClick();
        Device.settle(1000);
        WebViewUniversalFragment stats = (WebViewUniversalFragment) tab.getTopFragment();
        assertEquals(event(owner, id).getString("metrics"), stats.link);
        tab.onBackPressed();
        Device.settle(800);

        manager.getView().findViewById(R.id.edit_layout).performClick();
        Device.settle(500);
        EventCreateFragment form = (EventCreateFragment) tab.getTopFragment();
        assertTrue("cover loaded", until(() -> ((ImageView) form.getView().findViewById(R.id.avatar)).getDrawable() != null));
        assertEquals("Старое название", ((EditText) form.getView().findViewById(R.id.name)).getText().toString());
        ((EditText) form.getView().findViewById(R.id.name)).setText("Новое название");
        assertEquals("CreateEvent", tab.active_center_indicator);
        tab.center_indicator.performClick();
        assertTrue(until(() -> tab.getTopFragment() instanceof EventManagerFragment));
        assertEquals(Device.texts(tab).toString(), "Новое название", event(owner, id).getString("title"));

        manager.getView().findViewById(R.id.delete_layout).performClick();
        tapDialog("Удалить");
        assertTrue(until(() -> tab.last_item_id == R.id.action_main));
        assertEquals(0, new JSONObject(post("/event", "token", owner, "action", "get", "id", id)).getInt("status"));
    }

    @Test
    public void addAnUsherAndAllowAJoinRequest() throws Exception {
        String owner = register("+79001900801");
        String usher = register("+79001900802");
        post("/profile_update", "token", usher, "name", "Иван Контролёр");
        String guest = register("+79001900803");
        post("/profile_update", "token", guest, "name", "Пётр Гость");
        String id = seed(owner, "Закрытый ужин", "type", "close");
        assertEquals(2, new JSONObject(post("/event", "token", guest, "action", "join", "id", id)).getInt("status"));
        MenuTabController tab = launch("+79001900801");
        EventInfoFragment page = open(tab, id);
        EventManagerFragment manager = manage(page);

        manager.getView().findViewById(R.id.tickets_layout).performClick();
        Device.settle(800);
        EventManagmentFragment staff = (EventManagmentFragment) tab.getTopFragment();
        assertTrue(Device.texts(tab).contains("Нет добавленных пользователей."));
        staff.search_field.setText("Иван Контролёр");
        until(() -> find(tab.getWindow().getDecorView(), "Иван Контролёр") != null);
        row(tab, "Иван Контролёр").performClick();
        assertTrue(until(() -> event(owner, id).getJSONArray("ushers").length() == 1 && !page.isInEditing));
        assertEquals("Иван Контролёр", event(owner, id).getJSONArray("ushers").getJSONObject(0).getString("name"));
        assertEquals(1, page.saved_event_moderation_tickets.size());
        tab.onBackPressed();
        Device.settle(800);

        manager.getView().findViewById(R.id.accept_users_layout).performClick();
        Device.settle(800);
        assertTrue(tab.getTopFragment() instanceof EventInvitesFragment);
        assertEquals(3, event(guest, id).getJSONObject("ticket").getInt("event_type"));
        row(tab, "Пётр Гость").performClick();
        assertTrue(until(() -> event(owner, id).getJSONArray("requests_list").getJSONObject(0).getInt("status") == 2));
        assertEquals(2, event(guest, id).getJSONObject("ticket").getInt("event_type"));
    }

    @Test
    public void scanATicketAtTheDoor() throws Exception {
        String owner = register("+79001900901");
        String guest = register("+79001900902");
        post("/profile_update", "token", guest, "name", "Анна Зритель");
        String id = seed(owner, "Спектакль", "type", "open");
        post("/event", "token", guest, "action", "join", "id", id);
        String code = ticketCode(guest, id);
        MenuTabController tab = launch("+79001900901");
        EventManagerFragment manager = manage(open(tab, id));
        backCamera();

        manager.getView().findViewById(R.id.check_tickets_layout).performClick();
        Device.settle(1500);
        ActivityEventQR door = (ActivityEventQR) Device.top();
        boolean[] closed = scan(door, code);
        assertTrue(until(() -> !alertText().isEmpty()));
        assertTrue(closed[0]);
        assertEquals("Анна Зритель", ((TextView) door.findViewById(R.id.name)).getText().toString());
        assertEquals("1 / 1", ((TextView) door.findViewById(R.id.guests)).getText().toString());
        assertEquals("Анна Зритель: Билет действителен: «Спектакль»", alertText());
    }

    // ---- the rules and branches the jobs rest on

    @Test
    public void joinSendsARequestToAClosedEventAndFailsOnARemovedOne() throws Exception {
        String owner = register("+79001901001");
        String closed = seed(owner, "Клуб по приглашениям", "type", "close");
        String open = seed(owner, "Отменят", "type", "open");
        MenuTabController tab = launch("+79001901002");
        EventInfoFragment page = open(tab, closed);
        assertTrue(shown(page, R.id.ticket_send_layout) && shown(page, R.id.ticket_send_free_layout));
        page.getView().findViewById(R.id.ticket_send).performClick();
        assertTrue(until(() -> shown(page, R.id.ticket_wait_layout)));
        assertTrue(Device.texts(tab).contains("Заявка на рассмотрении"));

        EventInfoFragment gone = open(tab, open);
        post("/event", "token", owner, "action", "remove", "id", open);
        gone.getView().findViewById(R.id.ticket_free).performClick();
        assertTrue(Device.texts(tab).toString(), until(() -> Device.texts(tab).contains("Не удалось")));
        assertTrue(shown(gone, R.id.ticket_free_layout));
    }

    @Test
    public void createFormStopsAtAMissingCoverAndOnlineEventsGetAMeetingLink() throws Exception {
        MenuTabController tab = launch("+79001901101");
        eventsTab(tab);
        tab.center_indicator.performClick();
        Device.settle(1000);
        EventCreateFragment form = (EventCreateFragment) tab.getTopFragment();
        tab.center_indicator.performClick();
        Device.settle(1500);
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).contains("Не заполнена обложка"));
        assertSame(form, tab.getTopFragment());
        assertEquals(0, mine(register("+79001901101")).size());

        form.getView().findViewById(R.id.format).performClick();
        select(form, "event_format", "Онлайн событие");
        assertTrue(form.online_layout.isShown());
        assertFalse(form.location_layout.isShown());
        SwitchButton meet = form.getView().findViewById(R.id.f2p_meet);
        meet.performClick();
        assertFalse(meet.isEnabled());
        assertTrue(until(meet::isEnabled));
        assertTrue(meet.isChecked());
        String url = ((EditText) form.getView().findViewById(R.id.online_url)).getText().toString();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/meet/"));
    }

    @Test
    public void repeatIsOfferedWithItsDebugOptionAndMakesANewEvent() throws Exception {
        String owner = register("+79001901201");
        String id = seed(owner, "Еженедельный забег", "type", "open");
        MenuTabController tab = launch("+79001901201");
        EventInfoFragment page = open(tab, id);
        EventManagerFragment manager = manage(page);
        assertFalse(manager.getView().findViewById(R.id.repeat_layout).isShown());
        tab.onBackPressed();
        Device.settle(800);

        DebugOptionsManager.add("event_repeat");
        manager = manage(page);
        manager.getView().findViewById(R.id.repeat_layout).performClick();
        Device.settle(500);
        EventCreateFragment form = (EventCreateFragment) tab.getTopFragment();
        assertTrue("cover loaded", until(() -> ((ImageView) form.getView().findViewById(R.id.avatar)).getDrawable() != null));
        assertTrue(Device.texts(tab).contains("Повторить событие"));
        assertEquals("Еженедельный забег", ((EditText) form.getView().findViewById(R.id.name)).getText().toString());
        tab.center_indicator.performClick();
        assertTrue(until(() -> tab.getTopFragment() instanceof EventManagerFragment));
        DebugOptionsManager.remove("event_repeat");
        List<String> mine = mine(owner);
        assertEquals(2, mine.size());
        JSONObject copy = event(owner, mine.get(mine.get(0).equals(id) ? 1 : 0));
        assertEquals("Еженедельный забег", copy.getString("title"));
        assertEquals(event(owner, id).getString("start_date"), copy.getString("start_date"));
    }

    @Test
    public void managementShowsOnlyWhatTheRightsAllow() throws Exception {
        String owner = register("+79001901301");
        String usher = register("+79001901302");
        String id = seed(owner, "Фестиваль", "type", "open");
        String usherId = new JSONObject(post("/profile", "token", usher, "type", "full")).getJSONObject("user").getString("id");
        post("/event", "token", owner, "action", "edit", "id", id, "ushers", usherId);
        MenuTabController tab = launch("+79001901302");
        EventManagerFragment manager = manage(open(tab, id));
        View v = manager.getView();
        assertTrue(v.findViewById(R.id.check_tickets_layout).isShown());
        for (int hidden : new int[]{R.id.edit_layout, R.id.stat_layout, R.id.administrations_layout, R.id.tickets_layout, R.id.invite_layout, R.id.accept_users_layout, R.id.delete_layout})
            assertFalse(v.findViewById(hidden).isShown());
        tab.onBackPressed();
        Device.settle(800);

        EventInfoFragment guestView = open(tab, seed(register("+79001901303"), "Чужое событие", "type", "open"));
        assertEquals(View.INVISIBLE, guestView.getView().findViewById(R.id.manager_button).getVisibility());
    }

    @Test
    public void scannerSkipsFramesWithoutACodeAndReportsATicketSeenBefore() throws Exception {
        String owner = register("+79001901401");
        String guest = register("+79001901402");
        String id = seed(owner, "Матч", "type", "open");
        post("/event", "token", guest, "action", "join", "id", id);
        String code = ticketCode(guest, id);
        MenuTabController tab = launch("+79001901401");
        EventManagerFragment manager = manage(open(tab, id));
        backCamera();
        manager.getView().findViewById(R.id.check_tickets_layout).performClick();
        Device.settle(1500);
        ActivityEventQR door = (ActivityEventQR) Device.top();

        boolean[] closed = scan(door, null);
        assertTrue(until(() -> closed[0]));
        Device.settle(500);
        assertFalse(door.findViewById(R.id.guests_layout).isShown());
        assertEquals("", alertText());

        scan(door, code);
        assertTrue(until(() -> alertText().endsWith("«Матч»")));
        scan(door, code);
        assertTrue(until(() -> alertText().endsWith("Билет уже был проверен")));
        assertEquals("1 / 1", ((TextView) door.findViewById(R.id.guests)).getText().toString());
    }

    /** The new text editor writes nested spans as nested tags and escapes the text between them. */
    @Test
    public void newTextEditorNestsTagsAndEscapesText() throws Exception {
        MenuTabController tab = launch("+79001901601");
        DebugOptionsManager.add("new_text_editor");
        eventsTab(tab);
        tab.center_indicator.performClick();
        Device.settle(1000);
        EventCreateFragment form = (EventCreateFragment) tab.getTopFragment();
        TextView description = form.getView().findViewById(R.id.description);
        description.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        description.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        Device.settle(500);
        EditTextFragment editor = (EditTextFragment) tab.getSupportFragmentManager().findFragmentByTag("edit_text");
        RecyclerView styles = editor.getDialog().findViewById(R.id.typesRecyclerView);
        editor.input.setText("hello <&");
        editor.input.setSelection(0, 5);
        styles.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.type).performClick();
        editor.input.setSelection(2, 3);
        styles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.type).performClick();
        editor.close.performClick();
        Device.settle(300);
        DebugOptionsManager.remove("new_text_editor");
        assertEquals("<u>he<b>l</b>lo</u> &lt;&amp;", form.editor_result);
        assertEquals("hello <&", description.getText().toString());
    }

    /** A returning user past the location onboarding and the tutorial, location allowed, on the main screen. */
    private static MenuTabController launch(String phone) throws Exception {
        AppConfigManager.getInstance().set().getSettings().getOther().setManuals("{\"location_always\":0,\"main_screen\":6}");
        ManualsManager.load();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return (MenuTabController) launchSignedIn(phone);
    }

    /** The user's event with this title, as its page gets it. */
    private static JSONObject feed(String token, String title) throws Exception {
        JSONArray l = new JSONObject(post("/get_info", "token", token, "type", "events", "limit", "50")).getJSONArray("events");
        for (int i = 0; i < l.length(); i++)
            if (title.equals(l.getJSONObject(i).getString("title"))) return event(token, l.getJSONObject(i).getString("id"));
        throw new AssertionError("no event " + title + " in " + l);
    }

    /** The ids of the events the user of the token organises. */
    private static List<String> mine(String token) throws Exception {
        String me = new JSONObject(post("/profile", "token", token, "type", "full")).getJSONObject("user").getString("id");
        JSONArray l = new JSONObject(post("/get_info", "token", token, "type", "events", "limit", "50")).getJSONArray("events");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.length(); i++)
            if (me.equals(l.getJSONObject(i).getJSONObject("owner").getString("id"))) out.add(l.getJSONObject(i).getString("id"));
        return out;
    }

    /** In the form's item selector sheet: taps the item, then closes the sheet. */
    private static void select(EventCreateFragment form, String tag, String item) {
        Device.settle(500);
        ItemSelectorFragment sheet = (ItemSelectorFragment) form.getChildFragmentManager().findFragmentByTag(tag);
        View row = find(sheet.getDialog().getWindow().getDecorView(), item);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        sheet.dismiss();
        Device.settle(500);
    }

    /**
     * The system photo picker and the crop screen answer as on a device: a picture file goes back to the
     * activity-result callback, and the crop screen's result to the crop callback.
     */
    private static void pickPicture(MenuTabController tab) throws Exception {
        File file = new File(tab.getCacheDir(), "picked.jpg");
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity.IntentForResult pick = shadowOf(tab).getNextStartedActivityForResult();
        shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadowOf(tab).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup();
        for (int i = 0; i < 40 && !cropper.get().isFinishing(); i++) Device.settle(100);
        shadowOf(tab).receiveResult(crop.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        cropper.pause().stop().destroy();
        Device.settle(500);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the app run until the check holds (at most 10 s of real time); returns whether it did. */
    private static boolean until(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !check.ok(); Device.settle(100))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    /** Opens the event's management screen from its page. */
    private static EventManagerFragment manage(EventInfoFragment page) {
        View button = page.getView().findViewById(R.id.manager_button);
        assertTrue(button.isShown());
        button.performClick();
        Device.settle(800);
        return (EventManagerFragment) ((MenuTabController) page.navigation_controller).getTopFragment();
    }

    /** The device has a back camera, with the app allowed to use it. */
    private static void backCamera() {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The code on the guest's ticket page (the page the app shows for "show ticket"). */
    private static String ticketCode(String token, String id) throws Exception {
        String url = event(token, id).getJSONObject("ticket").getString("url");
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            Matcher m = Pattern.compile("<h1[^>]*>([^<]+)</h1>").matcher(r.body().string());
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /** A page as the web view gets it, redirects followed: {its final address, its HTML}. */
    private static String[] browse(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return new String[]{r.request().url().toString(), r.body().string()};
        }
    }

    /** The title and message of the newest alert. */
    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /**
     * Hands the scanner a camera frame holding the text as a QR code, the way the camera view's analyzer
     * does (its listener gets the frame on the main thread); returns whether the frame was released.
     */
    private static boolean[] scan(ActivityEventQR door, String text) throws Exception {
        boolean[] closed = {false};
        ImageProxy frame = Device.qrFrame(text, closed);
        AppTestCase.<CameraView.CameraViewListener>fieldValue(door.findViewById(R.id.cameraManager), "listener").onScan(frame);
        return closed;
    }

    /** Opens the event's page as the app's lists do. */
    private static EventInfoFragment open(MenuTabController tab, String id) throws Exception {
        EventInfoManager.open(tab, id);
        return shownPage(tab);
    }

    /** The event page on top, once it shows its event. */
    private static EventInfoFragment shownPage(MenuTabController tab) throws Exception {
        assertTrue(until(() -> tab.getTopFragment() instanceof EventInfoFragment && ((EventInfoFragment) tab.getTopFragment()).event != null));
        Device.settle(500);
        return (EventInfoFragment) tab.getTopFragment();
    }

    /** The event as the user of the token gets it from the backend. */
    private static JSONObject event(String token, String id) throws Exception {
        return new JSONObject(post("/event", "token", token, "action", "get", "id", id)).getJSONObject("result");
    }

    private static boolean shown(EventInfoFragment page, int id) {
        return page.getView().findViewById(id).isShown();
    }

    /** Taps the button with this text in the newest dialog. */
    private static void tapDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View b = find(d.getWindow().getDecorView(), text);
        assertTrue("no " + text, b != null);
        b.performClick();
        Device.settle(300);
    }

    /** Taps the main screen's "События" tab and waits for the feed. */
    private static void eventsTab(MenuTabController tab) throws Exception {
        assertTrue(until(() -> find(tab.getWindow().getDecorView(), "События") != null));
        find(tab.getWindow().getDecorView(), "События").performClick();
        assertTrue(until(() -> "OpenCreateEvent".equals(tab.active_center_indicator)));
        Device.settle(2000);
    }

    /** The list row (a RecyclerView child) showing the text. */
    private static View row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        List<RecyclerView> lists = new ArrayList<>();
        lists(a.getWindow().getDecorView(), lists);
        for (RecyclerView list : lists)
            for (int i = 0; v == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                Device.settle(100);
                v = find(a.getWindow().getDecorView(), text);
            }
        assertTrue("no row " + text + " in " + Device.texts(a), v != null);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static void lists(View v, List<RecyclerView> out) {
        if (v instanceof RecyclerView && v.isShown()) out.add((RecyclerView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
    }

    /** The first shown view whose text is the given one. */
    static View find(View v, String text) {
        if (v == null || !v.isShown()) return null;
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Another user creates an event (tomorrow, 3 h, in central Moscow) through the API; more fields override. */
    private static String seed(String token, String title, String... more) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long day = 86400000L;
        String[] base = {"token", token, "action", "create", "title", title, "start_date", f.format(new Date(System.currentTimeMillis() + day)),
                "end_date", f.format(new Date(System.currentTimeMillis() + day + 3 * 3600000L)), "format", "live", "description", "Описание " + title,
                "guest_count", "50", "location", "55.7512,37.6184", "category", "Встречи"};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        JSONObject r = new JSONObject(post("/event", all));
        assertEquals(r.toString(), 1, r.getInt("status"));
        return r.getString("id");
    }
}
