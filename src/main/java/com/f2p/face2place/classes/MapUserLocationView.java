/*
 * Shows the user's position on a map as an arrow icon that turns and moves as location and heading
 * updates arrive. init registers a listener with the LocationManager singleton under the given id.
 * Each location fix converts speed to km/h, picks GPS bearing or compass heading to drive the
 * rotation, and passes positions through a queue so that marker animations run one after another,
 * each lasting one second. Callers must assign marker and viewProvider before anything reaches the
 * map; until then, fixes are only queued. pauseOrResume and clear both empty the queue and reset
 * isMoving, and clear also unregisters the listener.
 */
package com.f2p.face2place.classes;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.f2p.face2place.R;
import com.f2p.face2place.managers.LocationManager;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;

public class MapUserLocationView extends RelativeLayout {

    public interface OnUserLocationDidMoveListener {
        public void userLocationDidMove(Point point);
    }

    String id = "";
    public OnUserLocationDidMoveListener onUserLocationDidMoveListener;
    public ViewProvider viewProvider;
    public PlacemarkMapObject marker;
    /**
     * mapAzimuth is the map's own rotation, set through setAzimuth; heading is the last compass
     * value and stays null until the first one arrives.
     */
    Float mapAzimuth = 0f, heading;
    Float speed = 0f;
    Boolean isMoving = false;
    public Boolean isInBackground = false;
    /**
     * Fixes wait here while an animation runs or while no marker is set; move removes the head
     * each time it starts.
     */
    ArrayList<Location> locations_storied = new ArrayList<>();
    /**
     * The latest fix is kept even in the background, so that pauseOrResume can jump the marker to
     * it and restore its bearing.
     */
    Location storied_location;
    ImageView icon;

    public MapUserLocationView(Context context, String id) {
        super(context);
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        icon = new ImageView(context);
        icon.setBackgroundResource(R.drawable.icon_arrow);

        // The icon is 25 dp square, converted to pixels through the screen density; the context
        // must be an AppCompatActivity or these casts throw.
        icon.setLayoutParams(new RelativeLayout.LayoutParams((int) (25f*Components.getDensity((AppCompatActivity) context)),
                (int) (25f*Components.getDensity((AppCompatActivity) context))));

        addView(icon);

        init(id);
    }

    private void init(final String id) {
        this.id = id;

        // The arrow starts at the last known azimuth, so it does not sit unrotated until the first
        // heading arrives.
        if (LocationManager.getInstance().azimuth != null) {
            icon.setRotation(LocationManager.getInstance().azimuth.floatValue());
        }

        LocationManager.getInstance().addListener(id, new LocationManager.OnLocationListener() {
            @Override
            public void onLocationResult(Location location) {

                // When AutoUpdate is paused but this view still counts itself as in the
                // foreground, it switches to background mode, which also empties the queue.
                if (AutoUpdate.isPaused && isInBackground == false) {
                    pauseOrResume(true);
                }

                storied_location = location;
                speed = 0f;

                // Speed is used only when both the speed and its accuracy are non-negative;
                // otherwise it stays 0.
                if (location.getSpeedAccuracyMetersPerSecond() >= 0 && location.getSpeed() >= 0) {
                    // Converts metres per second to km/h: 2 m/s / 1000 * 3600 = 7.2 km/h, which is
                    // above the 6.5 threshold used below.
                    speed = location.getSpeed() / 1000f * 3600f;
                }

                // In the background, speed and the latest fix are still recorded for resuming, but
                // nothing is drawn.
                if (isInBackground) {
                    return;
                }

                // Above 6.5 km/h the GPS bearing turns the arrow, and only when its accuracy is
                // positive; at or below that speed, onHeadingResult turns it instead.
                if (speed > 6.5 && location.getBearingAccuracyDegrees() > 0) {
                    rotate(location.getBearing());
                }

                try {
                    // Queuing here keeps a second animation from starting while one runs;
                    // onAnimationEnd drains the queue.
                    if (marker == null || isMoving) {
                        locations_storied.add(location);
                        return;
                    }

                    isMoving = true;

                    if (!locations_storied.isEmpty()) {
                        move(locations_storied.get(0));
                    } else {
                        // A marker with a zero latitude or a zero longitude is treated as not yet
                        // placed, so it is set directly instead of being animated from that point.
                        if (marker.getGeometry().getLatitude() != 0 && marker.getGeometry().getLongitude() != 0) {
                            move(location);
                        } else {
                            move(location, true);
                        }
                    }

                } catch (Exception e) {}

            }

            @Override
            public void onHeadingResult(Float head) {
                // A repeated compass value is ignored, which avoids another snapshot of the view.
                if (heading != null && heading.equals(head)) {
                    return;
                }

                if (AutoUpdate.isPaused && isInBackground == false) {
                    pauseOrResume(true);
                }

                heading = head;

                if (isInBackground) {
                    return;
                }

                // Above 6.5 km/h compass values are stored but not drawn.
                if (speed <= 6.5) {
                    rotate(heading);
                }
            }
        });

    }

    void move (final Location location) {
        move(location, false);
    }

