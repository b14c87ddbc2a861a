package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;

import android.view.View;
import android.widget.TextView;

import com.lorridex.inforadars.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from ActivityMain under Robolectric and prints what the panel shows after each
 * GPS fix. Only the host's part is done here: the activity is created, the location permission
 * granted, and the fixes given in -Dfixes ("lat,lon,km/h,bearing;...") are fed to the location
 * service. Not one of the tests: run it with `mvn -q test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        resetProcessState();
        ActivityMain activity = startApp().get();
        startGpsService();
        System.out.println("Panel: " + panel(activity));
        for (String fix : System.getProperty("fixes", "37.1760,-3.6000,50,0;37.1780,-3.6000,50,0").split(";")) {
            String[] v = fix.split(",");
            fix(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Float.parseFloat(v[2]) / 3.6f, Float.parseFloat(v[3]), 5f);
            System.out.println("Fix " + fix + " -> " + panel(activity));
        }
    }

    private static String panel(ActivityMain activity) {
        String text = ((TextView) activity.findViewById(R.id.TitAviso)).getText() + " | "
                + ((TextView) activity.findViewById(R.id.TxtPaqueteBbs)).getText().toString().replace('\n', ' ');
        if (activity.findViewById(R.id.TxtEsperando).getVisibility() == View.VISIBLE) text += " | esperando GPS";
        return text + " | dicho: " + spoken();
    }
}
