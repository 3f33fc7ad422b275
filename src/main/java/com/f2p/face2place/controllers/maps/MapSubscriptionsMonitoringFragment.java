/*
 * Shows a bottom sheet with a Yandex map that tracks two things: the device's own location, drawn
 * as a marker with an accuracy circle, and a followed position read from the static latitude,
 * longitude and icon of MapSubscriptionsMonitoringManager. setupDialog builds the sheet and map,
 * creates the user location objects and registers a location listener under the key
 * "subscription_map". onStart calls load, which creates or moves the followed marker and then arms
 * a one-shot timer that calls load again, so the refresh loop runs until onStop cancels it. Points
 * that arrive while a marker animation is running are queued and played in order by move. Tapping
 * a map object opens a chooser of installed navigation apps, and onDismiss resets the manager id
 * and removes the listener.
 */
package com.f2p.face2place.controllers.maps;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.MapUserLocationView;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.map.MapSubscriptionsMonitoringManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.enums.AlertActionStyle;
import com.irozon.alertview.enums.AlertStyle;
import com.irozon.alertview.enums.AlertTheme;
import com.irozon.alertview.objects.AlertAction;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.CircleMapObject;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapSubscriptionsMonitoringFragment extends BottomSheetDialogFragment implements CameraListener {
    /**
     * Holds the most recent one-shot timer from add_timer; onStop cancels it so that the pending
     * load is never posted.
     */
    Timer timer;

    // BottomSheetBehavior
    private View view;
    /**
     * Taken from the container the dialog wraps the inflated view in, not from the inflated view
     * itself.
     */
    private BottomSheetBehavior<View> behavior;

    // MapYandex
    private MapView mapView;
    PlacemarkMapObject locationMarker; // User location marker
    CircleMapObject accuracyMarker; // accuracy circle
    MapUserLocationView locationView; // location view
    /**
     * Set to true by the animator's start callback and to false by its end callback; while it is
     * true, new fixes are ignored rather than queued, so only the fix that arrives after an
     * animation ends changes the radius.
     */
    Boolean isAccuracyScaling = false; // for accuracy

    /**
     * Stays null until the first load; load uses this to choose between creating the marker and
     * moving it.
     */
    private PlacemarkMapObject selectMarker;

    public static MapSubscriptionsMonitoringFragment newInstance() {
        return new MapSubscriptionsMonitoringFragment();
    }

    /**
     * Passes the tapped point, not a marker's geometry, to the chooser; returning false leaves the
     * tap unconsumed.
     */
    final MapObjectTapListener mapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            openMapButtonAction(point.getLatitude(),point.getLongitude());
            return false;
        }
    };

    /// MARK SETUP DIALOG

    private Boolean isInBackground = false;
    /**
     * Builds the whole sheet and map before onStart runs, so mapView already exists when onStart
     * calls load and mapView.onStart.
     */
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map_object_location, null);
        dialog.setContentView(view);

        behavior = BottomSheetBehavior.from((View) view.getParent());

        // setup height
        final DisplayMetrics displayMetrics = requireActivity().getResources().getDisplayMetrics();
        // The peek height is 90% of the screen height, truncated; for example, a 2000 px screen
        // gives 1800.
        final int height = (int) (displayMetrics.heightPixels * 0.9);

        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Every state change, including a drag, is pushed back to expanded, so the sheet
                // is closed through the close button.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }

        });

        behavior.setPeekHeight(height);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));

        // MapSetup
        mapView = view.findViewById(R.id.mapview);
        mapView.getMap().setRotateGesturesEnabled(true);
        mapView.getMap().setNightModeEnabled(true);

        // The first move places the camera on the followed point at zoom 16 instantly, so the
        // smooth move below starts from there rather than from the default camera.
        mapView.getMapWindow().getMap().move(
                new CameraPosition(new Point(MapSubscriptionsMonitoringManager.latitude, MapSubscriptionsMonitoringManager.longitude), 16.0f, 0.0f, 0.0f)
        );
        // Zooms in over 2 seconds to three levels under the map's maximum while keeping the
        // current tilt; a maximum of 21 gives zoom 18.
        mapView.getMapWindow().getMap().move(
                new CameraPosition(new Point(MapSubscriptionsMonitoringManager.latitude, MapSubscriptionsMonitoringManager.longitude), mapView.getMapWindow().getMap().getMaxZoom() - 3, 0.0f, mapView.getMapWindow().getMap().getCameraPosition().getTilt()),
                new Animation(Animation.Type.SMOOTH, 2), null);

        // Runs after mapView is assigned because it adds objects to its map, and before the
        // listener below, so accuracyMarker usually exists when fixes arrive.
        createUserLocation();

        /// END MAP

        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());

        /// MAP
        mapView.getMap().addCameraListener(this);

        // onDismiss removes the listener by this same key, so the two strings must stay equal.
        LocationManager.getInstance().addListener("subscription_map", new LocationManager.OnLocationListener() {
            @Override
            public void onLocationResult(Location location) {
                if (locationView != null && locationView.isInBackground) {
                    return;
                }

                // Only the radius is animated here; the circle's centre follows the marker through
                // onUserLocationDidMoveListener. For example, going from radius 30 to an accuracy
                // of 12 over 1000 ms, linearly, gives 21 at 500 ms.
                if (!isAccuracyScaling && accuracyMarker != null) {
                    // scale radius
                    ValueAnimator animator = ValueAnimator.ofFloat(accuracyMarker.getGeometry().getRadius(), (float) location.getAccuracy());
                    animator.addUpdateListener(valueAnimator -> {
                        Float value = (Float) valueAnimator.getAnimatedValue();
                        // Reads the current centre on each frame, so a move of the centre during
                        // the animation is kept.
                        accuracyMarker.setGeometry(new Circle(accuracyMarker.getGeometry().getCenter(), value));
                    });
                    animator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            isAccuracyScaling = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            isAccuracyScaling = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    animator.setDuration(1000);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.start();
                }
            }

            @Override
            public void onHeadingResult(Float heading) {
            }
        });
    }

    /**
     * Creates the user placemark at (0, 0) with z-index 100, wraps a MapUserLocationView as its
     * view, and links the accuracy circle to the view's movement.
     */
    public void createUserLocation() {
        /// MARKER OPTIONS
        MapObjectCollection mapObjects = mapView.getMapWindow().getMap().getMapObjects();
        locationMarker = mapObjects.addPlacemark(new Point(0, 0));
        locationMarker.setOpacity(1);
        locationMarker.setDraggable(false);
        locationMarker.setZIndex(100);
        // custom location view
        locationView = new MapUserLocationView(requireContext(), "subscription_map_user_location");
        ViewProvider viewProvider = new ViewProvider(locationView);
        locationView.viewProvider = viewProvider;
        locationView.marker = locationMarker;
        // update accuracy location
        locationView.onUserLocationDidMoveListener = point -> accuracyMarker.setGeometry(new Circle(point, accuracyMarker.getGeometry().getRadius()));
        locationMarker.setView(viewProvider);

        // marker accuracy
        accuracyMarker = mapObjects.addCircle(new Circle(new Point(0, 0), 0), 0, 0, Components.colorWithAlpha(Color.parseColor("#016FFF"), 0.07f));
        accuracyMarker.setDraggable(false);

        // With a last known location, both objects are placed at once; without one, they stay at
        // (0, 0) here.
        Location location = LocationManager.getInstance().getLocation();
        if (location != null) {
            locationMarker.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
            accuracyMarker.setGeometry(new Circle(new Point(location.getLatitude(), location.getLongitude()), (float) location.getAccuracy()));
        }
    }

    /// MARK CAMERA DELEGATE
    @Override
    public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition cameraPosition, @NonNull CameraUpdateReason cameraUpdateReason, boolean b) {
        // rotate map
        if (locationView != null) {
            // Passes the camera azimuth to the location view on every camera change, so the user
            // marker follows map rotation.
            locationView.setAzimuth(cameraPosition.getAzimuth());
        }
    }

    /// MARK Load

    final Handler handler = new Handler();

    /**
     * Schedules a single load after Components.getCollectionTime() milliseconds; because load
     * calls this again, the pair forms a repeating loop.
     */
    public void add_timer() {
        // This check stops a load that was already posted before onStop from arming another timer.
        if (isInBackground) { return; } // application in background

        timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so load is posted back to the
                // handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        load();
                    }
                });
            }
        };
        timer.schedule(timerTask, Components.getCollectionTime());
    }

    /**
     * True while a chain of move animations is running.
     */
    Boolean isMoving = false;
    /**
     * FIFO queue of points waiting for the running animation; move consumes its head.
     */
    ArrayList<Point> locations_storied = new ArrayList<>();

    /**
     * Reads the manager's static coordinates on every tick, so a change there shows up on the next
     * load.
     */
    private void load () {
        Point point = new Point(MapSubscriptionsMonitoringManager.latitude, MapSubscriptionsMonitoringManager.longitude);

        if (selectMarker != null) {
            // Example: while a move to p1 runs, ticks queue p2 and p3; when p1 finishes, move(p2)
            // removes p2 from the head and animates to it, then p3 follows. With nothing running,
            // the head is used if the queue has one, otherwise the new point.
            if (isMoving) {
                locations_storied.add(point);
            } else {
                isMoving = true;
                if (!locations_storied.isEmpty()) {
                    move(locations_storied.get(0));
                } else {
                    move(point);
                }
            }
            // Puts the marker on the newest point at once; while an animation runs, each frame
            // overwrites one coordinate with the animated value.
            selectMarker.setGeometry(point);
        } else {
            MapObjectCollection mapObjects = mapView.getMapWindow().getMap().getMapObjects().addCollection();
            // Runs only on the first load, before the selected marker exists. The marker gets its
            // own collection, so the user marker and accuracy circle stay.
            selectMarker = mapObjects.addPlacemark(point);
            selectMarker.setOpacity(1);
            selectMarker.setDraggable(false);
            // Registered on the root collection in this one-time branch, so it is added once per
            // fragment.
            mapView.getMap().getMapObjects().addTapListener(mapObjectTapListener);

            ImageView imageView = new ImageView(requireContext());

            // Loads the manager's icon as a circle-cropped bitmap of 40 dp per side; at 480 dpi
            // that is 120 px.
            Glide.with(this).asBitmap().override(convertDpToPixel(40), convertDpToPixel(40))
                    .circleCrop()
                    .load(MapSubscriptionsMonitoringManager.icon)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.marker_placeholder)
                    .error(R.drawable.marker_placeholder)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // The marker gets its image view only here, once a bitmap has loaded;
                            // until then no custom view is set on it.
                            imageView.setImageBitmap(resource);
                            ViewProvider viewProvider = new ViewProvider(imageView);
                            selectMarker.setView(viewProvider);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
        // Re-arms the loop after every load, including the first one from onStart.
        add_timer();
    }

    /**
     * The caller passes either the queue head or a fresh point when the queue is empty, so
     * removing index 0 consumes exactly that point.
     */
    void move(Point point) {
        if (!locations_storied.isEmpty()) {
            locations_storied.remove(0);
        }

        // Without a marker, the point is queued again and the chain stops.
        if (selectMarker == null) {
            isMoving = false;
            locations_storied.add(point);
            return;
        }
        // Coordinates pass through float, so near 55° the step is about 3.8e-6 degrees, roughly
        // 0.4 m of latitude.
        ValueAnimator animationLatitude = ValueAnimator.ofFloat((float)selectMarker.getGeometry().getLatitude(), (float)point.getLatitude());
        animationLatitude.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (selectMarker != null) {
                    selectMarker.setGeometry(new Point(value, selectMarker.getGeometry().getLongitude()));
                }
            }
        });
        // The duration equals the timer interval, so one step roughly ends as the next tick
        // arrives.
        animationLatitude.setDuration(Components.getCollectionTime());
        animationLatitude.setInterpolator(new LinearInterpolator());

        ValueAnimator animationLongitude = ValueAnimator.ofFloat((float)selectMarker.getGeometry().getLongitude(), (float)point.getLongitude());
        animationLongitude.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (selectMarker != null) {
                    selectMarker.setGeometry(new Point(selectMarker.getGeometry().getLatitude(), value));
                }
            }
        });
        // Only the longitude animator gets an end listener; both have the same duration and start
        // together, so its end marks the end of the step and either chains to the next queued
        // point or clears isMoving.
        animationLongitude.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!locations_storied.isEmpty()) {
                    move(locations_storied.get(0));
                } else {
                    isMoving = false;
                }
            }
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        animationLongitude.setDuration(Components.getCollectionTime());
        animationLongitude.setInterpolator(new LinearInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animationLatitude, animationLongitude);
        animatorSet.start();
    }

    /// MARK VIEW
    public int convertDpToPixel(float dp){
        return (int) (dp * (requireContext().getResources().getDisplayMetrics().densityDpi / 160f));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before load so that add_timer can arm the loop again after a stop and restart.
        isInBackground = false;
        load();
        mapView.onStart();
        MapKitFactory.getInstance().onStart();
    }

    @Override
    public void onStop() {
        // Cancelling the timer drops the pending tick, and isInBackground blocks a tick that was
        // already posted to the handler.
        super.onStop();
        if (timer != null) {
            timer.cancel();
        }

        isInBackground = true;
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationView != null) {
            // Resumes the location view while the fragment is in the foreground; onPause pauses
            // it.
            locationView.pauseOrResume(false);
        }

        // Changes the host activity's window, not the dialog's, to pan mode; onPause switches it
        // back to adjust nothing.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationView != null) {
            locationView.pauseOrResume(true);
        }

        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    ///// MARK OPEN MAP
    void openMapButtonAction(Double latitude, Double longitude){
        // The device location is read once, when the chooser opens; the taxi action uses this
        // snapshot as its route start.
        Location location = LocationManager.getInstance().getLocation();

        /// GOOGLE MAPS
        String strUri = "google.navigation:q="+latitude+","+longitude+"&mode=d";
        Uri gmmIntentUri = Uri.parse(strUri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // WAZE
        Uri wazeUri = Uri.parse("waze://?ll="+latitude+","+longitude+"&navigate=yes");
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, wazeUri);
        // YANDEX NAVIGATOR
        Uri naviUri = Uri.parse("yandexnavi://build_route_on_map?lat_to="+latitude+"&lon_to="+longitude);
        Intent naviIntent = new Intent(Intent.ACTION_VIEW, naviUri);
        // YANDEX MAPS
        Uri yMapUri = Uri.parse("yandexmaps://maps.yandex.ru/?rtext="+latitude+","+longitude+"&rtt=auto");
        Intent yIntent = new Intent(Intent.ACTION_VIEW, yMapUri);
        // 2GIS
        Uri _2gisUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/"+longitude+","+latitude);
        Intent _2GisIntent = new Intent(Intent.ACTION_VIEW, _2gisUri);

        // ALERT VIEW
        AlertView alertView = new AlertView("Проложить маршрут", "Выберите приложение для навигации", AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);
        final PackageManager packageManager = requireActivity().getPackageManager();

        if (packageManager.queryIntentActivities(mapIntent, 0).size() > 0) {
            alertView.addAction(new AlertAction("Google Карты",  AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(mapIntent);
            }));
        }
        if (packageManager.queryIntentActivities(wazeIntent, 0).size() > 0) {
            alertView.addAction(new AlertAction("Waze", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(wazeIntent);
            }));
        }
        if (packageManager.queryIntentActivities(naviIntent, 0).size() > 0) {
            alertView.addAction(new AlertAction("Яндекс.Навигатор", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(naviIntent);
            }));
        }
        if (packageManager.queryIntentActivities(yIntent, 0).size() > 0) {
            alertView.addAction(new AlertAction("Яндекс.Карты", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(yIntent);
            }));
        }
        // The taxi action is offered whenever a location is known, with no package check, because
        // it opens a web URL.
        if (location != null) {
            alertView.addAction(new AlertAction("Яндекс.Такси", AlertActionStyle.DEFAULT, action -> {
                Uri yandexRouteUri = Uri.parse("https://3.redirect.appmetrica.yandex.com/route?start-lat=" + location.getLatitude() + "&start-lon=" + location.getLongitude() + "&end-lat="+latitude+"&end-lon="+longitude+"&ref=YOUR_REF_ID&appmetrica_tracking_id=YOUR_APPMETRICA_TRACKING_ID&tariffClass=econom&lang=ru");
                Intent yandexRouteIntent = new Intent(Intent.ACTION_VIEW, yandexRouteUri);

                requireActivity().startActivity(yandexRouteIntent);
            }));
        }
        if (packageManager.queryIntentActivities(_2GisIntent, 0).size() > 0) {
            alertView.addAction(new AlertAction("2GIS", AlertActionStyle.DEFAULT, action -> {
                requireActivity().startActivity(_2GisIntent);
            }));
        }
        // The cast requires the hosting activity to be an AppCompatActivity.
        alertView.show((AppCompatActivity)requireActivity());
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Resets the manager's id to 0 and removes the listener by the same key it was registered
        // under in setupDialog.
        MapSubscriptionsMonitoringManager.id = 0;
        LocationManager.getInstance().removeListener("subscription_map");
        if (locationView != null) {
            locationView.clear();
        }
    }
}
