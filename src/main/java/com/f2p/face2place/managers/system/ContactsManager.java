package com.f2p.face2place.managers.system;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.managers.profile.AccountsManager;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Reads the phone numbers from the device contacts and sends them to contacts_sync, so the server
 * can suggest friends. A sync runs only when the number of entries differs from the last synced
 * count (AppConfig other.contacts_size).
 */
public class ContactsManager {

    private static ContactsManager instance;
    private boolean isBusy = false;

    public static ContactsManager getInstance() {
        if (instance == null) { instance = new ContactsManager(); }
        return instance;
    }

    /**
     * Does nothing without a signed-in account or without the READ_CONTACTS permission. The
     * contacts are read off the main thread.
     */
    public void get() {
        if (isBusy || AccountsManager.getToken().isEmpty()) return;
        if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return;
        isBusy = true;
        new Thread(() -> {
            JSONArray contacts = read();
            if (contacts == null || contacts.length() == AppConfigManager.getInstance().get().getSettings().getOther().getContactsSize().intValue()) {
                isBusy = false;
                return;
            }
            send(contacts);
        }).start();
    }

    private JSONArray read() {
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = App.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (cursor == null) return null;
            JSONArray contacts = new JSONArray();
            while (cursor.moveToNext()) {
                String phone = cursor.getString(1);
                if (phone == null || phone.trim().isEmpty()) continue;
                JSONObject contact = new JSONObject();
                contact.put("name", cursor.getString(0) == null ? "" : cursor.getString(0));
                contact.put("phone", phone.replaceAll("[^0-9+]", ""));
                contacts.put(contact);
            }
            return contacts;
        } catch (Exception e) {
            return null;
        }
    }

    private void send(JSONArray contacts) {
        FormBody.Builder body = new FormBody.Builder();
        body.add("token", AccountsManager.getToken());
        body.add("contacts", contacts.toString());
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.ContactsSync, body, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                isBusy = false;
                try {
                    if (new JSONObject(new String(data)).optInt("status", 0) == 1)
                        AppConfigManager.getInstance().set().getSettings().getOther().setContactsSize((double) contacts.length());
                } catch (Exception ignored) {}
            }

            @Override
            public void onFailure() {
                isBusy = false;
            }

            @Override
            public void onProgress(double pos) {
            }
        });
    }
}
