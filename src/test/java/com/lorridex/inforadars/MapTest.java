/*
 * Checks the map screen over four stored cameras: which get markers under the map options, how GPS
 * fixes add and then move one position marker and one accuracy circle, what the compass, centring
 * and traffic buttons do to the icons and the camera, and that the options dialog stores MapOpc01
 * to MapOpc10 and they hold when the screen is opened again. The last test taps markers and reads
 * what the speech engine said.
 */
package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.lorridex.inforadars.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    ActivityMain activity;
    GoogleMap map;

    @Before
    public void setUp() throws Exception {
        resetProcessState();
        // Four cameras: type 1 at 50 km/h, then types 24, 30 and 31, all stored before the app
        // starts.
        addCamera(37.1800, -3.5995, 1, 50, 0, 0);
        addCamera(37.1700, -3.6100, 24, 0, 0, 0);
        addCamera(37.1900, -3.6200, 30, 0, 0, 0);
        addCamera(37.1950, -3.6250, 31, 0, 0, 0);
    }

    /**
     * Starts the app and the GPS service only once per test; each later call opens a new map
     * screen from the drawer and replaces map with that screen's map.
     */
    void openMap() throws Exception {
        if (activity == null) {
            activity = startApp().get();
            startGpsService();
        }
        MapFragment fragment = (MapFragment) openDrawer(activity, 1);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.Maps)).getMapAsync(m -> map = m);
    }

    List<String> radarLabels() {
        List<String> labels = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // The position marker is told apart by its plane icon, so only camera markers are
            // listed, in the order they were added.
            if (marker.getIconResource() != R.mipmap.avioncito) labels.add(marker.getTitle());
        }
        return labels;
    }

    int image(int id) {
        // Gives the resource id the ImageView's drawable was created from, to check which icon a
        // toggle shows.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void markersOnlyForTypesWhoseOptionIsOn() throws Exception {
        openMap();

        // With the options as they start, only types 1 and 24 get a marker; types 30 and 31 stay
        // hidden.
        assertEquals("[Radar fijo 50 km/h, Posible radar fijo]", radarLabels().toString());
        Marker fixed = map.getMarkers().get(0);
        assertEquals(R.mipmap.marca_fijo, fixed.getIconResource());
        assertEquals(37.1800, fixed.getPosition().latitude, 1e-9);
        assertEquals("Prueba", fixed.getSnippet());
    }

    @Test
    public void fixesAddThenMovePositionMarkerAndCircleKeepingHandZoom() throws Exception {
        openMap();
        fix(37.1760, -3.6000, 10f, 30f, 12f);
        // The first fix adds the position marker next to the two camera markers, and the camera
        // starts at zoom 14.
        assertEquals(3, map.getMarkers().size());
        assertEquals(14f, map.getCameraPosition().zoom, 0f);

        // A hand zoom to 17 with a 0 ms animation; the next fix must keep it.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder().target(new LatLng(37.1760, -3.6000)).zoom(17f).build()), 0, null);
        fix(37.1770, -3.6000, 10f, 40f, 8f);

        assertEquals(3, map.getMarkers().size());
        // Index 2 is the position marker, added after both camera markers; its rotation follows
        // the fix bearing and the circle radius follows its accuracy (8 m).
        Marker plane = map.getMarkers().get(2);
        assertEquals(37.1770, plane.getPosition().latitude, 1e-9);
        assertEquals(40f, plane.getRotation(), 0f);
        Circle circle = map.getCircles().get(0);
        assertEquals(1, map.getCircles().size());
        assertEquals(8.0, circle.getRadius(), 0);
        assertEquals(37.1770, circle.getCenter().latitude, 1e-9);
        assertEquals(17f, map.getCameraPosition().zoom, 0f);
        assertEquals(37.1770, map.getCameraPosition().target.latitude, 1e-9);
        // The hand zoom is also stored in ZumSet.
        assertEquals(17f, prefs().getFloat("ZumSet", 0f), 0f);
    }

    @Test
    public void togglesChangeIconsCameraAndTraffic() throws Exception {
        openMap();
        fix(37.1760, -3.6000, 10f, 90f, 5f);
        // Before the compass is turned on, the camera is not turned to the 90° heading; it reports
        // a bearing of 360.
        assertEquals(360f, map.getCameraPosition().bearing, 0f);

        activity.findViewById(R.id.Brujula).performClick();
        assertEquals(R.mipmap.brujula_aguja, image(R.id.Brujula));
        // With the compass on, the camera turns to the fix's 90° heading and tilts to 67.5°.
        assertEquals(90f, map.getCameraPosition().bearing, 0f);
        assertEquals(67.5f, map.getCameraPosition().tilt, 0f);

        activity.findViewById(R.id.Centrar).performClick();
        assertEquals(R.mipmap.centrar_off, image(R.id.Centrar));
        // With centring off, a fix 0.004° further north leaves the camera target where it was.
        fix(37.1800, -3.6000, 10f, 90f, 5f);
        assertEquals(37.1760, map.getCameraPosition().target.latitude, 1e-9);

        activity.findViewById(R.id.Trafico).performClick();
        assertEquals(R.mipmap.trafico_on, image(R.id.Trafico));
        assertTrue(map.isTrafficEnabled());
        activity.findViewById(R.id.Trafico).performClick();
        assertFalse(map.isTrafficEnabled());
    }

    @Test
    public void optionsAreStoredReloadedAndKeptOnReopening() throws Exception {
        openMap();
        fix(37.1760, -3.6000, 10f, 0f, 5f);

        shadowOf(activity).clickMenuItem(R.id.OpcionesMapa);
        // The checkboxes live in the dialog's view, reached through the root view of its OK
        // button.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.FabOk).getRootView();
        ((CheckBox) dialog.findViewById(R.id.Ch1)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.Ch5)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.Ch8)).setChecked(true);
        dialog.findViewById(R.id.FabOk).performClick();

        // Keys run MapOpc01 to MapOpc10; only 1, 5 and 8 were changed here, so the rest keep the
        // values they had before.
        int[] expected = {0, 1, 1, 1, 1, 0, 0, 1, 0, 0};
        for (int i = 0; i < 10; i++) {
            assertEquals(expected[i], prefs().getInt(String.format("MapOpc%02d", i + 1), -1));
        }
        assertEquals("[Cámara de tráfico, Zona peligrosa]", radarLabels().toString());
        assertEquals(3, map.getMarkers().size());   // the position marker is added again

        // Going to the panel and back builds a new map screen, which must read the options from
        // preferences again.
        openDrawer(activity, 0);
        openMap();
        assertEquals("[Cámara de tráfico, Zona peligrosa]", radarLabels().toString());
    }

    @Test
    public void tappingMarkerSpeaksItsLabel() throws Exception {
        openMap();

        // clickMarker returns false, so the tap is not consumed; the spoken label spells km/h out.
        assertFalse(map.clickMarker(map.getMarkers().get(0)));

        assertEquals("[Radar fijo 50 kilómetros por hora]", spoken().toString());
        fix(37.1760, -3.6000, 10f, 0f, 5f);
        assertFalse(map.clickMarker(map.getMarkers().get(2)));   // the own position has no title
        // Tapping the position marker speaks nothing, so the list still holds one entry.
        assertEquals(1, spoken().size());
    }
}
