/*
 * Static entry points that open the full-screen gallery. They pass the item list as a parcelable
 * extra and the starting index as "position". The callback variant also keeps the ActionCallback
 * in a static field and adds "callback" set to 1. GetGalleryListResult is Parcelable so that the
 * list can travel in the intent.
 */
package com.f2p.face2place.classes.gallery_list;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class GalleryListView {
    public static ActionCallback actionCallback;

    public static void show(Context context, ArrayList<GetGalleryListResult> result, int position) {
        Intent gallery = new Intent(context, GalleryListViewActivity.class);
        gallery.putParcelableArrayListExtra("result", result);
        gallery.putExtra("position", position);
        context.startActivity(gallery);
    }

    public static void show(Context context, ArrayList<GetGalleryListResult> result) {
        // Opens the gallery at the first item.
        show(context, result, 0);
    }

    public static void show(Context context, ArrayList<GetGalleryListResult> result, int position, ActionCallback actionCallback) {
        // Stored statically because an intent cannot carry the callback object; each call replaces
        // any earlier one.
        GalleryListView.actionCallback = actionCallback;
        Intent gallery = new Intent(context, GalleryListViewActivity.class);
        gallery.putParcelableArrayListExtra("result", result);
        gallery.putExtra("position", position);
        gallery.putExtra("callback", 1);
        context.startActivity(gallery);
    }
}
