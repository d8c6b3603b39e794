// Stand-in for Google Maps' MarkerOptions (play-services-maps), under the served API's names.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

    public final MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public final MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public final MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public final LatLng getPosition() { return position; }
    public final String getTitle() { return title; }
    public final BitmapDescriptor getIcon() { return icon; }
}
