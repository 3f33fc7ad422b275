/*
 * Bottom sheet that takes the text saved in ShareSystemManager.saved_share, pulls the first web
 * URL out of it and asks the server's WebTool endpoint what to do with it. setupDialog builds the
 * sheet and starts the loading animation, and the show listener consumes the saved text and hands
 * the URL to call. The reply either opens its action at once or first asks for confirmation in an
 * alert. Missing text, no URL, a failed request or an unusable reply all go to empty, which plays
 * an animation and then dismisses the sheet.
 */
package com.f2p.face2place.controllers.share;

import android.animation.Animator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.handlers.jsonformats.GetShareSystem;
import com.f2p.face2place.managers.DeepLink;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.ShareSystemManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;

import java.util.ArrayList;
import java.util.regex.Matcher;

import okhttp3.FormBody;

import org.json.JSONObject;

public class ShareSystemFragment extends BottomSheetDialogFragment {

    /**
     * Kept in a field so the state callback can push the sheet back to expanded.
     */
    public BottomSheetBehavior<View> behavior;
    public View view;

    private Button close;
    private LottieAnimationView loading_view;
    private LottieAnimationView empty_view;

    public static ShareSystemFragment newInstance() {
        return new ShareSystemFragment();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {

        // The inflated layout is stored in view because the parent container, the loader, the
        // empty animation and the close button are all looked up through it afterwards.
        dialog.setContentView(view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_system, null));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {

                // This runs only once the dialog is visible, so the loader started at the end of
                // setupDialog is already running. A null shared text goes straight to the empty
                // animation.
                if (ShareSystemManager.saved_share == null) {
                    empty(true);
                    return;
                }

                // Every WEB_URL match is collected, but only the first is sent: for the text "see
                // a.com and b.org" the request carries "a.com".
                Matcher matcher = Patterns.WEB_URL.matcher(ShareSystemManager.saved_share);
                ArrayList <String> matches = new ArrayList <String>();

                while (matcher.find()) {
                    matches.add(matcher.group());
                }

                if (!matches.isEmpty())
                    call(matches.get(0));
                else
                    empty(true);

                // Cleared after use so the same shared text is not sent again the next time a
                // sheet is shown. The null branch returns earlier, when there is nothing to clear.
                ShareSystemManager.saved_share = null;

            }
        });

        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
        // The sheet's container is the inflated view's parent, so the behavior is taken from the
        // parent.
        behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Any state change, including a drag toward collapsed or hidden, is answered by
                // expanding again, so the sheet closes only through dismiss.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) { }
        });
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);

        loading_view = view.findViewById(R.id.loading_view);
        empty_view = view.findViewById(R.id.empty_view);

        close = view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Starting the loader also calls empty(false), which sets the empty view's alpha to 0. The
        // later fade-in in empty(true) therefore starts from invisible.
        loading(true);

    }

    /**
     * Sends the token and the extracted URL. The reply decides whether the sheet opens a link
     * directly, shows an alert first, or falls back to the empty state.
     */
    void call(String url) {

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("token", AccountsManager.getToken());
        formBody.add("url", url);

        Connection.getInstance().makePostRequest(Connection.Connection_Flags.WebTool, formBody, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] responceByte) {

                try {

                    // Parsing through JSONObject first rejects a body that is not a JSON object
                    // before Gson maps it onto GetShareSystem. Either failure lands in the catch
                    // and shows the empty state.
                    JSONObject jsonObject = new JSONObject(new String(responceByte));
                    final GetShareSystem getShareSystem = new Gson().fromJson(String.valueOf(jsonObject), GetShareSystem.class);

                    // A reply without an action has nothing to open, so it is handled like an
                    // empty result.
                    if (getShareSystem.getAction() == null) { empty(true); return; }

                    loading(false);

                    if (getShareSystem.getAlertText() != null) {

                        // An alert text switches to the confirm path. A missing title becomes an
                        // empty string rather than null.
                        AlertView alertView = new AlertView(getShareSystem.getAlertTitle() == null ? "" : getShareSystem.getAlertTitle(), getShareSystem.getAlertText(), AlertStyle.DIALOG);
                        alertView.setTheme(AlertTheme.DARK);
                        // Not cancelable, so the alert closes only through one of its two actions,
                        // and both of them dismiss the sheet.
                        alertView.setCancelable(false);

                        // Falls back to a fixed button title when the reply gives none.
                        alertView.addAction(new AlertAction(getShareSystem.getAlertActionTitle() == null ? "Открыть" : getShareSystem.getAlertActionTitle(), AlertActionStyle.DEFAULT, action -> {

                            dismiss();

                            // Actions containing either deep-link pattern are routed inside the
                            // app through DeepLink. Anything else goes to the system as an
                            // ACTION_VIEW intent, and an exception while starting it, such as no
                            // app handling the URI, is ignored.
                            if (getShareSystem.getAction().contains("f2p://") || getShareSystem.getAction().contains("://facetoplace.app"))
                                DeepLink.getType(getShareSystem.getAction());
                            else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getShareSystem.getAction()));
                                    requireActivity().startActivity(intent);
                                }
                                catch (Exception ignored) { }
                            }

                        }));

                        alertView.addAction(new AlertAction("Отмена", AlertActionStyle.DEFAULT, action -> {
                            dismiss();
                        }));

                        // The alert is attached to the current activity from App rather than to
                        // this fragment's host. When there is no current activity, nothing is
                        // shown and the sheet stays open with its loader already hidden.
                        AppCompatActivity activity = App.getActivity();

                        if (activity == null)
                            return;

                        alertView.show(activity);

                    }
                    else {

                        // Without an alert text, the sheet closes and the action opens straight
                        // away, with the same routing as the alert's confirm button.
                        dismiss();

                        if (getShareSystem.getAction().contains("f2p://") || getShareSystem.getAction().contains("://facetoplace.app"))
                            DeepLink.getType(getShareSystem.getAction());
                        else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getShareSystem.getAction()));
                                requireActivity().startActivity(intent);
                            }
                            catch (Exception ignored) { }
                        }

                    }

                }
                catch (Exception ignored) {
                    // Catches malformed JSON as well as any exception thrown while building or
                    // showing the alert.
                    empty(true);
                }

            }

            @Override
            public void onFailure() {
                // A network failure ends in the same empty animation, which then closes the sheet.
                empty(true);
            }

            @Override
            public void onProgress(double progress) {

            }
        });

    }

    /**
     * loading(true) and empty(true) each hide the other view. Their false branches call nothing
     * further, so the two methods never recurse into each other.
     */
    void loading(Boolean is) {

        if (is) {

            empty(false);

            // Alpha is reset before showing so the 500 ms fade always runs from 0 to 1 while the
            // animation plays.
            loading_view.setAlpha(0.0f);
            loading_view.setVisibility(View.VISIBLE);

            loading_view.playAnimation();

            loading_view.animate()
                    .alpha(1.0f)
                    .setDuration(500)
                    .start();

        }
        else {

            // Resetting alpha to 0 as well as hiding the view makes the next fade-in start from
            // invisible.
            loading_view.setAlpha(0.0f);
            loading_view.cancelAnimation();
            loading_view.setVisibility(View.GONE);

        }

    }

    /**
     * Shows the empty animation and closes the sheet when it finishes. This is the common exit for
     * every case with nothing to open.
     */
    void empty(Boolean is) {

        if (is) {

            loading(false);

            empty_view.setVisibility(View.VISIBLE);

            // The Lottie playback starts only after this 500 ms alpha fade ends.
            empty_view.animate()
                    .alpha(1.0f)
                    .setDuration(500)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                            // Playback is capped at frame 153, and the end of that playback is
                            // what dismisses the sheet.
                            empty_view.setMaxFrame(153);
                            empty_view.addAnimatorListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {

                                    dismiss();

                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                            empty_view.playAnimation();

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .start();

        }
        else {

            // Hidden the same way as the loader, with alpha back at 0 for the next fade-in.
            empty_view.setAlpha(0.0f);
            empty_view.cancelAnimation();
            empty_view.setVisibility(View.GONE);

        }

    }

}
