/*
 * Shows a people list for one of three event lists, chosen by type ("invites", "roles" or
 * "tickets"), and swaps it for user search results while the search field has text. The saved
 * entries come from parent_fragment, cast to EventInfoFragment when isEdit is true and to
 * EventCreateFragment otherwise, so type, isEdit and parent_fragment must be set before
 * onCreateView runs. Typing goes through a one-second debounce timer, then a POST search whose
 * response is dropped unless it matches the current text. The single list instance is cleared and
 * refilled in place and handed to the adapter after each change, together with the parent and this
 * fragment.
 */
package com.f2p.face2place.controllers.events;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.ConnectionListener;
import com.f2p.face2place.classes.CustomRecyclerView;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.event.EventManagmentAdapter;
import com.f2p.face2place.handlers.jsonformats.GetEventManagment;
import com.f2p.face2place.handlers.jsonformats.GetSearch;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.google.gson.Gson;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.FormBody;

import org.json.JSONObject;

public class EventManagmentFragment extends UniversalFragment {

    private View view;
    private TextView title;
    public EditText search_field;
    private CustomRecyclerView recycler_view;
    private ImageView search_icon;
    private AVLoadingIndicatorView activityIndicator;

    /**
     * Pending debounce timer; null when no search is scheduled.
     */
    private Timer timer;
    private EventManagmentAdapter eventManagmentAdapter;
    private GetSearch search;
    public Fragment parent_fragment;
    /**
     * Backing list shared with the adapter; it is mutated in place rather than replaced.
     */
    public List<GetEventManagment> list = new ArrayList<>();
    /**
     * Selects which parent class is cast; a parent of the other class would throw
     * ClassCastException.
     */
    public Boolean isEdit = false;
    /**
     * A value other than the three handled ones leaves the list empty and the title unchanged.
     */
    public String type = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_event_managment, null);

        search_field = view.findViewById(R.id.search_field);
        recycler_view = view.findViewById(R.id.recycler_view);
        title = view.findViewById(R.id.title);
        search_icon = view.findViewById(R.id.search_icon);
        activityIndicator = view.findViewById(R.id.activityIndicator);

        search_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Hides the spinner on each edit, because a response for older text returns before
                // resetting it.
                loading(false);

                // Clearing the field restores the saved entries, so erasing "abc" to "" brings
                // back the parent's list in place of the search results.
                if (!search_field.getText().toString().isEmpty()) {
                    timer_to_search(search_field.getText().toString());
                } else {
                    list.clear();

                    // Same selection as in onCreateView; an unknown type leaves the list empty.
                    switch (type) {
                        case "invites": {
                            if (isEdit) list.addAll(((EventInfoFragment) parent_fragment).saved_event_invites);
                            else list.addAll(((EventCreateFragment) parent_fragment).saved_event_invites);
                            break;
                        }
                        case "roles": {
                            if (isEdit) list.addAll(((EventInfoFragment) parent_fragment).saved_event_administrations);
                            else list.addAll(((EventCreateFragment) parent_fragment).saved_event_administrations);
                            break;
                        }
                        case "tickets": {
                            if (isEdit) list.addAll(((EventInfoFragment) parent_fragment).saved_event_moderation_tickets);
                            else list.addAll(((EventCreateFragment) parent_fragment).saved_event_moderation_tickets);
                            break;
                        }
                    }

                    eventManagmentAdapter.setItems(list, type, parent_fragment, isEdit, EventManagmentFragment.this);

                    // Cancelling here stops a pending search from running after the field was
                    // emptied.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        });

        // The list is filled before initRecyclerView so the adapter's first items are the saved
        // entries.
        switch (type) {
            case "invites":
                title.setText("Список приглашенных на событие");
                if (isEdit) list.addAll(((EventInfoFragment) parent_fragment).saved_event_invites);
                else list.addAll(((EventCreateFragment) parent_fragment).saved_event_invites);
                break;
            case "roles":
                title.setText("Управляющие событием");
                if (isEdit) list.addAll(((EventInfoFragment) parent_fragment).saved_event_administrations);
                else list.addAll(((EventCreateFragment) parent_fragment).saved_event_administrations);
                break;
            case "tickets":
                title.setText("Кто сможет проверять билеты");
                if (isEdit) list.addAll(((EventInfoFragment) parent_fragment).saved_event_moderation_tickets);
                else list.addAll(((EventCreateFragment) parent_fragment).saved_event_moderation_tickets);
                break;
        }

        initRecyclerView();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);

        // setSupportActionBar was just called, so the action bar should be present; requireNonNull
        // throws if it is not.
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });

        // Shifts the toolbar content down by the top inset that Components reports for the
        // activity.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    @Override
    public void active(Boolean active) {
        // The bottom bar stays hidden only while this screen is active.
        if (active) {
            DelegateControllers.tabController.setHiddenBottomBar(true);
        } else {
            DelegateControllers.tabController.setHiddenBottomBar(false);
        }
    }

    /**
     * Shows either the search icon or the spinner, never both.
     */
    void loading(Boolean active) {
        if (active) {
            search_icon.setVisibility(View.GONE);
            activityIndicator.setVisibility(View.VISIBLE);
            activityIndicator.smoothToShow();
        } else {
            activityIndicator.hide();
            activityIndicator.setVisibility(View.GONE);
            search_icon.setVisibility(View.VISIBLE);
        }
    }

    // Debounces typing: the search runs one second after the last change.
    public void timer_to_search(String search) {

        // Dropping the previous timer means only the last change fires: typing "a", "ab", "abc"
        // within a second triggers one search, for "abc".
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer(false);

        // The no-argument Handler binds to the calling thread's looper, here the UI thread running
        // afterTextChanged, so search runs there and not on the timer's thread.
        final Handler handler = new Handler();

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                handler.post(() -> search(search));
            }
        };

        timer.schedule(task, 1000);
    }

    private void initRecyclerView() {
        // Fixed size and a 20-view cache favour scrolling speed; the layout is a vertical list.
        recycler_view.setHasFixedSize(true);
        recycler_view.setItemViewCacheSize(20);
        recycler_view.setDrawingCacheEnabled(true);
        recycler_view.setLayoutManager(new LinearLayoutManager(navigation_controller));
        eventManagmentAdapter = new EventManagmentAdapter();
        recycler_view.setAdapter(eventManagmentAdapter);
        // The adapter receives the same list object that later searches clear and refill.
        eventManagmentAdapter.setItems(list, type, parent_fragment, isEdit, this);
    }

    private void search(String text) {

        loading(true);

        FormBody.Builder formBody = new FormBody.Builder();

        // The token is always sent; text and type are added only if the field still has text when
        // the request is built.
        formBody.add("token", AccountsManager.getToken());
        if (!search_field.getText().toString().isEmpty()) {
            formBody.add("text", search_field.getText().toString());
            formBody.add("type", "users");
        }

        Connection manager = Connection.getInstance();

        manager.makePostRequest(Connection.Connection_Flags.Search, formBody, new ConnectionListener() {

            @Override
            public void onSuccess(byte[] data) {

                // Only a response for the current text is used; a newer search may still be
                // running.
                if (!text.equals(search_field.getText().toString())) return;
                // The spinner is reset only for a response that matches the current text.
                loading(false);

                // Keeps an empty field showing the saved list instead of search results.
                if (search_field.getText().toString().isEmpty()) return;

                Gson gson = new Gson();

                JSONObject json = null;

                try {
                    json = new JSONObject(new String(data));

                    search = gson.fromJson(json.toString(), GetSearch.class);

                    // A response with no results array empties the list.
                    if (search.getResults() != null) {
                        list.clear();

                        for (int i = 0; i < search.getResults().size(); i++) {
                            // Results missing an image, title or id are skipped, so five results
                            // with one untitled give four rows; facestat may be null.
                            if (search.getResults().get(i).getImage() != null && search.getResults().get(i).getTitle() != null && search.getResults().get(i).getId() != null) {
                                list.add(new GetEventManagment(search.getResults().get(i).getImage(), search.getResults().get(i).getTitle(), search.getResults().get(i).getId(), search.getResults().get(i).getFacestat()));
                            }
                        }
                    } else {
                        list.clear();
                    }

                    eventManagmentAdapter.setItems(list, type, parent_fragment, isEdit, EventManagmentFragment.this);
                } catch (Exception e) {
                    Components.toast(navigation_controller, "Не удалось произвести поиск", "error");
                }
            }

            @Override
            public void onFailure() {
                // A failure for stale text leaves the spinner to the newer request.
                if (text.equals(search_field.getText().toString())) {
                    loading(false);
                }
                // The toast is shown for any failure while the field has text, even if that
                // request was for older text.
                if (search_field.getText().toString().isEmpty()) return;

                Components.toast(navigation_controller, "Не удалось произвести поиск", "error");
            }

            @Override
            public void onProgress(double progress) {

            }
        });
    }
}
