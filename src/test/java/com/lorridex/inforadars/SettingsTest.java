/*
 * Checks the settings screen opened from drawer item 3. Each list preference shows its stored
 * value in the summary, and it is changed through a radio dialog that saves and closes on the
 * first choice. Cancelling the dialog keeps the stored value, and changes are reported for backup.
 * It also covers the store links, how the headset and automatic switches depend on each other and
 * on the overlay permission, and the consent dialog shown to users whose device country is in the
 * EEA list.
 */
package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.preference.Preference;

import com.lorridex.inforadars.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    ActivityMain activity;
    SettingsFragment settings;

    @Before
    public void setUp() throws Exception {
        resetProcessState();
    }

    void openSettings() throws Exception {
        activity = startApp().get();
        // Drawer item 3 is expected to open the settings fragment; the cast fails on any other
        // screen.
        settings = (SettingsFragment) openDrawer(activity, 3);
    }

    String summary(String key) {
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    void click(String key) {
        settings.findPreference(key).performClick();
        // Clicks run their dialogs and activity starts through the looper, so it is idled before
        // anything is checked.
        idle();
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void summariesShowStoredChoices() throws Exception {
        prefs().edit().putString("limitador", "120").putString("interRep", "20").putString("interLim", "10").putString("botAtras", "1").commit();

        openSettings();

        assertEquals("120 km/h", summary("limitador"));
        assertEquals("20 segundos", summary("interRep"));
        assertEquals("10 segundos", summary("interLim"));
        assertEquals("Minimizar", summary("botAtras"));
    }

    @Test
    public void eachDialogStoresChoiceAndCancelStoresNothing() throws Exception {
        openSettings();
        String[][] cases = {{"limitador", "100", "100 km/h"}, {"interRep", "10", "10 segundos"}, {"interLim", "20", "20 segundos"}, {"botAtras", "2", "Desactivado"}};
        // Button ids in the same order as cases, so each radio maps to the value and summary
        // expected on its row.
        int[] buttons = {R.id.Rd3, R.id.Rd0, R.id.Rd2, R.id.Rd2};

        for (int i = 0; i < cases.length; i++) {
            click(cases[i][0]);
            ((RadioGroup) dialog().findViewById(R.id.Gruporb)).check(buttons[i]);
            assertFalse(dialog().isShowing());
            assertEquals(cases[i][1], prefs().getString(cases[i][0], null));
            assertEquals(cases[i][2], summary(cases[i][0]));

            click(cases[i][0]);
            dialog().findViewById(R.id.MatButCancelar).performClick();
            assertFalse(dialog().isShowing());
            // After a cancel the value from the radio choice is still stored.
            assertEquals(cases[i][1], prefs().getString(cases[i][0], null));
        }
        // Changing a preference marks backup data as changed.
        assertTrue(shadowOf(new BackupManager(app())).isDataChanged());
    }

    @Test
    public void trialKeepsFullVersionLinkAndDropsPermanentMode() throws Exception {
        openSettings();

        // Under the default qualifiers neither the permanent-mode switch nor the consent reset
        // appears on the trial screen.
        assertNull(settings.findPreference("isPermanente"));
        assertNull(settings.findPreference("resetGdpr"));
        click("quitar");
        // The remove-ads entry opens the store page of the full package, while rating opens the
        // trial package's page.
        assertEquals("market://details?id=com.lorridex.inforadars", shadowOf(activity).getNextStartedActivity().getDataString());
        click("rate");
        assertEquals("market://details?id=com.lorridex.inforadars.trial", shadowOf(activity).getNextStartedActivity().getDataString());
        click("rBbs");
        assertEquals("https://laradiobbs.net/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bluetoothOffTurnsAutomaticOffAndStopsServiceBt() throws Exception {
        prefs().edit().putBoolean("isBluetooh", true).putBoolean("isAutomatic", true).commit();
        openSettings();
        assertTrue(settings.findPreference("isAutomatic").isEnabled());

        // Turning headset mode off also clears and disables the automatic switch and stops the
        // Bluetooth service.
        click("isBluetooh");

        assertFalse(prefs().getBoolean("isBluetooh", true));
        assertFalse(prefs().getBoolean("isAutomatic", true));
        assertEquals(ServiceBt.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(settings.findPreference("isAutomatic").isEnabled());
    }

    @Test
    public void automaticOnStartsServiceBtWhenOverlaysAllowed() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean("isBluetooh", true).commit();
        openSettings();
        // Services started while the app started up are cleared, so only a start caused by the
        // click is seen.
        shadowOf(app()).clearStartedServices();

        click("isAutomatic");

        assertTrue(prefs().getBoolean("isAutomatic", false));
        assertEquals(ServiceBt.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void automaticOnWithoutOverlayPermissionAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        prefs().edit().putBoolean("isBluetooh", true).commit();
        openSettings();
        shadowOf(app()).clearStartedServices();

        click("isAutomatic");

        // Without the overlay permission the switch is not stored and nothing starts; the dialog
        // instead leads to the overlay settings for this package.
        assertFalse(prefs().getBoolean("isAutomatic", true));
        assertNull(shadowOf(app()).getNextStartedService());
        dialog().findViewById(R.id.FabOk).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.lorridex.inforadars.trial", asked.getDataString());
    }

    /**
     * Depth-first search of the view tree that returns the first ListView found, or null; the
     * consent dialog's list has no id to look up.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void gdprDialogForEuropeanUserUntilReset() throws Exception {
        startApp();
        Dialog gdpr = dialog();
        assertTrue(gdpr.isShowing());
        assertFalse(shadowOf(gdpr).isCancelable());
        ListView choices = listIn(gdpr.getWindow().getDecorView());
        assertEquals("Anuncios no personalizados", ((TitleItem) choices.getItemAtPosition(1)).getTitle());
        // Picking the second item, non-personalised ads, closes the dialog and records both the
        // choice and that consent was given.
        choices.performItemClick(null, 1, 1);
        assertFalse(gdpr.isShowing());
        assertFalse(prefs().getBoolean("isAdsPersonalizados", true));
        assertTrue(prefs().getBoolean("isGdpr", false));

        openSettings();
        // Once consent is stored, starting the app again opens no new dialog, so the latest dialog
        // is still the first one.
        assertSame(gdpr, dialog());   // no new consent dialog
        click("resetGdpr");
        assertEquals("Consentimiento restablecido", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("isGdpr", true));

        startApp();
        // After the reset, a fresh start shows a new consent dialog.
        assertNotSame(gdpr, dialog());
        assertTrue(dialog().isShowing());
    }
}
