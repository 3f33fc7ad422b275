// Stand-in for the Animatoo library (com.blogspot.atifsoftwares.animatoolib): activity transitions from framework animations.
package com.blogspot.atifsoftwares.animatoolib;

import android.app.Activity;
import android.content.Context;

public class Animatoo {
    public static void animateFade(Context context) { apply(context, android.R.anim.fade_in, android.R.anim.fade_out); }

    // The framework has no public right-to-left slide, so this one cross-fades.
    public static void animateSlideLeft(Context context) { apply(context, android.R.anim.fade_in, android.R.anim.fade_out); }

    public static void animateSlideRight(Context context) { apply(context, android.R.anim.slide_in_left, android.R.anim.slide_out_right); }

    public static void animateInAndOut(Context context) { apply(context, android.R.anim.fade_in, android.R.anim.fade_out); }

    private static void apply(Context context, int enter, int exit) {
        // A context that is not an Activity is ignored here, whereas Animatoo casts it and throws
        // ClassCastException.
        if (context instanceof Activity) ((Activity) context).overridePendingTransition(enter, exit);
    }
}
