/*
 * Shows bus stops and the user's position on a Google map, and relays map events to the host
 * activity as numbered messages. The host calls onMessage to replace the stop list, move the
 * camera and redraw markers. Each stop marker is tagged with its list index and every other marker
 * with -1. The tap, camera-start, cancel and idle listeners share cameraState and
 * selectedStopIndex. When the camera settles after a stop tap, the stop is sent back as message
 * 12; after a user pan, a nearby-stop search is requested as message 11.
 */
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

public class BusStopMapFragment extends android.support.v4.app.Fragment implements MessageListener, com.google.android.gms.maps.OnMapReadyCallback{

    /**
     * The host context, set in onAttach and cleared in onDetach; receives messages 10, 11 and 12.
     */
    private MessageListener activityListener;
    private MapView mapView;
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Replaced from the "BUSSTOPLIST" entry of every incoming message except 44; marker tags are
     * indexes into this list.
     */
    private ArrayList<BusStop> busStops;
    private Location userLocation;
    /**
     * Re-created by each marker refresh because googleMap.clear() removes it, so the field always
     * refers to the latest "You" marker.
     */
    private com.google.android.gms.maps.model.Marker youMarker;
    /**
     * Time of the last marker tap taken, for the debounce below.
     */
    private long lastTapTime = 0;
    /**
     * Index into busStops read by the idle listener; it is only acted on while cameraState is
     * stateMarkerTap.
     */
    private int selectedStopIndex;    //Stop tapped by user

    /**
     * "Location off" marker placed at the camera centre in low accuracy mode; removed before it is
     * re-added and by showLocation.
     */
    private com.google.android.gms.maps.model.Marker locationMarker;

    private final int stateIdle = 0;
    private final int stateMarkerTap = 1;
    private final int stateGesture = 2;

    private int cameraState = stateIdle;  // One of stateIdle, stateMarkerTap, stateGesture

    public BusStopMapFragment() {
        // Required empty public constructor
    }

