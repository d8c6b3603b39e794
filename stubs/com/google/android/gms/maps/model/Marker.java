// Stand-in for Google Maps' Marker (play-services-maps): a position, a tag and the view that shows it.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

public final class Marker {
    private final LatLng position;
    private final View view;
    private Object tag;

    /** Not in the served API: GoogleMap makes each marker with the view it shows it in. */
    public Marker(LatLng position, View view) {
        this.position = position;
        this.view = view;
    }

    public final void remove() {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    public final LatLng getPosition() { return position; }
    public final void setTag(Object tag) { this.tag = tag; }
    public final Object getTag() { return tag; }
}
