/*
 * Lets the user pick an event's place on a Yandex map: a pin follows the camera centre, and once
 * the camera stops moving the centre is reverse-geocoded and its name is shown in
 * selected_location. parentFragment must be assigned before onCreateView, because its saved
 * coordinates, description and lock flag are read there. Confirming writes the camera target and
 * description back into parentFragment and navigates back. The user's own position is drawn as a
 * custom placemark with an accuracy circle whose radius animates on each LocationManager update.
 * active() starts and stops MapKit and the map view as the fragment is shown or hidden.
 */
package com.f2p.face2place.controllers.events;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.MapUserLocationView;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.controllers.ActivitySearchLocation;
import com.f2p.face2place.managers.LocationManager;
import com.yandex.mapkit.GeoObjectCollection;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.search.Response;
import com.yandex.mapkit.search.SearchFactory;
import com.yandex.mapkit.search.SearchManager;
import com.yandex.mapkit.search.SearchManagerType;
import com.yandex.mapkit.search.SearchOptions;
import com.yandex.mapkit.search.Session;
import com.yandex.mapkit.user_location.UserLocationLayer;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.network.NetworkError;
import com.yandex.runtime.network.RemoteError;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.Objects;

public class EventLocationFragment extends UniversalFragment implements CameraListener {

    private View view;
    private MapView mapView;

    /**
     * Acts as both input and output: saved_location_* and isLocationDescriptionLock are read
     * during setup, and the click handlers write the chosen place back into it.
     */
    public EventCreateFragment parentFragment;

    UserLocationLayer user_location_layer;
    MapUserLocationView user_location_view;

    PlacemarkMapObject location_marker;
    CircleMapObject accuracy_marker;
    /**
     * True while a radius animation is running; location results that arrive during that time are
     * dropped, not queued.
     */
    Boolean is_accuracy_scaling = false;

    private SearchManager searchManager;

    private TextView selected_location;

    private LinearLayout succes_layout;

    private RelativeLayout description_layout;
    private LinearLayout description_background_layout;
    private EditText address_description;
    private TextView without_description;

