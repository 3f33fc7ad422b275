// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.ScreenRect;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.indoor.IndoorLevel;
import com.yandex.mapkit.indoor.IndoorPlan;
import com.yandex.mapkit.indoor.IndoorStateListener;
import com.yandex.mapkit.layers.GeoObjectTapEvent;
import com.yandex.mapkit.layers.GeoObjectTapListener;
import com.yandex.mapkit.search.Places;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera (Web Mercator, 256 dp tiles, target at the focus centre, rotated by azimuth), the map
 * objects, the listeners, base-map objects and indoor plans taken from the Places table, and a
 * plain drawing of all of it.
 */
public class Map {
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MAX_ZOOM = 21;
    /** Base-map places are shown and tappable from this zoom. */
    private static final float POI_ZOOM = 12;
    /** An indoor plan gets focus from this zoom, with the target this close (m) to its building. */
    private static final float INDOOR_ZOOM = 16;
    private static final double INDOOR_RADIUS = 100;
    private final MapWindow window;
    private final MapObjectCollection mapObjects;
    final List<ClusterizedPlacemarkCollection> clusterCollections = new ArrayList<>();
    private final List<CameraListener> cameraListeners = new CopyOnWriteArrayList<>();
    private final List<InputListener> inputListeners = new CopyOnWriteArrayList<>();
    private final List<GeoObjectTapListener> tapListeners = new CopyOnWriteArrayList<>();
    private final List<IndoorStateListener> indoorListeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new Point(0, 0), 0, 0, 0);
    private boolean indoorEnabled, nightMode;
    private boolean rotateGestures = true, scrollGestures = true, tiltGestures = true, zoomGestures = true;
    private String mapStyle, selectedId;
    private Places.Place indoorPlace;
    private IndoorPlan indoorPlan;
    private Runnable pendingMove;
    private CameraCallback pendingCallback;
    private GestureDetector gestures;
    private ScaleGestureDetector scaleGestures;
    private boolean gesturing;
    private double rotateAngle = Double.NaN;

    Map(MapWindow window) {
        this.window = window;
        mapObjects = new MapObjectCollection(this);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public float getMaxZoom() { return MAX_ZOOM; }

    public MapObjectCollection getMapObjects() { return mapObjects; }

    public void move(CameraPosition position) {
        cancelMove();
        apply(position, CameraUpdateReason.APPLICATION, true);
    }

    /** Ends after the animation's duration on the main looper; a move cut short reports false. */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cancelMove();
        pendingCallback = callback;
        pendingMove = () -> {
            pendingMove = null;
            CameraCallback cb = pendingCallback;
            pendingCallback = null;
            apply(position, CameraUpdateReason.APPLICATION, true);
            if (cb != null) cb.onMoveFinished(true);
        };
        // The camera stays still for the whole duration and then jumps to the target in one step,
        // with a single finished camera event, unlike MapKit, which animates through intermediate
        // positions and reports unfinished updates along the way.
        handler.postDelayed(pendingMove, (long) (animation.getDuration() * 1000));
    }

    private void cancelMove() {
        if (pendingMove == null) return;
        handler.removeCallbacks(pendingMove);
        pendingMove = null;
        CameraCallback cb = pendingCallback;
        pendingCallback = null;
        if (cb != null) cb.onMoveFinished(false);
    }

    private void apply(CameraPosition p, CameraUpdateReason reason, boolean finished) {
        // Tilt is clamped to 0–70 here, but toScreen and toWorld never read it, so this stub
        // always draws the map flat from straight above, unlike MapKit, which renders a
        // perspective view when tilted.
        camera = new CameraPosition(p.getTarget(), Math.max(0, Math.min(MAX_ZOOM, p.getZoom())),
                ((p.getAzimuth() % 360) + 360) % 360, Math.max(0, Math.min(70, p.getTilt())));
        changed();
        if (finished) {
            for (ClusterizedPlacemarkCollection c : new ArrayList<>(clusterCollections)) c.recluster();
            updateIndoor();
        }
        for (CameraListener l : cameraListeners) l.onCameraPositionChanged(this, camera, reason, finished);
    }

    public VisibleRegion getVisibleRegion() {
        View v = window.view;
        return new VisibleRegion(toWorld(0, v.getHeight()), toWorld(v.getWidth(), 0));
    }

    public void addCameraListener(CameraListener listener) { addOnce(cameraListeners, listener); }

    public void removeCameraListener(CameraListener listener) { cameraListeners.remove(listener); }

    public void addInputListener(InputListener listener) { addOnce(inputListeners, listener); }

    public void addTapListener(GeoObjectTapListener listener) { addOnce(tapListeners, listener); }

    public void addIndoorStateListener(IndoorStateListener listener) { addOnce(indoorListeners, listener); }

    private static <T> void addOnce(List<T> list, T item) {
        if (!list.contains(item)) list.add(item);
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        updateIndoor();
    }

    public void setNightModeEnabled(boolean enabled) {
        nightMode = enabled;
        changed();
    }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }

    /**
     * The flag is only stored: no touch gesture in this stub changes the tilt, unlike MapKit,
     * where a tilt gesture does.
     */
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }

    /** Kept only: the plain drawing has no styles. */
    public boolean setMapStyle(String style) {
        mapStyle = style;
        // This always returns true and never reads the style, unlike MapKit, which returns false
        // for a style it cannot apply.
        return true;
    }

    /** Highlights the base-map object with this id (from its GeoObjectSelectionMetadata). */
    public void selectGeoObject(String objectId, String layerId) {
        // layerId is ignored here, and the id alone picks the highlighted place, unlike MapKit,
        // where the layer also identifies the object.
        selectedId = objectId;
        changed();
    }

    public void deselectGeoObject() {
        selectedId = null;
        changed();
    }

    void changed() {
        window.view.postInvalidate();
    }

    float density() { return window.view.getResources().getDisplayMetrics().density; }

    private double worldSize() { return 256 * density() * Math.pow(2, camera.getZoom()); }

    double metresPerPixel(double latitude) {
        return 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(latitude)) / worldSize();
    }

    private static double mx(double lon) { return (lon + 180) / 360; }

    private static double my(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private float[] focus() {
        ScreenRect r = window.focusRect;
        if (r == null) return new float[]{window.view.getWidth() / 2f, window.view.getHeight() / 2f};
        return new float[]{(r.getTopLeft().getX() + r.getBottomRight().getX()) / 2, (r.getTopLeft().getY() + r.getBottomRight().getY()) / 2};
    }

    ScreenPoint toScreen(Point p) {
        Point t = camera.getTarget();
        double w = worldSize(), a = Math.toRadians(-camera.getAzimuth());
        double dx = (mx(p.getLongitude()) - mx(t.getLongitude())) * w, dy = (my(p.getLatitude()) - my(t.getLatitude())) * w;
        float[] f = focus();
        return new ScreenPoint((float) (f[0] + dx * Math.cos(a) - dy * Math.sin(a)), (float) (f[1] + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    Point toWorld(float x, float y) {
        Point t = camera.getTarget();
        float[] f = focus();
        double w = worldSize(), a = Math.toRadians(camera.getAzimuth()), sx = x - f[0], sy = y - f[1];
        double wx = mx(t.getLongitude()) + (sx * Math.cos(a) - sy * Math.sin(a)) / w;
        double wy = my(t.getLatitude()) + (sx * Math.sin(a) + sy * Math.cos(a)) / w;
        return new Point(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), ((wx * 360 - 180) % 360 + 540) % 360 - 180);
    }

    private List<MapObject> drawn() {
        List<MapObject> list = new ArrayList<>();
        mapObjects.collect(list);
        list.sort((a, b) -> Float.compare(a.zIndex, b.zIndex));
        return list;
    }

    void draw(Canvas canvas) {
        // This draws a flat background colour plus dots and labels in place of the rendered
        // base-map tiles that MapKit draws.
        canvas.drawColor(nightMode ? 0xFF1E2530 : 0xFFEEEBE3);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float d = density();
        List<Places.Place> places = Places.all();
        if (places != null && camera.getZoom() >= POI_ZOOM) {
            paint.setTextSize(11 * d);
            for (Places.Place p : places) {
                ScreenPoint s = toScreen(p.point);
                boolean selected = p.id.equals(selectedId);
                paint.setColor(selected ? 0xFFE5483B : nightMode ? 0xFF9AA3B0 : 0xFF6B7280);
                canvas.drawCircle(s.getX(), s.getY(), (selected ? 6 : 3) * d, paint);
                canvas.drawText(p.name, s.getX() + 6 * d, s.getY() + 4 * d, paint);
            }
        }
        for (MapObject o : drawn()) o.draw(canvas, paint);
    }

    boolean onTouchEvent(MotionEvent e) {
        if (gestures == null) {
            Context c = window.view.getContext();
            gestures = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) { return true; }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    Point p = toWorld(e.getX(), e.getY());
                    for (InputListener l : inputListeners) l.onMapLongTap(Map.this, p);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (scrollGestures && e2.getPointerCount() == 1) {
                        float[] f = focus();
                        gesture(toWorld(f[0] + dx, f[1] + dy), camera.getZoom(), camera.getAzimuth());
                    }
                    return true;
                }
            });
            scaleGestures = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (zoomGestures) gesture(camera.getTarget(), camera.getZoom() + (float) (Math.log(detector.getScaleFactor()) / Math.log(2)), camera.getAzimuth());
                    return true;
                }
            });
        }
        scaleGestures.onTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 2) {
            double angle = Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
            if (rotateGestures && !Double.isNaN(rotateAngle)) gesture(camera.getTarget(), camera.getZoom(), (float) (camera.getAzimuth() - (angle - rotateAngle)));
            rotateAngle = angle;
        } else if (action != MotionEvent.ACTION_MOVE) {
            rotateAngle = Double.NaN;
        }
        gestures.onTouchEvent(e);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gesturing) {
            gesturing = false;
            apply(camera, CameraUpdateReason.GESTURES, true);
        }
        return true;
    }

    private void gesture(Point target, float zoom, float azimuth) {
        cancelMove();
        gesturing = true;
        apply(new CameraPosition(target, zoom, azimuth, camera.getTilt()), CameraUpdateReason.GESTURES, false);
    }

    /** Map objects first (top first, cluster taps, then collection listeners up the tree), then base-map objects, then input listeners. */
    private void tap(float x, float y) {
        Point point = toWorld(x, y);
        List<MapObject> list = drawn();
        for (int i = list.size() - 1; i >= 0; i--) {
            MapObject o = list.get(i);
            if (!o.hit(x, y)) continue;
            Cluster cluster = o instanceof PlacemarkMapObject ? ((PlacemarkMapObject) o).appearanceOf : null;
            if (cluster != null) {
                for (ClusterTapListener l : cluster.tapListeners) if (l.onClusterTap(cluster)) return;
                continue;
            }
            for (BaseMapObjectCollection c = o.parent; c != null; c = c.parent) {
                for (MapObjectTapListener l : c.tapListeners) if (l.onMapObjectTap(o, point)) return;
            }
        }
        Places.Place place = placeAt(x, y);
        if (place != null) {
            GeoObjectTapEvent event = new GeoObjectTapEvent(place.toGeoObject());
            for (GeoObjectTapListener l : tapListeners) if (l.onObjectTap(event)) return;
        }
        for (InputListener l : inputListeners) l.onMapTap(this, point);
    }

    private Places.Place placeAt(float x, float y) {
        List<Places.Place> places = Places.all();
        if (places == null || camera.getZoom() < POI_ZOOM) return null;
        Places.Place best = null;
        double bestDistance = 20 * density();
        for (Places.Place p : places) {
            ScreenPoint s = toScreen(p.point);
            double distance = Math.hypot(x - s.getX(), y - s.getY());
            if (distance <= bestDistance) {
                best = p;
                bestDistance = distance;
            }
        }
        return best;
    }

    private void updateIndoor() {
        Places.Place near = null;
        List<Places.Place> places = Places.all();
        if (indoorEnabled && places != null && camera.getZoom() >= INDOOR_ZOOM) {
            for (Places.Place p : places) {
                if (p.levels != null && Places.distance(p.point, camera.getTarget()) <= INDOOR_RADIUS) {
                    near = p;
                    break;
                }
            }
        }
        if (near == indoorPlace) return;
        if (indoorPlan != null) {
            indoorPlan = null;
            for (IndoorStateListener l : indoorListeners) l.onActivePlanLeft();
        }
        indoorPlace = near;
        if (near == null) return;
        String active = near.levels.get(0).getId();
        for (IndoorLevel level : near.levels) if (level.getId().equals("1")) active = "1";
        indoorPlan = new IndoorPlan(near.levels, active, indoorListeners);
        for (IndoorStateListener l : indoorListeners) l.onActivePlanFocused(indoorPlan);
    }
}