    /**
     * With a known location, draws the user's marker and moves the camera to it; without one,
     * hides the map and shows the text placeholder. The caller must have checked that googleMap is
     * non-null. When zoomToDefault is true the camera goes to zoom 18; otherwise the current zoom
     * is kept.
     */
    private void showLocation(boolean zoomToDefault) {
        if(userLocation != null) {
            double lat = userLocation.getLatitude();
            double lng = userLocation.getLongitude();
            LatLng posNow = new LatLng(lat, lng);

            if (getView() != null) {
                // Views are swapped only when the placeholder is currently showing.
                if(getView().findViewById(R.id.idMapText).getVisibility() == View.VISIBLE) {
                    getView().findViewById(R.id.idMapView).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.idMapText).setVisibility(View.GONE);
                }
            }

            // Both earlier markers are removed so a new fix replaces them rather than adding
            // duplicates.
            if(youMarker != null)
                youMarker.remove();
            if(locationMarker != null)
                locationMarker.remove();
            youMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(posNow).title("You")
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.you)));
            if(zoomToDefault)
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(posNow, 18.0f));
            else
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(posNow));
            // -1 tells the marker click listener that this marker is not a bus stop.
            youMarker.setTag(-1);
            // Redraws the stops; this also clears and re-adds the "You" marker at the same
            // position.
            refreshBusStopMarkers();
        }
        else if(getView() != null) {
            getView().findViewById(R.id.idMapView).setVisibility(View.GONE);
            getView().findViewById(R.id.idMapText).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clears the map, re-adds "You" at its last position, then adds one labelled icon per stop in
     * busStops. clear() also takes locationMarker off the map.
     */
    private void refreshBusStopMarkers() {
        googleMap.clear();
        if(youMarker != null) {
            youMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(youMarker.getPosition()).title("You")
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.you)));
            youMarker.setTag(-1);
        }
        if(busStops != null) {
            for (BusStop s : busStops) {
                // A new generator is created and initialised for each stop; the icon bitmap is
                // built from the stop description.
                MarkerIconGenerator ih = new MarkerIconGenerator(getContext());
                ih.init();
                double lat = s.getLatitude();
                double lng = s.getLongitude();
                String no = s.getCode();
                String na = s.getRoadName();
                String t = s.getDescription();
                LatLng p = new LatLng(lat, lng);
                com.google.android.gms.maps.model.Marker flag = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(p).title(t)
                        .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(ih.makeIcon(t))));
                // indexOf returns the first element equal to s, and this tag is what the click
                // listener stores in selectedStopIndex.
                int stopPos = busStops.indexOf(s);
                flag.setTag(stopPos);
                Log.d("---> Map Bus Stop", no + " " + na + " " + t);
            }
        }
    }

    /**
     * Shown when a camera-move message arrives before the map is ready.
     */
    private void showMapError() {
        Toast.makeText(getContext(), R.string.strMapError, Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_maps, container, false);
        // MapView needs the host lifecycle forwarded: onCreate here, then onResume, onPause,
        // onDestroy and onLowMemory in the matching fragment callbacks.
        mapView = (MapView) view.findViewById(R.id.idMapView);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // An initialisation failure is only printed, and the view is still returned.
        try {
            com.google.android.gms.maps.MapsInitializer.initialize(getActivity().getApplicationContext());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // onMapReady runs later, and googleMap stays null until it does.
        mapView.getMapAsync(this);
        Log.d("---> onCreateView", "Map");

        return view;
    }

    /**
     * Ids: 0 is a new location. 1 and 3 move the camera to NEWLAT/NEWLNG and redraw; 1 always uses
     * zoom 18, 3 only when ZOOMTODEFAULT is set. 2 redraws only, 6 shows one requested stop, and
     * 44 stops the camera animation. Any other id only updates busStops.
     */
    @Override
    public void onMessage(int messageID, Bundle data) {

        // Every id except 44 reads data, so data may be null only for 44. If the key is absent,
        // busStops becomes null and no stop markers are drawn.
        if(messageID != 44)
            busStops = data.getParcelableArrayList("BUSSTOPLIST");

        switch(messageID) {
            case 0:
                if(googleMap != null) {
                    // Before the map exists, this message has no effect apart from replacing
                    // busStops.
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
                        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(pos, 18.0f));
                    else
                        googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(pos));
                    refreshBusStopMarkers();
                }
                else
                    showMapError();
                break;
            case 44:
                if(googleMap != null) {
                    // Halts any camera animation in progress; markers and the stop list are left
                    // as they are.
                    googleMap.stopAnimation();
                }
                break;
            case 1:
                if(googleMap != null) {
                    Log.d("---> Map View", "Hey I got the new bus stop list");
                    LatLng pos = new LatLng(data.getDouble("NEWLAT"),
                            data.getDouble("NEWLNG"));
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(pos, 18.0f));
                    refreshBusStopMarkers();
                }
                else
                    showMapError();
                break;
            case 6:
                if(googleMap != null) {
                    // Same as a marker tap, so the idle handler reports selectedStopIndex once the
                    // camera settles: the list holds just the requested stop.
                    cameraState = stateMarkerTap;
                    selectedStopIndex = 0;
                    LatLng pos = new LatLng(data.getDouble("NEWLAT"),
                            data.getDouble("NEWLNG"));
                    googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(pos, 18.0f));
                    refreshBusStopMarkers();
                }
                else
                    showMapError();

                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement MessageListener, or this cast throws ClassCastException.
        activityListener = (MessageListener) getContext();
        Log.d("---> onAttach", "Map");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("---> onCreate", "Map");
    }

    @Override
    public void onMapReady(final com.google.android.gms.maps.GoogleMap map) {
        // From here on, onMessage acts on messages instead of skipping them.
        googleMap = map;

        // Before any gesture, asks the host (message 10) for stops around the initial camera
        // target with a fixed radius of 0.3.
        Bundle data = new Bundle();
        data.putDouble("LAT",
                googleMap.getCameraPosition().target.latitude);
        data.putDouble("LNG",
                googleMap.getCameraPosition().target.longitude);
        data.putFloat("RADIUS",
                0.3f);
        activityListener.onMessage(10, data);

        // Every tap is consumed by returning true, so the map shows no info window and only this
        // camera move happens.
        googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                // Debounce: a tap within 1000 ms of the last accepted tap is ignored. For example,
                // with a tap accepted at 5000 ms, a tap at 5600 is ignored and one at 6100 is
                // accepted, because ignored taps do not update lastTapTime.
                if ((SystemClock.elapsedRealtime() - lastTapTime) < 1000) {
                    return true;
                }
                lastTapTime = SystemClock.elapsedRealtime();
                googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(marker.getPosition()));
                // Every marker this class adds has an int tag. -1 ("You" or "location off")
                // centres the camera without selecting a stop.
                int index =(int) marker.getTag();
                if(index != -1) {
                    cameraState = stateMarkerTap;
                    selectedStopIndex = index;
                }
                return true;
            }
        });

        googleMap.setOnCameraMoveStartedListener(new com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Only a user gesture (reason 1) changes state; the other reasons are just logged,
                // so the animation started by a tap keeps stateMarkerTap.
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
                Log.d("---> Camera Started", googleMap.getCameraPosition().toString() + " " + googleMap.getCameraPosition().zoom);
            }
        });

        googleMap.setOnCameraMoveCanceledListener(new com.google.android.gms.maps.GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                // Camera animation cancelled.
                Log.d("---> Camera Cancel", "The camera has cancelled moving.");
                // An interrupted move drops any pending tap or gesture, so nothing is reported
                // when the camera later stops.
                cameraState = stateIdle;
            }
        });

        googleMap.setOnCameraIdleListener(new com.google.android.gms.maps.GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                try {
                    // Each branch resets cameraState first, so one settle reports at most once.
                    if (cameraState == stateMarkerTap) {
                        // The camera has stopped moving.
                        cameraState = stateIdle;
                        // Skips a selection whose index is past the end of the current list.
                        if (busStops.size() > selectedStopIndex) {
                            Bundle data = new Bundle();
                            data.putParcelable("BUSSTOPENTRY", busStops.get(selectedStopIndex));
                            activityListener.onMessage(12, data);
                        }
                    } else if (cameraState == stateGesture) {
                        cameraState = stateIdle;
                        Bundle data = new Bundle();
                        data.putDouble("LAT",
                                googleMap.getCameraPosition().target.latitude);
                        data.putDouble("LNG",
                                googleMap.getCameraPosition().target.longitude);
                        data.putFloat("RADIUS",
                                AppConfig.getSearchRadius(googleMap.getProjection().getVisibleRegion().latLngBounds));
                        // Message 11 asks for stops around the new centre, with a radius AppConfig
                        // derives from the visible bounds.
                        activityListener.onMessage(11, data);
                        Log.d("---> CameraIdle", "Request made. Map");
                    } else {
                        // With no tap or gesture pending, low accuracy mode removes the old
                        // "location off" marker. It adds a new one at the camera centre only when
                        // both latitude and longitude are below -0.5; a centre of (1.3, 103.8)
                        // only removes the old marker.
                        if (AppConfig.lowLocationAccuracy) {
                            if (locationMarker != null)
                                locationMarker.remove();
                            LatLng pos = new LatLng(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude);
                            if (pos.latitude < -0.5 && pos.longitude < -0.5) {
                                MarkerIconGenerator ih = new MarkerIconGenerator(getContext());
                                ih.init();
                                locationMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(pos).title(
                                        BusStopMapFragment.this.getString(R.string.strLocationOff)).icon(
                                        com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(ih.makeIcon(BusStopMapFragment.this.getString(R.string.strLocationOff)))));
                                locationMarker.setTag(-1);
                            }
                        }
                    }
                }
                catch(IndexOutOfBoundsException e) {
                    // An IndexOutOfBoundsException is printed, and the log lines below still run.
                    e.printStackTrace();
                }
                Log.d("---> Camera Idle", "The camera has stopped moving.");
                Log.d("---> Camera Idle", googleMap.getCameraPosition().toString() + " " + googleMap.getCameraPosition().zoom);
            }
        });

    }

    /**
     * Clears the host's reference to this fragment and drops the listener, so callbacks after this
     * point have no activityListener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity)getContext()).mapFragment = null;
        activityListener = null;
        Log.d("---> onDetach", "map");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("---> onStart", "Map");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("---> onStop", "Map");
    }

    /**
     * This and the lifecycle overrides below forward each event to mapView, as MapView requires.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        Log.d("---> onResume", "Map");
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        Log.d("---> onPause", "Map");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        Log.d("---> onDestroy", "Map");
    }
}