    /**
     * Last query text reported by the search dialog through moveToSearch, handed back to the
     * dialog so it reopens with that query.
     */
    String stored_search_text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_event_location, null);

        selected_location = view.findViewById(R.id.selected_location);

        // Opens the search dialog with this fragment as its parent and the previous query as its
        // starting text.
        selected_location.setOnClickListener(view -> {
            ActivitySearchLocation search_location = ActivitySearchLocation.newInstance();
            search_location.parent = this;
            search_location.start_text = stored_search_text;
            search_location.show(navigation_controller.getSupportFragmentManager(), "search_location");
        });

        address_description = view.findViewById(R.id.address_description);
        description_background_layout = view.findViewById(R.id.description_background_layout);

        succes_layout = view.findViewById(R.id.succes_layout);

        succes_layout.setOnClickListener(view1 -> {

            // Confirming takes two taps: the first only fades in the description panel, and only a
            // tap while it is visible saves. setListener(null) clears the hide-on-end listener
            // that the toolbar handler leaves on the same animator; otherwise the fade-in would
            // set the panel GONE again when it finishes.
            if (description_layout.getVisibility() == View.GONE) {
                description_layout.setVisibility(View.VISIBLE);
                description_layout.animate().alpha(1.0f).setDuration(600).setListener(null);

                description_background_layout.setVisibility(View.VISIBLE);
                description_background_layout.animate().alpha(1.0f).setDuration(600).setListener(null);

                return;
            }

            // The saved point is the camera target under the centre pin, not the user's own
            // location.
            parentFragment.saved_location_longitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude();
            parentFragment.saved_location_latitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude();

            // An empty field leaves any earlier saved description unchanged rather than clearing
            // it.
            if (!address_description.getText().toString().isEmpty())
                parentFragment.saved_location_description = address_description.getText().toString();

            navigation_controller.onBackPressed();
        });

        without_description = view.findViewById(R.id.without_description);

        without_description.setOnClickListener(view4 -> {

            // When the description is locked this shortcut does nothing, since it would overwrite
            // the description with an empty string.
            if (parentFragment.isLocationDescriptionLock) return;

            parentFragment.saved_location_longitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLongitude();
            parentFragment.saved_location_latitude = mapView.getMapWindow().getMap().getCameraPosition().getTarget().getLatitude();

            parentFragment.saved_location_description = "";

            navigation_controller.onBackPressed();
        });

        description_layout = view.findViewById(R.id.description_layout);

        // Used by getName for reverse geocoding the camera target.
        searchManager = SearchFactory.getInstance().createSearchManager(SearchManagerType.COMBINED);
        mapView = view.findViewById(R.id.mapview);
        mapView.getMapWindow().getMap().setRotateGesturesEnabled(true);
        mapView.getMapWindow().getMap().setNightModeEnabled(true);

        // Must follow the mapView lookup, because createUserLocation adds its objects to this map.
        createUserLocation();

        // Zero means no location was saved. The camera is restored only when both coordinates are
        // non-zero, at four steps below maximum zoom. createUserLocation moves to the user only
        // when both are zero.
        if (parentFragment.saved_location_latitude != 0 && parentFragment.saved_location_longitude != 0)
            mapView.getMapWindow().getMap().move(new CameraPosition(new Point(parentFragment.saved_location_latitude, parentFragment.saved_location_longitude),
                mapView.getMapWindow().getMap().getMaxZoom() - 4, 0, 0));

        address_description.setText(parentFragment.saved_location_description);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While the description panel is showing, back fades it and its backdrop out over
                // 600 ms and marks them GONE when the fade ends; only a back press with the panel
                // hidden leaves the screen.
                if (description_layout.getVisibility() != View.GONE) {

                    description_layout.animate().alpha(0.0f).setDuration(600).setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    description_layout.setVisibility(View.GONE);
                                }
                            }
                    );

                    description_background_layout.animate().alpha(0.0f).setDuration(600).setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {

                                    description_background_layout.setVisibility(View.GONE);
                                }
                            }
                    );

                    return;
                }

                navigation_controller.onBackPressed();
            }
        });

        // A locked description stays visible but greyed out and cannot be edited.
        if (parentFragment.isLocationDescriptionLock) {

            address_description.setEnabled(false);
            address_description.setAlpha(0.5f);
        }

        // Pushes toolbar content below the top system inset.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        // Camera events drive the centre pin, the "Определяем..." placeholder and the geocoding in
        // onCameraPositionChanged.
        mapView.getMap().addCameraListener(this);
       
        LocationManager.getInstance().addListener("object_map", new LocationManager.OnLocationListener() {
            @Override
            public void onLocationResult(Location location) {

                // Updates are ignored while the location view is paused by active(false).
                if (user_location_view != null && user_location_view.isInBackground)
                    return;

                // Animates the circle from its current radius to the new accuracy over 1000 ms
                // with linear timing; for example, 30 m to 10 m passes through 20 m after half a
                // second. Updates arriving mid-animation are ignored because of
                // is_accuracy_scaling.
                if (!is_accuracy_scaling && accuracy_marker != null) {

                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(accuracy_marker.getGeometry().getRadius(), location.getAccuracy());
                    valueAnimator.addUpdateListener(animation -> {
                        Float value = (Float) animation.getAnimatedValue();
                        // The centre is re-read on every frame, so moves applied by
                        // onUserLocationDidMoveListener during the animation are kept.
                        accuracy_marker.setGeometry(new Circle(accuracy_marker.getGeometry().getCenter(), value));
                    });

                    valueAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                            is_accuracy_scaling = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                            is_accuracy_scaling = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });

                    valueAnimator.setDuration(1000);
                    valueAnimator.setInterpolator(new LinearInterpolator());
                    valueAnimator.start();
                }
            }

            @Override
            public void onHeadingResult(Float azimuth) {}
        });

        return view;
    }

    /**
     * Creates the user's placemark, backed by a MapUserLocationView, and a translucent accuracy
     * circle, both at (0, 0) until a location is known. If LocationManager already has a fix, both
     * are placed there and, when nothing was saved, the camera is centred on it.
     */
    public void createUserLocation() {

        MapObjectCollection mapObjects = mapView.getMapWindow().getMap().getMapObjects();

        // Set main user marker
        location_marker = mapObjects.addPlacemark(new Point(0, 0));
        location_marker.setOpacity(1);
        location_marker.setDraggable(false);
        // Draws the user marker above map objects with a lower z-index, such as the centre pin
        // added later without one.
        location_marker.setZIndex(100);
        user_location_view = new MapUserLocationView(requireContext(), "object_map_user_location");

        ViewProvider viewProvider = new ViewProvider(user_location_view);
        user_location_view.viewProvider = viewProvider;
        user_location_view.marker = location_marker;
        // Keeps the circle centred on the user marker with its radius unchanged. The lambda reads
        // accuracy_marker when it runs, so it uses the circle created just below.
        user_location_view.onUserLocationDidMoveListener = point -> accuracy_marker.setGeometry(new Circle(point, accuracy_marker.getGeometry().getRadius()));
        location_marker.setView(viewProvider);

        // Set accuracy marker
        accuracy_marker = mapObjects.addCircle(new Circle(new Point(0,0), 0), 0, 0,
                Components.colorWithAlpha(Color.parseColor("#016FFF"), 0.07f));
        accuracy_marker.setDraggable(false);

        Location location = LocationManager.getInstance().getLocation();
        if (location != null) {

            location_marker.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
            accuracy_marker.setGeometry(new Circle(new Point(location.getLatitude(), location.getLongitude()), (float) location.getAccuracy()));

            if (parentFragment.saved_location_latitude == 0 && parentFragment.saved_location_longitude == 0)
                mapView.getMapWindow().getMap().move(new CameraPosition(new Point(location.getLatitude(), location.getLongitude()),
                        mapView.getMapWindow().getMap().getMaxZoom() - 4, 0, 0));
        }
    }

    /**
     * Called with a search result. It jumps the camera to zoom 17 at that address, and the
     * resulting camera event triggers geocoding of the new centre.
     */
    public void moveToSearch(Address address_point, String stored_text) {

        stored_search_text = stored_text;

        mapView.getMapWindow().getMap().move(new CameraPosition(new Point(address_point.getLatitude(), address_point.getLongitude()), 17, 0, 0));
    }

    /**
     * Reverse-geocodes a point, passing the rounded camera zoom as the search zoom. On success it
     * shows the first result that has a point geometry, with the prefix "улица " removed. On
     * failure it shows a message chosen by error type: server, connection or unknown.
     */
    public void getName(Point point, Integer type) {

        Session.SearchListener searchListener = new Session.SearchListener() {

            @Override
            public void onSearchResponse(Response response) {

                for (GeoObjectCollection.Item itemSearch : response.getCollection().getChildren())
                    if (Objects.requireNonNull(itemSearch.getObj()).getGeometry().get(0).getPoint() != null) {
                        selected_location.setText(Objects.requireNonNull(itemSearch.getObj().getName()).replace("улица ", ""));
                        break;
                    }
            }

            @Override
            public void onSearchError(com.yandex.runtime.Error error) {

                String errorMessage = "Неизвестная ошибка";
                if (error instanceof RemoteError) {
                    errorMessage = "Ошибка на сервере";
                } else if (error instanceof NetworkError) {
                    errorMessage = "Ошибка соединения";
                }
                selected_location.setText(errorMessage);
            }
        };
        searchManager.submit(point, type, new SearchOptions(), searchListener);

    }

    /**
     * When shown, starts MapKit before the map view, hides the bottom bar, pans the layout for the
     * keyboard and resumes the user location view. When hidden, it undoes each of these, stopping
     * the map view before MapKit.
     */
    @Override
    public void active(Boolean is_active) {

        if (is_active) {

            MapKitFactory.getInstance().onStart();
            mapView.onStart();
            DelegateControllers.tabController.setHiddenBottomBar(true);
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            if (user_location_view != null)
                user_location_view.pauseOrResume(false);
        }
        else {

            mapView.onStop();
            MapKitFactory.getInstance().onStop();
            navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            DelegateControllers.tabController.setHiddenBottomBar(false);

            if (user_location_view != null)
                user_location_view.pauseOrResume(true);
        }
    }

    /**
     * Created lazily on the first camera event, then moved to the camera target on each later
     * event.
     */
    PlacemarkMapObject select_marker;
    @Override
    public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition cameraPosition, @NonNull CameraUpdateReason cameraUpdateReason, boolean b) {
        // Passes the camera azimuth to the user location view on every camera change.
        if (user_location_view != null) user_location_view.setAzimuth(cameraPosition.getAzimuth());

        if (select_marker == null) {

            select_marker = mapView.getMapWindow().getMap().getMapObjects().addPlacemark(new Point(map.getCameraPosition().getTarget().getLatitude(), map.getCameraPosition().getTarget().getLongitude()));
            select_marker.setOpacity(1);
            select_marker.setDraggable(false);
            select_marker.setIcon(ImageProvider.fromResource(requireContext(), R.drawable.event_create_location_point_icon));
            select_marker.setGeometry(map.getCameraPosition().getTarget());

        }
        else {

            select_marker.setGeometry(map.getCameraPosition().getTarget());
            // Shown while the camera moves; the geocoding result replaces it once the movement
            // finishes.
            selected_location.setText("Определяем...");
        }

        // Resolve the address only once the camera has stopped moving
        if (b) getName(map.getCameraPosition().getTarget(), Math.round((float) map.getCameraPosition().getZoom()));
    }
}
