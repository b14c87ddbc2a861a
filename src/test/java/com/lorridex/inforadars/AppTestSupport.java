/*
 * Shared helpers for the Robolectric tests. startApp must come before startGpsService, because the
 * service is built from the start intent the activity leaves with the shadow application, and
 * fix() then feeds locations to that service. The other helpers clear static state, tap drawer
 * entries, insert camera rows, and read preferences and spoken text from the same application the
 * activity uses.
 */
package com.lorridex.inforadars;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lorridex.inforadars.trial.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Starts the app as a user would, and feeds it GPS fixes through the location manager. */
class AppTestSupport {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each test gets a new application, so the process-wide database singleton starts again. */
    static void resetProcessState() throws Exception {
        // The fields are set to null by reflection; static fields outlive a single test, so
        // without this a test could reuse database objects built on an earlier test's application.
        for (String name : new String[]{"instance", "openHelper"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // ServiceBt's static flag is cleared for the same reason.
        ServiceBt.activityLaunched = false;
    }

    static ActivityController<ActivityMain> startApp() throws InterruptedException {
        // Granting first makes onCreate start the location service at once instead of asking for
        // the permission.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // join waits for the HEAD request that sets versionBbs, and idle then runs the main-thread
        // work queued during setup, so tests see a settled activity.
        controller.get().bbsVersionCheck.join();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an entry of the drawer: 0 panel, 1 map, 2 BBS update, 3 settings. */
    static Fragment openDrawer(ActivityMain activity, int position) {
        ListView list = activity.findViewById(R.id.ListaMenu);
        // performItemClick reaches the listener set in setupDrawer; the fragment swap uses
        // commitNow, so the new screen is in place when shown() reads it.
        list.performItemClick(null, position, position);
        idle();
        return shown(activity);
    }

    static Fragment shown(ActivityMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.Contenedor);
    }

    /** Runs the location service that ActivityMain started. */
    static ServiceController<ServiceLocationGps> startGpsService() {
        // getNextStartedService hands back the oldest recorded start and removes it, so this reads
        // the intent the activity from startApp left.
        Intent started = shadowOf(app()).getNextStartedService();
        // startCommand passes flags 0 and start id 1.
        ServiceController<ServiceLocationGps> service = Robolectric.buildService(ServiceLocationGps.class, started).create().startCommand(0, 1);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return service;
    }

    /** A fix from the GPS provider, 2 s after the last one as the service asks; speed in m/s. */
    static void fix(double lat, double lon, float speed, float bearing, float accuracy) {
        // Advancing the looper clock also runs every delayed main-thread task falling due within
        // those 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are taken after that advance, so each fix is newer than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Stores a camera in tRadares as the BBS import does. */
    static void addCamera(double lat, double lon, int type, int speed, int mode, int bearing) {
        SQLiteDatabase db = new RadarDbHelper(app()).getWritableDatabase();
        // Values go in as strings in the order lat, lon, type, speed, mode (dit) and bearing
        // (dir), with an empty cod, obs 'Prueba', country 'GR' and category 'BBS'; the connection
        // is closed before the app reads the table.
        db.execSQL("INSERT INTO tRadares (cod, lat, lon, typ, spd, dit, dir, obs, pai, cat) VALUES ('', ?, ?, ?, ?, ?, ?, 'Prueba', 'GR', 'BBS')",
                new Object[]{String.valueOf(lat), String.valueOf(lon), String.valueOf(type), String.valueOf(speed), String.valueOf(mode), String.valueOf(bearing)});
        db.close();
    }

    static SharedPreferences prefs() {
        // This is the default preferences file the activity reads, so edits made here are seen on
        // its next read.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Everything the phone's speech engines said, in order. */
    static List<String> spoken() {
        // Only the most recently created TextToSpeech instance is read; text spoken by an earlier
        // instance is not in the list.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }
}
