/*
 * Callback that receives an action type string and an item position.
 */
package com.f2p.face2place.classes.gallery_list;

public interface ActionCallback {
    void onAction(String type, int position);
}
