/*
 * Full-screen activity hosting the gallery, with its own stack of UniversalFragment screens inside
 * R.id.viewpager. onCreate hides the system bars, builds the first GalleryFragment from values
 * held in GalleryHandler's static fields, and then resets those fields. push hides the top screen
 * and adds the new one. Back hides the top screen and shows the one below at once, and removes the
 * old top 350 ms later. Focus changes and screen switches reach only the top of the stack through
 * active().
 */
package com.f2p.face2place.controllers.gallery;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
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

/**
 * After onCreate the stack holds at least the starting fragment, because back pops only when more
 * than one is present. This lets lastElement() be called everywhere.
 */
public class ActivityGalleryController extends NavigationActivity {

    // FIELDS

    Stack<UniversalFragment> stacks = new Stack<>();

    // ON START CREATE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_navigation);

        // API 30 and later use the insets controller, with the bars reappearing briefly on a
        // swipe. Older versions use immersive-sticky UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getWindow().getInsetsController() != null) {
                getWindow().setDecorFitsSystemWindows(false);
                getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.systemBars());
                getWindow().getDecorView().getWindowInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Lets content extend into the display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        GalleryFragment start = new GalleryFragment();
        start.navigation_controller = this;
        start.isActivateStarted = true;

        // GalleryHandler's static values are copied into the fragment and then reset (start_index
        // to -1, att_id to an empty string), so a later creation of this activity does not read
        // stale data.
        if(GalleryHandler.array_controller != null)
            start.array_controller = GalleryHandler.array_controller;

        // The elements are copied rather than the list being shared, because the static list is
        // cleared just below.
        if(!GalleryHandler.array_checkins.isEmpty())
            start.array_checkins.addAll(GalleryHandler.array_checkins);

        start.start_index = GalleryHandler.start_index;
        start.att_id = GalleryHandler.att_id;

        GalleryHandler.array_controller = null;
        GalleryHandler.array_checkins.clear();
        GalleryHandler.start_index = -1;
        GalleryHandler.att_id = "";

        stacks.push(start);
        fm.beginTransaction().add(R.id.viewpager, stacks.lastElement(), "").commit();
    }

    // VOLUMES

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys go to a GalleryFragment on top, and are still passed to super so the default
        // volume handling runs.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            if (stacks.lastElement() instanceof GalleryFragment)
                ((GalleryFragment) stacks.lastElement()).onKeyDown();
        }
        return super.onKeyDown(keyCode, event);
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
        // The top screen is deactivated and hidden in the same transaction that adds the new one.
        // The new one is tagged by name so back can find it with findFragmentByTag.
        stacks.lastElement().active(false);

        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        ft.hide(stacks.lastElement());
        stacks.push(fragment);
        ft.add(R.id.viewpager, stacks.lastElement(), name);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (stacks.size() > 1) {
            // Back does nothing if the top fragment is null or cannot be found by its tag.
            if (stacks.lastElement() == null) return;
            if (this.fm.findFragmentByTag(stacks.lastElement().id) == null) return;

            stacks.lastElement().active(false);
            FragmentTransaction ft = this.fm.beginTransaction();
            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            ft.hide(this.fm.findFragmentByTag(stacks.lastElement().id)).commit();
            FragmentTransaction ft_2 = this.fm.beginTransaction();
            ft_2.show(stacks.get(stacks.size() - 2)).commit();

            // The delayed task first checks that the top is still this fragment, so a push made
            // within the 350 ms does not lead to the wrong screen being removed.
            final UniversalFragment top = stacks.lastElement();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stacks.lastElement() != top) return;
                    if (ActivityGalleryController.this.fm.findFragmentByTag(stacks.lastElement().id) == null) return;

                    // commitAllowingStateLoss because the task runs later and may run after the
                    // activity state has been saved.
                    ActivityGalleryController.this.fm.beginTransaction().remove(ActivityGalleryController.this.fm.findFragmentByTag(stacks.lastElement().id)).commitAllowingStateLoss();
                    stacks.remove(stacks.lastElement());
                    stacks.lastElement().active(true);
                }
            }, 350);
        } else {
            // When only the root screen is left, back is handed to GalleryFragment.closeSystem;
            // the default back handling runs only through close().
            if(stacks.lastElement() instanceof GalleryFragment)
                ((GalleryFragment) stacks.lastElement()).closeSystem();
        }
    }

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
