/*
 * Shows a bottom sheet where the user types a place name, lists live suggestions from a MapKit
 * suggest session, and on Select turns the typed text into an address with the platform Geocoder.
 * setupDialog wires everything up. Each change to the query calls requestSuggest, and the results
 * come back to this fragment through onResponse or onError. Tapping a suggestion copies its text
 * into the query, and Select looks the address up on a background thread and hands it to parent.
 * start_text is applied as the initial query during setupDialog, so it must be set before the
 * dialog is built.
 */
package com.f2p.face2place.controllers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.f2p.face2place.R;
import com.f2p.face2place.controllers.events.EventLocationFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.search.SearchFactory;
import com.yandex.mapkit.search.SearchManager;
import com.yandex.mapkit.search.SearchManagerType;
import com.yandex.mapkit.search.SuggestItem;
import com.yandex.mapkit.search.SuggestOptions;
import com.yandex.mapkit.search.SuggestSession;
import com.yandex.mapkit.search.SuggestType;
import com.yandex.runtime.Error;
import com.yandex.runtime.network.NetworkError;
import com.yandex.runtime.network.RemoteError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivitySearchLocation extends BottomSheetDialogFragment implements SuggestSession.SuggestListener {

    private SearchManager searchManager;
    private BottomSheetBehavior<View> behavior;

    /**
     * Receives the chosen address through moveToSearch, but only when it is an
     * EventLocationFragment; any other value is ignored and the sheet still closes.
     */
    public Fragment parent;

    private ListView suggestResultView;
    private ArrayAdapter<String> resultAdapter;
    /**
     * Backing list shared with resultAdapter; onResponse refills this same object in place, so the
     * adapter keeps seeing the current suggestions.
     */
    private List<String> suggestResult = new ArrayList<>();
    /**
     * Created in setupDialog; requestSuggest uses it, so no suggestion can be requested before the
     * dialog is set up.
     */
    private SuggestSession suggestSession;

    private SearchView searchView;

    private View view;

    /**
     * Placed in the search view at the end of setup; a non-empty value fires the text listener and
     * starts a suggest request at once.
     */
    public String start_text = "";

    private final Point CENTER = new Point(55.75, 37.62);
    private final double BOX_SIZE = 0.2;
    /**
     * Suggestions are weighted to a box 0.2 degrees on each side of CENTER: latitude 55.55 to
     * 55.95 and longitude 37.42 to 37.82.
     */
    private final BoundingBox BOUNDING_BOX = new BoundingBox(
            new Point(CENTER.getLatitude() - BOX_SIZE, CENTER.getLongitude() - BOX_SIZE),
            new Point(CENTER.getLatitude() + BOX_SIZE, CENTER.getLongitude() + BOX_SIZE));


    /**
     * The type flags are OR-ed into one bit mask, so a single request covers geographic, business
     * and transit results.
     */
    private final SuggestOptions SEARCH_OPTIONS = new SuggestOptions()
            .setSuggestTypes(
                    SuggestType.GEO.value |
                            SuggestType.BIZ.value |
                            SuggestType.TRANSIT.value);

    public static ActivitySearchLocation newInstance() {
        return new ActivitySearchLocation();
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Both initializations must come before the SearchFactory.getInstance call below.
        MapKitFactory.initialize(requireContext());
        SearchFactory.initialize(requireContext());

        // Inflated with no root; setContentView gives it a parent, and that parent is the sheet
        // container whose behavior is adjusted below.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_search_location, null);
        dialog.setContentView(view);

        searchManager = SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED);
        suggestSession = searchManager.createSuggestSession();

        searchView = view.findViewById(R.id.suggest_query);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView; submitting triggers no
                // lookup here.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke sends a new request on the same session, and the answer replaces
                // the whole list in onResponse.
                requestSuggest(newText);
                return false;
            }
        });

        resultAdapter = new ArrayAdapter<>(view.getContext(), android.R.layout.simple_list_item_1, suggestResult);

        suggestResultView = view.findViewById(R.id.suggest_result);
        suggestResultView.setAdapter(resultAdapter);
        suggestResultView.setClickable(true);
        // Picking a suggestion only fills the query without submitting; the Select button does the
        // lookup.
        suggestResultView.setOnItemClickListener((parent, item, position, id) -> {
            Object select_item = suggestResultView.getItemAtPosition(position);
            searchView.setQuery(select_item.toString(), false);
        });

        ((TextView)view.findViewById(R.id.close)).setOnClickListener(view1 -> {
            dismiss();
        });

        ((TextView)view.findViewById(R.id.select)).setOnClickListener(view1 -> {
            // The sheet closes only when the query geocodes to an address; otherwise it stays
            // open. The parent is told only if it is an EventLocationFragment. The lookup may go
            // to the network, so it runs off the main thread and the result is posted back.
            String query = searchView.getQuery().toString();
            // An empty query starts no thread and leaves the sheet open.
            if(!query.isEmpty()) new Thread(() -> {
                Address address = getLocation(query);
                // Posted to the button's view so that parent and dismiss are called on the main
                // thread.
                view1.post(() -> {
                    if(address != null) {
                        if(parent instanceof EventLocationFragment) {
                            ((EventLocationFragment)parent).moveToSearch(address, query);
                        }
                        dismiss();
                    }
                });
            }).start();
        });

        // Runs after the query listener is attached, so the preset text reaches requestSuggest.
        searchView.setQuery(start_text, true);

        behavior = BottomSheetBehavior.from((View) view.getParent());

        // Ninety percent of the screen height, truncated to whole pixels: 1920 px gives 1728.
        int boardSheetHeight = (int) (requireActivity().getResources().getDisplayMetrics().heightPixels * 0.9);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Keep the sheet fully expanded
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });


        behavior.setPeekHeight(boardSheetHeight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));
    }

    private void requestSuggest(String query) {
        // Passes this fragment as listener, so the answer arrives in onResponse or onError.
        suggestSession.suggest(query, BOUNDING_BOX, SEARCH_OPTIONS, this);
    }

    @Override
    public void onStop() {
        // MapKit is stopped and started together with the fragment; onStart calls super first and
        // onStop calls it last.
        MapKitFactory.getInstance().onStop();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        MapKitFactory.getInstance().onStart();
    }

    @Override
    public void onResponse(@NonNull List<SuggestItem> list) {
        // Clears and refills instead of assigning a new list because resultAdapter holds this one;
        // only the display text is kept, so a tapped row puts exactly what was shown into the
        // query.
        suggestResult.clear();
        for (int i = 0; i < list.size(); i++) {
            suggestResult.add(list.get(i).getDisplayText());
        }

        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(@NonNull Error error) {
        // The default message covers any error that is neither RemoteError nor NetworkError.
        String errorMessage = "Неизвестная ошибка";
        if (error instanceof RemoteError)
            errorMessage = "Ошибка на сервере";
         else if (error instanceof NetworkError)
            errorMessage = "Ошибка соединения";

        Toast.makeText(view.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for up to five matches and returns the first one, or null when there are none or the
     * lookup throws IOException; the Select handler calls it off the main thread because it may
     * block.
     */
    public Address getLocation(String locationName){
        Geocoder coder = new Geocoder(view.getContext());
        List<Address> address;
        try {
            address = coder.getFromLocationName(locationName,5);
            if (address==null) return null;
            if(!address.isEmpty()) {
                return address.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // After the normal dismissal, the event is forwarded to the host activity if it is a
        // dismiss listener, otherwise to the parent fragment if that one is; at most one of them
        // gets it.
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        } else {
            Fragment fragment = getParentFragment();
            if (fragment instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
            }
        }
    }

}
