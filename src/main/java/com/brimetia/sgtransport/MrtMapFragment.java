/*
 * Shows an MRT map image in a dialog with pinch zoom. Touch events on the image feed a
 * ScaleGestureDetector; its listener multiplies a shared scale, clamps it and applies it to the
 * image matrix. On detach the host is sent message 88.
 */
package com.brimetia.sgtransport;

import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MrtMapFragment extends android.support.v4.app.DialogFragment {

    private Matrix zoomMatrix;
    /**
     * Cumulative zoom, starting at 1.0 and kept between 0.1 and 5.0.
     */
    private float zoomScale;
    private ImageView mapImageView;
    private ScaleGestureDetector scaleDetector;

    public MrtMapFragment() {
        // Required empty public constructor
        zoomMatrix = new Matrix();
        zoomScale = 1.0f;
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment MrtMapFragment.
     */
    public static MrtMapFragment newInstance() {
        return new MrtMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mrt_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() already holds the inflated layout.
        mapImageView = (ImageView)getView().findViewById(R.id.idMRTMapImageView);
        scaleDetector = new ScaleGestureDetector(getContext(), new ZoomListener());

        mapImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN (0) claims the gesture, so later events reach
                // this listener. Those later events go to the detector and return false, so the
                // ImageView still handles them. The detector never sees the down event.
                if (android.support.v4.view.MotionEventCompat.getActionMasked(event) != 0) {
                    // A Hack
                    // Zoom actually happens in real time
                    scaleDetector.onTouchEvent(event);
                    // Ignore down event as long as possible so capability for new events is ensured
                    return false;
                }
                else {
                    return true;
                }
            }
        });

    }

    @Override
    public void onDetach() {
        ((MessageListener) getContext()).onMessage(88, null);
        super.onDetach();
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // For example, a scale of 4.0 with a factor of 1.5 gives 6.0, which is clamped to 5.0.
            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 5.0f));
            // setScale without a pivot scales from the image's top-left corner.
            zoomMatrix.setScale(zoomScale, zoomScale);
            mapImageView.setImageMatrix(zoomMatrix);
            return true;
        }
    }

}
