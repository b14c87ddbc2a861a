/*
 * Checks the two background services. The GPS service receives fixes, rounds them into string
 * extras of a local broadcast, runs in the foreground on its own notification channel and removes
 * its location listener when destroyed. The Bluetooth service's monitor threads start the main
 * activity with an automatic_on or automatic_off action as a headset connects or goes away. The
 * activity then routes speech through the headset after a delayed switch to communication mode and
 * a SCO-connected broadcast, or closes and stops GPS.
 */
package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() throws Exception {
        resetProcessState();
    }

    /**
     * Enables the default adapter and sets the HEADSET profile to connected or disconnected, which
     * is what the monitor thread polls.
     */
    void headset(boolean connected) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET,
                connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
    }

    @Test
    public void gpsFixIsBroadcastWithRoundedValuesInTheForeground() throws Exception {
        startApp();
        ServiceController<ServiceLocationGps> service = startGpsService();
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.lorridex.inforadars.ServiceLocationGpsLocationBroadcast"));

        // 15.5556 m/s × 3.6 is 56.0 km/h; the extras round accuracy 12.4 to "12" and bearing 90.6
        // to "91", while latitude and longitude keep five decimals.
        fix(37.17605, -3.60012, 15.5556f, 90.6f, 12.4f);

        Intent fix = received.get(0);
        assertEquals("12", fix.getStringExtra("extra_accuraci"));
        assertEquals("37.17605", fix.getStringExtra("extra_latitude"));
        assertEquals("-3.60012", fix.getStringExtra("extra_longitude"));
        assertEquals("56", fix.getStringExtra("extra_speed"));
        assertEquals("91", fix.getStringExtra("extra_bearing"));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("inforadars.service.gps", notification.getChannelId());
        assertNotNull(app().getSystemService(android.app.NotificationManager.class).getNotificationChannel("inforadars.service.gps"));
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Exactly one GPS listener is registered while the service runs, and destroying the
        // service removes it.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Polls every 20 ms until waitMs has elapsed, because the start may come from a monitor thread
     * rather than the test thread; it returns null if nothing was started in time.
     */
    static Intent nextStartedActivity(long waitMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (started != null) return started;
        }
        return null;
    }

    @Test
    public void headsetStartsActivityOnceThenAutomaticOffWhenItGoes() throws Exception {
        headset(true);
        // Starting the service with a connected headset makes its monitor launch the main activity
        // with automatic_on.
        ServiceBt service = Robolectric.buildService(ServiceBt.class).create().startCommand(0, 1).get();

        Intent on = nextStartedActivity(5000);
        assertEquals("automatic_on", on.getStringExtra("keepAction"));
        assertEquals("com.lorridex.inforadars.trial/com.lorridex.inforadars.ActivityMain", on.getComponent().flattenToString());
        assertTrue((on.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        while (!ServiceBt.activityLaunched) Thread.sleep(10);
        service.new BluetoothMonitorThread().start();   // the next poll
        // A poll with the headset still connected starts nothing, so the activity is launched once
        // per connection.
        assertNull(nextStartedActivity(300));

        headset(false);
        service.new BluetoothMonitorThread().start();
        // After the headset disconnects, the next poll launches the activity with automatic_off.
        assertEquals("automatic_off", nextStartedActivity(5000).getStringExtra("keepAction"));
        service.onDestroy();
    }

    @Test
    public void automaticOnSpeaksThroughHeadsetAndAutomaticOffLeaves() throws Exception {
        prefs().edit().putBoolean("isBluetooh", true).commit();
        headset(true);
        ActivityController<ActivityMain> controller = startApp();
        ActivityMain activity = controller.get();

        // The keepAction extra of the new intent is passed to the panel fragment as its KEEP
        // argument.
        controller.newIntent(new Intent().putExtra("keepAction", "automatic_on"));
        idle();
        RadarPanelFragment panel = (RadarPanelFragment) shown(activity);
        assertEquals("automatic_on", panel.requireArguments().getString("KEEP"));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());   // the main thread does not wait the 5 s
        // Audio switches to communication mode only after five seconds of main looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The headset speech engine is a private field, read by reflection to check the last
        // spoken text.
        Field tts = RadarPanelFragment.class.getDeclaredField("bluetoothTts");
        tts.setAccessible(true);
        // The greeting is spoken through the headset only after the SCO-connected broadcast and
        // half a second of looper time.
        assertEquals("Modo automático activado", shadowOf((TextToSpeech) tts.get(panel)).getLastSpokenText());

        controller.newIntent(new Intent().putExtra("keepAction", "automatic_off"));
        // automatic_off finishes the activity and stops the GPS service in the same call.
        assertTrue(activity.isFinishing());
        assertEquals(ServiceLocationGps.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
