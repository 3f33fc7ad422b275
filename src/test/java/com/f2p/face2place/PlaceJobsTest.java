package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.managers.PlaceInfoManager;

import org.json.JSONObject;
import org.junit.Test;

public class PlaceJobsTest extends AppTestCase {

    /** Another user checks in at a point; the backend makes a place there. Returns its id. */
    private static String seedPlace(String phone, double lat, double lon, String note) throws Exception {
        String token = register(phone);
        post("/checkin", "token", token, "action", "create", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "note", note);
        JSONObject near = new JSONObject(post("/checkin", "token", token, "action", "near", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon)));
        return near.getJSONArray("list").getJSONObject(0).getString("placeid");
    }

    @Test
    public void d1_viewPlacePage() throws Exception {
        String place = seedPlace("+79990001701", 55.75, 37.61, "Хорошее место");
        Activity top = launchSignedIn("+79990001702");
        System.out.println("TOP " + top + " " + Device.texts(top));
        PlaceInfoManager.open((MenuTabController) top, place);
        Device.settle(3000);
        System.out.println("TEXTS " + Device.texts(Device.top()));
    }
}
