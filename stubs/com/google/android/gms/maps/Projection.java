// Stand-in for Google Maps' Projection (play-services-maps): the region the map view shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only the visible region is kept; the real Projection also converts between screen points and
 * LatLng.
 */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public final VisibleRegion getVisibleRegion() { return visibleRegion; }
}
