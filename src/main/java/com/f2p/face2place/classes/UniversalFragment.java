/*
 * Base fragment that calls the subclass's active(true) on its first onStart only;
 * isActivateStarted then stays true and later starts skip the call.
 */
package com.f2p.face2place.classes;

import androidx.fragment.app.Fragment;

public abstract class UniversalFragment extends Fragment {
    public String id = "";
    public NavigationActivity navigation_controller;
    public Boolean inBackground = false, isActivateStarted = false;

    @Override
    public void onStart() {
        super.onStart();
        if (!isActivateStarted) {
            active(true);
            isActivateStarted = true;
        }
    }

    public abstract void active(Boolean ready);
}
