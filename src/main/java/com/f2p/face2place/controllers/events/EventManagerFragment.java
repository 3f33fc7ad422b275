/*
 * Builds the action menu an organizer sees for one event, reading everything from the
 * EventInfoFragment held in parent. That field must be assigned before onCreateView runs, because
 * the visibility check and every click handler read parent.event. onCreateView inflates the rows
 * and gives each one a handler that pushes a screen onto navigation_controller, starts the QR
 * activity or opens a delete confirmation. It then reveals rows according to the event's user
 * permissions, its prohibited changes and a debug option. Deleting posts a remove action with the
 * account token and parent.event_id, and a blocking spinner stays up until the server answers.
 */
package com.f2p.face2place.controllers.events;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.webviews.WebViewUniversalFragment;
import com.f2p.face2place.managers.debug.DebugOptionsManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.util.ArrayList;
import java.util.Objects;

import okhttp3.FormBody;

import org.json.JSONObject;

public class EventManagerFragment extends UniversalFragment {
    private View view;
    private LinearLayout layout;
    private LinearLayout edit_layout;
    private LinearLayout stat_layout;
    private LinearLayout boost_layout;
    private LinearLayout administrations_layout;
    private LinearLayout tickets_layout;
    private LinearLayout invite_layout;
    private LinearLayout accept_users_layout;
    private LinearLayout check_tickets_layout;
    private LinearLayout end_layout;
    /**
     * Source of the event data (event, event_id) and the context for the spinner; a null here
     * makes onCreateView throw.
     */
    public EventInfoFragment parent;

    private LinearLayout repeat_layout;
    private LinearLayout delete_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so layout_ attributes on the XML root are not resolved
        // against container.
        view = inflater.inflate(R.layout.fragment_event_manager, null);
        // Direct children of this container are walked below to decide which rows to reveal.
        layout = view.findViewById(R.id.layout);

        edit_layout = view.findViewById(R.id.edit_layout);
        // Reuses EventCreateFragment in edit mode and hands it the same parent so it can read the
        // event being edited.
        edit_layout.setOnClickListener(v -> {
            EventCreateFragment controller = new EventCreateFragment();
            controller.isEdit = true;
            controller.parent = parent;
            navigation_controller.push(controller, "event_edit");
        });

        stat_layout = view.findViewById(R.id.stat_layout);
        stat_layout.setOnClickListener(v -> {
            // A web view opens only when the metrics string is non-null, non-empty and passes
            // Components.isValidURL. The string is used both as the link and as the navigation
            // tag.
            if (parent.event.getResult().getMetrics() != null){
                if (!parent.event.getResult().getMetrics().isEmpty()){
                    if (Components.isValidURL(parent.event.getResult().getMetrics())) {
                        WebViewUniversalFragment controller = new WebViewUniversalFragment();
                        controller.link = parent.event.getResult().getMetrics();
                        navigation_controller.push(controller, parent.event.getResult().getMetrics());
                    }
                }else {
                    Components.toast(navigation_controller, "Не удалось выполнить", "error");
                }
            }else {
                Components.toast(navigation_controller, "Не удалось выполнить", "error");
            }
        });

        boost_layout = view.findViewById(R.id.boost_layout);
        boost_layout.setOnClickListener(v -> {

        });

        administrations_layout = view.findViewById(R.id.administrations_layout);
        administrations_layout.setOnClickListener(v -> {
            // The roles, tickets and invites rows all open EventManagmentFragment and differ only
            // in the type string and push tag.
            EventManagmentFragment controller = new EventManagmentFragment();
            controller.isEdit = true;
            controller.type = "roles";
            controller.parent_fragment = parent;
            navigation_controller.push(controller, "event_managment_roles");
        });

        tickets_layout = view.findViewById(R.id.tickets_layout);
        tickets_layout.setOnClickListener(v -> {
            EventManagmentFragment controller = new EventManagmentFragment();
            controller.isEdit = true;
            controller.type = "tickets";
            controller.parent_fragment = parent;
            navigation_controller.push(controller, "event_managment_tickets");
        });

        invite_layout = view.findViewById(R.id.invite_layout);
        invite_layout.setOnClickListener(v -> {
            EventManagmentFragment controller = new EventManagmentFragment();
            controller.isEdit = true;
            controller.type = "invites";
            controller.parent_fragment = parent;
            navigation_controller.push(controller, "event_managment_invites");
        });

        accept_users_layout = view.findViewById(R.id.accept_users_layout);
        accept_users_layout.setOnClickListener(v -> {
            // Opens the list of users waiting for acceptance, again passing the parent fragment
            // for its event data.
            EventInvitesFragment controller = new EventInvitesFragment();
            controller.parent_fragment = parent;
            navigation_controller.push(controller, "event_invites");
        });

        check_tickets_layout = view.findViewById(R.id.check_tickets_layout);
        check_tickets_layout.setOnClickListener(v -> {
            // Ticket checking runs in a separate activity started from the host activity with a
            // fade transition, instead of being pushed as a fragment.
            navigation_controller.startActivity(new Intent(navigation_controller, ActivityEventQR.class));
            Animatoo.animateFade(navigation_controller);
        });

        // No listener is attached here; only its children repeat_layout and delete_layout are
        // handled, in the nested loop further down.
        end_layout = view.findViewById(R.id.end_layout);

        repeat_layout = view.findViewById(R.id.repeat_layout);
        // Repeat opens the create screen with the current event's id as template_id, unlike edit,
        // which sets isEdit.
        repeat_layout.setOnClickListener(v -> {
            EventCreateFragment controller = new EventCreateFragment();
            controller.isEditWithRepeat = true;
            controller.parent = parent;
            controller.template_id = parent.event.getResult().getId();
            navigation_controller.push(controller, "event_repeat");
        });

