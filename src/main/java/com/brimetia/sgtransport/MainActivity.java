/*
 * Runs the main screen of a transport app. It hosts five tab pages in a ViewPager and relays
 * integer-coded messages between their fragments through onMessage. It follows the device position
 * with one network listener and one GPS listener, looks up bus stops through AppConfig, and opens
 * headless overlay fragments and MessageDialogFragment dialogs. Several fields are shared across
 * these paths: busStops, latitude, longitude, searchRadius, lastLocation, selectedTab and the
 * canAddFragment gate. onCreate loads settings before applying the theme, builds the tabs and then
 * starts locating, and onStop writes changed settings back to the same SharedPreferences keys.
 */
package com.brimetia.sgtransport;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brimetia.librarycomponent.Locator;
import com.brimetia.librarycomponent.NetworkChecker;
import com.brimetia.librarycomponent.ObservableTask;
import com.brimetia.librarycomponent.TaskListener;
import com.brimetia.librarycomponent.AppRater;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Implements TaskListener so the background bus data update can report completion, and
 * MessageListener so fragments can send coded requests to the activity.
 */
public class MainActivity extends AppCompatActivity implements TaskListener,
        MessageListener {
    /**
     * Static, so the flag lives as long as the process rather than this instance; set when the
     * update thread starts in onDialogResult and cleared at the end of onTaskFinished.
     */
    private static boolean updateInProgress = false;		// Is Bus Data Update in progress
    /**
     * Set true in onCreate and false in onStop; onTaskFinished checks it to decide whether the
     * completion dialog can be shown.
     */
    private static boolean activityVisible;

    /**
     * networkAlertTimer polls for connectivity after the network alert is acknowledged;
     * updateTimer shows progress toasts while the bus data update runs and is cancelled by
     * onTaskFinished.
     */
    private CountDownTimer networkAlertTimer, updateTimer;
    private EditText searchEditText;
    /**
     * Newest known fix, from a listener callback or the fresher of the two last known locations;
     * null until one is found.
     */
    private Location lastLocation;
    /**
     * Stored settings value, compared against 24 in onCreate and written back by onStop when
     * preferencesDirty is set.
     */
    private int savedVersionCode;
    /**
     * networkEnabled is the location-mode flag maintained by isNetworkEnabled; dataConnected is
     * true when NetworkChecker reports a connection during checkLocationServices.
     */
    private boolean networkEnabled, dataConnected;
    private LocationManager locationManager;
    private LocationListener gpsListener, networkListener;

    private ViewPager viewPager;
    /**
     * Filled by onAttachFragment according to fragment type and null until that fragment attaches;
     * most message paths call these without a null check, so they rely on the tab pages having
     * attached first.
     */
    protected MessageListener listFragment, mapFragment, otherFragment,
	    favouritesFragment, routeFragment, mrtFragment;
    /**
     * Kept in a field so callNumber can use it both straight from makeACall and later from
     * onRequestPermissionsResult with request code 2.
     */
    private String callUri;
    /**
     * True while a fresh fix is wanted; startLocationUpdates only registers listeners when it is
     * set, and each listener clears it after its first fix.
     */
    protected static boolean locateRequested = false;

    private final int dialogIdNone = 1, dialogIdOther = 2;
    /**
     * updateTimer runs for 1200000 ms, which is 20 minutes, and ticks every 5000 ms, giving a
     * progress toast every 5 seconds.
     */
    private final long dialogTimeoutMillis = 1200000, tickIntervalMillis = 5000;

    /**
     * Radius handed to AppConfig.getNearbyStops; updateMap clears the stop list when it is zero or
     * below, and message 22 restores 0.3.
     */
    private float searchRadius = 0.3f;
    /**
     * Current centre, -1 until a fix, a saved state, a selected stop or a search result sets it;
     * it is sent to the Map tab when that tab is selected.
     */
    private double latitude = -1, longitude = -1;
    /**
     * Stop list shared by the map and list paths; some paths replace it with a new list, others
     * clear it and refill it in place.
     */
    private ArrayList<BusStop> busStops = new ArrayList<>();
    /**
     * Index of the selected tab: 0 Favourites, 1 Map, 2 List, 3 MRT, 4 Other, matching the order
     * in setupTabs.
     */
    private int selectedTab = 0;
    /**
     * zoomToExtends starts true, is set again after a stop-code search, and is consumed by the
     * next Map tab selection; locationDoNotShow suppresses the location-off info dialog.
     */
    private boolean zoomToExtends = true, locationDoNotShow = false;
    /**
     * SystemClock.elapsedRealtime stamps of the last accepted call and app launch, used for a
     * one-second tap debounce.
     */
    private long lastCallTime = 0, lastLaunchTime = 0;
    /**
     * The idle flags block re-entry into their handlers; canAddFragment is cleared whenever an
     * overlay fragment is added and set again by message 88, and it also decides whether back
     * shows the quit dialog.
     */
    private boolean searchIdle = true, locateIdle = true, routeIdle = true, refreshIdle = true,
	    preferencesDirty, canAddFragment = true;

    /**
     * Dialog ids are passed to MessageDialogFragment and come back as the DIALOGID extra in
     * onDialogResult, which uses them to choose the follow-up action and the tag to remove.
     */
    private final int dialogAbout = 1;
    private final int dialogReadMe = 2;
    private final int dialogUpdateComplete = 3;
    private final int dialogNetworkAlert = 4;
    private final int dialogNetworkInfo = 5;
    private final int dialogUpdateBusData = 6;
    private final int dialogQuit = 7;

    @Override
    protected void onDestroy() {
	super.onDestroy();
	Log.d("---> onDestroy", "Main");
    }

    @Override
    protected void onStop() {
	super.onStop();

	// Listener removal happens only while one of the two location permissions is held; an
	// IllegalArgumentException from removeUpdates is printed and does not stop the rest of onStop.
	if (ContextCompat.checkSelfPermission(this,
		android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	{
	    try {
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
	    } catch (IllegalArgumentException ex) {
		ex.printStackTrace();
	    }
	}

	// Cleared here so an update that finishes while the screen is stopped skips the completion
	// dialog.
	activityVisible = false;

	if (networkAlertTimer != null) {
	    networkAlertTimer.cancel();
	}

	// Settings are written only after a menu choice, a dialog result or the version check has
	// changed them; these keys are the ones onCreate reads back, and apply() saves them without
	// blocking.
	if (preferencesDirty) {
	    preferencesDirty = false;
	    SharedPreferences mSettings = getSharedPreferences("USERINFO", MODE_PRIVATE);
	    SharedPreferences.Editor editor = mSettings.edit();
	    editor.putBoolean("GENAUTOREFRESH", AppConfig.autoRefresh);
	    editor.putInt("GENREFRESHINTERVAL", AppConfig.refreshInterval);
	    editor.putBoolean("MAINLOCATIONDONOTSHOW", locationDoNotShow);
	    editor.putInt("GENSTYLE", AppConfig.themeStyle);
	    editor.putInt("VERSIONCODE", savedVersionCode);
	    editor.apply();
	}
	Log.d("---> onStop", "Main");
    }

    @Override
    protected void onResume() {
	super.onResume();
	Log.d("---> onResume", "Main");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);

	// onCreate restores these three values when it receives a non-null saved state.
	savedInstanceState.putFloat("RADIUS", searchRadius);
	savedInstanceState.putDouble("LAT", latitude);
	savedInstanceState.putDouble("LNG", longitude);
    }

    @Override
    protected void onStart() {
	super.onStart();
	Log.d("---> onStart", "Main ");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
	boolean isBusStopMapFragment = fragment instanceof BusStopMapFragment;
	Log.d("---> onAttachFragment", "1 Main " + isBusStopMapFragment);
	boolean isStopListFragment = fragment instanceof StopListFragment;
	Log.d("---> onAttachFragment", "2 Main " + isStopListFragment);

	if (isBusStopMapFragment) {
	    mapFragment = (MessageListener) fragment;
	} else if (isStopListFragment) {
	    listFragment = (MessageListener) fragment;
	} else if (fragment instanceof FavouritesFragment) {
	    favouritesFragment = (MessageListener) fragment;
	} else if (fragment instanceof BusStopFragment) {
	    routeFragment = (MessageListener) fragment;
	} else if (fragment instanceof MrtFragment) {
	    mrtFragment = (MessageListener) fragment;
	} else if (fragment instanceof TwitterListFragment) {
	    otherFragment = (MessageListener) fragment;
	}
    }

    @Override
    public void onMessage(int method, Bundle extras) {
	Log.d("---> Fragment calling", "Main");
	Bundle newExtras = new Bundle();

	switch (method) {
	    // Takes the new radius from RADIUS and, when a fix exists, recentres on it with map mode 0
	    // and default zoom; without a fix only the radius changes.
	    case 10:
		searchRadius = extras.getFloat("RADIUS");
		if (lastLocation != null) {
		    latitude = lastLocation.getLatitude();
		    longitude = lastLocation.getLongitude();
		    updateMap(0, latitude, longitude, searchRadius, lastLocation, null, true);
		}
		break;
	    // Recentres on the LAT and LNG extras with the given radius and map mode 2, without
	    // zooming to default.
	    case 11:
		searchRadius = extras.getFloat("RADIUS");
		latitude = extras.getDouble("LAT");
		longitude = extras.getDouble("LNG");
		updateMap(2, latitude, longitude, searchRadius, null, null, false);
		break;
	    // Opens the stop fragment with no container only when none is tagged fragment_bus_stop and
	    // the gate is open; the gate stays closed until message 88 arrives.
	    case 12:
		Fragment fragmentRoute = getSupportFragmentManager().findFragmentByTag("fragment_bus_stop");
		if (canAddFragment && fragmentRoute == null) {
		    canAddFragment = false;
		    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		    BusStopFragment busRouteFragment = BusStopFragment.newInstance((BusStop)extras.getParcelable("BUSSTOPENTRY"));
		    transaction.add(busRouteFragment, "fragment_bus_stop");
		    // commit() is the commit of this transaction.
		    transaction.commit();
		}
		break;
	    case 20:
		break;
	    // Opens the route fragment for the stop code, the two codes in OCODE and DCODE and the bus
	    // number.
	    case 21:
		String busNo = extras.getString("BUSNO");
		showBusRouteFragment(extras.getString("CODE"), extras.getString("OCODE"), extras.getString("DCODE"), busNo);
		break;
	    case 22:
		// Message 22 resets to the default 0.3 radius around the last fix, when there is one.
		searchRadius = 0.3f;
		if (lastLocation == null) break;
		latitude = lastLocation.getLatitude();
		longitude = lastLocation.getLongitude();
		// Unlike message 10, this skips updateMap and sends the recomputed stops straight to the
		// list fragment with code 4, without zooming.
		busStops = AppConfig.getNearbyStops(getApplicationContext(), latitude, longitude, searchRadius);
		newExtras.putParcelableArrayList("BUSSTOPLIST", busStops);
		newExtras.putBoolean("ZOOMTODEFAULT", false);
		listFragment.onMessage(4, newExtras);
		break;
	    // A code that AppConfig cannot find is ignored by showBusStop.
	    case 31:
		String busStopCode = extras.getString("BUSSTOPCODE");
		showBusStop(busStopCode);
		break;
	    // Passes the extras unchanged to the favourites fragment as code 7.
	    case 40:
		favouritesFragment.onMessage(7, extras);
		break;
	    case 50:
		showNextBusFragment(extras);
		break;
	    // The favourites fragment is refreshed with code 12 only while its tab, index 0, is
	    // showing.
	    case 60:
		if (selectedTab == 0) {
		    favouritesFragment.onMessage(12, null);
		}
		break;
	    case 62:
		// Update Bus Stop List
		if (selectedTab == 2) {
		    // Sends the current list with code 11, the same code used when the List tab is
		    // selected.
		    newExtras.putParcelableArrayList("BUSSTOPLIST", busStops);
		    newExtras.putBoolean("ZOOMTODEFAULT", false);
		    listFragment.onMessage(11, newExtras);
		}
		break;
	    // Recentres on the given point and switches to the Map tab.
	    case 70:
		LatLng latLng = (LatLng) extras.getParcelable("LATLNG");
		showLocation(latLng);
		break;
	    case 71:
		showMrtMapFragment();
		break;
	    case 72:
		navigateToLocation((LatLng) extras.getParcelable("LATLNG"));
		break;
	    // Starts a background fetch of the train status URL; CALLER 4 makes onPostExecute send the
	    // response back to the MRT fragment under this same code, 73.
	    case 73:
		FetchDataTask fetchDataTask = new FetchDataTask();
		Bundle bundle = new Bundle();
		bundle.putString("URL", getString(R.string.strDataMallTrainStatusURL));
		bundle.putInt("CALLER", 4);
		bundle.putInt("FUNCTION", method);
		bundle.putString("K", (new ApiKeyStore(this.getApplicationContext())).getKey("K")); // API Key
		fetchDataTask.execute(bundle);
		break;
	    // Reopens the gate that every overlay-adding path closes, so the next overlay fragment or
	    // the quit dialog can appear.
	    case 88:
		canAddFragment = true;
		break;
	}
    }

    /**
     * Follows the same tag-and-gate pattern as message 12; the fragment is added with no container
     * view.
     */
    private void showNextBusFragment(Bundle extras) {
	Fragment nextBusFragment = getSupportFragmentManager().findFragmentByTag("fragment_next_bus");
	if (canAddFragment && nextBusFragment == null) {
	    canAddFragment = false;
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    nextBusFragment = NextBusFragment.newInstance(extras);
	    transaction.add(nextBusFragment, "fragment_next_bus");
	    transaction.commit();
	}
    }

    /**
     * Adds the MRT map fragment only when it is not already present and the overlay gate is open.
     */
    private void showMrtMapFragment() {
	Fragment mrtMapFragment = getSupportFragmentManager().findFragmentByTag("fragment_mrt_map");
	if (canAddFragment && mrtMapFragment == null) {
	    canAddFragment = false;
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    mrtMapFragment = MrtMapFragment.newInstance();
	    transaction.add(mrtMapFragment, "fragment_mrt_map");
	    transaction.commit();
	}
    }

    /**
     * Looks up the stop by its code; a null result leaves the screen unchanged.
     */
    private void showBusStop(String code) {
	BusStop busStop = AppConfig.getStopByCode(getApplicationContext(), code);
	if (busStop != null) {
	    showBusRoute(busStop);
	}
    }

    /**
     * Opens the route fragment for a bus number found by search; an open stop fragment is removed
     * in the same transaction, so the two overlays are not shown together.
     */
    private void showBusServiceFragment(String busNo) {
	Fragment busRouteFragment = getSupportFragmentManager().findFragmentByTag("fragment_bus_route");
	if (busRouteFragment == null && canAddFragment) {
	    canAddFragment = false;
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    busRouteFragment = getSupportFragmentManager().findFragmentByTag("fragment_bus_stop");
	    if (busRouteFragment != null) {
		transaction.remove(busRouteFragment);
	    }

	    busRouteFragment = BusRouteFragment.newInstanceForBus(busNo);
	    transaction.add(busRouteFragment, "fragment_bus_route");
	    transaction.commit();
	}
    }

    /**
     * Same as showBusServiceFragment except that the route is built from a stop code, the codes
     * passed in oCode and dCode, and the bus number.
     */
    private void showBusRouteFragment(String code, String oCode, String dCode, String busNo) {
	Fragment busRouteFragment = getSupportFragmentManager().findFragmentByTag("fragment_bus_route");
	if (busRouteFragment == null && canAddFragment) {
	    canAddFragment = false;
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    busRouteFragment = getSupportFragmentManager().findFragmentByTag("fragment_bus_stop");
	    if (busRouteFragment != null) {
		transaction.remove(busRouteFragment);
	    }

	    busRouteFragment = BusRouteFragment.newInstance(code, oCode, dCode, busNo);
	    transaction.add(busRouteFragment, "fragment_bus_route");
	    transaction.commit();
	}
    }

    /**
     * Single OK button, not cancelable, so the user must press it; onDialogResult then starts the
     * connectivity polling timer.
     */
    private void showNetworkAlert(String title, String msg) {
	String yes = getString(R.string.strOK);
	String no = "";
	String neutral = "";
	DialogFragment dialog = MessageDialogFragment.newInstance(title, msg,
		yes, no, neutral, 0, dialogNetworkAlert);
	dialog.setCancelable(false);
	dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_networkAlert");
    }

    private void showInfoDialog(String title, String msg) {
	showInfoDialogWithOption(title, msg, true);
    }

    /**
     * With showOption the neutral button offers do-not-ask-again, whose DONOTSHOW result
     * onDialogResult stores; both variants share the dialogNetworkInfo id and tag.
     */
    private void showInfoDialogWithOption(String title, String msg, boolean showOption) {
	DialogFragment dialog;
	if (showOption) {
	    String yes = getString(R.string.strOK);
	    String no = "";
	    String neutral = getString(R.string.strDoNotAskAgain);
	    dialog = MessageDialogFragment.newInstance(title, msg,
		    yes, no, neutral, 0, dialogNetworkInfo);
	} else {
	    String yes = getString(R.string.strOK);
	    String no = "";
	    String neutral = "";
	    dialog = MessageDialogFragment.newInstance(title, msg,
		    yes, no, neutral, 0, dialogNetworkInfo);
	}
	dialog.setCancelable(false);
	dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_networkInfo");
    }

    private void showUpdateInProgressToast(int duration) {
	Toast.makeText(this, R.string.strMainUpdateInProgress, duration).show();
    }

    private void showUpdateCompleteDialog() {
	String title = getString(R.string.strMainUpdateComplete);
	String msg = getString(R.string.strMainUpdateCompleteMsg);
	String yes = getString(R.string.strOK);
	String no = "";
	String neutral = "";
	DialogFragment dialog = MessageDialogFragment.newInstance(title, msg,
		yes, no, neutral, 1, dialogUpdateComplete);
	dialog.setCancelable(false);
	dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_updateComplete");
    }

    /**
     * Uses map mode 1 with the point passed as the new centre and default zoom.
     */
    private void showLocation(LatLng latLng) {
	latitude = latLng.latitude;
	longitude = latLng.longitude;
	updateMap(1, latitude, longitude, searchRadius, null, latLng, true);
	viewPager.setCurrentItem(1);
    }

    /**
     * Background fetch driven by a Bundle: doInBackground reads URL, CALLER, FUNCTION and the K
     * key, performs a GET, and onPostExecute hands the text to a fragment on the UI thread.
     */
    private class FetchDataTask extends AsyncTask<Bundle, Void, String> {
	int caller;
	int function;
	String accountKey;
	private HttpURLConnection connection;

	/**
	 * Decodes as UTF-8 and joins the lines without any line breaks.
	 */
	private String readResponse(InputStream stream, int length) throws IOException {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
	    StringBuilder response = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
		response.append(line);
	    }
	    return response.toString();
	}

	/**
	 * Connect timeout 15 s, read timeout 10 s; the key goes in the AccountKey header. Any status
	 * other than 200 returns an empty string instead of throwing, and the finally block closes the
	 * stream and disconnects on every path.
	 */
	private String fetchUrl(String urlString, int length) throws IOException {
	    InputStream inputStream = null;
	    try {
		URL url = new URL(urlString);
		connection = (HttpURLConnection) url.openConnection();
		connection.setReadTimeout(10000);
		connection.setConnectTimeout(15000);
		connection.setRequestMethod("GET");
		connection.setDoInput(true);
		connection.setRequestProperty("AccountKey", accountKey);
		connection.setRequestProperty("accept", "application/JSON");
		connection.connect();

		if (connection.getResponseCode() != 200) {
		    return "";
		} else {
		    inputStream = new BufferedInputStream(connection.getInputStream());
		    return readResponse(inputStream, length);
		}
	    } finally {
		if (inputStream != null) {
		    inputStream.close();
		}
		if (connection != null) {
		    connection.disconnect();
		}
	    }
	}

	@Override
	protected String doInBackground(Bundle... params) {
	    String urlString = params[0].getString("URL");
	    // LENGTH defaults to 15000 when the bundle lacks it; CALLER, FUNCTION and K are stored in
	    // fields for onPostExecute and fetchUrl.
	    int length = params[0].getInt("LENGTH", 15000);
	    String result;
	    caller = params[0].getInt("CALLER");
	    function = params[0].getInt("FUNCTION");
	    accountKey = params[0].getString("K");

	    try {
		result = fetchUrl(urlString, length);
		return result;
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    // Reached only after an IOException; this sentinel tells onPostExecute to deliver nothing.
	    return "NO DATA";
	}

	@Override
	protected void onPostExecute(String result) {
	    Bundle bundle;
	    // The sentinel is compared ignoring case; any other result, including the empty string
	    // from a non-200 reply, is delivered.
	    if (!result.equalsIgnoreCase("NO DATA")) {
		bundle = new Bundle();
		switch (caller) {
		    case 4:
			bundle.putString("RESULT", result);
			mrtFragment.onMessage(function, bundle);
		}
	    }
	}
    }

    private void startNetworkAlertTimer() {
	// Counts down 30000 ms with a tick every 1000 ms, so about 30 silent checks; once one
	// succeeds, startLocationUpdates cancels this timer. onFinish does nothing, so polling just
	// ends after 30 s.
	networkAlertTimer = new CountDownTimer(30000, 1000) {
	    public void onTick(long millisUntilFinished) {
		Log.d("---> Timer", "Checking");
		if (checkLocationServices(true)) {
		    Log.d("---> Timer Checking", "Condition now true");
		    startLocationUpdates(true);
		}
	    }

	    public void onFinish() {
	    }
	};
	networkAlertTimer.start();
    }

    private void startLocationUpdates(boolean timerCall) {
	// Cancelled first so that a call made from a timer tick stops the polling that triggered it.
	if (networkAlertTimer != null) {
	    networkAlertTimer.cancel();
	}

	if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
	{
	    // Passing timerCall through keeps the checks silent when called from the polling timer.
	    boolean isCheckOK = checkLocationServices(timerCall);
	    Log.d("---> Is Check OK ", "" + isCheckOK);
	    if (isCheckOK) {
		Location lastKnownNetworkLoc = null, lastKnownGpsLoc = null;
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			lastKnownNetworkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			lastKnownGpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// Use the most recent of the two last known locations
		if (lastKnownNetworkLoc != null) {
		    // Example: a network fix at time 1000 and a GPS fix at 900 selects the network fix;
		    // equal times select the GPS fix because the test is strictly greater.
		    if (lastKnownGpsLoc == null || lastKnownNetworkLoc.getTime() > lastKnownGpsLoc.getTime()) {
			lastLocation = lastKnownNetworkLoc;
		    } else {
			lastLocation = lastKnownGpsLoc;
		    }
		} else {
		    if (lastKnownGpsLoc == null) {
			lastLocation = null;
		    } else {
			lastLocation = lastKnownGpsLoc;
		    }
		}
		// With no last known fix the previous centre, possibly -1, is kept.
		if (lastLocation != null) {
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
		}

		// Request new update
		if (locateRequested) {
		    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			       locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
			}
			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			}
		}
	    } else {
		// A failed check drops the pending locate request, so the next locate tap asks again.
		locateRequested = false;
	    }
	} else {
	    // Request code 1 is handled in onRequestPermissionsResult; below Android M no request is
	    // made here.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		ActivityCompat.requestPermissions(this,
			new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.INTERNET},
			1);
	    }
	}
    }

    private void updateMap(int mode, double lat, double lng, float searchRadius, final Location location,
			   final LatLng latLng, final boolean zoomToDefault) {
	Log.d("---> Update Map", "Called. Main");
	if (mode != 6) {
	    if (searchRadius > 0) {
		busStops = AppConfig.getNearbyStops(getApplicationContext(), lat, lng, searchRadius);
	    } else {
		busStops.clear();
	    }
	}

	// Final copy of mode for use in the inner Runnable.
	final int thisMode = mode;

	// Build the update off the UI thread, deliver it to the map on the UI thread
	new Thread(new Runnable() {
	    public void run() {
		final Bundle newExtras = new Bundle();
		if (busStops != null) {
		    newExtras.putParcelableArrayList("BUSSTOPLIST", busStops);
		}
		if (latLng != null) {
		    newExtras.putDouble("NEWLAT", latLng.latitude);
		    newExtras.putDouble("NEWLNG", latLng.longitude);
		}
		// location is null for modes 1, 2 and 6, so the map gets a null LOCATION entry in those
		// cases.
		newExtras.putParcelable("LOCATION", location);
		newExtras.putBoolean("ZOOMTODEFAULT", zoomToDefault);
		runOnUiThread(new Runnable() {
		    public void run() {
			mapFragment.onMessage(thisMode, newExtras);
		    }
		});
	    }
	}).start();
    }

    private void showBusRoute(BusStop busStop) {
	// Reduces the stop list to this stop and closes any open route fragment before recentring on
	// the stop.
	String busStopCode = busStop.getCode();
	busStops.clear();
	busStops.add(busStop);

	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_bus_route");
	if (fragment != null) {
	    transaction.remove(fragment);
	    transaction.commit();
	}

	latitude = busStop.getLatitude();
	longitude = busStop.getLongitude();

	// On the Map tab, index 1, the single stop goes to the map as mode 6; on other tabs the view
	// switches to List and the list fragment receives the stop with code 5.
	if (selectedTab == 1) {
	    updateMap(6, latitude, longitude, searchRadius, null,
		    (new LatLng(latitude, longitude)), false);
	} else {
	    viewPager.setCurrentItem(2);
	    Bundle bundle = new Bundle();
	    bundle.putParcelableArrayList("BUSSTOPLIST", busStops);
	    bundle.putString("CODE", busStopCode);
	    listFragment.onMessage(5, bundle);
	    // After the list fragment has been given the single stop, busStops is replaced by the
	    // stops within searchRadius of it, ready for the next tab selection.
	    busStops = AppConfig.getNearbyStops(getApplicationContext(), latitude, longitude, searchRadius);
	}
    }

    @Override
    public void onTaskFinished(final ObservableTask runnable) {
	Log.d("---> Thread Listener", "I heard you " + updateInProgress);

	runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		updateTimer.cancel();       // Stop the timer
		if (activityVisible) {
		    showUpdateCompleteDialog();
		} else {
		    Log.d("---> Thread Complete", "Activity is no longer visible");
		}
	    }
	});
	updateInProgress = false;
    }

    /**
     * Tab positions set here are the indexes used by selectedTab and by the setCurrentItem(1) and
     * setCurrentItem(2) calls elsewhere.
     */
    private void setupTabs() {
	TabLayout tabLayout = (TabLayout) findViewById(R.id.idMainTabLayout);
	tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strFavourites)));
	tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strMapViewTag)));
	tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strListViewTag)));
	tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strMRTViewTag)));
	tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strOtherViewTag)));

	viewPager = (ViewPager) findViewById(R.id.idMainViewPager);
	final MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
	viewPager.setAdapter(pagerAdapter);

	// An offscreen limit equal to the tab count keeps every page alive, so all fragments attach
	// early and their references stay set.
	viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
	TabLayout.TabLayoutOnPageChangeListener onPageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
	viewPager.addOnPageChangeListener(onPageChangeListener);

	viewPager.setOffscreenPageLimit(tabLayout.getTabCount());

	tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
	    @Override
	    public void onTabSelected(TabLayout.Tab tab) {
		viewPager.setCurrentItem(tab.getPosition());
		selectedTab = tab.getPosition();
		Bundle bundle;
		switch (selectedTab) {
		    case 0: // Favourites
			listFragment.onMessage(44, null);
			favouritesFragment.onMessage(12, null);
			mrtFragment.onMessage(44, null);
			mapFragment.onMessage(44, null);
			break;
		    case 1: // Map
			bundle = new Bundle();
			bundle.putDouble("NEWLAT", latitude);
			bundle.putDouble("NEWLNG", longitude);
			bundle.putParcelableArrayList("BUSSTOPLIST", busStops);
			// The extent zoom is used once; later Map selections keep the current zoom until a
			// stop-code search sets the flag again.
			bundle.putBoolean("ZOOMTODEFAULT", zoomToExtends);
			zoomToExtends = false;
			mapFragment.onMessage(3, bundle);
			listFragment.onMessage(44, null);
			favouritesFragment.onMessage(44, null);
			mrtFragment.onMessage(44, null);
			break;
		    case 2: // List
			bundle = new Bundle();
			bundle.putParcelableArrayList("BUSSTOPLIST", busStops);
			bundle.putBoolean("ZOOMTODEFAULT", false);
			listFragment.onMessage(11, bundle);
			favouritesFragment.onMessage(44, null);
			mrtFragment.onMessage(44, null);
			mapFragment.onMessage(44, null);
			break;
		    case 3: // MRT
		    case 4: // Other
			// Selecting MRT first starts the train status fetch through message 73, then tells the
			// MRT fragment to show with code 13.
			if (tab.getPosition() == 3) {
			    onMessage(73, null);
			    listFragment.onMessage(44, null);
			    favouritesFragment.onMessage(44, null);
			    mrtFragment.onMessage(13, null);
			} else {
			    otherFragment.onMessage(14, null);
			    listFragment.onMessage(44, null);
			    favouritesFragment.onMessage(44, null);
			    mrtFragment.onMessage(44, null);
			}
			mapFragment.onMessage(44, null);
			hideMainViews();        // ...and return
			return;
		    default:
			return;
		}
		showMainViews();
	    }

	    @Override
	    public void onTabUnselected(TabLayout.Tab tab) {
	    }

	    @Override
	    public void onTabReselected(TabLayout.Tab tab) {
	    }
	});
    }

    public void makeACall(View view) {
	// A second tap within 1000 ms is ignored; for example, taps at 5000 and 5600 ms place one
	// call.
	if (SystemClock.elapsedRealtime() - lastCallTime < 1000) {
	    return;
	}
	lastCallTime = SystemClock.elapsedRealtime();

	// The number comes from the button's own label and is turned into a tel: URI for callNumber.
	String number = ((Button) view).getText().toString();
	callUri = "tel:" + number;
	callNumber();
    }

    public void launchAnApp(View view) {
	if (SystemClock.elapsedRealtime() - lastLaunchTime < 1000) {
	    return;
	}
	lastLaunchTime = SystemClock.elapsedRealtime();

	// The package name to launch is read from the view's tag.
	String appStr = view.getTag().toString();

	Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appStr);
	if (launchIntent != null) {
	    //null pointer check in case package name was not found
	    this.startActivity(launchIntent);
	} else {
	    Toast.makeText(this, R.string.strAppNotInstalled, Toast.LENGTH_LONG).show();
	}
    }

    private void callNumber() {
	// Opens the stored tel: URI with ACTION_VIEW.
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.setData(Uri.parse(callUri));
	startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// Request code 1 comes from startLocationUpdates; one granted location permission, fine or
	// coarse, is enough to start locating, and other entries such as INTERNET are only logged.
	if (requestCode == 1) {
	    boolean isGranted = false;
	    for (int i = 0; i < permissions.length; i++) {
		if (permissions[i].contains("ACCESS_FINE_LOCATION") || permissions[i].contains("ACCESS_COARSE_LOCATION")) {
		    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
			// Permission was granted.
			isGranted = true;
			break;
		    }
		} else {
		    Log.d("---> Permission", permissions[i] + " " + grantResults[i] + " " + grantResults.length);
		}
	    }
	    if (isGranted) {
		locateRequested = true;
		startLocationUpdates(false);
	    } else {
		locateRequested = false;
	    }
	} else if (requestCode == 2) {
	    // Starts true, so the call goes ahead unless a CALL_PHONE entry is present and denied.
	    boolean isGranted = true;
	    for (int i = 0; i < permissions.length; i++) {
		if (permissions[i].contains("CALL_PHONE")) {
		    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
			isGranted = false;
		    }
		    break;
		}
	    }
	    if (isGranted) {
		callNumber();
	    }
	}
    }

    public void doSearch(View view) {
	// searchIdle is cleared for the duration of the search.
	if (searchIdle) {
	    searchIdle = false; // Prevent double tap
	    String searchText = searchEditText.getText().toString();
	    searchEditText.clearFocus();
	    search(searchText);
	    searchIdle = true;
	}
    }

    public void doBusSearch(View view) {
	// Hands the typed destination to the maps app as a transit directions query, requiring both a
	// data connection and enabled location.
	if (searchIdle) {
	    searchIdle = false; // Prevent double tap
	    String searchText = searchEditText.getText().toString();

	    // Get information from Google Maps
	    NetworkChecker conn = new NetworkChecker();
	    if (conn.isNetworkAvailable(this) && isNetworkEnabled()) {
		String uri;
		// Uses the last fix as the starting point when one exists; otherwise the saddr parameter
		// is sent blank.
		if (lastLocation != null) {
		    uri = "http://maps.google.com/maps?saddr=" + lastLocation.getLatitude() + ","
			    + lastLocation.getLongitude() + "&daddr=" + searchText + "&dirflg=r";
		} else {
		    uri = "http://maps.google.com/maps?saddr= &daddr=" + searchText + "&dirflg=r";
		}
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(intent);
	    } else {
		// Inform the user that connection is not available
		Toast.makeText(this, R.string.strWifiAndOrLocationOff, Toast.LENGTH_LONG).show();
	    }
	    searchIdle = true;
	}
    }

    private void search(String searchText) {
	// Empty input returns before the map is told anything or the icons change.
	if (searchText.equals("")) {
	    return;
	}

	mapFragment.onMessage(44, null);

	boolean searchResultFound = false;
	// Swaps the search icon for the clear cross; afterTextChanged swaps them back on the next
	// edit.
	findViewById(R.id.idMainImageButton).setVisibility(View.GONE);
	findViewById(R.id.idMainImageButtonCross).setVisibility(View.VISIBLE);

	// Hide keyboard
	if (getCurrentFocus() != null) {
	    InputMethodManager inputManager = (InputMethodManager)
		    getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	int mode = 0;
	int searchLength = searchText.length();

	// Examples: "12345" gives mode 1, a stop code; "190", "14e" and "NR1" give mode 2, a bus
	// service; "Orchard" stays mode 0 and goes straight to the road search.
	if (searchLength == 5) {
	    // 5 is possibly a Bus Stop Code
	    if (searchText.matches("\\d{5}")) {
		mode = 1;
	    }
	} else if ((searchLength == 1 || searchLength == 2 || searchLength == 3 || searchLength == 4)) {
	    // An Integer (1,2,3) Optionally followed by 1 character
	    if ((searchText.matches("\\d{3}[a-zA-Z]?") || searchText.matches("\\d{2}[a-zA-Z]?") || searchText.matches("\\d[a-zA-Z]?") || searchText.matches("[a-zA-Z]+\\d+"))) {
		mode = 2;
	    }
	}
	// A five-digit code with no matching stop, or an unknown service, falls through to the road
	// search below.
	if (mode == 1) {
	    BusStop busStop = AppConfig.getStopByCode(getApplicationContext(), searchText);
	    if (busStop != null) {
		showBusRoute(busStop);
		zoomToExtends = true;
		searchResultFound = true;
	    }
	} else if (mode == 2) {
	    searchResultFound = AppConfig.hasBusService(getApplicationContext(), searchText);
	    if (searchResultFound) {
		showBusServiceFragment(searchText);
	    }
	}
	if (!searchResultFound) {
	    searchResultFound = loadBusStops(searchText);
	}
	if (!searchResultFound) {
	    Toast.makeText(MainActivity.this, R.string.strNoInfoFound, Toast.LENGTH_LONG).show();
	}
    }

    /**
     * On success it refills busStops in place, centres on the first stop, switches to the List tab
     * and sends the list with code 4.
     */
    private boolean loadBusStops(String searchText) {
	ArrayList<BusStop> foundStops = AppConfig.searchStopsByRoad(getApplicationContext(), searchText);
	if (foundStops != null) {
	    busStops.clear();
	    busStops.addAll(foundStops);
	    // Centres on the first result, which assumes searchStopsByRoad returns null rather than an
	    // empty list when nothing matches.
	    latitude = busStops.get(0).getLatitude();
	    longitude = busStops.get(0).getLongitude();
	    viewPager.setCurrentItem(2);
	    Bundle bundle = new Bundle();
	    bundle.putParcelableArrayList("BUSSTOPLIST", busStops);
	    bundle.putBoolean("ZOOMTODEFAULT", false);
	    listFragment.onMessage(4, bundle);
	    return true;
	}
	return false;
    }

    public void doLocateBusStop(View view) {
	// The button's tag holds the stop position; map mode 1 recentres there with default zoom and
	// switches to the Map tab.
	if (locateIdle) {
	    locateIdle = false; // Prevent double tap
	    LatLng tag = (LatLng) view.getTag();
	    updateMap(1, tag.latitude, tag.longitude, searchRadius, null, tag, true);
	    viewPager.setCurrentItem(1);
	    locateIdle = true;
	}
    }

    public void doLocateMyPosition(View view) {
	// When the flag is off, isNetworkEnabled rechecks the location mode first; in either branch a
	// request is started only if none is pending, so repeated taps while waiting do nothing.
	if (!networkEnabled) {
	    if (!isNetworkEnabled()) {
		Toast.makeText(this, R.string.strCannotDoLocatePos, Toast.LENGTH_LONG).show();
	    } else if (locateRequested == false) {
		Log.d("---> LocateMyPosition", "Main");
		Toast.makeText(this, R.string.strLookingForYou, Toast.LENGTH_LONG).show();
		locateRequested = true;
		startLocationUpdates(false);
	    }
	} else if (locateRequested == false) {
	    Log.d("---> LocateMyPosition", "Main");
	    Toast.makeText(this, R.string.strLookingForYou, Toast.LENGTH_LONG).show();
	    locateRequested = true;
	    startLocationUpdates(false);
	}
    }

    public void doRefresh(View view) {
	if (refreshIdle) {
	    refreshIdle = false; // Prevent double tap
	    int id = view.getId();
	    // The header button's tag holds its group position; the fourth ancestor tells whether it
	    // sits in the list or the favourites layout, so changing that layout's nesting depth
	    // changes which branch runs.
	    if (id == R.id.idListHeaderRefresh) {
		Bundle bundle = new Bundle();
		int position = (int) view.getTag();
		bundle.putInt("GROUPPOS", position);
		View parent = (View) view.getParent().getParent().getParent().getParent();
		switch (parent.getId()) {
		    case R.id.activity_lists:
			listFragment.onMessage(9, bundle);
			break;
		    case R.id.activity_fav:
			favouritesFragment.onMessage(10, bundle);
			break;
		}
	    } else if (id == R.id.idBusStopRefresh) {
		// The stop screen's refresh button asks the route fragment to reload with code 8.
		routeFragment.onMessage(8, null);
	    }
	    refreshIdle = true;
	}
    }

    public void doRoute(View view) {
	// The button's tag holds the destination coordinates.
	LatLng tag = (LatLng) view.getTag();
	navigateToLocation(tag);
    }

    private void navigateToLocation(LatLng tag) {
	// Navigation needs location enabled, checked through isNetworkEnabled, not a data connection;
	// mode=w asks for walking directions.
	if (routeIdle) {
	    routeIdle = false;           // Prevent double tap
	    boolean isNetworkEnabled = isNetworkEnabled();
	    if (isNetworkEnabled) {
		String sn = "google.navigation:q=" + tag.latitude + "," + tag.longitude + "&mode=w";
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sn));
		i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		startActivity(i);
	    } else {
		Toast.makeText(this, R.string.strUnableToRoute, Toast.LENGTH_LONG).show();
	    }
	    routeIdle = true;
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Read preferences
	SharedPreferences mSettings = getSharedPreferences("USERINFO", MODE_PRIVATE);
	AppConfig.favDoNotShow = mSettings.getBoolean("FAVDONOTSHOW", false);
	AppConfig.favOrder = mSettings.getInt("FAVORDER", 0);
	AppConfig.autoRefresh = mSettings.getBoolean("GENAUTOREFRESH", true);
	AppConfig.refreshInterval = mSettings.getInt("GENREFRESHINTERVAL", 45000);
	AppConfig.themeStyle = mSettings.getInt("GENSTYLE", R.style.AppDOrangeTheme);
	AppConfig.accentColour = getThemeAccentColour(AppConfig.themeStyle);
	locationDoNotShow = mSettings.getBoolean("MAINLOCATIONDONOTSHOW", false);
	savedVersionCode = mSettings.getInt("VERSIONCODE", 0);

	setTheme(AppConfig.themeStyle);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_main);

	// Restores the values written by onSaveInstanceState after a configuration change.
	if (savedInstanceState != null) {
	    searchRadius = savedInstanceState.getFloat("RADIUS");
	    latitude = savedInstanceState.getDouble("LAT");
	    longitude = savedInstanceState.getDouble("LNG");
	}
	AppConfig.apiKeyTk = (new ApiKeyStore(this)).getKey(getString(R.string.strTK));
	AppConfig.apiKeyTs = (new ApiKeyStore(this)).getKey(getString(R.string.strTS));
	AppConfig.density = getResources().getDisplayMetrics().density;
	// Tabs are built before locating starts, so listeners that fire later can find the fragments.
	setupTabs();
	activityVisible = true;
	searchEditText = (EditText) findViewById(R.id.idMainEditText);
	searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action runs a search; returning false leaves the event unconsumed for
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
		    searchEditText.clearFocus();
		    search(v.getText().toString());
		}
		return false;
	    }
	});

	searchEditText.addTextChangedListener(new TextWatcher() {
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    // Any edit, including the clear button's setText(""), restores the search icon and hides
	    // the cross.
	    public void afterTextChanged(Editable s) {
		findViewById(R.id.idMainImageButton).setVisibility(View.VISIBLE);
		findViewById(R.id.idMainImageButtonCross).setVisibility(View.GONE);
	    }
	});

	findViewById(R.id.idMainImageButtonCross).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		searchEditText.setText("");
		findViewById(R.id.idMainImageButton).setVisibility(View.VISIBLE);
		findViewById(R.id.idMainImageButtonCross).setVisibility(View.GONE);
	    }
	});

	// startLocating reaches checkLocationServices only when a location permission is held;
	// otherwise dataConnected is still false at the check below.
	startLocating();

	// The time sync runs on its own thread so network time work stays off the UI thread.
	if (dataConnected) {
	    new Thread(new Runnable() {
		public void run() {
		    AppConfig.syncNtpTime();
		    AppConfig.computeTimeOffset();
		}
	    }).start();
	}

	{ // Adding Admob
	    AdView mAdView;
	    MobileAds.initialize(getApplicationContext(), getString(R.string.idAdMobApp));
	    mAdView = (AdView) findViewById(R.id.idAdMain);
	    AdRequest adRequest = new AdRequest.Builder()
		.build();
	    mAdView.loadAd(adRequest);

	}

	Log.d("---> onCreate", "Main");

	// Checks whether to prompt the user to rate the app, using the app name and package name.
	AppRater appRater = new AppRater(this, getString(R.string.app_name), getPackageName());
	appRater.checkAndPrompt();

	// Check if Version Code has changed
	if (24 > savedVersionCode) {
	    savedVersionCode = 24;
	    preferencesDirty = true;
	    // getIdentifier returns 0 when no string with that name exists, in which case no dialog is
	    // shown.
	    final int resourceId = getResources().getIdentifier("strAppUpdateInfo", "string", getPackageName());
	    if (resourceId != 0) {
		// Show Update Info
		String title = getString(R.string.strAppUpdateHeader);
		showInfoDialogWithOption(title, getString(R.string.strAppUpdateInfo), false);
	    }
	}
    }

    private void startLocating() {
	// Listeners must exist before startLocationUpdates registers or removes them.
	createLocationListeners();
	startLocationUpdates(false);
    }

    private void hideMainViews() {
	findViewById(R.id.idMainEditText).setVisibility(View.GONE);
	findViewById(R.id.idMainImageButton).setVisibility(View.GONE);
	findViewById(R.id.idMainImageRoute).setVisibility(View.GONE);
	findViewById(R.id.idMainImageButtonCross).setVisibility(View.GONE);
	findViewById(R.id.idMainFAB).setVisibility(View.GONE);
    }

    private void showMainViews() {
	findViewById(R.id.idMainEditText).setVisibility(View.VISIBLE);

	int nId;
	// Shows the cross when the box holds text and the search icon when it is empty.
	if (searchEditText.getText().length() != 0) {
	    nId = R.id.idMainImageButtonCross;
	} else {
	    nId = R.id.idMainImageButton;
	}
	findViewById(nId).setVisibility(View.VISIBLE);
	findViewById(R.id.idMainImageRoute).setVisibility(View.VISIBLE);
	findViewById(R.id.idMainFAB).setVisibility(View.VISIBLE);
    }

    private boolean isNetworkEnabled() {
	// Getting Provider status; once set, the flag is only cleared by checkLocationServices
	int mode = Locator.getLocationMode(this);
	// A non-zero mode counts as enabled unless it equals Locator.gpsMode, which also requires the
	// GPS provider; for example, that mode with GPS off leaves the flag as it was.
	if (mode != 0 && (mode != Locator.gpsMode || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
	    networkEnabled = true;
	}
	return networkEnabled;
    }

    private boolean checkLocationServices(boolean timerCheck) {
	// Returns true exactly when a data connection exists; it also sets the low-accuracy flag from
	// the location state and shows dialogs only when timerCheck is false.
	NetworkChecker conn = new NetworkChecker();
	// Both flags are reset before probing so that a stale true from an earlier check cannot
	// survive; dataConnected means a data connection exists.
	dataConnected = false;
	networkEnabled = false;
	if (conn.isNetworkAvailable(this)) {
	    dataConnected = true;
	}
	isNetworkEnabled();
	if (networkEnabled) {
	    AppConfig.lowLocationAccuracy = false;
	} else {
	    AppConfig.lowLocationAccuracy = true;     // Flag location as not high accuracy
	}

	if (dataConnected) {
	    // With data but location off, the info dialog appears unless the user chose
	    // do-not-ask-again.
	    if (!networkEnabled && !timerCheck && !locationDoNotShow) {
		showInfoDialog(getString(R.string.strLocationOff), getString(R.string.strLocationOffMsg));
	    }
	    return true;
	}

	if (!timerCheck) {
	    String title, msg;
	    // With no data connection the alert text depends on whether location is also off.
	    if (!networkEnabled) {
		title = getString(R.string.strWifiLocationOff);
		msg = getString(R.string.strWifiLocationOffMsg);
	    } else {
		title = getString(R.string.strWifiOff);
		msg = getString(R.string.strWifiOffMsg);
	    }
	    showNetworkAlert(title, msg);
	}
	return false;
    }

    private void createLocationListeners() {
	// Each listener stores the fix, stops itself, pushes nearby stops to the map and list
	// fragments with code 0, and clears locateRequested.
	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	// Define listeners
	gpsListener = new LocationListener() {
	    @Override
	    public void onLocationChanged(Location location) {
		lastLocation = location;
		Log.d("---> Listener", " Location " + location.getLatitude() + " " + location.getLongitude());
		float accuracy = lastLocation.getAccuracy();
		if ((ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
		    try {
					locationManager.removeUpdates(gpsListener);
					// getAccuracy is in metres; a fix within 50 m also stops the network listener,
					// while a coarser one, such as 200 m, leaves it running.
					if (accuracy <= 50) {
					    locationManager.removeUpdates(networkListener);
					}
		    } catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		    }
		}

		// Unlike the network listener, this one leaves the latitude and longitude fields as they
		// were; stops are searched around the fix itself.
		if (mapFragment != null || listFragment != null) {
		    busStops = AppConfig.getNearbyStops(getApplicationContext(), lastLocation.getLatitude(), lastLocation.getLongitude(), searchRadius);
		    Bundle nBundle = new Bundle();
		    nBundle.putParcelable("LOCATION", location);
		    nBundle.putParcelableArrayList("BUSSTOPLIST", busStops);
		    nBundle.putBoolean("ZOOMTODEFAULT", true);
		    if (mapFragment != null) {
			mapFragment.onMessage(0, nBundle);
		    }
		    if (listFragment != null) {
			listFragment.onMessage(0, nBundle);
		    }
		}
		locateRequested = false;
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("---> Listener", provider + " Status changed");
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
		Log.d("---> Listener", provider + " Enabled");
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
		Log.d("---> Listener", provider + " Disabled");
		// A provider switched off while location is still on, mode not 0, means reduced accuracy,
		// so the user is told.
		if (Locator.getLocationMode(getApplicationContext()) != 0) {
		    Toast.makeText(getApplicationContext(), R.string.strGpsNotHigh, Toast.LENGTH_LONG).show();
		}
	    }
	};

	networkListener = new LocationListener() {
	    @Override
	    public void onLocationChanged(Location location) {
		Log.d("---> Listener", " Network " + location.getLatitude() + " " + location.getLongitude());
		lastLocation = location;
		latitude = lastLocation.getLatitude();
		longitude = lastLocation.getLongitude();
		float accuracy = lastLocation.getAccuracy();
		if ((ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
		{
		    try {
			// A network fix within 50 m also stops GPS; a coarser one, such as 120 m, keeps GPS
			// running for a better fix.
			if (accuracy <= 50) {
			    locationManager.removeUpdates(gpsListener);
			}
			locationManager.removeUpdates(networkListener);
		    } catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		    }
		}

		if (mapFragment != null || listFragment != null) {
		    busStops = AppConfig.getNearbyStops(getApplicationContext(), lastLocation.getLatitude(), lastLocation.getLongitude(), searchRadius);
		    Bundle nBundle = new Bundle();
		    nBundle.putParcelable("LOCATION", location);
		    nBundle.putParcelableArrayList("BUSSTOPLIST", busStops);
		    nBundle.putBoolean("ZOOMTODEFAULT", true);
		    if (mapFragment != null) {
			mapFragment.onMessage(0, nBundle);
		    }
		    if (listFragment != null) {
			listFragment.onMessage(0, nBundle);
		    }
		}

		locateRequested = false;
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("---> Listener", provider + " Status changed");
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
		Log.d("---> Listener", provider + " Enabled");
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
		Log.d("---> Listener", provider + " Disabled");
	    }
	};
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.menu_main, menu);
	// Marks the menu items that match the loaded refresh interval and theme.
	checkAutoUpdateMenuItem(menu);
	checkThemeMenuItem(menu);
	return true;
    }

    private void checkAutoUpdateMenuItem(Menu menu) {
	int getItemId;
	// Maps the stored interval to its menu item; a value with no item, such as 50000, leaves
	// nothing checked.
	switch (AppConfig.refreshInterval) {
	    case 0:
		getItemId = R.id.idMainMenuAutoUpdateManual;
		break;
	    case 30000:
		getItemId = R.id.idMainMenuAutoUpdate30;
		break;
	    case 45000:
		getItemId = R.id.idMainMenuAutoUpdate45;
		break;
	    case 60000:
		getItemId = R.id.idMainMenuAutoUpdate60;
		break;
	    case 90000:
		getItemId = R.id.idMainMenuAutoUpdate90;
		break;
	    case 120000:
		getItemId = R.id.idMainMenuAutoUpdate120;
		break;
	    default:
		return;
	}
	MenuItem menuItem = menu.findItem(getItemId);
	menuItem.setChecked(true);
    }

    private void checkThemeMenuItem(Menu menu) {
	int getItemId;
	// Any style not listed leaves no colour item checked.
	switch (AppConfig.themeStyle) {
	    case R.style.AppAmberTheme:
		getItemId = R.id.idMainMenuColourAmber;
		break;
	    case R.style.AppBGreyTheme:
		getItemId = R.id.idMainMenuColourBGrey;
		break;
	    case R.style.AppBlueTheme:
		getItemId = R.id.idMainMenuColourBlue;
		break;
	    case R.style.AppBrownTheme:
		getItemId = R.id.idMainMenuColourBrown;
		break;
	    case R.style.AppCyanTheme:
		getItemId = R.id.idMainMenuColourCyan;
		break;
	    case R.style.AppDOrangeTheme:
		getItemId = R.id.idMainMenuColourDOrange;
		break;
	    case R.style.AppDPurpleTheme:
		getItemId = R.id.idMainMenuColourDPurple;
		break;
	    case R.style.AppGreenTheme:
		getItemId = R.id.idMainMenuColourGreen;
		break;
	    case R.style.AppGreyTheme:
		getItemId = R.id.idMainMenuColourGrey;
		break;
	    case R.style.AppIndigoTheme:
		getItemId = R.id.idMainMenuColourIndigo;
		break;
	    case R.style.AppLBlueTheme:
		getItemId = R.id.idMainMenuColourLBlue;
		break;
	    case R.style.AppLGreenTheme:
		getItemId = R.id.idMainMenuColourLGreen;
		break;
	    case R.style.AppLimeTheme:
		getItemId = R.id.idMainMenuColourLime;
		break;
	    case R.style.AppOrangeTheme:
		getItemId = R.id.idMainMenuColourOrange;
		break;
	    case R.style.AppPinkTheme:
		getItemId = R.id.idMainMenuColourPink;
		break;
	    case R.style.AppPurpleTheme:
		getItemId = R.id.idMainMenuColourPurple;
		break;
	    case R.style.AppRedTheme:
		getItemId = R.id.idMainMenuColourRed;
		break;
	    case R.style.AppTealTheme:
		getItemId = R.id.idMainMenuColourTeal;
		break;
	    case R.style.AppYellowTheme:
		getItemId = R.id.idMainMenuColourYellow;
		break;
	    default:
		return;
	}
	MenuItem menuItem = menu.findItem(getItemId);
	menuItem.setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Theme items set the style, mark settings dirty and recreate; the old instance's onStop saves
	// the style, and the new onCreate reads it back before setTheme. Refresh items change only the
	// settings, which onStop saves.
	switch (item.getItemId()) {
	    case R.id.idMainMenuColourAmber:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppAmberTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourBGrey:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppBGreyTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourBlue:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppBlueTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourBrown:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppBrownTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourCyan:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppCyanTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourDOrange:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppDOrangeTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourDPurple:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppDPurpleTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourGreen:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppGreenTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourGrey:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppGreyTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourIndigo:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppIndigoTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourLBlue:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppLBlueTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourLGreen:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppLGreenTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourLime:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppLimeTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourOrange:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppOrangeTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourPink:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppPinkTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourPurple:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppPurpleTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourRed:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppRedTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourTeal:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppTealTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuColourYellow:
		item.setChecked(true);
		AppConfig.themeStyle = R.style.AppYellowTheme;
		preferencesDirty = true;
		recreate();
		return true;
	    case R.id.idMainMenuAutoUpdateManual:
		item.setChecked(true);
		AppConfig.autoRefresh = false;
		AppConfig.refreshInterval = 0;
		preferencesDirty = true;
		return true;
	    case R.id.idMainMenuAutoUpdate120:
		item.setChecked(true);
		AppConfig.autoRefresh = true;
		AppConfig.refreshInterval = 120000;
		preferencesDirty = true;
		return true;
	    case R.id.idMainMenuAutoUpdate90:
		item.setChecked(true);
		AppConfig.autoRefresh = true;
		AppConfig.refreshInterval = 90000;
		preferencesDirty = true;
		return true;
	    case R.id.idMainMenuAutoUpdate60:
		item.setChecked(true);
		AppConfig.autoRefresh = true;
		AppConfig.refreshInterval = 60000;
		preferencesDirty = true;
		return true;
	    case R.id.idMainMenuAutoUpdate45:
		item.setChecked(true);
		AppConfig.autoRefresh = true;
		AppConfig.refreshInterval = 45000;
		preferencesDirty = true;
		return true;
	    case R.id.idMainMenuAutoUpdate30:
		item.setChecked(true);
		AppConfig.autoRefresh = true;
		AppConfig.refreshInterval = 30000;
		preferencesDirty = true;
		return true;
	    case R.id.idMainMenuAutoUpdate:
		return true;
	    case R.id.idMainMenuColour:
		return true;
	    case R.id.idMainMenuUpdate:
		showUpdateDialog();
		return true;
	    case R.id.idMainMenuShare:
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SG Transport (Open it in Google Play Store to Download the Application)");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.sgtransport");
		startActivity(Intent.createChooser(shareIntent, "Share via"));
		recreate();
		return true;
	    case R.id.idMainMenuAbout:
		showAboutDialog();
		return true;
	    case R.id.idMainReadMe:
		showReadMeDialog();
		return true;
	    default:
		return super.onOptionsItemSelected(item);
	}
    }

    private void showAboutDialog() {
	String msgTitle = getString(R.string.strMainMenuAbout), msgYes = getString(R.string.strOK),
		msgNo = "", neutralNo = "";
	String msg = getString(R.string.strMainMenuAboutMsg);
	DialogFragment dialog = MessageDialogFragment.newInstance(msgTitle, msg,
		msgYes, msgNo, neutralNo, 1, dialogAbout);
	dialog.setCancelable(false);
	dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_about");
    }

    private void showReadMeDialog() {
	String msgTitle = getString(R.string.strReadMe), msg = getString(R.string.strReadMeMsg);
	String msgYes = getString(R.string.strOK), msgNo = "", neutralNo = "";
	DialogFragment dialog = MessageDialogFragment.newInstance(msgTitle, msg,
		msgYes, msgNo, neutralNo, 1, dialogReadMe);
	dialog.setCancelable(false);
	dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_readme");
    }

    private int getThemeAccentColour(int themeResId) {
	// Reads colorAccent from the given style; -1 is returned when the attribute is absent, and the
	// TypedArray is recycled after reading.
	int[] attrs = {R.attr.colorAccent};
	TypedArray ta = obtainStyledAttributes(themeResId, attrs);
	int textColor = ta.getColor(0, -1);
	ta.recycle();
	return textColor;
    }

    // Listener for the AlertDialog button
    void onDialogResult(int requestCode, Intent data) {
	String fragmentTag = "default";
	// requestCode carries the dialog's result, compared with Activity.RESULT_OK; an unknown
	// DIALOGID keeps the tag "default", which none of the dialogs shown here uses.
	int dialogId = data.getIntExtra("DIALOGID", 0);
	switch (dialogId) {
	    case dialogAbout:
		fragmentTag = "fragment_dialog_about";
		break;
	    case dialogReadMe:
		fragmentTag = "fragment_dialog_readme";
		break;
	    case dialogUpdateComplete:
		fragmentTag = "fragment_dialog_updateComplete";
		break;
	    case dialogNetworkAlert:
		// Acknowledging the network alert starts 30 s of silent polling for connectivity.
		startNetworkAlertTimer();
		fragmentTag = "fragment_dialog_networkAlert";
		break;
	    case dialogNetworkInfo:
		preferencesDirty = true;
		// The do-not-ask choice is saved at the next onStop and checked by checkLocationServices.
		locationDoNotShow = data.getBooleanExtra("DONOTSHOW", false);
		fragmentTag = "fragment_dialog_networkInfo";
		break;
	    case dialogUpdateBusData:
		if (requestCode == Activity.RESULT_OK) {
		    final BusDataUpdater updater = new BusDataUpdater(this, (new ApiKeyStore(this)).getKey("K"));
		    showUpdateInProgressToast(Toast.LENGTH_LONG);
		    updateInProgress = true;
		    ObservableTask runnable = new ObservableTask() {
			@Override
			public void doWork() {
			    updater.updateAllData();
			}
		    };
		    // The listener is added before the thread starts, so even a very fast update reports
		    // its completion.
		    runnable.addListener(this);
		    new Thread(runnable).start();
		    // onTaskFinished cancels updateTimer on the UI thread, so it must be created here
		    // alongside the thread; for a run of up to 20 minutes it shows a toast every 5 s.
		    updateTimer = new CountDownTimer(dialogTimeoutMillis, tickIntervalMillis) {
			public void onTick(long millisUntilFinished) {
			    Toast.makeText(getApplicationContext(), R.string.strMainUpdateInProgress, Toast.LENGTH_SHORT).show();
			}

			public void onFinish() {
			}
		    };
		    updateTimer.start();
		}
		fragmentTag = "fragment_dialog_updateBusData";
		break;
	    case dialogQuit:
		if (requestCode == Activity.RESULT_OK) {
		    // Calls the superclass handler directly, so this class's onBackPressed is not run
		    // again and no second quit dialog appears.
		    super.onBackPressed();
		}
		fragmentTag = "fragment_dialog_quit";
		break;
	    default:
		Log.d("---> onDialogResult", "Something has gone wrong");
		break;
	}
	// Removes the dismissed dialog's fragment by the tag chosen above.
	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
	if (fragment != null) {
	    transaction.remove(fragment).commit();
	}
    }

    protected void showUpdateDialog() {
	// OK and Cancel buttons; onDialogResult starts the update only when the result is RESULT_OK.
	String msgTitle = getString(R.string.strMainMenuUpdate);
	String msgYes = getString(R.string.strOK), msgNo = getString(R.string.strCancel);
	String msg = getString(R.string.strMainMenuUpdateMsg);
	String neutralNo = "";
	DialogFragment dialog = MessageDialogFragment.newInstance(msgTitle, msg,
		msgYes, msgNo, neutralNo, 0, dialogUpdateBusData);
	dialog.setCancelable(false);
	dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_updateBusData");
    }

    @Override
    public void onBackPressed() {
	// While an overlay fragment holds the gate closed, back shows nothing here; otherwise it asks
	// for quit confirmation, handled as dialogQuit.
	if (canAddFragment) {
	    String title = getString(R.string.strMainAreYouSureQuit);
	    final String yes = getString(R.string.strOK), no = getString(R.string.strCancel);
	    String msg = "";
	    String neutral = "";
	    DialogFragment dialog = MessageDialogFragment.newInstance(title, msg, yes, no,
		    neutral, 0, dialogQuit);
	    dialog.setCancelable(false);
	    dialog.show(getSupportFragmentManager().beginTransaction(), "fragment_dialog_quit");
	}
    }
}