    /**
     * When builded is true the marker jumps to the location; otherwise it is animated there.
     * Either way the queue head is removed first, because callers pass that head or a fresh fix
     * while the queue is empty. After a jump, the next queued fix is animated or isMoving is
     * cleared.
     */
    void move (final Location location, Boolean builded) {
        if (!locations_storied.isEmpty()) {
            locations_storied.remove(0);
        }

        if (builded) {
            marker.setGeometry(new Point(location.getLatitude(), location.getLongitude()));

            if (onUserLocationDidMoveListener != null) {
                onUserLocationDidMoveListener.userLocationDidMove(new Point(location.getLatitude(), location.getLongitude()));
            }

            if (!locations_storied.isEmpty()) {
                move(locations_storied.get(0));
            } else {
                isMoving = false;
            }

        } else {
            // Latitude and longitude each get their own linear 1000 ms animator, and both are
            // played together. Each update writes its own axis and reads the other axis from the
            // marker's current geometry. The values are narrowed to float, which keeps only about
            // seven significant digits.
            ValueAnimator valueAnimatorLatitude = ValueAnimator.ofFloat((float) marker.getGeometry().getLatitude(), (float) location.getLatitude());
            valueAnimatorLatitude.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();

                    // marker can become null through clear() while the animation is still running.
                    if (marker != null) {
                        marker.setGeometry(new Point(value, marker.getGeometry().getLongitude()));
                    }

                    if (onUserLocationDidMoveListener != null) {
                        onUserLocationDidMoveListener.userLocationDidMove(new Point(value, marker.getGeometry().getLongitude()));
                    }

                }
            });

            valueAnimatorLatitude.setDuration(1000);
            valueAnimatorLatitude.setInterpolator(new LinearInterpolator());

            ValueAnimator valueAnimatorLongitude = ValueAnimator.ofFloat((float) marker.getGeometry().getLongitude(), (float) location.getLongitude());
            valueAnimatorLongitude.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();

                    if (marker != null) {
                        marker.setGeometry(new Point(marker.getGeometry().getLatitude(), value));
                    }

                    if (onUserLocationDidMoveListener != null) {
                        onUserLocationDidMoveListener.userLocationDidMove(new Point(marker.getGeometry().getLatitude(), value));
                    }
                }
            });
            // Only the longitude animator continues the chain; both animators have the same
            // duration, so they end together.
            valueAnimatorLongitude.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The next queued fix is animated from wherever this animation left the
                    // marker.
                    if (!locations_storied.isEmpty()) {
                        move(locations_storied.get(0));
                    } else {
                        isMoving = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            valueAnimatorLongitude.setDuration(1000);
            valueAnimatorLongitude.setInterpolator(new LinearInterpolator());

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(valueAnimatorLatitude, valueAnimatorLongitude);
            animatorSet.start();
        }

    }

    /**
     * Turns an absolute heading into an angle relative to the map, in the range (0, 360]. With
     * heading 30 and azimuth 90, the result is 360 - 60 = 300; with heading 90 and azimuth 30, it
     * is 60; when the two are equal, it is 360.
     */
    void rotate (Float new_heading) {
        Float rotation_value = new_heading > mapAzimuth
                ? new_heading - mapAzimuth
                : 360 - (mapAzimuth - new_heading);

        if(marker != null) {
            // The change runs on the main looper. The provider's snapshot is refreshed and set on
            // the placemark again, so the map shows the rotated icon.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    icon.setRotation(rotation_value);
                    if(viewProvider != null && marker != null) {
                        viewProvider.snapshot();
                        marker.setView(viewProvider);
                    }
                } catch (Exception e) {}
            });
        }
    }

    /**
     * Called when the map rotates, so the arrow is turned again using whichever source fits the
     * current speed. Nothing happens until a compass heading has arrived, even at high speed.
     */
    public void setAzimuth(Float azimuth) {
        if (azimuth.equals(mapAzimuth)) {
            return;
        }

        mapAzimuth = azimuth;

        if (heading != null) {
            if (speed <= 6.5) {
                rotate(heading);
            } else {
                if (storied_location != null && storied_location.getBearingAccuracyDegrees() > 0) {
                    rotate(storied_location.getBearing());
                }
            }
        }
    }

    /**
     * Passing true enters background mode and false resumes. Both empty the queue and reset
     * isMoving.
     */
    public void pauseOrResume(Boolean yes) {
        locations_storied.clear();
        isMoving = false;
        isInBackground = yes;

        if (isInBackground == false) {

            if (speed > 6.5) {
                if (storied_location != null && storied_location.getBearingAccuracyDegrees() > 0) {
                    rotate(storied_location.getBearing());
                }
            } else {
                if (heading != null) {
                    rotate(heading);
                }
            }

            // On resume the marker jumps straight to the last fix; with no marker yet, the fix is
            // queued for the next location result.
            if (storied_location != null) {
                if (marker != null) {
                    isMoving = true;
                    move(storied_location, true);
                } else {
                    locations_storied.add(storied_location);
                }
            }
        }
    }

    /**
     * Unregisters the location listener by id and drops the map objects. Setting isInBackground to
     * true makes any callback that is already running return before it draws.
     */
    public void clear() {
        this.onUserLocationDidMoveListener = null;

        LocationManager.getInstance().removeListener(id);

        locations_storied.clear();
        isMoving = false;
        isInBackground = true;
        viewProvider = null;
        marker = null;
    }

}
