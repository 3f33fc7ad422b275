package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.controllers.MenuTabController;
import com.f2p.face2place.controllers.events.EventInfoFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventJobsTest extends AppTestCase {

    @Test
    public void f1OpenAnEvent() throws Exception {
        String owner = register("+79001900101");
        String id = seed(owner, "Джаз на крыше", "type", "open");
        MenuTabController tab = (MenuTabController) launchSignedIn("+79001900102");
        Device.settle(3000);
        System.out.println("TEXTS " + Device.texts(tab));
        System.out.println("TOP " + tab.getTopFragment());
    }

    private static String seed(String token, String title, String... more) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long day = 86400000L;
        String[] base = {"token", token, "action", "create", "title", title, "start_date", f.format(new Date(System.currentTimeMillis() + day)),
                "end_date", f.format(new Date(System.currentTimeMillis() + day + 3 * 3600000L)), "format", "live", "description", "Описание " + title,
                "guest_count", "50", "location", "55.7512,37.6184"};
        String[] all = new String[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        JSONObject r = new JSONObject(post("/event", all));
        assertEquals(r.toString(), 1, r.getInt("status"));
        return r.getString("id");
    }
}
