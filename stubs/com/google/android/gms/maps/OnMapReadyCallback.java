// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), under the served API's names.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
