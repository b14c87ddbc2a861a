/*
 * Builds the settings screen from an XML preference resource, hides entries according to build
 * type and region, and attaches a click or change handler to each entry. The trial build is
 * detected from the package name and the region flag comes from stored preferences. Both are
 * cached in fields along with the default SharedPreferences, which the handlers read and write.
 * Four numeric settings are edited through custom radio-button dialogs that store the choice as a
 * string, notify GeoUtils and then call updateSummaries so the list shows the new value. The
 * Bluetooth and automatic switches start or stop ServiceBt. Turning automatic mode on requires the
 * overlay permission, and when it is missing a dialog sends the user to the system settings
 * instead.
 */
package com.lorridex.inforadars;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.ads.consent.ConsentInformation;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.inforadars.trial.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Default SharedPreferences of the activity, assigned in setupVisibility. Every method that
     * reads or writes a setting goes through it, so it must be set before updateSummaries or any
     * listener runs.
     */
    private SharedPreferences preferences;
    /**
     * True when the package name contains "trial". It decides whether the upgrade entry and the
     * consent reset entry are kept, and whether isPermanente is removed.
     */
    private boolean isTrial;
    /**
     * Read from the stored "isEuropean" flag, which is false when absent. Together with isTrial it
     * controls whether the consent reset entry appears.
     */
    private boolean isEuropean;

    /**
     * setupVisibility must run first because it assigns preferences, isTrial and isEuropean, which
     * updateSummaries and both conditions below read.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.resource_preferencias);
        setupVisibility();
        updateSummaries();

        // setupVisibility removes the consent reset entry unless both flags hold, so its listener
        // is attached under exactly the same condition; otherwise findPreference would return null
        // there.
        if (isTrial && isEuropean) {
            setupResetGdprClick();
        }

        // The upgrade entry survives setupVisibility only in the trial build, so it gets a
        // listener only then.
        if (isTrial) {
            setupQuitarClick();
        }

        setupInterRepClick();
        setupLimitadorClick();
        setupInterLimClick();
        setupRBbsClick();
        setupBotAtrasClick();
        setupRateClick();
        setupBluetoothListener();
        setupAutomaticListener();
    }

    // Drops the entries that don't apply to this build or region
    private void setupVisibility() {

        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        isEuropean = preferences.getBoolean("isEuropean", false);
        // For example, the package "com.lorridex.inforadars.trial" gives true. Any package name
        // without "trial" counts as the full build.
        isTrial = requireActivity().getPackageName().contains("trial");

        PreferenceGroup preferenceGroup = getPreferenceScreen();
        Preference preferenceResetG = getPreferenceManager().findPreference("resetGdpr");

        // The consent reset entry is kept only for a trial build in the European region; any other
        // combination removes it from the screen.
        if (!isTrial || !isEuropean){
            preferenceGroup.removePreference(preferenceResetG);
        }

        Preference preferenceQuitar = getPreferenceManager().findPreference("quitar");
        if (!isTrial){ preferenceGroup.removePreference(preferenceQuitar);}

        Preference preferenceIsPermanente = getPreferenceManager().findPreference("isPermanente");
        if (isTrial){ preferenceGroup.removePreference(preferenceIsPermanente);}

        // Without an adapter the Bluetooth switch stays visible but is disabled and shows the
        // summaryBtNo text. The automatic switch's enabled state is handled separately in
        // updateSummaries.
        if (!isBluetoothAvailable()){
            Preference automatic = findPreference("isBluetooh");
            automatic.setSummary(getString(R.string.summaryBtNo));
            automatic.setEnabled(false);
        }
    }

    /**
     * BluetoothAdapter.getDefaultAdapter returns null when the device has no Bluetooth hardware,
     * so a non-null adapter counts as available even while Bluetooth is switched off.
     */
    private boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Like the other click setups, the listener returns false, which tells the preference
     * framework the click was not consumed.
     */
    private void setupRateClick() {
        PreferenceScreen preferenceRate = findPreference("rate");
        preferenceRate.setOnPreferenceClickListener(preference -> {
            onRateClicked(preference);
            return false;
        });
    }

    /**
     * Writes the new Bluetooth choice itself and, on switch-off, also tears down automatic mode.
     */
    private void setupBluetoothListener() {
        Preference preferenceIsBt = findPreference("isBluetooh");
        preferenceIsBt.setOnPreferenceChangeListener((preference, newValue) -> {

            boolean booleanValue = (boolean) newValue;

            if (booleanValue){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isBluetooh", booleanValue);
                editor.apply();
            }else{
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isBluetooh", booleanValue);
                editor.putBoolean("isAutomatic", false);
                editor.apply();

                Intent intent = new Intent(requireActivity(), ServiceBt.class);
                requireActivity().stopService(intent);
                onCreate(null);
            }
            // Re-enables or disables the automatic switch to match the Bluetooth value just
            // stored.
            updateSummaries();
            return true;
        });
    }

    /**
     * Starts or stops ServiceBt with the switch, but only starts it when the app may draw
     * overlays.
     */
    private void setupAutomaticListener() {

        Preference preferenceAutomatic = findPreference("isAutomatic");
        preferenceAutomatic.setOnPreferenceChangeListener((preference, newValue) -> {

            boolean isOn = (boolean) newValue;

            Intent intent = new Intent(requireActivity(), ServiceBt.class);
            if (isOn){

                // When the overlay permission is missing, isOn is forced to false and the entry is
                // made non-persistent so the framework does not store a true value. A
                // non-cancelable dialog then leaves only its OK button, which leads to the
                // permission screen.
                if (!Settings.canDrawOverlays(requireActivity())) {

                    isOn = false;
                    preferenceAutomatic.setPersistent(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_permiso_auto, null);

                    FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
                    builder.setView(dialogView);
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();

                    fabOk.setOnClickListener(view -> onOverlayDialogConfirmed(dialog, view));

                }else{
                    // ServiceBt is started only when the permission is already granted.
                    requireActivity().startService(intent);
                }

            }else{
                requireActivity().stopService(intent);
            }

            // The stored value is the possibly downgraded isOn. With the permission missing the
            // store holds false, even though the listener still returns true.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isAutomatic", isOn);
            editor.apply();
            onCreate(null);

            return true;
        });
    }

    /**
     * Opens the store listing of this build's own package through a market: URI, so the trial and
     * full builds each link to their own listing.
     */
    private boolean onRateClicked(Preference preference) {

        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + requireActivity().getPackageName())));
        return false;
    }

    private void setupRBbsClick() {

        PreferenceScreen preferenceRBbs = findPreference("rBbs");
        preferenceRBbs.setOnPreferenceClickListener(preference -> {
            onRBbsClicked(preference);
            return false;
        });
    }

    /**
     * Opens the fixed web address with whichever app handles ACTION_VIEW for https links.
     */
    private boolean onRBbsClicked(Preference preference) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://laradiobbs.net/"));
        startActivity(intent);
        return false;
    }

    private void setupInterRepClick() {

        PreferenceScreen preferenceInterRep = findPreference("interRep");
        preferenceInterRep.setOnPreferenceClickListener(preference -> {
            onInterRepClicked(preference);
            return false;
        });
    }

    /**
     * Only delegates to the dialog; the return value is ignored by the listener, which returns
     * false itself.
     */
    private boolean onInterRepClicked(Preference preference) {

        showInterRepDialog();
        return false;
    }

    private void setupInterLimClick() {

        PreferenceScreen preferenceInterLim = findPreference("interLim");
        preferenceInterLim.setOnPreferenceClickListener(preference -> {
            onInterLimClicked(preference);
            return false;
        });
    }

    private boolean onInterLimClicked(Preference preference) {

        showInterLimDialog();
        return false;
    }

    private void setupLimitadorClick() {
        PreferenceScreen preferenceLimitador = findPreference("limitador");
        preferenceLimitador.setOnPreferenceClickListener(preference -> {
            onLimitadorClicked(preference);
            return false;
        });
    }

    private boolean onLimitadorClicked(Preference preference) {

        showLimitadorDialog();
        return false;
    }

    private void setupBotAtrasClick() {
        PreferenceScreen preferenceBotAtras = findPreference("botAtras");
        preferenceBotAtras.setOnPreferenceClickListener(preference -> {
            onBotAtrasClicked(preference);
            return false;
        });
    }

    private boolean onBotAtrasClicked(Preference preference) {

        showBotAtrasDialog();
        return false;
    }

    /**
     * Refreshes the enabled state of the automatic switch and the summaries of the dialog-driven
     * entries. It is called once at creation and again after every change.
     */
    private void updateSummaries() {

        // The automatic switch is enabled only while "isBluetooh" is stored as true; the default
        // is false.
        boolean isBluetooth = preferences.getBoolean("isBluetooh", false);
        Preference preference = getPreferenceScreen().findPreference("isAutomatic");
        preference.setEnabled(isBluetooth);

        // The value is stored as a decimal string and defaults to "15". For example, "20" hits
        // case 20 and shows interRepNom[2]. A value other than 10, 15 or 20 leaves the current
        // summary unchanged.
        int interRep = Integer.parseInt(preferences.getString("interRep", "15"));
        String[] interRepNom = getResources().getStringArray(R.array.interRepNom);
        Preference preferenceRep = findPreference("interRep");

        switch (interRep) {
            case 10:
                preferenceRep.setSummary(interRepNom[0]);
                break;
            case 15:
                preferenceRep.setSummary(interRepNom[1]);
                break;
            case 20:
                preferenceRep.setSummary(interRepNom[2]);
                break;
            default:
                break;
        }

        // The values 0, 80, 90 … 150 map in order to limitadorNom[0..8]; "110", for example, gives
        // index 4. showLimitadorDialog and onLimitadorSelected use the same order, so changing the
        // set of values means editing all three places.
        int limitador = Integer.parseInt(preferences.getString("limitador", "0"));
        String[] limitadorNom = getResources().getStringArray(R.array.limitadorNom);
        Preference preferenceLim = findPreference("limitador");

        switch (limitador) {
            case 0:
                preferenceLim.setSummary(limitadorNom[0]);
                break;
            case 80:
                preferenceLim.setSummary(limitadorNom[1]);
                break;
            case 90:
                preferenceLim.setSummary(limitadorNom[2]);
                break;
            case 100:
                preferenceLim.setSummary(limitadorNom[3]);
                break;
            case 110:
                preferenceLim.setSummary(limitadorNom[4]);
                break;
            case 120:
                preferenceLim.setSummary(limitadorNom[5]);
                break;
            case 130:
                preferenceLim.setSummary(limitadorNom[6]);
                break;
            case 140:
                preferenceLim.setSummary(limitadorNom[7]);
                break;
            case 150:
                preferenceLim.setSummary(limitadorNom[8]);
                break;
            default:
                break;
        }

        // Same three values and index mapping as interRep, read from its own key and array.
        int interLim = Integer.parseInt(preferences.getString("interLim", "15"));
        String[] interLimNom = getResources().getStringArray(R.array.interLimNom);
        Preference preferenceLimInt = findPreference("interLim");

        switch (interLim) {
            case 10:
                preferenceLimInt.setSummary(interLimNom[0]);
                break;
            case 15:
                preferenceLimInt.setSummary(interLimNom[1]);
                break;
            case 20:
                preferenceLimInt.setSummary(interLimNom[2]);
                break;
            default:
                break;
        }

        // Here the stored value equals the array index directly: "2" shows BotAtrasNom[2].
        int botAtras = Integer.parseInt(preferences.getString("botAtras", "0"));
        String[] botAtrasNom = getResources().getStringArray(R.array.BotAtrasNom);
        Preference preferenceBotAtras = findPreference("botAtras");

        switch (botAtras) {
            case 0:
                preferenceBotAtras.setSummary(botAtrasNom[0]);
                break;
            case 1:
                preferenceBotAtras.setSummary(botAtrasNom[1]);
                break;
            case 2:
                preferenceBotAtras.setSummary(botAtrasNom[2]);
                break;
            default:
                break;
        }
        // The about entry gets a fixed literal summary, written again on every refresh.
        Preference preferenceDevel = findPreference("about");
        preferenceDevel.setSummary("v.44 Free 08/2023 Powered by Example Studio");

    }

    /**
     * The null check also covers a resource that lacks the entry, because the caller already
     * limits this call to the trial build.
     */
    private void setupQuitarClick() {

        PreferenceScreen preference = findPreference("quitar");
        if (preference != null) {
            preference.setOnPreferenceClickListener(preference1 -> {
                onQuitarClicked(preference1);
                return false;
            });
        }
    }

    /**
     * Opens the store listing for the package id without the trial suffix, which the isTrial rule
     * counts as the full build.
     */
    private boolean onQuitarClicked(Preference preference) {

        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.lorridex.inforadars")));

        return false;
    }

    private void setupResetGdprClick() {

        PreferenceScreen preferenceResetGdpr = findPreference("resetGdpr");
        preferenceResetGdpr.setOnPreferenceClickListener(preference -> {
            onResetGdprClicked(preference);
            return false;
        });
    }

    /**
     * Resets consent first, then confirms with a short toast.
     */
    private boolean onResetGdprClicked(Preference preference) {

        resetConsent();
        Toast.makeText(requireActivity(), getString(R.string.ResetedGdpr), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Clears the consent state kept by the consent library, then marks ads as personalised and
     * GDPR consent as not given in shared preferences. It uses the preferences field, so it needs
     * setupVisibility to have run.
     */
    public void resetConsent() {

        ConsentInformation consentInformation;
        consentInformation = ConsentInformation.getInstance(requireActivity());
        consentInformation.reset();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAdsPersonalizados", true);
        editor.putBoolean("isGdpr", false);
        editor.apply();
    }

    /**
     * Reads the current limit, labels the nine radio buttons so that Rd i shows limitadorNom[i],
     * and pre-checks the button matching the stored value.
     */
    private void showLimitadorDialog() {

        int limitador = Integer.parseInt(preferences.getString("limitador", "0"));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pref_limitador, null);
        String[] limitadorNom = getResources().getStringArray(R.array.limitadorNom);

        RadioButton rd0 = dialogView.findViewById(R.id.Rd0);
        rd0.setText("     " + limitadorNom[0]);

        RadioButton rd1 = dialogView.findViewById(R.id.Rd1);
        rd1.setText("     " + limitadorNom[1]);

        RadioButton rd2 = dialogView.findViewById(R.id.Rd2);
        rd2.setText("     " +limitadorNom[2]);

        RadioButton rd3 = dialogView.findViewById(R.id.Rd3);
        rd3.setText("     " +limitadorNom[3]);

        RadioButton rd4 = dialogView.findViewById(R.id.Rd4);
        rd4.setText("     " +limitadorNom[4]);

        RadioButton rd5 = dialogView.findViewById(R.id.Rd5);
        rd5.setText("     " +limitadorNom[5]);

        RadioButton rd6 = dialogView.findViewById(R.id.Rd6);
        rd6.setText("     " +limitadorNom[6]);

        RadioButton rd7 = dialogView.findViewById(R.id.Rd7);
        rd7.setText("     " +limitadorNom[7]);

        RadioButton rd8 = dialogView.findViewById(R.id.Rd8);
        rd8.setText("     " +limitadorNom[8]);

        RadioGroup rg = dialogView.findViewById(R.id.Gruporb);

        // The group is cleared first, so a stored value outside the known list shows no button
        // checked.
        rg.clearCheck();
        switch (limitador) {
            case 0:
                rg.check(R.id.Rd0);
                break;
            case 80:
                rg.check(R.id.Rd1);
                break;
            case 90:
                rg.check(R.id.Rd2);
                break;
            case 100:
                rg.check(R.id.Rd3);
                break;
            case 110:
                rg.check(R.id.Rd4);
                break;
            case 120:
                rg.check(R.id.Rd5);
                break;
            case 130:
                rg.check(R.id.Rd6);
                break;
            case 140:
                rg.check(R.id.Rd7);
                break;
            case 150:
                rg.check(R.id.Rd8);
                break;
            default:
                break;
        }

        MaterialButton matButCancelar = dialogView.findViewById(R.id.MatButCancelar);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        // The change listener is attached only after the initial check, so pre-selection does not
        // fire it and close the dialog at once. RadioGroup reports only real changes, so tapping
        // the button that is already checked does nothing.
        rg.setOnCheckedChangeListener((radioGroup, radioButtonId) -> onLimitadorSelected(dialog, rg, radioGroup, radioButtonId));

        matButCancelar.setOnClickListener(view -> dismissLimitadorDialog(dialog, view));
    }

    /**
     * Closes the dialog without storing anything; the view argument is unused.
     */
    private static void dismissLimitadorDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Closes the dialog, notifies GeoUtils, and maps the checked button back to its value in the
     * same order updateSummaries uses. For example, Rd5 becomes "120", which later shows
     * limitadorNom[5]. If no known button is checked, "0" is stored.
     */
    private void onLimitadorSelected(AlertDialog dialog, RadioGroup rg, RadioGroup radioGroup, int radioButtonId) {

        dialog.cancel();
        GeoUtils.onSettingChanged(requireActivity());

        String limitadorSet = "0";

        if (rg.getCheckedRadioButtonId() == R.id.Rd0) {
            limitadorSet = "0";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd1) {
            limitadorSet = "80";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd2) {
            limitadorSet = "90";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd3) {
            limitadorSet = "100";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd4) {
            limitadorSet = "110";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd5) {
            limitadorSet = "120";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd6) {
            limitadorSet = "130";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd7) {
            limitadorSet = "140";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd8) {
            limitadorSet = "150";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("limitador", limitadorSet);
        editor.apply();
        updateSummaries();
    }

    /**
     * Same pattern as the limit dialog but with three buttons for 10, 15 and 20, pre-checked from
     * the stored value (default 15).
     */
    private void showInterRepDialog() {

        int interRep = Integer.parseInt(preferences.getString("interRep", "15"));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pref_interrep, null);
        String[] interRepNom = getResources().getStringArray(R.array.interRepNom);

        RadioButton rd0 = dialogView.findViewById(R.id.Rd0);
        rd0.setText("     " + interRepNom[0]);

        RadioButton rd1 = dialogView.findViewById(R.id.Rd1);
        rd1.setText("     " + interRepNom[1]);

        RadioButton rd2 = dialogView.findViewById(R.id.Rd2);
        rd2.setText("     " +interRepNom[2]);

        RadioGroup rg = dialogView.findViewById(R.id.Gruporb);

        rg.clearCheck();
        switch (interRep) {
            case 10:
                rg.check(R.id.Rd0);
                break;
            case 15:
                rg.check(R.id.Rd1);
                break;
            case 20:
                rg.check(R.id.Rd2);
                break;
            default:
                break;
        }

        MaterialButton matButCancelar = dialogView.findViewById(R.id.MatButCancelar);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        rg.setOnCheckedChangeListener((radioGroup, radioButtonId) -> onInterRepSelected(dialog, rg, radioGroup, radioButtonId));
        matButCancelar.setOnClickListener(view -> dismissInterRepDialog(dialog, view));
    }

    /**
     * Closes the dialog without storing anything.
     */
    private static void dismissInterRepDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Maps Rd0, Rd1 and Rd2 to "10", "15" and "20". When none of them is checked, "10" is stored,
     * although reads elsewhere default to "15".
     */
    private void onInterRepSelected(AlertDialog dialog, RadioGroup rg, RadioGroup radioGroup, int radioButtonId) {

        dialog.cancel();
        GeoUtils.onSettingChanged(requireActivity());
        String interRepSet = "10";

        if (rg.getCheckedRadioButtonId() == R.id.Rd0) {
            interRepSet = "10";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd1) {
            interRepSet = "15";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd2) {
            interRepSet = "20";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("interRep", interRepSet);
        editor.apply();
        updateSummaries();
    }

    /**
     * Mirrors showInterRepDialog for the interLim key and its own label array.
     */
    private void showInterLimDialog() {
        int interLim = Integer.parseInt(preferences.getString("interLim", "15"));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Reuses the interRep layout, which supplies the Rd0 to Rd2 buttons, Gruporb and the
        // cancel button looked up below.
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pref_interrep, null);
        String[] interLimNom = getResources().getStringArray(R.array.interLimNom);

        RadioButton rd0 = dialogView.findViewById(R.id.Rd0);
        rd0.setText("     " + interLimNom[0]);

        RadioButton rd1 = dialogView.findViewById(R.id.Rd1);
        rd1.setText("     " + interLimNom[1]);

        RadioButton rd2 = dialogView.findViewById(R.id.Rd2);
        rd2.setText("     " +interLimNom[2]);

        RadioGroup rg = dialogView.findViewById(R.id.Gruporb);

        rg.clearCheck();
        switch (interLim) {
            case 10:
                rg.check(R.id.Rd0);
                break;
            case 15:
                rg.check(R.id.Rd1);
                break;
            case 20:
                rg.check(R.id.Rd2);
                break;
            default:
                break;
        }

        MaterialButton matButCancelar = dialogView.findViewById(R.id.MatButCancelar);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        rg.setOnCheckedChangeListener((radioGroup, radioButtonId) -> onInterLimSelected(dialog, rg, radioGroup, radioButtonId));
        matButCancelar.setOnClickListener(view -> dismissInterLimDialog(dialog, view));
    }

    /**
     * Closes the dialog without storing anything.
     */
    private static void dismissInterLimDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Maps the checked button to "10", "15" or "20", with "10" as the fallback, then stores it
     * under interLim and refreshes the summaries.
     */
    private void onInterLimSelected(AlertDialog dialog, RadioGroup rg, RadioGroup radioGroup, int radioButtonId) {
        dialog.cancel();
        GeoUtils.onSettingChanged(requireActivity());

        String interLimSet = "10";

        if (rg.getCheckedRadioButtonId() == R.id.Rd0) {
            interLimSet = "10";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd1) {
            interLimSet = "15";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd2) {
            interLimSet = "20";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("interLim", interLimSet);
        editor.apply();
        updateSummaries();
    }
    /**
     * Three options stored as "0", "1" or "2", where the button index equals the stored value; the
     * default is "0".
     */
    private void showBotAtrasDialog() {

        int botAtras = Integer.parseInt(preferences.getString("botAtras", "0"));
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_pref_botatras, null);
        String[] botAtrasNom = getResources().getStringArray(R.array.BotAtrasNom);

        RadioButton rd0 = dialogView.findViewById(R.id.Rd0);
        rd0.setText("     " + botAtrasNom[0]);

        RadioButton rd1 = dialogView.findViewById(R.id.Rd1);
        rd1.setText("     " + botAtrasNom[1]);

        RadioButton rd2 = dialogView.findViewById(R.id.Rd2);
        rd2.setText("     " +botAtrasNom[2]);

        RadioGroup rg = dialogView.findViewById(R.id.Gruporb);

        rg.clearCheck();
        switch (botAtras) {
            case 0:
                rg.check(R.id.Rd0);
                break;
            case 1:
                rg.check(R.id.Rd1);
                break;
            case 2:
                rg.check(R.id.Rd2);
                break;
            default:
                break;
        }
        MaterialButton matButCancelar = dialogView.findViewById(R.id.MatButCancelar);

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        rg.setOnCheckedChangeListener((radioGroup, radioButtonId) -> onBotAtrasSelected(dialog, rg, radioGroup, radioButtonId));
        matButCancelar.setOnClickListener(view -> dismissBotAtrasDialog(dialog, view));
    }

    /**
     * Closes the dialog without storing anything.
     */
    private static void dismissBotAtrasDialog(AlertDialog dialog, View view) {
        dialog.cancel();
    }

    /**
     * Stores the index of the checked button as a string, with "0" as the fallback, after
     * notifying GeoUtils, then refreshes the summaries.
     */
    private void onBotAtrasSelected(AlertDialog dialog, RadioGroup rg, RadioGroup radioGroup, int radioButtonId) {
        dialog.cancel();
        GeoUtils.onSettingChanged(requireActivity());
        String botAtrasSet = "0";

        if (rg.getCheckedRadioButtonId() == R.id.Rd0) {
            botAtrasSet = "0";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd1) {
            botAtrasSet = "1";
        } else if (rg.getCheckedRadioButtonId() == R.id.Rd2) {
            botAtrasSet = "2";
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("botAtras", botAtrasSet);
        editor.apply();
        updateSummaries();
    }

    /**
     * Closes the permission dialog and opens the system overlay permission screen for this package
     * through a "package:" URI. The stored isAutomatic value stays false until the switch is
     * changed again with the permission granted.
     */
    private void onOverlayDialogConfirmed(AlertDialog dialog, View view) {

        dialog.cancel();
        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + requireActivity().getPackageName())));
    }

}
