// Stand-in for Google Maps' MapView (play-services-maps): a FrameLayout that shows its GoogleMap's
// markers as child views and turns a drag into a gesture move of the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private float lastX, lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The lifecycle calls have nothing to do here.
    public final void onCreate(Bundle savedInstanceState) {}
    public final void onResume() {}
    public final void onPause() {}
    public final void onDestroy() {}
    public final void onLowMemory() {}

    public void getMapAsync(OnMapReadyCallback callback) {
        map.handler.post(() -> callback.onMapReady(map));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.placeMarkers();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Follows the touches that go to a marker too, so that a drag starting on one moves the map.
        return onTouchEvent(event) && dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag moves the camera here; the real view also zooms on a pinch or a
        // double tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - lastX, event.getY() - lastY) <= touchSlop)
                    break;
                if (!dragging)
                    map.startMove(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                dragging = true;
                map.scrollBy(lastX - event.getX(), lastY - event.getY());
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                    map.endMove();
                dragging = false;
        }
        return true;
    }
}
