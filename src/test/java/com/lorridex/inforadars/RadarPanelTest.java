/*
 * Drives the radar panel end to end under Robolectric: each test stores cameras and preferences,
 * starts the main activity and the GPS service, then feeds location fixes and checks what the
 * panel shows and what is spoken. A fix carries latitude, longitude, speed in metres per second,
 * heading in degrees and accuracy in metres. The spoken list and the preferences are shared across
 * the steps of a test, so the order of the fixes decides which alerts appear.
 */
package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorridex.inforadars.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RadarPanelTest {

    // The car drives north along this meridian; camera A is 447 m ahead, 6 degrees to the right.
    static final double CAR_LAT = 37.1760, CAR_LON = -3.6000, A_LAT = 37.1800, A_LON = -3.5995;
    /**
     * Speed in metres per second, as fix expects; 10 × 3.6 gives 36 km/h, which stays under a 50
     * km/h limit plus 5, so no slow-down warning is added.
     */
    static final float KMH_36 = 10f;

    /**
     * Set by start() and used by the lifecycle tests, which pause and resume the same activity.
     */
    ActivityController<ActivityMain> controller;
    ActivityMain activity;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so cameras, preferences and spoken text stored by one test do
        // not carry into the next.
        resetProcessState();
    }

    /**
     * The activity is started before the GPS service, so that the panel is already there when the
     * first fix arrives.
     */
    void start() throws Exception {
        controller = startApp();
        activity = controller.get();
        startGpsService();
    }

    String alertText() {
        return ((TextView) activity.findViewById(R.id.TitAviso)).getText().toString();
    }

    int image(int id) {
        // Returns the resource id that the view's current drawable was built from, so icons can be
        // compared with R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cameraAheadIsShownAndSpoken() throws Exception {
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        start();

        // Heading 0 and 5 m accuracy: the car points north with an accurate fix, so the spinner is
        // hidden and the alert is computed.
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);

        assertEquals("Radar fijo 50 km/h", alertText());
        assertEquals(R.mipmap.limite_50, image(R.id.ImgLimite));
        assertEquals(R.mipmap.radar_fijo, image(R.id.ImgRadar));
        assertEquals(R.mipmap.gps_01, image(R.id.ImgGps));
        // The 447 m distance is spoken as 400 metres, and 36 km/h does not trigger the slow-down
        // suffix.
        assertEquals("[Atención, Radar fijo 50 kilómetros por hora a 400 metros]", spoken().toString());
    }

    @Test
    public void cameraBeyond600mOrBehindGivesNoAlert() throws Exception {
        addCamera(37.1820, A_LON, 1, 50, 0, 0);
        start();

        // 0.006 degrees of latitude is about 667 m, plus the small eastward offset, giving 668 m,
        // beyond the 600 m reach.
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);   // 668 m ahead
        fix(37.1840, CAR_LON, KMH_36, 0f, 5f);   // 222 m behind

        assertEquals("Sin avisos", alertText());
        assertTrue(spoken().isEmpty());
    }

    @Test
    public void headingWindowWrapsPastNorth() throws Exception {
        // West of north, while the car heads 20 degrees east of north, so the alert appears only
        // if the heading comparison wraps through 0/360.
        addCamera(A_LAT, -3.6020, 5, 60, 0, 0);   // bearing 338 from the car
        start();

        fix(CAR_LAT, CAR_LON, KMH_36, 20f, 5f);   // window 340..80

        assertEquals("Radar móvil 60 km/h", alertText());
    }

    @Test
    public void camerasStraightAheadToTheNorthAreAnnounced() throws Exception {
        addCamera(A_LAT, CAR_LON, 1, 50, 1, 0);      // bearing 0, facing north
        addCamera(37.2000, CAR_LON, 4, 100, 2, 0);   // two-way, bearing 0
        start();

        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);
        fix(37.1960, CAR_LON, KMH_36, 0f, 5f);

        // One utterance per camera: the first fix announces the camera at 37.1800 and the second,
        // which has passed it, announces the one 445 m further on.
        assertEquals(2, spoken().size());
        assertEquals("Radar de tramo 100 km/h", alertText());
    }

    @Test
    public void twoWayCameraFacingSouthIsAnnouncedAcrossNorth() throws Exception {
        addCamera(40.4500, -3.7050, 4, 100, 2, 180);
        addCamera(40.5000, -3.7050, 4, 100, 2, 180);
        start();

        fix(40.4450, -3.7038, 25f, 10f, 5f);   // bearing 350, window 310..390
        fix(40.4950, -3.7060, 25f, 30f, 5f);   // bearing 9, window -31..49

        // The cameras face 180 but are two-way, so both fixes, one heading 10 and one heading 30,
        // still get an announcement.
        assertEquals(2, spoken().size());
    }

    @Test
    public void speedOverLimitPlusFiveAddsWarning() throws Exception {
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        start();

        // 56 km/h is above the 50 km/h limit plus 5, so the announcement ends with the slow-down
        // suffix.
        fix(CAR_LAT, CAR_LON, 56 / 3.6f, 0f, 5f);

        assertEquals("[Atención, Radar fijo 50 kilómetros por hora a 400 metros. reduzca la velocidad]", spoken().toString());
    }

    @Test
    public void repeatsAfterEightFixesWhenSettingOnAndOverSpeed() throws Exception {
        prefs().edit().putBoolean("isRepeFijo", true).commit();
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        start();
        fix(CAR_LAT, CAR_LON, 56 / 3.6f, 0f, 5f);

        // Each step moves about 33 m north; seven more fixes over the limit do not repeat the
        // announcement.
        for (int i = 1; i <= 7; i++) fix(CAR_LAT + i * 0.0003, CAR_LON, 56 / 3.6f, 0f, 5f);
        assertEquals(1, spoken().size());
        fix(CAR_LAT + 8 * 0.0003, CAR_LON, 56 / 3.6f, 0f, 5f);

        // At the eighth fix the car is at 37.1784, about 183 m from the camera, and this is spoken
        // as 100 metres.
        assertEquals("Atención, Radar fijo 50 kilómetros por hora a 100 metros. reduzca la velocidad", spoken().get(1));
    }

    @Test
    public void passedMessageAfterThreeFixesWithoutCamera() throws Exception {
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        // From 37.1824 this camera lies about 222 m west, at roughly 276 degrees, away from the
        // northward heading.
        addCamera(37.1826, -3.6025, 4, 100, 0, 0);   // to the west, nearest from the third fix on
        start();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);

        fix(37.1820, CAR_LON, KMH_36, 0f, 5f);
        fix(37.1822, CAR_LON, KMH_36, 0f, 5f);
        assertEquals(1, spoken().size());
        // The third fix in a row without a camera ahead; only here is the passed message spoken
        // and the panel cleared.
        fix(37.1824, CAR_LON, KMH_36, 0f, 5f);

        assertEquals("Radar superado", spoken().get(1));
        assertEquals("Sin avisos", alertText());
        // The limit icon goes back to the zero image once the camera has been passed.
        assertEquals(R.mipmap.limite_0, image(R.id.ImgLimite));
    }

    @Test
    public void limiterWarnsAfterEightFixesOverLimitPlusFive() throws Exception {
        prefs().edit().putString("limitador", "120").commit();
        start();

        for (int i = 0; i < 7; i++) fix(CAR_LAT, CAR_LON, 35f, 0f, 5f);   // 126 km/h
        assertTrue(spoken().isEmpty());
        // The eighth fix at 126 km/h, above 120 plus 5, brings the limiter warning.
        fix(CAR_LAT, CAR_LON, 35f, 0f, 5f);

        assertEquals("[Atención, velocidad superior a 120 kilómetros por hora, reduzca la velocidad]", spoken().toString());
    }

    @Test
    public void poorAccuracyBringsBackWaitingSpinner() throws Exception {
        start();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.CirculoProgreso).getVisibility());

        // An accuracy of 100 m is treated as no usable fix, so the panel goes back to waiting.
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 100f);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.CirculoProgreso).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.TxtEsperando).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImgGps).getVisibility());
    }

    @Test
    public void optionsAreStoredAndNextFixReloadsWithThem() throws Exception {
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        // Stored with 30 and 0 in place of type and limit; it gives no alert until the options
        // change.
        addCamera(37.1805, A_LON, 30, 0, 0, 0);
        start();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);
        assertEquals("Radar fijo 50 km/h", alertText());

        shadowOf(activity).clickMenuItem(R.id.OpcionesPanel);
        // The dialog's root view is reached through its OK button so the checkboxes can be found
        // in it.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.FabOk).getRootView();
        ((CheckBox) dialog.findViewById(R.id.Ch1)).setChecked(false);
        ((CheckBox) dialog.findViewById(R.id.Ch5)).setChecked(true);
        dialog.findViewById(R.id.FabOk).performClick();

        // The stored option values show which category each checkbox controls: Ch1 cleared sets
        // RadOpc01 to 0, Ch5 set sets RadOpc05 to 1, and the untouched RadOpc02 and RadOpc10 keep
        // 1 and 0.
        assertEquals(0, prefs().getInt("RadOpc01", -1));
        assertEquals(1, prefs().getInt("RadOpc02", -1));
        assertEquals(1, prefs().getInt("RadOpc05", -1));
        assertEquals(0, prefs().getInt("RadOpc10", -1));
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);
        assertEquals("Cámara de tráfico", alertText());
        // The new camera is spoken as a second announcement after the options reload.
        assertEquals(2, spoken().size());   // it took the announced camera's slot
    }

    @Test
    public void noHeadsetDialogContinueKeepsAlertsOnPhone() throws Exception {
        // Headset mode is on and the adapter is enabled but no headset is connected, so start()
        // ends with the no-headset dialog shown.
        prefs().edit().putBoolean("isBluetooh", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        start();

        ShadowDialog.getLatestDialog().findViewById(R.id.MatButActivar).performClick();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);

        // Going on without a headset shows the Bluetooth-off icon while alerts still reach the
        // spoken list.
        assertEquals(R.mipmap.bluetooh_off, image(R.id.ImgBluetooh));
        assertEquals("[Atención, Radar fijo 50 kilómetros por hora a 400 metros]", spoken().toString());
    }

    @Test
    public void noHeadsetDialogExitStopsGpsAndLeaves() throws Exception {
        prefs().edit().putBoolean("isBluetooh", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();

        ShadowDialog.getLatestDialog().findViewById(R.id.MatButCancelar).performClick();

        assertTrue(activity.isFinishing());
        // Leaving from the dialog also stops the GPS location service, not only the activity.
        assertEquals(ServiceLocationGps.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void refusedBluetoothEnableFallsBackToPhone() throws Exception {
        prefs().edit().putBoolean("isBluetooh", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        addCamera(A_LAT, A_LON, 1, 50, 0, 0);
        start();

        // With the adapter disabled the activity asks to enable it; a cancelled result makes it
        // fall back to speaking on the phone.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity).receiveResult(new android.content.Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);

        assertEquals("[Atención, Radar fijo 50 kilómetros por hora a 400 metros]", spoken().toString());
    }

    @Test
    public void pauseSpeaksLeaveMessageAndStopsAlertsUntilResume() throws Exception {
        start();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);

        controller.pause();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);

        // The fix made while paused adds no alert, and the only utterance is the leave message
        // spoken on pause.
        assertEquals("[Los avisos se detienen hasta que vuelvas a la aplicación]", spoken().toString());
        // The GPS icon stays as it was while paused and changes only after the resume and the next
        // fix.
        assertEquals(R.mipmap.gps_01, image(R.id.ImgGps));
        controller.resume();
        fix(CAR_LAT, CAR_LON, KMH_36, 0f, 5f);
        assertEquals(R.mipmap.gps_02, image(R.id.ImgGps));
    }
}
