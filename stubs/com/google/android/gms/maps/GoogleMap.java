// Stand-in for Google Maps' GoogleMap (play-services-maps): keeps the markers (as views in its MapView)
// and the camera, projects as Web Mercator does, and calls the listeners as a map does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public final class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener { void onCameraMoveCanceled(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    final Handler handler = new Handler(Looper.getMainLooper());
    private final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraMoveCanceledListener moveCanceledListener;
    private OnCameraIdleListener idleListener;
    private final Runnable idle = () -> { if (idleListener != null) idleListener.onCameraIdle(); };

    GoogleMap(MapView view) {
        this.view = view;
    }

    public final CameraPosition getCameraPosition() {
        return CameraPosition.fromLatLngZoom(target, zoom);
    }

    /**
     * Jumps to the target at once instead of animating over time as the library does: listeners
     * get move-started with the developer reason, then idle posted to the main looper.
     */
    public final void animateCamera(CameraUpdate update) {
        moveTo(update.target, Float.isNaN(update.zoom) ? zoom : update.zoom,
                OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * Because moves finish at once, this only cancels an idle report still waiting on the looper
     * and then reports the cancel; with nothing pending it does nothing.
     */
    public final void stopAnimation() {
        if (handler.hasCallbacks(idle)) {
            handler.removeCallbacks(idle);
            if (moveCanceledListener != null)
                moveCanceledListener.onCameraMoveCanceled();
        }
    }

    /**
     * The library draws markers itself and shows a default pin when no icon is set; here each
     * marker is an ImageView child of the MapView, empty without an icon, with the title only as
     * its content description.
     */
    public final Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null)
            options.getIcon().applyTo(icon);
        icon.setContentDescription(options.getTitle());
        Marker marker = new Marker(options.getPosition(), icon);
        icon.setTag(marker);
        icon.setOnClickListener(v -> {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
                moveTo(marker.getPosition(), zoom, OnCameraMoveStartedListener.REASON_API_ANIMATION);
        });
        view.addView(icon, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        return marker;
    }

    public final void clear() {
        view.removeAllViews();
    }

    public final Projection getProjection() {
        return new Projection(new VisibleRegion(new LatLngBounds(fromScreen(0, height()), fromScreen(width(), 0))));
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListener = listener; }
    public final void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) { moveCanceledListener = listener; }
    public final void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }

    private void moveTo(LatLng latLng, float newZoom, int reason) {
        startMove(reason);
        target = latLng;
        zoom = newZoom;
        placeMarkers();
        endMove();
    }

    void startMove(int reason) {
        handler.removeCallbacks(idle);
        if (moveStartedListener != null)
            moveStartedListener.onCameraMoveStarted(reason);
    }

    /** The camera reports idle after the move, from the main looper. */
    void endMove() {
        handler.post(idle);
    }

    void scrollBy(float dx, float dy) {
        target = fromScreen(width() / 2 + dx, height() / 2 + dy);
        placeMarkers();
    }

    /** Puts each marker's view with its bottom centre on the marker's position. */
    void placeMarkers() {
        double scale = pixelsPerDegree();
        for (int i = 0; i < view.getChildCount(); i++) {
            View icon = view.getChildAt(i);
            LatLng p = ((Marker) icon.getTag()).getPosition();
            icon.setTranslationX((float) (width() / 2 + (p.longitude - target.longitude) * scale - icon.getWidth() / 2f));
            icon.setTranslationY((float) (height() / 2 + (mercator(target.latitude) - mercator(p.latitude)) * scale - icon.getHeight()));
        }
    }

    private LatLng fromScreen(double x, double y) {
        double scale = pixelsPerDegree();
        double m = Math.toRadians(mercator(target.latitude) - (y - height() / 2) / scale);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(m))), target.longitude + (x - width() / 2) / scale);
    }

    /** Pixels per degree of longitude: the world is 256 * 2^zoom dp wide. */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) * density() / 360;
    }

    /** Web Mercator y of a latitude, in degrees of longitude. */
    private static double mercator(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return Math.toDegrees(Math.log((1 + s) / (1 - s)) / 2);
    }

    /** Before layout the view is taken to be 360 x 640 dp. */
    private float width() { return view.getWidth() > 0 ? view.getWidth() : 360 * density(); }

    private float height() { return view.getHeight() > 0 ? view.getHeight() : 640 * density(); }

    private float density() { return view.getResources().getDisplayMetrics().density; }
}
