/*
 * Shows a bottom-sheet map centred on one object, whose coordinates and icon come from
 * MapObjectLocationManager's static fields, along with the user's own position and an accuracy
 * circle. setupDialog builds everything in order: it sets the camera, adds the object's placemark
 * with a circle-cropped image, adds the user marker through createUserLocation, then registers a
 * camera listener and a LocationManager listener under the key "object_map" that animates the
 * accuracy radius. The lifecycle callbacks forward start and stop to MapKit and pause and resume
 * to the user location view, and dismissal removes the listener under the same key. Tapping any
 * map object opens a chooser of routing apps that can open a route to the tapped point.
 */
package com.f2p.face2place.controllers.maps;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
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
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.MapUserLocationView;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.map.MapObjectLocationManager;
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
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.List;

/**
 * The fragment takes no arguments. MapObjectLocationManager.latitude, longitude and icon must
 * already hold the target before setupDialog runs, because they are read only there.
 */
public class MapObjectLocationFragment extends BottomSheetDialogFragment implements CameraListener {
    private BottomSheetBehavior<View> behavior;
    private View view;
    private MapView mapView;
    /**
     * True while an accuracy-radius animation is running. Location updates that arrive meanwhile
     * are dropped rather than starting a second animator on the same circle.
     */
    Boolean isAccuracyScaling = false;
    /**
     * Circle centred on the user; its radius is the reported location accuracy in metres.
     */
    CircleMapObject accuracyMarker;
    PlacemarkMapObject locationMarker;
    MapUserLocationView locationView;
    private PlacemarkMapObject selectMarker;

