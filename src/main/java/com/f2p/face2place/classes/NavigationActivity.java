/*
 * Base activity for screens that manage their own fragment stack through push. Any touch up or
 * move that lands outside a focused EditText clears its focus and hides the keyboard. A block_view
 * overlay appears when the window loses focus while authentication is enabled in the settings,
 * this activity is the last one in App's list and no dialog fragment is attached; it hides again
 * when focus returns.
 */
package com.f2p.face2place.classes;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.f2p.face2place.R;
import com.f2p.face2place.managers.system.AppConfigManager;

import java.util.List;

public abstract class NavigationActivity extends UniversalActivity {

    public final FragmentManager fm;

    public NavigationActivity() {
        super();
        // The fragment manager is captured in the constructor, so fm is set before onCreate runs.
        fm = getSupportFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored: each subclass's onCreate builds its stack anew, and
        // restored ones would overlap it without their navigation_controller.
        super.onCreate(null);
    }

    /**
     * Each subclass decides how a fragment is added to its stack under the tag.
     */
    public abstract void push(UniversalFragment fragment, String tag);

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();

        // EditText subclasses from android.webkit are left alone.
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_MOVE)
                && v instanceof EditText && !v.getClass().getName().startsWith("android.webkit.")) {
            int srcCoors[] = new int[2];
            v.getLocationOnScreen(srcCoors);
            // Maps screen coordinates into the parent's coordinates. For a view with left 10 at
            // screen x 110, a touch at raw x 150 gives 150 + 10 - 110 = 50, which is then checked
            // against left and right.
            float x = event.getRawX() + v.getLeft() - srcCoors[0];
            float y = event.getRawY() + v.getTop() - srcCoors[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                v.clearFocus();
                Components.hideKeyboard(this);
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        RelativeLayout block_view = findViewById(R.id.block_view);

        if (block_view == null) {
            return;
        }

        if (hasFocus) {
            if (block_view.getVisibility() == View.VISIBLE) {
                block_view.setVisibility(View.GONE);
            }

        } else {
            if (AppConfigManager.getInstance().get().getSettings().getOther().getAuthentication()
                    && App.getActivitys().get(App.getActivitys().size()-1) == this && hasOpenedDialogs(this) == false) {
                block_view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Any DialogFragment in the support fragment manager counts, whether or not it is visible; a
     * null list gives false.
     */
    public static boolean hasOpenedDialogs(FragmentActivity currentActivity) {
        List<Fragment> fragmentList = currentActivity.getSupportFragmentManager().getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof DialogFragment) {
                    return true;
                }
            }
        }
        return false;
    }

}
