package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.controllers.gallery.ActivityGalleryController;

import org.json.JSONObject;
import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GalleryJobsTest extends AppTestCase {

    /** Another user checks in with a photo that everyone may see; returns the check-in id. */
    private static String checkinAsOther(String phone, String note, double lat, double lon) throws Exception {
        String token = register(phone);
        byte[] photo;
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + "/img/photo_" + phone.substring(phone.length() - 3) + ".png").build()).execute()) {
            photo = r.body().bytes();
        }
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token).addFormDataPart("action", "create").addFormDataPart("note", note)
                .addFormDataPart("latitude", String.valueOf(lat)).addFormDataPart("longitude", String.valueOf(lon))
                .addFormDataPart("privacy_mode", "4")
                .addFormDataPart("attachment", "attachment.jpg", RequestBody.create(photo, MediaType.get("image/jpg"))).build();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + "/checkin").post(body).build()).execute()) {
            return new JSONObject(r.body().string()).getString("id");
        }
    }

    private static View feedRow(int index) {
        RecyclerView list = DelegateControllers.mainFragment.mainPlacesFragment.recyclerView;
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        return holder.itemView;
    }

    @Test
    public void g1_feedPreviewOpensTheCheckinGallery() throws Exception {
        checkinAsOther("+79001110001", "Кофе у реки", 55.75, 37.61);
        launchSignedIn("+79002220001");
        Device.settle(3000);
        System.out.println("TOP " + Device.top() + " " + Device.texts(Device.top()));
        feedRow(0).findViewById(R.id.gallery_preview).performClick();
        Device.settle(3000);
        Activity top = Device.top();
        System.out.println("TOP " + top + " " + Device.texts(top));
        assertTrue(String.valueOf(top), top instanceof ActivityGalleryController);
    }
}
