/*
 * Runs the main activity under Robolectric and checks that it opens on the panel, that each drawer
 * entry swaps the shown screen, that the location service waits for the location permission, and
 * that the back key follows the botAtras setting.
 */
package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.lorridex.inforadars.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Before
    public void setUp() throws Exception {
        resetProcessState();
    }

    @Test
    public void startShowsPanelAndDrawerOpensEachScreen() throws Exception {
        // startApp grants the permission and waits for the BBS version thread, so the panel is
        // already the shown fragment here.
        ActivityMain activity = startApp().get();

        assertTrue(shown(activity) instanceof RadarPanelFragment);
        assertEquals("Sin avisos", ((TextView) activity.findViewById(R.id.TitAviso)).getText().toString());

        // The map screen holds the map as a child fragment in R.id.Maps, so it is looked up
        // through the child fragment manager.
        MapFragment map = (MapFragment) openDrawer(activity, 1);
        assertTrue(map.getChildFragmentManager().findFragmentById(R.id.Maps) instanceof SupportMapFragment);
        assertTrue(openDrawer(activity, 2) instanceof BbsUpdateFragment);
        assertTrue(openDrawer(activity, 3) instanceof SettingsFragment);
        assertTrue(openDrawer(activity, 0) instanceof RadarPanelFragment);
    }

    @Test
    public void locationPermissionIsAskedThenServiceStartsWhenGranted() {
        // Built without granting the permission, so onCreate asks for it with request code 1
        // instead of starting the service.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertNull(shadowOf(app()).getNextStartedService());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The activity only reads grantResults[0], so the request code passed here does not change
        // the result.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals(ServiceLocationGps.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backKeyFollowsStoredChoice() throws Exception {
        ActivityMain activity = startApp().get();
        // ShadowActivity keeps whether moveTaskToBack was called in a private field, read here by
        // reflection.
        Field movedToBack = ShadowActivity.class.getDeclaredField("isTaskMovedToBack");
        movedToBack.setAccessible(true);

        // The order matters: "2" and "1" leave the activity running, while "0" calls finish(),
        // which cannot be undone, so it comes last.
        prefs().edit().putString("botAtras", "2").commit();
        activity.onBackPressed();
        assertFalse(activity.isFinishing() || (boolean) movedToBack.get(shadowOf(activity)));

        prefs().edit().putString("botAtras", "1").commit();
        activity.onBackPressed();
        assertTrue((boolean) movedToBack.get(shadowOf(activity)));
        assertFalse(activity.isFinishing());

        prefs().edit().putString("botAtras", "0").commit();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Leaving with "0" also stops the location service, which the shadow application records
        // as the next stopped service.
        assertEquals(ServiceLocationGps.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