        delete_layout = view.findViewById(R.id.delete_layout);
        delete_layout.setOnClickListener(v -> {
            // The dialog is not cancelable, so one of its two buttons must be pressed. The
            // positive button only dismisses. The red negative button dismisses and then calls
            // delete().
            new IOSDialog.Builder(navigation_controller)
                    .title("Удаление события")
                    .message("Вы можете удалить только событие в котором нет участников, в ином случае, событие получит статус отмененного создателем")
                    .cancelable(false)
                    .negativeButtonTextColor(ColorStateList.valueOf(Color.RED))
                    .positiveButtonText("Отменить")
                    .negativeButtonText("Удалить")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                            delete();
                        }
                    })
                    .build()
                    .show();
        });

        // Both lists start empty, so a missing event, result or permission list leaves every row
        // untouched and available false.
        ArrayList<String> rights = new ArrayList();
        ArrayList<String> banned_sections = new ArrayList();

        if (parent.event != null && parent.event.getResult() != null) {
            if (parent.event.getResult().getUserPermissions() != null && !parent.event.getResult().getUserPermissions().isEmpty()) {
                rights.addAll(parent.event.getResult().getUserPermissions());
            }

            if (parent.event.getResult().getProhibitedChanges() != null && !parent.event.getResult().getProhibitedChanges().isEmpty()) {
                banned_sections.addAll(parent.event.getResult().getProhibitedChanges());
            }
        }

        // Show only the actions the user is allowed to perform; leave if none are
        Boolean available = false;
        // Example: rights ["usher"] reveals only check_tickets_layout. Rights ["all"] reveals
        // every row including delete. The repeat row ignores rights: it needs the "event_repeat"
        // debug option, and "event_repeat" must be absent from the prohibited changes. The code
        // only ever sets rows VISIBLE and never hides them.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);

            if (edit_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    edit_layout.setVisibility(View.VISIBLE);
                }
            } else if (stat_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    stat_layout.setVisibility(View.VISIBLE);
                }
            } else if (boost_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    boost_layout.setVisibility(View.VISIBLE);
                }
            } else if (administrations_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    administrations_layout.setVisibility(View.VISIBLE);
                }
            } else if (tickets_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    tickets_layout.setVisibility(View.VISIBLE);
                }
            } else if (invite_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    invite_layout.setVisibility(View.VISIBLE);
                }
            } else if (accept_users_layout.equals(v)) {
                if (rights.contains("all")) {
                    available = true;
                    accept_users_layout.setVisibility(View.VISIBLE);
                }
            } else if (check_tickets_layout.equals(v)) {
                if (rights.contains("all") || rights.contains("usher")) {
                    available = true;
                    check_tickets_layout.setVisibility(View.VISIBLE);
                }
            } else if (end_layout.equals(v)) {
                // Repeat and delete sit inside end_layout rather than directly in layout, so they
                // are matched in this inner loop over its children.
                for (int j = 0; j < end_layout.getChildCount(); j++) {
                    View v1 = end_layout.getChildAt(j);
                    if (repeat_layout.equals(v1)) {
                        if (DebugOptionsManager.contains("event_repeat")) {
                            if (!banned_sections.contains("event_repeat")) {
                                available = true;
                                repeat_layout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (delete_layout.equals(v1)) {
                        if (rights.contains("all")) {
                            available = true;
                            delete_layout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // When nothing was revealed the fragment asks to go back right away, but the view is still
        // built and returned below.
        if (!available) {
            navigation_controller.onBackPressed();
        }

        // Installs this fragment's toolbar as the activity's action bar, so getSupportActionBar
        // returns it for the up-arrow and title settings.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        // The up arrow behaves exactly like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation_controller.onBackPressed();
            }
        });
        // Top padding equal to the inset pushes the toolbar content below the status bar area.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    @Override
    public void active(Boolean active) {
        if (active) {
            DelegateControllers.tabController.changeCenterIndicator("Checkin");
        }
    }

    /**
     * Sends the remove request for parent.event_id. It is called only from the delete dialog's
     * negative button.
     */
    private void delete() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", AccountsManager.getToken());
        builder.add("action", "remove");
        builder.add("id", parent.event_id);

        // The spinner uses the parent fragment's context via requireContext, which throws if
        // parent is not attached. It cannot be cancelled, so it blocks input until a callback
        // dismisses it.
        KProgressHUD hud = KProgressHUD.create(parent.requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setBackgroundColor(Color.parseColor("#2B2A2A"))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(.5f)
                .show();

        // Exactly one of onSuccess or onFailure is expected to close the spinner; both guard the
        // dismiss with isShowing.
        Connection.getInstance().makePostRequest(Connection.Connection_Flags.Event, builder, new ConnectionListener() {
            @Override
            public void onSuccess(byte[] data) {
                if (hud.isShowing()) {
                    hud.dismiss();
                }

                try {
                    // The body is decoded with the platform default charset and parsed as JSON.
                    // Only a status field equal to 1 navigates away to the Main page. Other
                    // statuses, a missing field or a parse exception leave the user on this screen
                    // with no message.
                    JSONObject json = new JSONObject(new String(data));
                    if (json.has("status")) {
                        if (json.getInt("status") == 1) {
                            DelegateControllers.tabController.changePage("Main");
                            DelegateControllers.tabController.changePage("Main");
                        }
                    }
                }catch (Exception e){

                }
            }

            @Override
            public void onFailure() {
                // Network failure only removes the spinner and shows no message.
                if (hud.isShowing()) {
                    hud.dismiss();
                }
            }

            @Override
            public void onProgress(double percentage) {

            }
        });
    }
}
