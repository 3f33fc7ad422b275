package com.f2p.face2place;

import static com.f2p.face2place.PlaceSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.webviews.WebViewChatFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlaceJobsTest extends AppTestCase {
    @After
    public void resetStatics() {
        PlaceSteps.resetStatics();
    }

    /** A tag held to the phone: an NDEF tag of this size, writable or locked, that keeps what is written to it. */
    private static final class NfcTag implements java.lang.reflect.InvocationHandler {
        final boolean writable;
        final int size;
        android.nfc.NdefMessage written;
        boolean locked;

        NfcTag(boolean writable, int size) {
            this.writable = writable;
            this.size = size;
        }

        android.nfc.Tag tag() {
            android.os.Bundle ndef = new android.os.Bundle();
            ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_MAXLENGTH, size);
            ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_CARDSTATE, writable ? android.nfc.tech.Ndef.NDEF_MODE_READ_WRITE : android.nfc.tech.Ndef.NDEF_MODE_READ_ONLY);
            ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_TYPE, android.nfc.tech.Ndef.TYPE_2);
            android.nfc.INfcTag service = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(android.nfc.INfcTag.class.getClassLoader(), new Class<?>[]{android.nfc.INfcTag.class}, this);
            android.nfc.Tag t = new android.nfc.Tag(new byte[]{4, 1, 7, 23}, new int[]{android.nfc.tech.TagTechnology.NDEF}, new android.os.Bundle[]{ndef}, 1, 0L, service);
            // Robolectric's Ndef.connect() only flags the Ndef as connected; the tag's side of it is set here
            t.setConnectedTechnology(android.nfc.tech.TagTechnology.NDEF);
            return t;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] a) {
            switch (m.getName()) {
                case "ndefWrite": written = (android.nfc.NdefMessage) a[1]; return 0;
                case "ndefMakeReadOnly": locked = true; return 0;
                case "isNdef": case "isPresent": case "isTagUpToDate": case "canMakeReadOnly": return true;
                case "ndefIsWritable": return writable && !locked;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                default:
                    Class<?> t = m.getReturnType();
                    return t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : null;
            }
        }

        String text() {
            byte[] p = written.getRecords()[0].getPayload();
            int lang = p[0] & 0x3f;
            return new String(p, 1 + lang, p.length - 1 - lang, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The phone's NFC module (present; switched on or off in the settings). */
    private static android.nfc.NfcAdapter nfc(Activity a) {
        shadowOf(a.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        return android.nfc.NfcAdapter.getDefaultAdapter(a);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The device's geocoder: one street address for any point or name; counts the lookups and keeps the thread of the last one. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static int lookups;
        static Thread thread;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            lookups++;
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, "Тверская ул., 7, Москва");
            a.setLocality("Москва");
            return Collections.singletonList(a);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            thread = Thread.currentThread();
            List<Address> found = getFromLocation(55.7577, 37.6136, max);
            found.get(0).setLatitude(55.7577);
            found.get(0).setLongitude(37.6136);
            return found;
        }
    }

    @Test
    @Config(shadows = DeviceGeocoder.class)
    public void viewPlacePage() throws Exception {
        String place = seed("+79990001701", "55.75", "Кофейня Зерно", "Отличный кофе")[1];
        Activity tab = launchSignedIn("+79990001702");
        PlaceInfoFragment pif = open(tab, place);
        List<String> shown = Device.texts(tab);
        assertTrue(shown.toString(), shown.contains("Кофейня Зерно"));
        assertTrue(shown.toString(), shown.contains("Отличный кофе"));
        RecyclerView visitors = pif.getView().findViewById(R.id.checkins_recycler_view);
        assertEquals(1, visitors.getAdapter().getItemCount());
        // the placemark is reported once and kept
        pif.load();
        Device.settle(1000);
        assertEquals("[\"android\"]", place(place).getJSONArray("geocoders").toString());
        assertTrue(get(place(place).getString("info")).contains("Тверская ул., 7, Москва"));
        assertEquals(1, DeviceGeocoder.lookups);
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        String place = seed("+79990001711", "55.76", "Парк Горького", "")[1];
        Activity tab = launchSignedIn("+79990001712");
        PlaceInfoFragment pif = open(tab, place);
        actions(pif);
        choose("Подписаться на страницу");
        assertTrue(place(place).getBoolean("subscribed"));
        actions(pif);
        choose("Отписаться от страницы");
        assertFalse(place(place).getBoolean("subscribed"));
        actions(pif);
        assertNotNull(find(dialog(), "Подписаться на страницу"));
    }

    @Test
    public void addToFavorites() throws Exception {
        String place = seed("+79990001721", "55.77", "Музей Кино", "")[1];
        Activity tab = launchSignedIn("+79990001722");
        PlaceInfoFragment pif = open(tab, place);
        actions(pif);
        choose("Добавить в избранное");
        assertTrue(Device.texts(tab).contains("Добавлено"));
        assertTrue(place(place).getBoolean("favorite"));
        actions(pif);
        assertNotNull(Device.texts(dialog()).toString(), find(dialog(), "Удалить из избранного"));
    }

    @Test
    public void reportWrongInformation() throws Exception {
        String place = seed("+79990001731", "55.78", "Магазин Угол", "")[1];
        Activity tab = launchSignedIn("+79990001732");
        PlaceInfoFragment pif = open(tab, place);
        actions(pif);
        choose("Сообщить о неточности");
        choose("Неверная информация");
        com.f2p.face2place.controllers.other.ActivityInput input = sheet(tab, "input");
        input.input.setText("Часы работы другие");
        input.done.performClick();
        Device.settle(1500);
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).toString().contains("Спасибо! Жалоба №"));
    }

    @Test
    public void chatWithPlace() throws Exception {
        String place = seed("+79990001741", "55.79", "Бар Луна", "")[1];
        Activity tab = launchSignedIn("+79990001742");
        PlaceInfoFragment pif = open(tab, place);
        pif.getView().findViewById(R.id.message_button).performClick();
        Device.settle(1000);
        WebViewChatFragment chat = (WebViewChatFragment) ((MenuTabController) tab).getTopFragment();
        WebView web = chat.getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(place(place).getJSONObject("chat").getString("url"), url);
        assertTrue(get(url).startsWith("200 "));
        Object listener = shadowOf(web).getJavascriptInterface("listener");
        java.lang.reflect.Method m = listener.getClass().getMethod("receiveMessage", String.class);
        m.setAccessible(true);
        // the page's script calls the bridge on a thread of its own
        Throwable[] failed = {null};
        Thread bridge = new Thread(() -> {
            try { m.invoke(listener, "window_close"); } catch (Throwable e) { failed[0] = e; }
        });
        bridge.start();
        bridge.join();
        assertNull(String.valueOf(failed[0]), failed[0]);
        Device.settle(1000);
        assertTrue(((MenuTabController) tab).getTopFragment() instanceof PlaceInfoFragment);
    }

    @Test
    public void reportRules() throws Exception {
        String place = seed("+79990001733", "55.781", "Сквер Тихий", "")[1];
        Activity tab = launchSignedIn("+79990001734");
        PlaceInfoFragment pif = open(tab, place);
        actions(pif);
        choose("Сообщить о неточности");
        choose("Неверная информация");
        com.f2p.face2place.controllers.other.ActivityInput input = sheet(tab, "input");
        input.done.performClick();
        Device.settle(800);
        assertTrue("empty text is not sent", input.isAdded());
        input.dismiss();
        Device.settle(300);
        actions(pif);
        choose("Сообщить о неточности");
        choose("Дубликат другого заведения");
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).toString().contains("Спасибо! Жалоба №"));
        actions(pif);
        choose("Сообщить о неточности");
        choose("Дубликат другого заведения");
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).contains("Вы уже отправили эту жалобу"));
    }

    @Test
    public void claimOwnership() throws Exception {
        String place = seed("+79990001743", "55.791", "Пекарня Хлеб", "")[1];
        Activity tab = launchSignedIn("+79990001744");
        PlaceInfoFragment pif = open(tab, place);
        assertEquals(View.GONE, pif.getView().findViewById(R.id.verification_bage).getVisibility());
        actions(pif);
        choose("Я владелец этого места");
        WebViewChatFragment page = (WebViewChatFragment) ((MenuTabController) tab).getTopFragment();
        String url = shadowOf((WebView) page.getView().findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(get(url).contains("Я владелец"));
        assertTrue(get(url + "&confirm=1").contains("Владелец: "));
        tab.onBackPressed();
        Device.settle(2500);
        assertEquals(View.VISIBLE, pif.getView().findViewById(R.id.verification_bage).getVisibility());
        actions(pif);
        List<String> menu = Device.texts(dialog());
        assertTrue(menu.toString(), menu.contains("Управление"));
        assertFalse(menu.toString(), menu.contains("Я владелец этого места") || menu.contains("Сообщить о неточности"));
    }

    @Test
    public void ownerPanel() throws Exception {
        String place = ownPlace("+79990001751", "55.80");
        Activity tab = launchSignedIn("+79990001751");
        View panel = manage(open(tab, place));
        assertTrue(Device.texts(panel).toString(), Device.texts(panel).containsAll(List.of("Изменить место", "Акции", "NFC-метка", "Статистика")));
        row(panel, "Статистика");
        Device.settle(1500);
        Object top = ((MenuTabController) tab).getTopFragment();
        assertTrue(String.valueOf(top), top instanceof com.f2p.face2place.controllers.webviews.WebViewUniversalFragment);
        String link = ((com.f2p.face2place.controllers.webviews.WebViewUniversalFragment) top).link;
        assertTrue(link, link.startsWith(server.getBaseUrl() + "/place/" + place + "/info?key="));
        assertTrue(get(link).contains("Отметок: 1"));
    }

    @Test
    public void editPlaceDetails() throws Exception {
        String place = ownPlace("+79990001761", "55.81");
        Activity tab = launchSignedIn("+79990001761");
        PlaceInfoFragment pif = open(tab, place);
        row(manage(pif), "Изменить место");
        View form = ((MenuTabController) tab).getTopFragment().getView();
        ((TextView) form.findViewById(R.id.name)).setText("Кафе Новое");
        form.findViewById(R.id.change_avatar).performClick();
        Device.settle(300);
        pickPicture(tab, 0xFF3366CC);
        form.findViewById(R.id.save_button).performClick();
        Device.settle(1500);
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).contains("Готово"));
        assertTrue(((MenuTabController) tab).getTopFragment() instanceof com.f2p.face2place.controllers.places.PlaceManagerFragment);
        assertEquals("Кафе Новое", ((TextView) pif.getView().findViewById(R.id.name)).getText().toString());
        JSONObject p = place(place);
        assertEquals("Кафе Новое", p.getString("name"));
        assertTrue(p.getString("image"), get(p.getString("image")).startsWith("200 "));
        assertFalse(p.getString("image").contains("place_placeholder_dark"));
    }

    @Test
    public void coverIsRequiredAndResetSavesAtOnce() throws Exception {
        String place = ownPlace("+79990001762", "55.811");
        Activity tab = launchSignedIn("+79990001762");
        PlaceInfoFragment pif = open(tab, place);
        row(manage(pif), "Изменить место");
        View form = ((MenuTabController) tab).getTopFragment().getView();
        ((TextView) form.findViewById(R.id.name)).setText("Кафе Сброс");
        form.findViewById(R.id.save_button).performClick();
        Device.settle(800);
        assertTrue(Device.texts(tab).contains("Не заполнена обложка места"));
        assertEquals("Кафе Старое", place(place).getString("name"));
        form.findViewById(R.id.change_avatar).performClick();
        Device.settle(300);
        choose("Сбросить обложку");
        Device.settle(2000);
        assertEquals("Кафе Сброс", place(place).getString("name"));
        assertTrue(place(place).getString("image").contains("place_placeholder_dark"));
    }

    @Test
    public void writePlaceLinkToNfcTag() throws Exception {
        String place = ownPlace("+79990001771", "55.82");
        Activity tab = launchSignedIn("+79990001771");
        android.nfc.NfcAdapter nfc = nfc(tab);
        shadowOf(nfc).setEnabled(true);
        DebugOptionsManager.add("place_nfc");
        row(manage(open(tab, place)), "NFC-метка");
        Activity writer = Device.top();
        assertTrue(String.valueOf(writer), writer instanceof com.f2p.face2place.controllers.places.ActivityNFCWriter);
        NfcTag tag = new NfcTag(true, 256);
        shadowOf(nfc).dispatchTagDiscovered(tag.tag());
        Device.settle(300);
        assertEquals(text(writer, R.id.error_text), "NFC метка успешно обновлена", text(writer, R.id.success_text));
        assertEquals(place(place).getString("link") + "?fs=1", tag.text());
        assertTrue(tag.locked);
        Device.settle(3500);
        assertTrue("closes by itself", Device.top() == tab);
    }

    @Test
    public void nfcStatesAndTagErrors() throws Exception {
        String place = ownPlace("+79990001772", "55.821");
        Activity tab = launchSignedIn("+79990001772");
        android.nfc.NfcAdapter nfc = nfc(tab);
        PlaceInfoFragment pif = open(tab, place);
        row(manage(pif), "NFC-метка");
        assertTrue("the tool is off without the debug option", ((MenuTabController) tab).getTopFragment() instanceof com.f2p.face2place.controllers.places.PlaceManagerFragment);
        tab.onBackPressed();
        Device.settle(800);
        DebugOptionsManager.add("place_nfc");
        row(manage(pif), "NFC-метка");
        assertEquals("На устройстве выключен NFC модуль.", text(Device.top(), R.id.error_text));
        Device.settle(4000);
        assertTrue("closes by itself", Device.top() == tab);
        shadowOf(nfc).setEnabled(true);
        row(((MenuTabController) tab).getTopFragment().getView(), "NFC-метка");
        Activity writer = Device.top();
        shadowOf(nfc).dispatchTagDiscovered(new NfcTag(false, 256).tag());
        Device.settle(200);
        assertEquals("Метка не доступна для записи.", text(writer, R.id.success_text));
        NfcTag small = new NfcTag(true, 16);
        shadowOf(nfc).dispatchTagDiscovered(small.tag());
        Device.settle(200);
        assertTrue(text(writer, R.id.success_text), text(writer, R.id.success_text).startsWith("Емкость метки слишком мала."));
        assertNull(small.written);
        Device.settle(3500);
        assertTrue(Device.top() == tab);
    }

    @Test
    public void sendFaceStatToPlace() throws Exception {
        String place = seed("+79990001781", "55.83", "Театр Огонь", "")[1];
        Activity tab = launchSignedIn("+79990001782");
        PlaceInfoFragment pif = open(tab, place);
        pif.getView().findViewById(R.id.fs_pay_button).performClick();
        Device.settle(500);
        com.f2p.face2place.controllers.facestat.FaceStatPayFragment pay = sheet(tab, "fs_pay");
        pay.facestat_value.setText("5");
        ((TextView) pay.getDialog().findViewById(R.id.comment)).setText("Спасибо за вечер");
        pay.send.performClick();
        Device.settle(1500);
        assertTrue(Device.texts(tab).toString(), Device.texts(tab).contains("Успешно выполнено"));
        assertFalse(pay.isAdded());
        assertEquals(5, place(place).getJSONObject("facestat").getInt("count"));
    }

    @Test
    public void faceStatToUserRules() throws Exception {
        String token = register("+79990001783");
        String uid = new JSONObject(post("/profile", "token", token)).getJSONObject("user").getString("id");
        Activity tab = launchSignedIn("+79990001784");
        com.f2p.face2place.managers.profile.UserProfileManager.open((MenuTabController) tab, uid);
        Device.settle(2500);
        ((MenuTabController) tab).getTopFragment().getView().findViewById(R.id.facestat_layout).performClick();
        Device.settle(500);
        com.f2p.face2place.controllers.facestat.FaceStatPayFragment pay = sheet(tab, "fs_pay");
        pay.send.performClick();
        Device.settle(300);
        assertTrue(Device.texts(tab).contains("Заполните комментарий или количество FaceStat"));
        pay.facestat_value.setText("500");
        pay.send.performClick();
        Device.settle(1500);
        com.f2p.face2place.controllers.facestat.InfoAlertFragment alert = sheet(tab, "fs_alert");
        assertEquals("Недостаточно FaceStat: у вас 100", alert.text.getText().toString());
        assertTrue(pay.isAdded());
        assertEquals(100, new JSONObject(post("/profile", "token", token)).getJSONObject("user").getInt("facestat"));
    }
}
