/*
 * Shows a Google map with the device position and radar points from the local database, plus
 * compass, centering and traffic buttons and a dialog that picks which radar types to draw.
 * onViewCreated finds the views, loads preferences, starts text to speech and asks for the map.
 * onMapReady keeps the map, moves the camera to the last saved position, draws the radars and only
 * then registers for location broadcasts. Each broadcast stores the position strings in fields,
 * moves the camera when centering is on, moves or creates the plane marker and accuracy circle,
 * and saves zoom and position to shared preferences. The toggles and the dialog reuse these fields
 * and redraw through updateCamera and loadRadars, and tapping a marker speaks its title.
 */
package com.lorridex.inforadars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.inforadars.trial.R;

import java.util.Locale;

/**
 * This one instance is handed to the Maps SDK as renderer callback, map-ready callback and marker
 * click listener.
 */
public class MapFragment extends Fragment implements
        OnMapReadyCallback,
        OnMapsSdkInitializedCallback,
        GoogleMap.OnMarkerClickListener {

    // Location updates filter
    IntentFilter locationFilter = new IntentFilter(ServiceLocationGps.LOCATION_BROADCAST_ACTION);

    // UI Components
    private SupportMapFragment mapFragment;
    private ImageView compassButton;
    private ImageView centerButton;
    private ImageView trafficButton;

    // State Variables
    private String accuracy;
    /**
     * Latest strings from the location broadcast. They stay null until the first broadcast, so
     * updateCamera checks bearing before parsing any of them.
     */
    private String latitude;
    private String longitude;
    private String bearing;
    /**
     * False until the first location update. That update keeps the saved zoomLevel, and later ones
     * copy the zoom the user has set on the camera.
     */
    private boolean triggerZoom;
    private int compassMode;
    /**
     * Zoom used for every camera move. It starts from the "ZumSet" preference, default 14, and is
     * written back on each location update.
     */
    private float zoomLevel;
    private float tiltAngle;

    // Map Components
    private GoogleMap googleMap;
    private Marker planeMarker;
    private Circle circleOverlay;
    /**
     * The flags say whether planeMarker and circleOverlay are on the map. They must be reset
     * whenever googleMap.clear() removes them, or setPosition would act on removed objects.
     */
    private boolean planeMarkerAdded;
    private boolean circleAdded;

    // Services
    private TextToSpeech textToSpeech;

    // Broadcast Receiver
    private BroadcastReceiver locationReceiver;

    // Map Options Preferences
    private int mapOption01;
    /**
     * Each option holds 1 (shown) or 0 (hidden) and is stored under "MapOpc01" to "MapOpc10" in
     * the same order as checkboxes Ch1 to Ch10.
     */
    private int mapOption02;
    private int mapOption03;
    private int mapOption04;
    private int mapOption05;
    private int mapOption06;
    private int mapOption07;
    private int radarOption08;
    private int radarOption09;
    private int radarOption10;

    /**
     * centerOnUser makes each position update move the camera. trafficEnabled mirrors the traffic
     * layer state set on googleMap.
     */
    private boolean centerOnUser;
    private boolean trafficEnabled;

    private SharedPreferences preferences;

    //region Utils

    private void addRadarMarker(double lat, double lng, int iconResId, String radarName, String radarLabel) {
        // Title and snippet are what the info window shows, and onMarkerClick speaks the title. A
        // rotation of 360 degrees is the same as none, and flat(false) keeps the icon facing the
        // camera when the map is tilted.
        LatLng latLng = new LatLng(lat, lng);
        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(iconResId))
                .position(latLng)
                .rotation(360f)
                .title(radarLabel)
                .snippet(radarName)
                .flat(false));
    }

    private void requestMapAsync() {
        // Requests the LATEST renderer. The SDK reports the renderer it picked through
        // onMapsSdkInitialized on this fragment.
        MapsInitializer.initialize(requireActivity(), MapsInitializer.Renderer.LATEST, this);
    }

    private void showOptionsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        // The layout is inflated with no parent because the AlertDialog becomes its container
        // through setView.
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_opciones_vermapa, null);

        CheckBox ch1 = dialogView.findViewById(R.id.Ch1);
        CheckBox ch2 = dialogView.findViewById(R.id.Ch2);
        CheckBox ch3 = dialogView.findViewById(R.id.Ch3);
        CheckBox ch4 = dialogView.findViewById(R.id.Ch4);
        CheckBox ch5 = dialogView.findViewById(R.id.Ch5);
        CheckBox ch6 = dialogView.findViewById(R.id.Ch6);
        CheckBox ch7 = dialogView.findViewById(R.id.Ch7);
        CheckBox ch8 = dialogView.findViewById(R.id.Ch8);
        CheckBox ch9 = dialogView.findViewById(R.id.Ch9);
        CheckBox ch10 = dialogView.findViewById(R.id.Ch10);

        // Only the value 1 checks a box, and every box starts unchecked, so any other stored value
        // shows as unchecked.
        if (mapOption01 == 1) {
            ch1.setChecked(true);
        }

        if (mapOption02 == 1) {
            ch2.setChecked(true);
        }

        if (mapOption03 == 1) {
            ch3.setChecked(true);
        }

        if (mapOption04 == 1) {
            ch4.setChecked(true);
        }

        if (mapOption05 == 1) {
            ch5.setChecked(true);
        }

        if (mapOption06 == 1) {
            ch6.setChecked(true);
        }

        if (mapOption07 == 1) {
            ch7.setChecked(true);
        }

        if (radarOption08 == 1) {
            ch8.setChecked(true);
        }

        if (radarOption09 == 1) {
            ch9.setChecked(true);
        }

        if (radarOption10 == 1) {
            ch10.setChecked(true);
        }

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);

        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Nothing is saved unless OK is pressed. Closing the dialog any other way drops checkbox
        // changes, and the fields keep their old values.
        fabOk.setOnClickListener(view -> saveOptions(dialog,
                ch1,
                ch2,
                ch3,
                ch4,
                ch5,
                ch6,
                ch7,
                ch8,
                ch9,
                ch10,
                view));
    }

    //endregion

    //region callbacks
    private void onCompassClick(View view) {
        toggleCompass();
    }

    private void onCenterClick(View view) {
        toggleCenter();
    }

    private void onTrafficClick(View view) {
        toggleTraffic();
    }

    private void onTextToSpeechInit(int status) {
        // Any status except ERROR sets the "es"/"ES" locale, so onMarkerClick speaks with that
        // language when the engine supports it.
        if (status != TextToSpeech.ERROR) {
            Locale localidad = new Locale("es", "ES");
            textToSpeech.setLanguage(localidad);
        }
    }

    private void saveOptions(
            AlertDialog dialog,
            CheckBox ch1,
            CheckBox ch2,
            CheckBox ch3,
            CheckBox ch4,
            CheckBox ch5,
            CheckBox ch6,
            CheckBox ch7,
            CheckBox ch8,
            CheckBox ch9,
            CheckBox ch10,
            View view) {
        // The dialog is closed before the work starts, and the checkboxes can still be read after
        // it closes.
        dialog.cancel();

        if (ch1.isChecked()) {
            mapOption01 = 1;
        } else {
            mapOption01 = 0;
        }

        if (ch2.isChecked()) {
            mapOption02 = 1;
        } else {
            mapOption02 = 0;
        }

        if (ch3.isChecked()) {
            mapOption03 = 1;
        } else {
            mapOption03 = 0;
        }

        if (ch4.isChecked()) {
            mapOption04 = 1;
        } else {
            mapOption04 = 0;
        }

        if (ch5.isChecked()) {
            mapOption05 = 1;
        } else {
            mapOption05 = 0;
        }

        if (ch6.isChecked()) {
            mapOption06 = 1;
        } else {
            mapOption06 = 0;
        }

        if (ch7.isChecked()) {
            mapOption07 = 1;
        } else {
            mapOption07 = 0;
        }

        if (ch8.isChecked()) {
            radarOption08 = 1;
        } else {
            radarOption08 = 0;
        }

        if (ch9.isChecked()) {
            radarOption09 = 1;
        } else {
            radarOption09 = 0;
        }

        if (ch10.isChecked()) {
            radarOption10 = 1;
        } else {
            radarOption10 = 0;
        }

        // apply() writes asynchronously, and the fields already hold the new values, so the redraw
        // below does not wait for the write.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("MapOpc01", mapOption01);
        editor.putInt("MapOpc02", mapOption02);
        editor.putInt("MapOpc03", mapOption03);
        editor.putInt("MapOpc04", mapOption04);
        editor.putInt("MapOpc05", mapOption05);
        editor.putInt("MapOpc06", mapOption06);
        editor.putInt("MapOpc07", mapOption07);
        editor.putInt("MapOpc08", radarOption08);
        editor.putInt("MapOpc09", radarOption09);
        editor.putInt("MapOpc10", radarOption10);
        editor.apply();

        // clear() removes every marker and circle, including the plane and accuracy circle, so
        // their flags are reset. updateCamera re-adds the plane at once if a position is known,
        // while the circle returns only with the next broadcast.
        googleMap.clear();

        planeMarkerAdded = false;
        circleAdded = false;

        updateCamera();
        // Radars are re-read from the database and drawn again using the new filter values.
        loadRadars();
    }

    private void registerLocationReceiver() {
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are read as strings and parsed later. onLocationUpdate expects accuracy
                // and bearing as integer strings and the coordinates as decimal strings, and a
                // missing or non-numeric value makes its parsing throw.
                accuracy = intent.getStringExtra("extra_accuraci");
                latitude = intent.getStringExtra("extra_latitude");
                longitude = intent.getStringExtra("extra_longitude");
                bearing = intent.getStringExtra("extra_bearing");

                onLocationUpdate();
            }
        };
        // The receiver is registered in configureMap after onMapReady, so by the time a broadcast
        // arrives googleMap has been set.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(locationReceiver, locationFilter);
    }

    //endregion

    //region implementation

    private void setupListeners() {
        // Each button only flips one setting. The camera or map redraw happens inside the toggle
        // method it calls.
        compassButton.setOnClickListener(this::onCompassClick);
        centerButton.setOnClickListener(this::onCenterClick);
        trafficButton.setOnClickListener(this::onTrafficClick);
    }

    private void loadRadars() {
        String sql = "SELECT * FROM tRadares";
        // acquire() is paired with release() at the end of this method. The cursor is closed
        // first, and an empty table still reaches both calls.
        SQLiteDatabase database = DatabaseManager.getInstance().acquire(); // Obtener la instancia de la base de datos
        Cursor c = database.rawQuery(sql, null);

        if (c.moveToFirst()) {
            double latitud;
            double longitud;
            String radarTipo;
            String radarVeloc;
            String radarLabel;
            String radarName;
            int resource;
            do {
                latitud = Double.parseDouble(c.getString(1));
                longitud = Double.parseDouble(c.getString(2));
                radarName = c.getString(7).replace("\u00b4", "'");
                radarVeloc = c.getString(4);

                // The type code chooses the label and icon. For example, code "4" with speed "100"
                // gives the label titVocal04 + " 100 " + titKmH and the marca_tramo icon, while
                // types such as 3 or 8 show only their type text.
                switch (Integer.parseInt(c.getString(3))) {
                    case 1:
                        radarTipo = getString(R.string.titVocal01);
                        radarLabel = radarTipo + " " + radarVeloc + " " + getString(R.string.titKmH);
                        resource = R.mipmap.marca_fijo;
                        break;
                    case 3:
                        resource = R.mipmap.marca_semaforo;
                        radarTipo = getString(R.string.titVocal03);
                        radarLabel = radarTipo;
                        break;
                    case 4:
                        radarTipo = getString(R.string.titVocal04);
                        radarLabel = radarTipo + " " + radarVeloc + " " + getString(R.string.titKmH);
                        resource = R.mipmap.marca_tramo;
                        break;
                    case 5:
                        radarTipo = getString(R.string.titVocal05);
                        radarLabel = radarTipo + " " + radarVeloc + " " + getString(R.string.titKmH);
                        resource = R.mipmap.marca_movil;
                        break;
                    case 8:
                        radarTipo = getString(R.string.titVocal08);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_accidentes;
                        break;
                    case 21:
                        radarTipo = getString(R.string.titVocal21);
                        radarLabel = radarTipo + " " + radarVeloc + " " + getString(R.string.titKmH);
                        resource = R.mipmap.marca_tunel;
                        break;
                    case 24:
                        radarTipo = getString(R.string.titVocal24);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_fijo;
                        break;
                    case 25:
                        radarTipo = getString(R.string.titVocal25);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_movil;
                        break;
                    case 26:
                        radarTipo = getString(R.string.titVocal26);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_stop;
                        break;
                    case 27:
                        radarTipo = getString(R.string.titVocal27);
                        radarLabel = radarTipo + " " + radarVeloc + " " + getString(R.string.titKmH);
                        resource = R.mipmap.marca_tramo;
                        break;
                    case 28:
                        radarTipo = getString(R.string.titVocal28);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_tramo;
                        break;
                    case 30:
                        radarTipo = getString(R.string.titVocal30);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_foto;
                        break;
                    case 31:
                        radarTipo = getString(R.string.titVocal31);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_peligro;
                        break;
                    case 69:
                        radarTipo = getString(R.string.titVocal69);
                        radarLabel = radarTipo;
                        resource = R.mipmap.marca_residencial;
                        break;
                    default:
                        // Unknown radar types get no label nor icon
                        radarLabel = "";
                        resource = 0;
                        break;
                }

                // Each code is drawn only when its option is 1. Codes 1 and 24 use option 01, 5
                // and 25 use 02, 4, 27 and 28 use 03, 21 uses 04, 30 uses 05, 3 uses 06, 26 uses
                // 07, 31 uses 08, 8 uses 09 and 69 uses 10. Any other code is never drawn, so its
                // resource 0 is never used.
                if (Integer.parseInt(c.getString(3)) == 1 && 1 == mapOption01) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 3 && 1 == mapOption06) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 4 && 1 == mapOption03) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 5 && 1 == mapOption02) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 8 && 1 == radarOption09) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 21 && 1 == mapOption04) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 24 && 1 == mapOption01) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 25 && 1 == mapOption02) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 26 && 1 == mapOption07) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 27 && 1 == mapOption03) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 28 && 1 == mapOption03) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 30 && 1 == mapOption05) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 31 && 1 == radarOption08) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

                if (Integer.parseInt(c.getString(3)) == 69 && 1 == radarOption10) {
                    addRadarMarker(latitud, longitud, resource, radarName, radarLabel);
                }

            } while (c.moveToNext());
        }

        c.close();
        // Liberar la instancia de la base de datos cuando ya no la necesites
        DatabaseManager.getInstance().release();
    }

    private void updateCamera() {
        // Before the first broadcast there is no fix, so toggles and option changes only update
        // the buttons and fields.
        if (bearing != null) {
            int bearingGrad = Integer.parseInt(bearing);
            double latitud = Double.parseDouble(latitude);
            double longitud = Double.parseDouble(longitude);
            LatLng target = new LatLng(latitud, longitud);
            CameraPosition camPos;

            if (centerOnUser) {
                // In mode 1 the map turns so the heading points up, and the compass icon turns by
                // the negative angle to cancel it. For example, bearing "90" turns the camera to
                // 90 degrees and the icon to -90. A bearing of 360 is the same as 0, which is
                // north up.
                if (compassMode == 1) {
                    camPos = CameraPosition.builder()
                            .target(target)
                            .zoom(zoomLevel)
                            .bearing(bearingGrad)
                            .tilt(tiltAngle)
                            .build();
                    // The 2000 ms animation is the same one onLocationUpdate uses, so a toggle
                    // looks like a normal update.
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 2000, null);
                    compassButton.setRotation(-bearingGrad);
                } else {
                    camPos = CameraPosition.builder()
                            .target(target)
                            .zoom(zoomLevel)
                            .bearing(360f)
                            .tilt(tiltAngle)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 2000, null);
                    compassButton.setRotation(360f);
                }
            }

            // The plane marker is created once and then moved. flat(true) with a centre anchor
            // makes it rotate with the map around the exact position.
            if (planeMarkerAdded) {
                planeMarker.setPosition(target);
                planeMarker.setRotation(bearingGrad);
            } else {
                planeMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.avioncito))
                        .position(target)
                        .anchor(0.5f, 0.5f)
                        .rotation(bearingGrad)
                        .flat(true));
                planeMarkerAdded = true;
            }
        }
    }

    private void initMap() {
        // The result arrives in onMapReady. Until then googleMap is null and nothing here may use
        // it.
        mapFragment.getMapAsync(this);
    }

    private void toggleCompass() {
        switch (compassMode) {
            case 0:
                compassMode = 1;
                compassButton.setImageResource(R.mipmap.brujula_aguja);
                // Follow mode uses a tiltAngle of 67.5 and north-up mode uses 0. A compassMode
                // other than 0 or 1 leaves everything unchanged.
                tiltAngle = 67.5f;
                break;
            case 1:
                compassMode = 0;
                compassButton.setImageResource(R.mipmap.brujula_norte);
                tiltAngle = 0f;
                break;
        }
        // Re-applies the camera with the new tilt and bearing right away instead of waiting for
        // the next location broadcast.
        updateCamera();
    }

    private void toggleCenter() {
        if (centerOnUser) {
            centerButton.setImageResource(R.mipmap.centrar_off);
            centerOnUser = false;
        } else {
            centerButton.setImageResource(R.mipmap.centrar_on);
            centerOnUser = true;
        }
        // Turning centering back on moves the camera to the last known fix at once. Turning it off
        // leaves the camera where it is.
        updateCamera();
    }

    private void toggleTraffic() {
        // Until onMapReady there is no map to show the traffic layer on, so the tap does nothing.
        if (googleMap == null) return;
        if (trafficEnabled) {
            trafficButton.setImageResource(R.mipmap.trafico_off);
            trafficEnabled = false;
        } else {
            trafficButton.setImageResource(R.mipmap.trafico_on);
            trafficEnabled = true;
        }
        googleMap.setTrafficEnabled(trafficEnabled);
    }

    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Defaults apply only when no value is stored: options 01 to 04 are shown and 05 to 10 are
        // hidden.
        mapOption01 = preferences.getInt("MapOpc01", 1);
        mapOption02 = preferences.getInt("MapOpc02", 1);
        mapOption03 = preferences.getInt("MapOpc03", 1);
        mapOption04 = preferences.getInt("MapOpc04", 1);
        mapOption05 = preferences.getInt("MapOpc05", 0);
        mapOption06 = preferences.getInt("MapOpc06", 0);
        mapOption07 = preferences.getInt("MapOpc07", 0);
        radarOption08 = preferences.getInt("MapOpc08", 0);
        radarOption09 = preferences.getInt("MapOpc09", 0);
        radarOption10 = preferences.getInt("MapOpc10", 0);
        zoomLevel = preferences.getFloat("ZumSet", 14f);
        // Per-view state is reset, so a recreated view starts north up, centered and with traffic
        // off, whatever was set before.
        triggerZoom = false;
        planeMarkerAdded = false;
        circleAdded = false;
        compassMode = 0; // 0: north up, 1: follows the bearing
        tiltAngle = 0f;
        // These image calls need compassButton and the others, so findViews must run before this
        // method.
        compassButton.setImageResource(R.mipmap.brujula_norte);
        centerButton.setImageResource(R.mipmap.centrar_on);
        centerOnUser = true;
        trafficButton.setImageResource(R.mipmap.trafico_off);
        trafficEnabled = false;
        // Without this call the fragment's onCreateOptionsMenu is not called and the options
        // dialog cannot be opened.
        setHasOptionsMenu(true);
    }

    private void onLocationUpdate() {
        int accuraciInt = Integer.parseInt(accuracy);
        double latitud = Double.parseDouble(latitude);
        double longitud = Double.parseDouble(longitude);
        int bearingGrad = Integer.parseInt(bearing);
        LatLng target = new LatLng(latitud, longitud);
        CameraPosition camPos;

        // The first update uses the saved zoom. Later updates take the camera's current zoom so a
        // pinch zoom by the user is kept on the next camera move and saved below.
        if (triggerZoom) {
            zoomLevel = googleMap.getCameraPosition().zoom;
        } else {
            triggerZoom = true;
        }

        if (centerOnUser) {
            if (compassMode == 1) {
                camPos = CameraPosition.builder()
                        .target(target)
                        .zoom(zoomLevel)
                        .bearing(bearingGrad)
                        .tilt(tiltAngle)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 2000, null);
                compassButton.setRotation(-bearingGrad);
            } else {
                camPos = CameraPosition.builder()
                        .target(target)
                        .zoom(zoomLevel)
                        .bearing(360f)
                        .tilt(tiltAngle)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 2000, null);
                compassButton.setRotation(360f);
            }
        }

        // The plane marker and circle are moved and not re-added, so each update reuses the same
        // map objects while their flags are true.
        if (planeMarkerAdded) {
            planeMarker.setPosition(target);
            planeMarker.setRotation(bearingGrad);
        } else {
            planeMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.avioncito))
                    .position(target)
                    .anchor(0.5f, 0.5f)
                    .rotation(bearingGrad)
                    .flat(true));
            planeMarkerAdded = true;
        }

        if (circleAdded) {
            circleOverlay.setCenter(target);
            // The accuracy integer becomes the circle radius, which the Maps API measures in
            // metres, so "25" draws a 25 m circle.
            circleOverlay.setRadius(accuraciInt);
        } else {
            circleOverlay = googleMap.addCircle(new CircleOptions()
                    .center(target)
                    .radius(accuraciInt)
                    .strokeColor(getResources().getColor(R.color.ColCirculo, requireActivity().getTheme()))
                    .fillColor(getResources().getColor(R.color.ColRelleno, requireActivity().getTheme()))
                    .strokeWidth(1.0f));
            circleAdded = true;
        }

        // Saves zoom and position so configureMap can open at the last fix next time. Doubles are
        // narrowed to float, which is the only number type these keys use.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("ZumSet", zoomLevel); // key, value
        editor.putFloat("LatSet", (float) latitud);
        editor.putFloat("LonSet", (float) longitud);
        editor.apply();
    }

    private void initTextToSpeech() {
        // The application context keeps the engine independent of the activity. It is stopped and
        // shut down in onDestroyView.
        textToSpeech = new TextToSpeech(requireActivity().getApplicationContext(),
                this::onTextToSpeechInit);
    }

    private void configureMap() {
        // These coordinates are used only until the first location update has saved "LatSet" and
        // "LonSet".
        float latPref = preferences.getFloat("LatSet", (float) 37.1871);
        float lonPref = preferences.getFloat("LonSet", (float) -3.77730);
        double latNum = latPref;
        double lonNum = lonPref;

        CameraPosition camPos = CameraPosition.builder()
                .target(new LatLng(latNum, lonNum))
                .zoom(zoomLevel)
                .tilt(0f)
                .bearing(360f)
                .build();
        // Map type 1 is GoogleMap.MAP_TYPE_NORMAL. Traffic starts off to match trafficEnabled,
        // which loadPreferences set to false.
        googleMap.setMapType(1);
        googleMap.f(true);
        googleMap.setTrafficEnabled(false);
        // A 10 ms animation makes the first view almost a jump instead of a visible pan.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 10, null);
        googleMap.setOnMarkerClickListener(this);

        // Radars are drawn before the receiver is registered, so the first location update finds
        // the markers already on the map.
        loadRadars();
        registerLocationReceiver();
    }

    private void initDatabase() {
        // Must run before configureMap calls loadRadars, which uses DatabaseManager.getInstance().
        DatabaseManager.initialize(new RadarDbHelper(requireActivity()));
    }

    //endregion

    //region Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mapa, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters here. Views are found before loadPreferences sets their images, and
        // preferences plus the database must be ready before initMap leads to configureMap.
        requestMapAsync();
        initDatabase();
        findViews();
        loadPreferences();
        setupListeners();
        initTextToSpeech();
        initMap();
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Both renderer cases return without doing anything, so the choice of renderer changes
        // nothing in this fragment.
        switch (renderer) {
            case LATEST:
                break;
            case LEGACY:
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map given here is kept in the field that every other method uses. configureMap then
        // runs once per map delivery.
        this.googleMap = googleMap;
        configureMap();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        String text = marker.getTitle();
        // The own position marker has no title, so there is nothing to speak.
        if (text == null) return false;
        // titKmH is swapped for titVocal101 so the unit is spoken as the text in that string.
        // QUEUE_FLUSH stops any speech already playing.
        text = text.replace(getString(R.string.titKmH), getString(R.string.titVocal101));
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        // Returning false keeps the Maps default handling, which shows the info window and centres
        // the marker.
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver stops feeding onLocationUpdate once the view, and the buttons it uses, are
        // gone.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(locationReceiver);
        // commit() throws IllegalStateException if state has already been saved. That exception is
        // caught and ignored so teardown goes on to release text to speech.
        try {
            if (mapFragment != null) {
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(mapFragment)
                        .commit();
            }
        } catch (IllegalStateException ignored) {
        }

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mapa, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.OpcionesMapa) {
            showOptionsDialog();
        }
        // The dialog is opened as a side effect, and the result comes from super for every item,
        // including OpcionesMapa.
        return super.onOptionsItemSelected(item);
    }

    private void findViews() {
        // The map is a child fragment of this one, so it is looked up through the child fragment
        // manager, and the buttons come from this fragment's view.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.Maps);
        compassButton = requireView().findViewById(R.id.Brujula);
        centerButton = requireView().findViewById(R.id.Centrar);
        trafficButton = requireView().findViewById(R.id.Trafico);
    }

    //endregion
}
