// Stand-in for Google Maps' VisibleRegion (play-services-maps): the bounds the map shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /** Not the served constructor, which also takes the four corners. */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
