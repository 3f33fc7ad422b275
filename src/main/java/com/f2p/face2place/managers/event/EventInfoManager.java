/*
 * Opens the event details screen by creating an EventInfoFragment, giving it the event id and
 * pushing it onto the activity under that id.
 */
package com.f2p.face2place.managers.event;

import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.controllers.events.EventInfoFragment;

public class EventInfoManager {
    public static void open(NavigationActivity activity, String event_id) {
        EventInfoFragment page = new EventInfoFragment();
        page.event_id = event_id;
        activity.push(page, event_id);
    }
}
