/*
 * Full-screen activity hosting the liked gallery, with a stack of UniversalFragment screens in
 * R.id.viewpager. onCreate hides the system bars the same way as the main gallery activity. It
 * then starts a GalleryLikedFragment whose parent comes from GalleryHandler.liked_parent, and
 * clears that static field. push hides the top screen and adds the new one. Back removes the top
 * at once and shows the one below, and falls back to the default behaviour when only the first
 * screen remains.
 */
package com.f2p.face2place.controllers.gallery;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.NavigationActivity;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.places.PlaceInfoFragment;
import com.f2p.face2place.controllers.profiles.ProfileUserFragment;

import java.util.Stack;

public class ActivityGalleryLikedController extends NavigationActivity {

    // FIELDS

    Stack<UniversalFragment> stacks = new Stack<>();

    // ON START CREATE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getWindow().getInsetsController() != null) {
                getWindow().setDecorFitsSystemWindows(false);
                getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.systemBars());
                getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        GalleryLikedFragment start = new GalleryLikedFragment();
        start.navigation_controller = this;
        start.isActivateStarted = true;

        // The static field is cleared right after it is read, so it is used only once.
        start.parent = GalleryHandler.liked_parent;
        GalleryHandler.liked_parent = null;

        stacks.push(start);
        fm.beginTransaction().add(R.id.viewpager, stacks.lastElement(), "").commit();
    }

    // PUSH, BACK, CLOSE

    @Override
    public void push(UniversalFragment fragment, String name) {
        // A push whose name matches the top screen's id is ignored, except for a PlaceInfoFragment
        // or ProfileUserFragment with open_fs_pay set.
        if (stacks.lastElement().id.equals(name)) {
            if (fragment instanceof PlaceInfoFragment){
                if (!((PlaceInfoFragment) fragment).open_fs_pay)
                    return;
            }
            else if (fragment instanceof ProfileUserFragment){
                if (!((ProfileUserFragment) fragment).open_fs_pay)
                    return;
            }
            else return;
        }
        fragment.navigation_controller = this;
        fragment.id = name;

        FragmentTransaction ft = this.fm.beginTransaction();
        // The top screen is deactivated and hidden in the same transaction that adds the new
        // fragment, which is tagged by name for back.
        stacks.lastElement().active(false);

        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        ft.hide(stacks.lastElement());
        stacks.push(fragment);
        ft.add(R.id.viewpager, stacks.lastElement(), name);
        ft.commit();

    }

    @Override
    public void onBackPressed() {
        // Unlike the gallery controller, the top is removed right away rather than after a delay.
        // Its stack entry is popped before the screen below is reactivated and shown.
        if (stacks.size() > 1) {
            stacks.lastElement().active(false);
            FragmentTransaction ft = this.fm.beginTransaction();

            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            // The fragment is found by the name tag it was pushed with. The root, added with an
            // empty tag, is never removed here because size > 1 is checked first.
            ft.remove(this.fm.findFragmentByTag(stacks.lastElement().id)).commit();

            stacks.remove(stacks.lastElement());
            stacks.lastElement().active(true);
            fm.beginTransaction().show(stacks.lastElement()).commit();
        } else {
            // When only the root is left, the default back behaviour runs.
            super.onBackPressed();
        }
    }

    /**
     * Lets screens trigger the default back behaviour directly, the same as the root case.
     */
    public void close() { super.onBackPressed(); }

    // WINDOW FOCUS CHANGED

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the top screen is told about focus changes; inBackground is the inverse of focus.
        stacks.lastElement().active(hasFocus);
        stacks.lastElement().inBackground = !hasFocus;
    }
}