    public static MapObjectLocationFragment newInstance() {
        MapObjectLocationFragment fragment = new MapObjectLocationFragment();
        return fragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        // Builds the whole sheet here rather than in onCreateView. The parent of the inflated view
        // only exists after setContentView, so BottomSheetBehavior.from must come after it.
        view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map_object_location, null);
        dialog.setContentView(view);
        behavior = BottomSheetBehavior.from((View) view.getParent());
        // The peek height is 90% of the screen height, truncated to int; a 2000 px tall display
        // gives 1800.
        int peekHeight = (int) (requireActivity().getResources().getDisplayMetrics().heightPixels * 0.90d);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Keep the sheet always fully expanded
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        behavior.setPeekHeight(peekHeight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        mapView = view.findViewById(R.id.mapview);
        mapView.getMapWindow().getMap().setRotateGesturesEnabled(true);
        mapView.getMapWindow().getMap().setNightModeEnabled(true);
        // First jumps instantly to zoom 16 on the target. The next call then animates over 2
        // seconds to three levels below the map's maximum zoom, keeping the current tilt; a
        // maximum of 21, for example, ends at 18.
        mapView.getMapWindow().getMap().move(new CameraPosition(new Point(MapObjectLocationManager.latitude, MapObjectLocationManager.longitude), 16.0f, 0, 0));
        mapView.getMapWindow().getMap().move(new CameraPosition(new Point(MapObjectLocationManager.latitude, MapObjectLocationManager.longitude), mapView.getMapWindow().getMap().getMaxZoom() - 3, 0, mapView.getMapWindow().getMap().getCameraPosition().getTilt()), new Animation(Animation.Type.SMOOTH, 2), null);
        // Must run after mapView is assigned and before the location listener below, which reads
        // accuracyMarker.
        createUserLocation();

        Point placeMarkPoint = new Point(MapObjectLocationManager.latitude, MapObjectLocationManager.longitude);
        selectMarker = mapView.getMapWindow().getMap().getMapObjects().addPlacemark(placeMarkPoint);
        selectMarker.setOpacity(1.0f);
        selectMarker.setDraggable(false);
        // The listener is added to the whole map object collection, not just selectMarker. Taps on
        // the user marker or the accuracy circle also open the route chooser.
        mapView.getMap().getMapObjects().addTapListener(mapObjectTapListener);

        ImageView imageView = new ImageView(requireContext());
        // Requests a 40 dp square bitmap, cropped to a circle. Only a successful load swaps the
        // placemark's default icon for the image view; this target overrides no start or failure
        // callback, so the placeholder and error drawables never reach the marker.
        Glide.with(this)
                .asBitmap()
                .override(convertDpToPixel(40), convertDpToPixel(40))
                .circleCrop()
                .load(MapObjectLocationManager.icon)
                .placeholder(R.drawable.marker_placeholder)
                .error(R.drawable.marker_placeholder)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(bitmap);
                        ViewProvider viewProvider = new ViewProvider(imageView);
                        // The bitmap is shown through an ImageView wrapped in a ViewProvider. The
                        // marker renders that view instead of a plain image.
                        selectMarker.setView(viewProvider, new IconStyle());
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });

        view.findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
        });

        mapView.getMap().addCameraListener(this);

        // The key "object_map" is what onDismiss uses to remove this listener, so both places must
        // use the same string.
        LocationManager.getInstance().addListener("object_map", new LocationManager.OnLocationListener() {
                    @Override
                    public void onLocationResult(Location location) {
                        // While the user location view reports it is in the background, updates
                        // are ignored and the circle keeps its last radius.
                        if (locationView != null && locationView.isInBackground) return;
                        if (!isAccuracyScaling && accuracyMarker != null) {
                            // Animates the radius from its current value to the new accuracy. For
                            // example, a radius of 30 and an accuracy of 10 shrink linearly over
                            // 1000 ms.
                            ValueAnimator valueAnimator = ValueAnimator.ofFloat(accuracyMarker.getGeometry().getRadius(), location.getAccuracy());
                            valueAnimator.addUpdateListener(valueAnimator1 -> {
                                Float animatedValue = (Float) valueAnimator1.getAnimatedValue();
                                // Each frame rebuilds the circle around its current centre, so a
                                // concurrent move made through userLocationDidMove is kept.
                                accuracyMarker.setGeometry(new Circle(accuracyMarker.getGeometry().getCenter(), animatedValue));
                            });
                            valueAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // start() fires this callback at once, so the flag is set
                                    // before any further location result can pass the check above.
                                    isAccuracyScaling = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    isAccuracyScaling = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            valueAnimator.setDuration(1000);
                            valueAnimator.setInterpolator(new LinearInterpolator());
                            valueAnimator.start();
                        }
                    }

                    @Override
                    public void onHeadingResult(Float heading) {
                    }
                }
        );
    }

    /**
     * Creates the user's placemark and accuracy circle at (0, 0) with radius 0. They are moved to
     * the last known location only if LocationManager already has one; otherwise they wait for
     * later updates.
     */
    public void createUserLocation() {
        MapObjectCollection mapObjects = mapView.getMapWindow().getMap().getMapObjects();
        locationMarker = mapObjects.addPlacemark(new Point(0, 0));
        locationMarker.setOpacity(1.0f);
        locationMarker.setDraggable(false);
        // The z-index of 100 draws the user marker above the object placemark, which keeps the
        // default z-index.
        locationMarker.setZIndex(100);

        locationView = new MapUserLocationView(requireContext(), "object_map_user_location");
        ViewProvider viewProvider = new ViewProvider(locationView);
        // The view keeps its own provider and marker references so it can redraw itself on the
        // placemark it belongs to.
        locationView.viewProvider = viewProvider;

        locationView.marker = locationMarker;
        locationView.onUserLocationDidMoveListener = new MapUserLocationView.OnUserLocationDidMoveListener() {
            @Override
            public void userLocationDidMove(Point position) {
                // Moves the circle's centre with the user while keeping its current radius. Radius
                // changes come only from the animator in setupDialog.
                accuracyMarker.setGeometry(new Circle(position, accuracyMarker.getGeometry().getRadius()));
            }
        };

        locationMarker.setView(viewProvider);

        // Stroke width and stroke colour are 0, so only the translucent fill is drawn.
        accuracyMarker = mapObjects.addCircle(new Circle(new Point(0, 0), 0), 0, 0, Components.colorWithAlpha(Color.parseColor("#016FFF"), 0.07f));
        accuracyMarker.setDraggable(false);

        Location location = LocationManager.getInstance().getLocation();
        if (location != null) {
            locationMarker.setGeometry(new Point(location.getLatitude(), location.getLongitude()));
            accuracyMarker.setGeometry(new Circle(new Point(location.getLatitude(), location.getLongitude()), location.getAccuracy()));
        }
    }

    @Override
    public void onCameraPositionChanged(@NonNull Map map, @NonNull CameraPosition cameraPosition, @NonNull CameraUpdateReason cameraUpdateReason, boolean b) {
        // Passes each camera azimuth to the user location view, including changes from the rotate
        // gestures enabled in setupDialog.
        if (locationView != null) locationView.setAzimuth(cameraPosition.getAzimuth());
    }

    /**
     * Scales by densityDpi / 160 and truncates toward zero. For example, 40 dp at 480 dpi gives
     * 120 px, and 40 dp at 420 dpi gives 105 px.
     */
    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = requireContext().getResources().getDisplayMetrics();
        float pixel = dp * (metrics.densityDpi / 160f);
        return (int) pixel;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the user location view's updates. The soft input mode set here is switched to
        // ADJUST_NOTHING again in onPause.
        if (locationView != null) locationView.pauseOrResume(false);
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationView != null) locationView.pauseOrResume(true);
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapKit is started before the view and stopped after it in onStop, bracketing the view's
        // own start and stop. mapView must already be assigned by setupDialog.
        MapKitFactory.getInstance().onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        MapKitFactory.getInstance().onStop();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops further location callbacks into this fragment and clears the user location view.
        LocationManager.getInstance().removeListener("object_map");
        if (locationView != null) locationView.clear();
    }

    final MapObjectTapListener mapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {
            openMapButtonAction(point.getLatitude(), point.getLongitude());
            // Returning false leaves the tap unconsumed. The destination is the tapped point, not
            // the stored coordinates of the placemark.
            return false;
        }
    };

    /**
     * Builds a route intent for each supported app. Each intent gets an action only if
     * PackageManager finds an activity that can handle it, so uninstalled apps are left out.
     * Actions appear in the order they are added. If none resolve and the user location is
     * unknown, the alert shows with no actions.
     */
    void openMapButtonAction(Double lat, Double lon) {
        // Read once when the chooser opens. The taxi action uses this position as its start even
        // if the user has moved before choosing it.
        Location userLocation = LocationManager.getInstance().getLocation();
        // Doubles are concatenated in Java's default text form; lat 55.75 and lon 37.62 give
        // "google.navigation:q=55.75,37.62&mode=d".
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=d");
        Intent googleMapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

        Uri wazeIntentUri = Uri.parse("waze://?ll=" + lat + "," + lon + "&navigate=yes");
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, wazeIntentUri);

        Uri yandexIntentUri = Uri.parse("yandexnavi://build_route_on_map?lat_to=" + lat + "&lon_to=" + lon);
        Intent yandexNavigatorMapIntent = new Intent(Intent.ACTION_VIEW, yandexIntentUri);

        Uri yandexMapsUri = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + lat + "," + lon + "&rtt=auto");
        Intent yandexMapsIntent = new Intent(Intent.ACTION_VIEW, yandexMapsUri);

        // 2GIS expects longitude first
        Uri gisIntentUri = Uri.parse("dgis://2gis.ru/routeSearch/rsType/car/to/" + lon + "," + lat);
        Intent gisIntent = new Intent(Intent.ACTION_VIEW, gisIntentUri);

        AlertView alertView = new AlertView("Проложить маршрут", "Выберите приложение для навигации", AlertStyle.IOS);
        alertView.setTheme(AlertTheme.DARK);

        PackageManager mgr = requireActivity().getPackageManager();
        List<ResolveInfo> list = null;

        list = mgr.queryIntentActivities(googleMapIntent, 0);
        if (list.size() > 0) {
            alertView.addAction(new AlertAction("Google Карты", AlertActionStyle.DEFAULT, (AlertAction action) -> {
                requireActivity().startActivity(googleMapIntent);
            }));
        }

        list = mgr.queryIntentActivities(wazeIntent, 0);
        if (list.size() > 0) {
            alertView.addAction(new AlertAction("Waze", AlertActionStyle.DEFAULT, (AlertAction action) -> {
                requireActivity().startActivity(wazeIntent);
            }));
        }

        list = mgr.queryIntentActivities(yandexNavigatorMapIntent, 0);
        if (list.size() > 0) {
            alertView.addAction(new AlertAction("Яндекс.Навигатор", AlertActionStyle.DEFAULT, (AlertAction action) -> {
                requireActivity().startActivity(yandexNavigatorMapIntent);
            }));
        }

        list = mgr.queryIntentActivities(yandexMapsIntent, 0);
        if (list.size() > 0) {
            alertView.addAction(new AlertAction("Яндекс.Карты", AlertActionStyle.DEFAULT, (AlertAction action) -> {
                requireActivity().startActivity(yandexMapsIntent);
            }));
        }

        // This action needs only a known user location. Unlike the others, its intent is not
        // checked for a handling activity before it is offered.
        if (userLocation != null) {
            alertView.addAction(new AlertAction("Яндекс.Такси", AlertActionStyle.DEFAULT, (AlertAction action) -> {
                Uri routeURL = Uri.parse(
                        "https://3.redirect.appmetrica.yandex.com/route?start-lat="
                                + userLocation.getLatitude()
                                + "&start-lon=" + userLocation.getLongitude()
                                + "&end-lat=" + lat
                                + "&end-lon=" + lon
                                + "&ref=YOUR_REF&appmetrica_tracking_id=YOUR_TRACKING_ID&tariffClass=econom&lang=ru");
                Intent yaTaxi = new Intent(Intent.ACTION_VIEW, routeURL);
                requireActivity().startActivity(yaTaxi);
            }));
        }

        list = mgr.queryIntentActivities(gisIntent, 0);
        if (list.size() > 0) {
            alertView.addAction(new AlertAction("2GIS", AlertActionStyle.DEFAULT, (AlertAction action) -> {
                requireActivity().startActivity(gisIntent);
            }));
        }
        // The cast requires the host activity to be an AppCompatActivity, otherwise it throws
        // ClassCastException.
        alertView.show((AppCompatActivity) requireActivity());

    }

}
