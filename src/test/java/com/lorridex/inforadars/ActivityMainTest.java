package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.lorridex.inforadars.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Before
    public void setUp() throws Exception {
        resetProcessState();
    }

    @Test
    public void startShowsPanelAndDrawerOpensEachScreen() throws Exception {
        ActivityMain activity = startApp().get();

        assertTrue(shown(activity) instanceof RadarPanelFragment);
        assertEquals("Sin avisos", ((TextView) activity.findViewById(R.id.TitAviso)).getText().toString());

        MapFragment map = (MapFragment) openDrawer(activity, 1);
        assertTrue(map.getChildFragmentManager().findFragmentById(R.id.Maps) instanceof SupportMapFragment);
        assertTrue(openDrawer(activity, 2) instanceof BbsUpdateFragment);
        assertTrue(openDrawer(activity, 3) instanceof SettingsFragment);
        assertTrue(openDrawer(activity, 0) instanceof RadarPanelFragment);
    }
}
