package com.brimetia.sgtransport;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class BusStopMapFragment extends android.support.v4.app.g_2 implements MessageListener, com.google.android.gms.maps.e_2{

    private ActivityCallbacks activityListener;
    private MapView mapView;
    private com.google.android.gms.maps.c_2 googleMap;
    private ArrayList<BusStop> busStops;
    private Location userLocation;
    private com.google.android.gms.maps.model.c_2 youMarker;
    /**
     * Time base for the marker-tap debounce below; stays 0, so taps are only ignored within the
     * first second after boot.
     */
    private long lastTapTime = 0;
    private int selectedStopIndex;    //Stop tapped by user

    private com.google.android.gms.maps.model.c_2 locationMarker;

    private final int stateIdle = 0;
    private final int stateMarkerTap = 1;
    private final int stateGesture = 2;

    /**
     * Drives the camera-idle handler: a marker tap reports the chosen stop, a gesture requests
     * stops for the new view.
     */
    private int cameraState = 0;  // One of stateIdle, stateMarkerTap, stateGesture

    public BusStopMapFragment() {
        // Required empty public constructor
    }

    /**
     * With a location, swaps the placeholder text for the map, replaces the "You" marker and
     * recentres; without one, hides the map and shows the text instead.
     */
    private void showLocation(boolean zoomToDefault) {
        if(userLocation != null) {
            double lat = userLocation.getLatitude();
            double lng = userLocation.getLongitude();
            LatLng posNow = new LatLng(lat, lng);

            if (w() != null) {
                if(w().findViewById(R.id.idMapText).getVisibility() == View.VISIBLE) {
                    w().findViewById(R.id.idMapView).setVisibility(View.VISIBLE);
                    w().findViewById(R.id.idMapText).setVisibility(View.GONE);
                }
            }

            if(youMarker != null)
                youMarker.a();
            if(locationMarker != null)
                locationMarker.a();
            // Old markers are removed first so only one "You" marker exists.
            youMarker = googleMap.a(new com.google.android.gms.maps.model.d_2().a(posNow).a("You")
                    .a(com.google.android.gms.maps.model.b_2.a(R.drawable.you)));
            // 18.0f is the zoom level used whenever a default zoom is requested; otherwise the
            // current zoom is kept.
            if(zoomToDefault)
                googleMap.a(com.google.android.gms.maps.b_2.a(posNow, 18.0f));
            else
                googleMap.a(com.google.android.gms.maps.b_2.a(posNow));
            // Tag -1 marks a marker that is not a bus stop; the click handler checks for it.
            youMarker.a(-1);
            refreshBusStopMarkers();
        }
        else if(w() != null) {
            w().findViewById(R.id.idMapView).setVisibility(View.GONE);
            w().findViewById(R.id.idMapText).setVisibility(View.VISIBLE);
        }

    }

    private void refreshBusStopMarkers() {
        // Clearing the map removes every marker, so the "You" marker is re-added at its previous
        // position before the stops.
        googleMap.c();
        if(youMarker != null) {
            youMarker = googleMap.a(new com.google.android.gms.maps.model.d_2().a(youMarker.b()).a("You")
                    .a(com.google.android.gms.maps.model.b_2.a(R.drawable.you)));
            youMarker.a(-1);
        }
        if(busStops != null) {
            for (BusStop s : busStops) {
                MarkerIconGenerator ih = new MarkerIconGenerator(n());
                ih.init();
                double lat = s.getLatitude();
                double lng = s.getLongitude();
                String no = s.getNumber();
                String na = s.getName();
                String t = s.getTitle();
                LatLng p = new LatLng(lat, lng);
                com.google.android.gms.maps.model.c_2 flag = googleMap.a(new com.google.android.gms.maps.model.d_2().a(p).a(t)
                        .a(com.google.android.gms.maps.model.b_2.a(ih.makeIcon(t))));
                // indexOf returns the first equal entry, so duplicate stops share one index; the
                // tag is what the click handler reads back as selectedStopIndex.
                int stopPos = busStops.indexOf(s);
                flag.a(stopPos);
                Log.d("---> Map Bus Stop", no + " " + na + " " + t);
            }
        }
    }

    private void showMapError() {
        Toast.makeText(n(), R.string.strMapError, Toast.LENGTH_LONG).show();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        mapView = (MapView) view.findViewById(R.id.idMapView);
        mapView.a(savedInstanceState);
        mapView.a();
        try {
            // A failure here is only logged; the view is still returned and the map requested.
            com.google.android.gms.maps.d_2.a(p().getApplicationContext());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        mapView.a(this);
        Log.d("---> onCreateView", "Map");

        return view;
    }

    @Override
    public void onMessage(int messageID, Bundle data) {

        // Every message except 44 replaces the stop list from the Bundle, so the payload must
        // carry "BUSSTOPLIST" or the list becomes null.
        if(messageID != 44)
            busStops = data.getParcelableArrayList("BUSSTOPLIST");

        switch(messageID) {
            // Location updates arriving before the map is ready are dropped, userLocation
            // included.
            case 0:
                if(googleMap != null) {
                    userLocation = data.getParcelable("LOCATION");
                    showLocation(data.getBoolean("ZOOMTODEFAULT"));
                    Log.d("---> Map View", "Hey I got the location " + userLocation);
                }
                break;
            case 2:
                if(googleMap != null) {
                    Log.d("---> Map View", "Hey I got the new bus stop list");
                    refreshBusStopMarkers();
                }
                break;
            case 3:
                if(googleMap != null) {
                    Log.d("---> Map View", "Hey I got the new bus stop list");
                    LatLng pos = new LatLng(data.getDouble("NEWLAT"),
                            data.getDouble("NEWLNG"));
                    if(data.getBoolean("ZOOMTODEFAULT"))
                        googleMap.a(com.google.android.gms.maps.b_2.a(pos, 18.0f));
                    else
                        googleMap.a(com.google.android.gms.maps.b_2.a(pos));
                    refreshBusStopMarkers();
                }
                else
                    showMapError();
                break;
            case 44:
                if(googleMap != null) {
                    googleMap.b();
                }
                break;
            case 1:
                if(googleMap != null) {
                    Log.d("---> Map View", "Hey I got the new bus stop list");
                    LatLng pos = new LatLng(data.getDouble("NEWLAT"),
                            data.getDouble("NEWLNG"));
                    googleMap.a(com.google.android.gms.maps.b_2.a(pos, 18.0f));
                    refreshBusStopMarkers();
                }
                else
                    showMapError();
                break;
            case 6:
                if(googleMap != null) {
                    // Same as a marker tap, so the idle handler reports selectedStopIndex once the
                    // camera settles; the index is not updated here.
                    cameraState = 1;
                    LatLng pos = new LatLng(data.getDouble("NEWLAT"),
                            data.getDouble("NEWLNG"));
                    googleMap.a(com.google.android.gms.maps.b_2.a(pos, 18.0f));
                    refreshBusStopMarkers();
                }
                else
                    showMapError();

                break;
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
        activityListener = (ActivityCallbacks) n();
        Log.d("---> onAttach", "Map");
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        Log.d("---> onCreate", "Map");
    }

    @Override
    public void a(final com.google.android.gms.maps.c_2 map) {
        // Once the map is ready, ask the host for stops around the initial camera target within a
        // 0.3 radius.
        googleMap = map;

        Bundle data = new Bundle();
        data.putDouble("LAT",
                googleMap.a().a.a);
        data.putDouble("LNG",
                googleMap.a().a.b);
        data.putFloat("RADIUS",
                0.3f);
        activityListener.onFragmentMessage(10, data);

        googleMap.a(new com.google.android.gms.maps.c_2.d_2() {

            @Override
            public boolean a(com.google.android.gms.maps.model.c_2 marker) {
                // Taps within 1000 ms of lastTapTime are swallowed; returning true suppresses the
                // default marker behaviour either way.
                if ((SystemClock.elapsedRealtime() - lastTapTime) < 1000) {
                    return true;
                }
                googleMap.a(com.google.android.gms.maps.b_2.a(marker.b()));
                // Marker tag holds the stop index; -1 means the "You" or location marker, which
                // only recentres.
                int index =(int) marker.c();
                if(index != -1) {
                    cameraState = stateMarkerTap;
                    selectedStopIndex = index;
                }
                return true;
            }
        });

        googleMap.a(new com.google.android.gms.maps.c_2.c_3() {
            @Override
            public void a(int i) {
                // Only a user gesture (reason 1) arms a new stop search on idle.
                if (i == 1) {
                    // The user gestured on the map.
                    cameraState = stateGesture;
                    Log.d("---> Camera Started", "The user gestured on the map.");
                } else if (i == 2) {
                    // The user tapped something on the map.
                    Log.d("---> Camera Started", "The user tapped something on the map.");
                } else if (i == 3) {
                    // The app moved the camera.
                    Log.d("---> Camera Started", "The app moved the camera.");
                }
                Log.d("---> Camera Started", googleMap.a().toString() + " " + googleMap.a().b);
            }
        });

        googleMap.a(new com.google.android.gms.maps.c_2.b_2() {
            @Override
            public void a() {
                // Camera animation cancelled.
                Log.d("---> Camera Cancel", "The camera has cancelled moving.");
                cameraState = stateIdle;
            }
        });

        googleMap.a(new com.google.android.gms.maps.c_2.a_2() {
            @Override
            public void a() {
                try {
                    if (cameraState == stateMarkerTap) {
                        // The camera has stopped moving.
                        cameraState = stateIdle;
                        // The list may have been replaced since the tap, so the index is
                        // bounds-checked; a null list throws and is not caught.
                        if (busStops.size() > selectedStopIndex) {
                            Bundle data = new Bundle();
                            data.putParcelable("BUSSTOPENTRY", busStops.get(selectedStopIndex));
                            activityListener.onFragmentMessage(12, data);
                        }
                    } else if (cameraState == stateGesture) {
                        cameraState = stateIdle;
                        Bundle data = new Bundle();
                        data.putDouble("LAT",
                                googleMap.a().a.a);
                        data.putDouble("LNG",
                                googleMap.a().a.b);
                        data.putFloat("RADIUS",
                                AppConfig.radiusFromBounds(googleMap.d().a().e));
                        activityListener.onFragmentMessage(11, data);
                        Log.d("---> CameraIdle", "Request made. Map");
                    } else {
                        if (AppConfig.locationDisabled) {
                            if (locationMarker != null)
                                locationMarker.a();
                            LatLng pos = new LatLng(googleMap.a().a.a, googleMap.a().a.b);
                            // The location-off marker is placed only when both target coordinates
                            // are below -0.5.
                            if (pos.a < -0.5 && pos.b < -0.5) {
                                MarkerIconGenerator ih = new MarkerIconGenerator(n());
                                ih.init();
                                locationMarker = googleMap.a(new com.google.android.gms.maps.model.d_2().a(pos).a(
                                        BusStopMapFragment.this.a(R.string.strLocationOff)).a(
                                        com.google.android.gms.maps.model.b_2.a(ih.makeIcon(BusStopMapFragment.this.a(R.string.strLocationOff)))));
                                locationMarker.a(-1);
                            }
                        }
                    }
                }
                catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                Log.d("---> Camera Idle", "The camera has stopped moving.");
                Log.d("---> Camera Idle", googleMap.a().toString() + " " + googleMap.a().b);
            }
        });

    }

    @Override
    public void e() {
        super.e();
        ((MainActivity)n()).mapFragment = null;
        activityListener = null;
        Log.d("---> onDetach", "map");
    }

    @Override
    public void f() {
        super.f();
        Log.d("---> onStart", "Map");
    }

    @Override
    public void g() {
        super.g();
        Log.d("---> onStop", "Map");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView needs each lifecycle callback forwarded to it, or it leaks or stops rendering.
        mapView.d();
    }

    @Override
    public void x() {
        super.x();
        mapView.a();
        Log.d("---> onResume", "Map");
    }

    @Override
    public void y() {
        super.y();
        mapView.b();
        Log.d("---> onPause", "Map");
    }

    @Override
    public void z() {
        super.z();
        mapView.c();
        Log.d("---> onDestroy", "Map");
    }
}
