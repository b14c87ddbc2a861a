/*
 * Runs a radar-warning panel. Location updates arrive as local broadcasts, and radar rows from the
 * tRadares table are copied into parallel arrays. Each accurate update picks the nearest loaded
 * radar, tests its distance and direction, then redraws the panel and speaks an alert. Speech goes
 * straight to a phone TextToSpeech engine; with the Bluetooth preference on, it first opens a
 * headset SCO link, and that link's connect broadcast makes a second engine speak. onViewCreated
 * must keep its order, since loadPreferences writes to bound views and initBluetooth is what
 * registers the update receiver. Intervals are counted in accepted updates and divided by
 * timeScale.
 */
package com.lorridex.inforadars;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.inforadars.trial.R;

import java.util.Locale;

/**
 * Declares TextToSpeech.OnInitListener, but both engines are built with their own init lambdas in
 * initTextToSpeech, so the empty onInit below receives no engine status from them.
 */
public class RadarPanelFragment extends Fragment implements TextToSpeech.OnInitListener {

    /**
     * repeatFixed, repeatMobile, repeatSection and repeatTunnel enable repeated alerts for vocal
     * types 1, 2, 3 and 4. awaitingBluetooth is true only while the Bluetooth enable screen is
     * pending.
     */
    private boolean maximizeVolume, bluetoothEnabled, awaitingBluetooth,
            repeatFixed, repeatMobile, repeatSection, repeatTunnel;

    /**
     * radarOption1 to radarOption10 hold 1 or 0, mirror checkboxes Ch1 to Ch10 and preference keys
     * RadOpc01 to RadOpc10, and decide which type codes loadNearbyRadars keeps. The counters count
     * accepted location updates, not seconds. lastAlertIndex is -1 when no radar has been
     * announced, and radarCount is how many array slots are in use.
     */
    private int radarOption1, radarOption2, radarOption3, radarOption4, radarOption5,
            radarOption6, radarOption7, radarOption8, radarOption9, radarOption10,
            savedVolume, repeatTimeScale, limitTimeScale,
            repeatCounter, silentCounter, limitCounter, lastAlertIndex, lastAlertTypeVocal,
            gpsFrame, gpsCounter, speedLimit, radarCount;

    /**
     * Divides every interval counted in updates; loadPreferences sets it to 2.0, so an interRep of
     * 15 becomes Math.round(7.5) = 8 updates.
     */
    private double timeScale;

    /**
     * warningActive stays true from a radar announcement until enough radar-free updates pass;
     * gpsActive false makes the next accurate update reload the radar arrays.
     */
    private boolean warningActive, gpsActive;

    /**
     * phoneVolume is read only by the phone speech path. phoneMessage is the single text buffer
     * every alert writes; the Bluetooth path reads it only when its delayed post runs.
     */
    private float phoneVolume;
    /**
     * These hold the raw broadcast strings and are parsed with Integer.parseInt, or handed to
     * GeoUtils, each time they are used.
     */
    private String keepMode, latitude, longitude, speed, bearing, phoneMessage;

    private ImageView speedLimitImage, gpsImage, spainRadarImage, bluetoothImage;
    private TextView bbsPackageText, alertText, waitingText;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    /**
     * bluetoothTts speaks only from speakAfterSco once the SCO link is up and carries
     * utteranceListener; phoneTts speaks directly from speakAlert.
     */
    private TextToSpeech bluetoothTts, phoneTts;
    private AudioManager audioManager;
    // Delayed speech runs on the main thread without blocking it; onDestroyView drops what is left.
    private final Handler speechHandler = new Handler(Looper.getMainLooper());

    /**
     * One filter instance serves every registration of gpsReceiver.
     */
    private final IntentFilter gpsIntentFilter = new IntentFilter(ServiceLocationGps.LOCATION_BROADCAST_ACTION);

    /**
     * Parallel arrays: slot i in each describes the same radar. Only slots 0 to radarCount - 1 are
     * read, and loadNearbyRadars rewrites them from slot 0 on each reload, with room for 1000
     * rows.
     */
    private final String[] radarLats = new String[1000];
    private final String[] radarLons = new String[1000];
    private final String[] radarMessages = new String[1000];
    private final int[] radarSpeeds = new int[1000];
    /**
     * Direction mode from column 5. Mode 0 checks only the car's heading, 1 also needs the radar
     * to face along the line to it, and 2 accepts either facing. Any other value never alerts.
     */
    private final int[] radarTypes = new int[1000];
    /**
     * Radar facing in degrees from column 6, used only by modes 1 and 2.
     */
    private final int[] radarBearings = new int[1000];
    /**
     * Drawable ids chosen per type code in loadNearbyRadars.
     */
    private final int[] radarImages = new int[1000];
    /**
     * Vocal type 1 fixed, 2 mobile, 3 section, 4 tunnel, 0 for every other code. Type 0 gets no
     * over-speed phrase and no repeat.
     */
    private final int[] radarTypesVocal = new int[1000];

    /**
     * Both stay null until their register method runs; onDestroyView checks scoReceiver for null
     * before removing it.
     */
    private BroadcastReceiver gpsReceiver, scoReceiver;
    /**
     * Set only when the Bluetooth preference is on.
     */
    private BluetoothAdapter bluetoothAdapter;

    /*------- para aviso del limitador-----------------*/
    private int limitador;

    /*----------------------------------------*/

    interface PanelCallback {  // Interfaz para comunicar con la actividad
        /**
         * The only action sent from this fragment is "exit", from the hands-free dialog's cancel
         * button.
         */
        void onAction(String action);
    }

    /**
     * Placeholder that ignores actions, so callback is never null before onCreate or after
     * onDetach.
     */
    private static final PanelCallback noOpListener = action -> {
    };
    private PanelCallback callback = noOpListener;


    /**
     * The FragmentActivity from requireActivity() must implement PanelCallback. Any other host throws
     * IllegalStateException here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = requireActivity();
        if (activity instanceof PanelCallback) {
            callback = (PanelCallback) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Note that we are passing `false` as the third argument to ensure
        // the fragment's root view does not attach to the parent (the activity).
        return inflater.inflate(R.layout.fragment_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The database helper is set up before any update can trigger loadNearbyRadars, which
        // acquires and releases through DatabaseManager.
        initService();
        readKeepMode();
        // Views must be bound before loadPreferences, which sets images, texts and visibility on
        // them.
        bindViews();
        loadPreferences();
        // The engines exist before initBluetooth, whose automatic keep modes post speech 5000 ms
        // later.
        initTextToSpeech();
        // Location updates are ignored until this step registers gpsReceiver, either at once or
        // after the Bluetooth flow.
        initBluetooth();
    }

    private void initService() {
        DatabaseManager.initialize(new RadarDbHelper(requireActivity()));
    }

    private void bindViews() {
        // Each lookup searches the root inflated from fragment_panel in onCreateView.
        speedLimitImage = requireView().findViewById(R.id.ImgLimite);
        spainRadarImage = requireView().findViewById(R.id.ImgRadar);
        bluetoothImage = requireView().findViewById(R.id.ImgBluetooh);
        bbsPackageText = requireView().findViewById(R.id.TxtPaqueteBbs);
        alertText = requireView().findViewById(R.id.TitAviso);
        gpsImage = requireView().findViewById(R.id.ImgGps);
        progressBar = requireView().findViewById(R.id.CirculoProgreso);
        waitingText = requireView().findViewById(R.id.TxtEsperando);
    }


    /*--------- Leer el modo keep de los argumentos--------------------------*/

    private void readKeepMode() {
        // requireArguments throws when the fragment has no arguments. keepMode is compared only in
        // onBluetoothConnected, against "automatic_on" and "automatic_on_bbs".
        keepMode = requireArguments().getString("KEEP");
    }

    /**
     * Called only because loadPreferences enables the options menu with setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflar el menú
        inflater.inflate(R.menu.menu_panel, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Both ids are tested on their own, and the item is still passed on to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Manejar clicks
        int id = item.getItemId();
        // Configurar opciones
        if (id == R.id.OpcionesPanel) {
            // Checkbox choices reach the option fields and preferences only when the dialog's OK
            // button is tapped.
            showOptionsDialog();
        }
        if (id == R.id.Minimizar) {
            minimizeApp();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one checkbox per radar option, preset from the fields; the OK button stores the new
     * choices and forces a radar reload.
     */
    private void showOptionsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogo = requireActivity().getLayoutInflater().inflate(R.layout.dialog_opciones_avisapanel, null);
        CheckBox RadarTramo = dialogo.findViewById(R.id.Ch1);
        CheckBox RadarMovil = dialogo.findViewById(R.id.Ch2);
        CheckBox SemaforoVelocidad = dialogo.findViewById(R.id.Ch3);
        CheckBox RadarFijo = dialogo.findViewById(R.id.Ch4);
        CheckBox RadarAccidente = dialogo.findViewById(R.id.Ch5);
        CheckBox RadarTunel = dialogo.findViewById(R.id.Ch6);
        CheckBox RadarPeligro = dialogo.findViewById(R.id.Ch7);
        CheckBox RadarInteligente = dialogo.findViewById(R.id.Ch8);
        CheckBox RadarVada = dialogo.findViewById(R.id.Ch9);
        CheckBox RadarResidencial = dialogo.findViewById(R.id.Ch10);

        // Only value 1 ticks a box; any other value leaves the box as the layout inflates it.
        if (radarOption1 == 1) RadarTramo.setChecked(true);
        if (radarOption2 == 1) RadarMovil.setChecked(true);
        if (radarOption3 == 1) SemaforoVelocidad.setChecked(true);
        if (radarOption4 == 1) RadarFijo.setChecked(true);
        if (radarOption5 == 1) RadarAccidente.setChecked(true);
        if (radarOption6 == 1) RadarTunel.setChecked(true);
        if (radarOption7 == 1) RadarPeligro.setChecked(true);
        if (radarOption8 == 1) RadarInteligente.setChecked(true);
        if (radarOption9 == 1) RadarVada.setChecked(true);
        if (radarOption10 == 1) RadarResidencial.setChecked(true);

        // Dismissing the dialog any other way leaves the options unchanged, since only FabOk
        // writes them.
        FloatingActionButton intentBtn = dialogo.findViewById(R.id.FabOk);
        // Asignar la vista al diálogo
        builder.setView(dialogo);
        AlertDialog dialog = builder.create();
        dialog.show();


        // Botón OK
        intentBtn.setOnClickListener(v -> {
            // The checkboxes are still read after cancel, because the listener holds their
            // references.
            dialog.cancel();
            if (RadarTramo.isChecked()) radarOption1 = 1;
            else radarOption1 = 0;
            if (RadarMovil.isChecked()) radarOption2 = 1;
            else radarOption2 = 0;
            if (SemaforoVelocidad.isChecked()) radarOption3 = 1;
            else radarOption3 = 0;
            if (RadarFijo.isChecked()) radarOption4 = 1;
            else radarOption4 = 0;
            if (RadarAccidente.isChecked()) radarOption5 = 1;
            else radarOption5 = 0;
            if (RadarTunel.isChecked()) radarOption6 = 1;
            else radarOption6 = 0;
            if (RadarPeligro.isChecked()) radarOption7 = 1;
            else radarOption7 = 0;
            if (RadarInteligente.isChecked()) radarOption8 = 1;
            else radarOption8 = 0;
            if (RadarVada.isChecked()) radarOption9 = 1;
            else radarOption9 = 0;
            if (RadarResidencial.isChecked()) radarOption10 = 1;
            else radarOption10 = 0;
            // Guardar en la preferencia
            SharedPreferences.Editor editor = preferences.edit();
            // Keys match those read in loadPreferences, so the choice survives restarts.
            editor.putInt("RadOpc01", radarOption1);
            editor.putInt("RadOpc02", radarOption2);
            editor.putInt("RadOpc03", radarOption3);
            editor.putInt("RadOpc04", radarOption4);
            editor.putInt("RadOpc05", radarOption5);
            editor.putInt("RadOpc06", radarOption6);
            editor.putInt("RadOpc07", radarOption7);
            editor.putInt("RadOpc08", radarOption8);
            editor.putInt("RadOpc09", radarOption9);
            editor.putInt("RadOpc10", radarOption10);
            // apply writes in the background. Clearing gpsActive below makes the first accurate
            // update after OK rebuild the arrays with the new filter before it checks alerts.
            editor.apply();
            // Hacer que se cargue de nuevo para utilizar los radares filtrados
            gpsActive = false;

        });

    }


    private void minimizeApp() {
        // moveTaskToBack(true) sends the whole task to the background without finishing the
        // activity.
        requireActivity().moveTaskToBack(true);
    }

    /**
     * Reads the settings and also resets alert state and the panel's images, so it must run after
     * bindViews.
     */
    private void loadPreferences() {

        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // The defaults enable the first four options and disable the other six.
        radarOption1 = preferences.getInt("RadOpc01", 1);
        radarOption2 = preferences.getInt("RadOpc02", 1);
        radarOption3 = preferences.getInt("RadOpc03", 1);
        radarOption4 = preferences.getInt("RadOpc04", 1);
        radarOption5 = preferences.getInt("RadOpc05", 0);
        radarOption6 = preferences.getInt("RadOpc06", 0);
        radarOption7 = preferences.getInt("RadOpc07", 0);
        radarOption8 = preferences.getInt("RadOpc08", 0);
        radarOption9 = preferences.getInt("RadOpc09", 0);
        radarOption10 = preferences.getInt("RadOpc10", 0);
        repeatFixed = preferences.getBoolean("isRepeFijo", false);
        repeatMobile = preferences.getBoolean("isRepeMovil", false);
        repeatSection = preferences.getBoolean("isRepeTramo", false);
        repeatTunnel = preferences.getBoolean("isRepeTunel", false);
        // Fixed divisor for every update-counted interval; see the worked examples at each
        // Math.round below.
        timeScale = 2.0;    // Preescala
        // Both intervals are stored as strings and parsed here, so a non-numeric stored value
        // makes parseInt throw.
        repeatTimeScale = Integer.parseInt(preferences.getString("interRep", "15"));    // Intervalo de repetición
        limitTimeScale = Integer.parseInt(preferences.getString("interLim", "15"));    // Intervalo del limitador
        // The icon starts off; onBluetoothConnected switches it on only when a headset is
        // connected.
        bluetoothEnabled = preferences.getBoolean("isBluetooh", false);
        bluetoothImage.setImageResource(R.mipmap.bluetooh_off);
        awaitingBluetooth = false;

        // Controlar el volumen al máximo, si es necesario
        audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        // Defaults to true, so unless the preference is changed, the music stream is forced to
        // maximum while the panel exists.
        maximizeVolume = preferences.getBoolean("isVolMax", true);  // Volumen automático
        if (maximizeVolume) {
            // The previous level is saved before forcing the maximum, and onDestroyView restores it.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); // Guardar volumen actual
            int volMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // Máximo
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volMax, 0);   // Máximo
        }

        // Texto del paquete BBS

        String paquetebbs = preferences.getString("PaqueteBBS", getString(R.string.PaqueteBBS));
        // Shows a fixed label above the stored package name, falling back to the PaqueteBBS
        // string.
        String TxtPaquetebbs = getString(R.string.msgPaqueteAct) + "\n" + paquetebbs;
        bbsPackageText.setText(TxtPaquetebbs);

        // limitador de velocidad para aviso
        limitador = Integer.parseInt(preferences.getString("limitador", "0"));

        // Iniciar variables
        gpsActive = false;
        // lastAlertIndex -1 means no radar has been announced, so the first radar found counts as
        // new.
        repeatCounter = 0;
        silentCounter = 0;
        limitCounter = 0;
        lastAlertIndex = -1;
        warningActive = false;
        alertText.setText(getString(R.string.titSinAvisos));
        // Iniciar dibujo
        gpsFrame = 0;
        // Until an accurate update arrives, the spinner and waiting text show and the GPS image
        // stays hidden.
        gpsImage.setImageResource(R.mipmap.gps_00);
        gpsImage.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        waitingText.setVisibility(View.VISIBLE);
        speedLimitImage.setImageResource(R.mipmap.limite_0);
        spainRadarImage.setImageResource(R.mipmap.limite_0);
        alertText.setText(getString(R.string.titSinAvisos));

        setHasOptionsMenu(true);


    }

    /**
     * Speaks a leaving message at volume 0.30, except when the pause comes from the Bluetooth
     * enable screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (awaitingBluetooth) return; // saliendo para activar Bluetooth → evitar TTS

        // In the trial package the fix receiver is detached while paused, and onResume attaches it
        // again, so no alerts are computed in the background. The full package keeps receiving.
        if (requireActivity().getPackageName().contains("trial")) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(gpsReceiver);
            phoneMessage = getString(R.string.titVocal121);
        } else {
            phoneMessage = getString(R.string.titVocal120);
        }
        // 0.30 applies only on the phone path; with Bluetooth on, speakAfterSco forces the music
        // stream to maximum instead.
        phoneVolume = 0.30f;
        // Ejecutar función
        speakAlert();
    }

    /**
     * Trial package only. This pairs with the unregister in onPause. The first resume finds the
     * receiver already registered, or not created yet while the Bluetooth path waits, so it is
     * removed first and never registered twice or empty.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (gpsReceiver != null && requireActivity().getPackageName().contains("trial")) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(gpsReceiver);
            LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(gpsReceiver, gpsIntentFilter);
        }
    }


    /*------- GPSReceiver ----------*/


    private void registerGpsReceiver() {

        // Reset here because each registration starts a new counting window for the forced reload.
        gpsCounter = 0;
        // LocalBroadcastManager delivers on the main thread, so this handler can touch views
        // directly; accepted updates drive all alert logic.
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every value arrives as a string; a missing or non-numeric accuracy makes
                // parseInt throw.
                String info = intent.getStringExtra("extra_accuraci");
                latitude = intent.getStringExtra("extra_latitude");
                longitude = intent.getStringExtra("extra_longitude");
                speed = intent.getStringExtra("extra_speed");
                bearing = intent.getStringExtra("extra_bearing");

                // Comprobar si la precisión del gps es buena para utilizarlo
                int precision = Integer.parseInt(info);
                // Only updates with accuracy below 100 advance the animation, the alerts and the
                // reload counter.
                if (precision < 100) {
                    // Hace un movimiento del dibujo
                    gpsFrame++;
                    // Cycles the frame 0, 1, 2, 3, 0: from 3 the increment gives 4, which wraps to
                    // 0.
                    if (gpsFrame == 4) gpsFrame = 0;
                    switch (gpsFrame) {
                        case 0:
                            gpsImage.setImageResource(R.mipmap.gps_00);
                            break;
                        case 1:
                            gpsImage.setImageResource(R.mipmap.gps_01);
                            break;
                        case 2:
                            gpsImage.setImageResource(R.mipmap.gps_02);
                            break;
                        case 3:
                            gpsImage.setImageResource(R.mipmap.gps_03);
                            break;
                    }
                    gpsImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    waitingText.setVisibility(View.INVISIBLE);

                    // The first accurate update after gpsActive clears reloads radars around this
                    // position, so the 25 km window follows the car.
                    if (!gpsActive) {
                        gpsActive = true;
                        gpsCounter = 0;
                        loadNearbyRadars();

                    }
                    // Comprobar avisos de radares
                    checkRadarAlerts();
                    // Controlador del periodo de tiempo
                    int TiempoGps = 600;
                    // Aplicar escala si la hubiera
                    TiempoGps = (int) Math.round(TiempoGps / timeScale);
                    // 600 / 2.0 rounds to 300, so after 300 accurate updates gpsActive clears and
                    // the next accurate update reloads.
                    gpsCounter += 1;
                    if (gpsCounter >= TiempoGps) {
                        // Volver a buscar radares
                        gpsCounter = 0;
                        gpsActive = false;
                    }
                } else {
                    // Mostrar el circulo de cargando
                    progressBar.setVisibility(View.VISIBLE);
                    // Poor updates only restore the waiting display; no counter moves and the
                    // arrays stay as they are.
                    waitingText.setVisibility(View.VISIBLE);
                    // Iniciar dibujo gps
                    gpsFrame = 0;
                    gpsImage.setImageResource(R.mipmap.gps_00);
                    gpsImage.setVisibility(View.INVISIBLE);
                }


            }
        };
        // Capturar Broadcast
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(gpsReceiver, gpsIntentFilter);
    }


    /**
     * Picks the nearest loaded radar and keeps it only if it is under 600 away and inside the
     * heading window. It then applies the radar's direction mode and announces, repeats and draws.
     * With no radar kept, it ends a running warning and checks the speed limiter.
     */
    private void checkRadarAlerts() {

        // ------------------- Localizar el radar más cercano ------------------------------ //
        int distanceNearest = 999999;         // Valor inicial
        // The 999999 start value is a sentinel: with radarCount 0 it stays, fails the 600 test,
        // and the radar-free branch runs. A tie keeps the earlier index, since only a strictly
        // smaller distance replaces it.
        int indexNearest = 0;
        int tempDistance;           // Temporal
        for (int j = 0; j < radarCount; j++) {
            tempDistance = Integer.parseInt(GeoUtils.calculateDistance(latitude, longitude, radarLats[j], radarLons[j]));
            // El radar más cercano, distancia e indice.
            if (tempDistance < distanceNearest) {
                distanceNearest = tempDistance;
                indexNearest = j;
            }
        }
        // ---------------------------------------------------------------------------------- //

        boolean oktemp = false;     // General
        // Reused for three angles below: the bearing to the radar, then in mode 1 the radar's
        // facing, then in mode 2 its opposite facing.
        int GradosNoroest;        // Desde 0 a 360 grados, siendo 0 el norte.
        int GradosInfe, GradoSupe;

        if (distanceNearest < 600) oktemp = true;  // Estamos en radio de 600 metros

        // Orientación del vehiculo y direccion a los radares
        if (oktemp) {
            // The heading window is the car bearing ±60 with strict bounds: bearing 90 gives 30 to
            // 150, so a radar at bearing 100 passes and one at 150 does not.
            GradosNoroest = GeoUtils.calculateBearing(latitude, longitude, radarLats[indexNearest], radarLons[indexNearest]);
            GradosInfe = Integer.parseInt(bearing);
            GradosInfe -= 60;
            GradoSupe = Integer.parseInt(bearing);
            GradoSupe += 60;
            oktemp = (((GradosInfe > -1 && GradoSupe < 361)) && (GradosNoroest > GradosInfe && GradosNoroest < GradoSupe));

            // Wrap below north: bearing 20 gives -40 to 80, accepting 0 to 79 and, after
            // GradosInfe becomes 320, 321 to 360, so a radar at 350 passes.
            if (GradosInfe < 0 && GradoSupe < 361) {
                // modificación grados bajos para pasar al otro lado esquina noroeste
                if (GradosNoroest > -1 && GradosNoroest < GradoSupe) oktemp = true;
                GradosInfe = 360 + GradosInfe;
                if (GradosNoroest > GradosInfe && GradosNoroest < 361) oktemp = true;
            }
            // Wrap past north: bearing 330 gives 270 to 390, accepting 271 to 360 and 0 to 29. The
            // two wrap blocks exclude each other through their GradoSupe tests.
            if (GradosInfe > -1 && GradoSupe > 360) {
                // modificación grados altos para pasar al otro lado esquina noreste
                if (GradosNoroest > GradosInfe && GradosNoroest < 361) oktemp = true;
                if (GradosNoroest > -1 && GradosNoroest < GradoSupe - 360) oktemp = true;
            }
        }


        // Mode 0 keeps the heading result; every other mode first resets it, then modes 1 and 2
        // recompute it and any other code stays rejected.
        if (oktemp) {

            /*---------------------- Radares fijos condicionados----------------*/

            if (radarTypes[indexNearest] == 0) {
                oktemp = true;
            } else {
                oktemp = false;
            }

            /*-------------------- Radares móviles condicionados-----------------*/

            if (radarTypes[indexNearest] == 1) {
                // Mode 1: the radar's own facing must lie strictly within ±40 of the bearing from
                // car to radar. For example, bearing 180 gives 141 to 219, and a facing of 200
                // passes.
                oktemp = false;     // General
                GradosNoroest = radarBearings[indexNearest];     // Sentido del radar
                GradosInfe = GeoUtils.calculateBearing(latitude, longitude, radarLats[indexNearest], radarLons[indexNearest]);
                GradosInfe -= 40;
                GradoSupe = GeoUtils.calculateBearing(latitude, longitude, radarLats[indexNearest], radarLons[indexNearest]);
                GradoSupe += 40;
                oktemp = (((GradosInfe > -1 && GradoSupe < 361)) && (GradosNoroest > GradosInfe && GradosNoroest < GradoSupe));

                if (GradosInfe < 0 && GradoSupe < 361) {
                    // modificación grados bajos para pasar al otro lado esquina noroeste
                    if (GradosNoroest > -1 && GradosNoroest < GradoSupe) oktemp = true;
                    GradosInfe = 360 + GradosInfe;
                    if (GradosNoroest > GradosInfe && GradosNoroest < 361) oktemp = true;
                }
                if (GradosInfe > -1 && GradoSupe > 360) {
                    // modificación grados altos para pasar al otro lado esquina noreste
                    if (GradosNoroest > GradosInfe && GradosNoroest < 361) oktemp = true;
                    if (GradosNoroest > -1 && GradosNoroest < GradoSupe - 360) oktemp = true;
                }
            }

            /*---------------------------- Radares de doble sentido ---------------------*/

            if (radarTypes[indexNearest] == 2) {
                // Mode 2 passes when either the facing or its opposite lies in the same ±40
                // window, so one radar covers both travel directions.
                oktemp = false;     // General
                int GradosRadar = radarBearings[indexNearest]; // Sentido del radar
                GradosNoroest = GradosRadar + 180; // Sentido contrario

                // Opposite facing: 90 gives 270, while 200 gives 380, which is above 360 and
                // becomes 20.
                if (GradosNoroest > 360)
                    GradosNoroest = GradosRadar - 180;

                GradosInfe = GeoUtils.calculateBearing(latitude, longitude, radarLats[indexNearest], radarLons[indexNearest]);
                GradosInfe -= 40;
                GradoSupe = GradosInfe + 80;
                // Comprobar el norte

                if (((GradosInfe > -1 && GradoSupe < 361)) && (GradosRadar > GradosInfe && GradosRadar < GradoSupe))
                    oktemp = true;

                // posibilidad que sea el limite de los 360 grados
                if (GradosInfe < 0 && GradoSupe < 361) {
                    // modificación grados bajos para pasar al otro lado esquina noroeste
                    if (GradosRadar > -1 && GradosRadar < GradoSupe) oktemp = true;
                    GradosInfe = 360 + GradosInfe;
                    if (GradosRadar > GradosInfe && GradosRadar < 361) oktemp = true;
                }
                if (GradosInfe > -1 && GradoSupe > 360) {
                    // modificación grados altos para pasar al otro lado esquina noreste
                    if (GradosRadar > GradosInfe && GradosRadar < 361) oktemp = true;
                    // GradoSupe is shifted by 360 here, so the opposite-facing check below
                    // rebuilds both bounds from a fresh bearing.
                    GradoSupe -= 360;
                    if (GradosRadar > -1 && GradosRadar < GradoSupe) oktemp = true;
                }
                // fin de la posibilidad que sea el limite de los 360 grados

                // Comprobar el sur
                GradosInfe = GeoUtils.calculateBearing(latitude, longitude, radarLats[indexNearest], radarLons[indexNearest]);
                GradosInfe -= 40;
                GradoSupe = GradosInfe + 80;
                if (((GradosInfe > -1 && GradoSupe < 361)) && (GradosNoroest > GradosInfe && GradosNoroest < GradoSupe))
                    oktemp = true;

                // posibilidad que sea el limite de los 360 grados
                if (GradosInfe < 0 && GradoSupe < 361) {
                    // modificación grados bajos para pasar al otro lado esquina noroeste
                    if (GradosNoroest > -1 && GradosNoroest < GradoSupe) oktemp = true;
                    GradosInfe = 360 + GradosInfe;
                    if (GradosNoroest > GradosInfe && GradosNoroest < 361) oktemp = true;
                }
                if (GradosInfe > -1 && GradoSupe > 360) {
                    // modificación grados altos para pasar al otro lado esquina noreste
                    if (GradosNoroest > GradosInfe && GradosNoroest < 361) oktemp = true;
                    if (GradosNoroest > -1 && GradosNoroest < GradoSupe - 360) oktemp = true;
                }
                // fin de la posibilidad que sea el limite de los 360 grados
            }
        }

        // ---------------------------------- Aviso del radar -------------------------------------- //


        // Si hay un radar en el sentido de la marcha…
        if (oktemp) {
            // Nothing in this branch runs at 100 or less, so close to the radar the panel keeps
            // the last drawing and no repeat counter advances.
            int drawImage = 0;

            // Obtener datos…
            String radarMessage = radarMessages[indexNearest];
            drawImage = radarImages[indexNearest];

            if (distanceNearest > 100) {
                phoneVolume = 1.0f;

                // Integer division rounds down to hundreds: 578 gives 5, then 500.
                int montura = distanceNearest / 100;
                montura = (montura * 100);
                String TxtRadar = radarMessage;
                // Sustituir el texto de km/h por su forma hablada
                TxtRadar = TxtRadar.replace(getString(R.string.titKmH), getString(R.string.titVocal101));
                // Iniciar mensaje, primero mensaje leido x voz
                phoneMessage = getString(R.string.titVocal100) + ", " + TxtRadar;
                // Distancia redondeada a centenas de metros, que se escucha mejor.
                phoneMessage += " " + getString(R.string.titVocal104) + " " + montura + " " + getString(R.string.titVocal105);

                // Verifica si la velocidad actual supera el límite (-5 da margen para velocidad crucero)
                if(radarTypesVocal[indexNearest] > 0 && Integer.parseInt(speed) - 5 > radarSpeeds[indexNearest]){
                    // For example, limit 80 and speed 86 give 81 > 80, so the over-speed phrase is
                    // added; 85 gives 80 and adds nothing. Vocal type 0 never gets the phrase.
                    phoneMessage += ". " + getString(R.string.titVocal103);
                }

                // Determina si se debe reproducir un nuevo aviso o repetir uno anterior.
                if (lastAlertIndex != indexNearest) { // Si se trata de un nuevo radar...
                    // The index comparison holds across reloads because loadNearbyRadars moves
                    // lastAlertIndex to the radar's new slot or to -1.
                    speakAlert(); // Reproducir el aviso correspondiente.
                    lastAlertIndex = indexNearest; // Actualizar el índice del radar más cercano.
                    // Kept apart from the arrays because the end message is decided later, after a
                    // reload may have rewritten them.
                    lastAlertTypeVocal = radarTypesVocal[indexNearest];
                    repeatCounter = 0; // Reiniciar el contador de repeticiones.
                    warningActive = true; // Activar el estado de advertencia.
                    silentCounter = 0; // Reiniciar el contador de silencio.
                } else { // Si se trata del mismo radar...
                    repeatCounter++; // Incrementar el contador de repeticiones.
                    // interRep 15 becomes round(15 / 2.0) = 8, so the same radar is reconsidered
                    // every 8 accurate updates while it stays in view.
                    int alertInterval = (int) Math.round(repeatTimeScale / timeScale); // Adaptar el intervalo según escala de tiempo.

                    // Si se alcanza el tiempo de repetición...
                    if (repeatCounter >= alertInterval) {
                        // The counter resets whether or not anything is spoken. A repeat needs
                        // speed above the limit plus 5 and the enabled flag for the radar's vocal
                        // type, so type 0 never repeats.
                        repeatCounter = 0; // Reiniciar el contador.
                        // Solo se repite si estás por encima del límite + 5
                        if(Integer.parseInt(speed) - 5 > radarSpeeds[indexNearest]){
                            // Repetir según configuración: radar fijo, móvil, tramo o túnel.
                            if (repeatFixed && radarTypesVocal[indexNearest] == 1) speakAlert();
                            if (repeatMobile && radarTypesVocal[indexNearest] == 2) speakAlert();
                            if (repeatSection && radarTypesVocal[indexNearest] == 3) speakAlert();
                            if (repeatTunnel && radarTypesVocal[indexNearest] == 4) speakAlert();
                        }
                    }


                }
                // Cambiar mensaje
                alertText.setText(radarMessage);


                // Cambiar dibujo velocidad
                switch (radarSpeeds[indexNearest]) {
                    // Only limits 30 to 120 in steps of 10 have an image; other values leave the
                    // previous image in place.
                    case 30:
                        speedLimitImage.setImageResource(R.mipmap.limite_30);
                        break;
                    case 40:
                        speedLimitImage.setImageResource(R.mipmap.limite_40);
                        break;
                    case 50:
                        speedLimitImage.setImageResource(R.mipmap.limite_50);
                        break;
                    case 60:
                        speedLimitImage.setImageResource(R.mipmap.limite_60);
                        break;
                    case 70:
                        speedLimitImage.setImageResource(R.mipmap.limite_70);
                        break;
                    case 80:
                        speedLimitImage.setImageResource(R.mipmap.limite_80);
                        break;
                    case 90:
                        speedLimitImage.setImageResource(R.mipmap.limite_90);
                        break;
                    case 100:
                        speedLimitImage.setImageResource(R.mipmap.limite_100);
                        break;
                    case 110:
                        speedLimitImage.setImageResource(R.mipmap.limite_110);
                        break;
                    case 120:
                        speedLimitImage.setImageResource(R.mipmap.limite_120);
                        break;
                }
                // A radar with speed 0 puts its type icon in the limit slot and blanks the radar
                // slot.
                if (radarSpeeds[indexNearest] != 0) {
                    spainRadarImage.setImageResource(drawImage);
                } else {
                    speedLimitImage.setImageResource(drawImage);
                    spainRadarImage.setImageResource(R.mipmap.limite_0);
                }

            }
        } else {


            //------- si no hay radar cercano -------//


            phoneVolume = 1.0f;
            // Comprobar si el aviso anterior ha de repetirse
            if (warningActive) {
                // Each radar-free update after an alert counts toward closing it.
                silentCounter++;
                // 6 / 2.0 gives 3 radar-free accurate updates before the warning ends.
                int warningInterval = (int) Math.round(6 / timeScale);

                if (silentCounter >= warningInterval) {
                    // The end-of-radar message is spoken only when the announced radar's vocal type
                    // is 1, 2 or 4.
                    if ((lastAlertTypeVocal == 1) || (lastAlertTypeVocal == 2) || (lastAlertTypeVocal == 4)) {
                        phoneMessage = getString(R.string.titVocal110);
                        // Ejecutar función
                        speakAlert();

                    }
                    // Cleared even when no message is spoken, as for vocal types 0 and 3.
                    warningActive = false;
                    silentCounter = 0;
                }

                // Dibujos a vacío
                speedLimitImage.setImageResource(R.mipmap.limite_0);
                // These resets run on every radar-free update while warningActive was set on
                // entry, including the update that clears it.
                spainRadarImage.setImageResource(R.mipmap.limite_0);
                alertText.setText(getString(R.string.titSinAvisos));
            }

            // Comprobando el limitador si no hay avisos es que esta libre…
            if (!warningActive) {
                // limitador comes from the "limitador" preference as text, 0 when unset, and 0
                // turns this check off. The check runs only with no warning active, including on
                // the update that just ended one.
                if (limitador > 0) {
                    if (Integer.parseInt(speed) - 5 > limitador) {
                        limitCounter++;
                        // limitTimeScale 15 gives 8, so the warning is spoken after 8 qualifying
                        // updates above the limit plus 5; any update at or below that threshold
                        // resets the count.
                        int limitadorInterval = (int) Math.round(limitTimeScale / timeScale);
                        if (limitCounter >= limitadorInterval) {
                            // Built from the same opening phrase as radar alerts, followed by the
                            // limit and the spoken km/h word.
                            phoneMessage = getString(R.string.titVocal100) + ", " + getString(R.string.titVocal106) + " " + limitador;
                            phoneMessage += " " + getString(R.string.titVocal101) + ", " + getString(R.string.titVocal103);
                            speakAlert();
                            limitCounter = 0;
                        }
                    } else {
                        limitCounter = 0;
                    }
                }
            }
        }
    }


    /*------------ Cargar los radares cercanos de la base de datos ------------*/

    private void loadNearbyRadars() {
        // Rebuilds the radar arrays from tRadares, keeping types enabled in the options that lie
        // within 25 km of the last fix. The announced radar keeps lastAlertIndex pointing at its
        // new slot, or -1 when it is no longer loaded.
        String lastLat = lastAlertIndex < 0 ? null : radarLats[lastAlertIndex];
        // The announced radar's position is copied before the loop overwrites the arrays; it is
        // then matched again by exact string equality.
        String lastLon = lastAlertIndex < 0 ? null : radarLons[lastAlertIndex];
        lastAlertIndex = -1;
        radarCount = 0;
        // Columns are read by index: 1 latitude, 2 longitude, 3 type code, 4 speed, 5 direction
        // mode, 6 facing. This acquire pairs with the release after the cursor closes.
        Cursor cursor = DatabaseManager.getInstance().acquire().rawQuery("SELECT * FROM tRadares", null);
        if (cursor.moveToFirst()) {
            do {
                // Codes map to options: 1 and 24 to option 1; 5 and 25 to 2; 4, 27 and 28 to 3; 21
                // to 4; 30 to 5; 3 to 6; 26 to 7; 31 to 8; 8 to 9; 69 to 10. Any other code is
                // skipped.
                int tipoRadar = Integer.parseInt(cursor.getString(3));
                // Filtrar según las opciones elegidas
                boolean activo = tipoRadar == 1 && radarOption1 == 1;
                if (tipoRadar == 3 && radarOption6 == 1) activo = true;
                if (tipoRadar == 4 && radarOption3 == 1) activo = true;
                if (tipoRadar == 5 && radarOption2 == 1) activo = true;
                if (tipoRadar == 8 && radarOption9 == 1) activo = true;
                if (tipoRadar == 21 && radarOption4 == 1) activo = true;
                if (tipoRadar == 24 && radarOption1 == 1) activo = true;
                if (tipoRadar == 25 && radarOption2 == 1) activo = true;
                if (tipoRadar == 26 && radarOption7 == 1) activo = true;
                if (tipoRadar == 27 && radarOption3 == 1) activo = true;
                if (tipoRadar == 28 && radarOption3 == 1) activo = true;
                if (tipoRadar == 30 && radarOption5 == 1) activo = true;
                if (tipoRadar == 31 && radarOption8 == 1) activo = true;
                if (tipoRadar == 69 && radarOption10 == 1) activo = true;

                if (activo) {
                    // Coordinates stay as text; distance is measured from the update that
                    // triggered this reload, and only rows under 25000 are stored.
                    String lat = cursor.getString(1);
                    String lon = cursor.getString(2);
                    // Solo los radares a menos de 25 km
                    if (Integer.parseInt(GeoUtils.calculateDistance(latitude, longitude, lat, lon)) < 25000) {
                        String velocidad = cursor.getString(4);
                        String mensaje;
                        int dibujo;
                        int tipoVocal;
                        // Only codes 1, 4, 5, 21 and 27 put the speed and km/h text in the message
                        // and get a nonzero vocal type; 4 and 27 share type 3.
                        switch (tipoRadar) {
                            case 1:
                                mensaje = getString(R.string.titVocal01) + " " + velocidad + " " + getString(R.string.titKmH);
                                dibujo = R.mipmap.radar_fijo;
                                tipoVocal = 1;
                                break;
                            case 3:
                                mensaje = getString(R.string.titVocal03);
                                dibujo = R.mipmap.radar_semaforo;
                                tipoVocal = 0;
                                break;
                            case 4:
                                mensaje = getString(R.string.titVocal04) + " " + velocidad + " " + getString(R.string.titKmH);
                                dibujo = R.mipmap.radar_tramo;
                                tipoVocal = 3;
                                break;
                            case 5:
                                mensaje = getString(R.string.titVocal05) + " " + velocidad + " " + getString(R.string.titKmH);
                                dibujo = R.mipmap.radar_movil;
                                tipoVocal = 2;
                                break;
                            case 8:
                                mensaje = getString(R.string.titVocal08);
                                dibujo = R.mipmap.radar_accidentes;
                                tipoVocal = 0;
                                break;
                            case 21:
                                mensaje = getString(R.string.titVocal21) + " " + velocidad + " " + getString(R.string.titKmH);
                                dibujo = R.mipmap.radar_tunel;
                                tipoVocal = 4;
                                break;
                            case 24:
                                mensaje = getString(R.string.titVocal24);
                                dibujo = R.mipmap.radar_fijo;
                                tipoVocal = 0;
                                break;
                            case 25:
                                mensaje = getString(R.string.titVocal25);
                                dibujo = R.mipmap.radar_movil;
                                tipoVocal = 0;
                                break;
                            case 26:
                                mensaje = getString(R.string.titVocal26);
                                dibujo = R.mipmap.radar_stop;
                                tipoVocal = 0;
                                break;
                            case 27:
                                mensaje = getString(R.string.titVocal27) + " " + velocidad + " " + getString(R.string.titKmH);
                                dibujo = R.mipmap.radar_tramo;
                                tipoVocal = 3;
                                break;
                            case 28:
                                mensaje = getString(R.string.titVocal28);
                                dibujo = R.mipmap.radar_tramo;
                                tipoVocal = 0;
                                break;
                            case 30:
                                mensaje = getString(R.string.titVocal30);
                                dibujo = R.mipmap.radar_camara;
                                tipoVocal = 0;
                                break;
                            case 31:
                                mensaje = getString(R.string.titVocal31);
                                dibujo = R.mipmap.radar_peligro;
                                tipoVocal = 0;
                                break;
                            case 69:
                                mensaje = getString(R.string.titVocal69);
                                dibujo = R.mipmap.radar_residencial;
                                tipoVocal = 0;
                                break;
                            default:
                                mensaje = "";
                                dibujo = 0;
                                tipoVocal = 0;
                                break;
                        }
                        radarLats[radarCount] = lat;
                        radarLons[radarCount] = lon;
                        radarMessages[radarCount] = mensaje;
                        // Speed, mode and facing are parsed as integers for every kept row,
                        // whatever its type.
                        radarSpeeds[radarCount] = Integer.parseInt(velocidad);
                        radarTypes[radarCount] = Integer.parseInt(cursor.getString(5));
                        radarBearings[radarCount] = Integer.parseInt(cursor.getString(6));
                        radarImages[radarCount] = dibujo;
                        radarTypesVocal[radarCount] = tipoVocal;
                        // Matching is by exact text; if several rows share the coordinates, the
                        // last one stored wins.
                        if (lat.equals(lastLat) && lon.equals(lastLon)) lastAlertIndex = radarCount;
                        radarCount++;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().release();
    }


    /*--------------------------------*/


    private void registerScoReceiver() {
        // Define the SCO state change receiver
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the fallback when the extra is absent, and it matches no state.
                int sco = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (sco == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // Only the CONNECTED update speaks: 500 ms later on the main thread, the
                    // current phoneMessage goes to bluetoothTts.
                    speechHandler.postDelayed(() -> speakAfterSco(), 500);
                }
            }
        };

        // Register intent filter for SCO state change
        IntentFilter scoFilter = new IntentFilter();
        scoFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // Registered on the context from requireActivity() and removed in onDestroyView.
        requireActivity().registerReceiver(scoReceiver, scoFilter);
    }

    /*---------------------------------------------------------------------*/


    private void initBluetooth() {
        // With the Bluetooth preference off, location updates start at once and speech uses the
        // phone engine.
        if (bluetoothEnabled) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ensureBluetoothEnabled();
        } else {
            registerGpsReceiver();
        }
    }

    /**
     * A disabled adapter opens the system enable request, and its result returns through
     * bluetoothLauncher.
     */
    private void ensureBluetoothEnabled() {
        if (bluetoothAdapter.isEnabled()) {
            onBluetoothConnected();
        } else {
            // Marks the pause caused by the enable screen, so onPause skips its spoken message.
            awaitingBluetooth = true;
            requestBluetoothEnable();
        }
    }

    /**
     * Registers the receivers only when the headset profile reports connected; otherwise a dialog
     * lets the user exit or continue on the phone path.
     */
    private void onBluetoothConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Checks the headset profile's connection state, not only that the adapter is on.
        int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        boolean connected = false;
        if (headsetState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
        }
        if (connected) {
            bluetoothImage.setImageResource(R.mipmap.bluetooh_on);
            registerGpsReceiver();
            
            // Registrar el BroadcastReceiver para SCO state change
            registerScoReceiver();
            // In the automatic keep modes, a start message is spoken 5000 ms later; onDestroyView
            // drops it if the view goes first.
            if (keepMode.equals("automatic_on")) {
                speechHandler.postDelayed(() -> {
                    phoneMessage = getString(R.string.titVocal122);
                    speakAlert();
                }, 5000);
            }
            if (keepMode.equals("automatic_on_bbs")) {
                speechHandler.postDelayed(() -> {
                    phoneMessage = getString(R.string.titVocal123);
                    speakAlert();
                }, 5000);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View dialogo = requireActivity().getLayoutInflater().inflate(R.layout.dialog_activa_manos_libres, null);
            MaterialButton coButton = dialogo.findViewById(R.id.MatButCancelar);
            MaterialButton dfButton = dialogo.findViewById(R.id.MatButActivar);
            builder.setView(dialogo);
            AlertDialog dialog = builder.create();
            // Not cancelable, so one of the two buttons must be chosen before location updates are
            // handled.
            dialog.setCancelable(false);
            dialog.show();

            // Botón salir app
            coButton.setOnClickListener(v -> {
                dialog.cancel();
                // The host is told before the activity finishes.
                callback.onAction("exit");
                requireActivity().finish();
            });


            // Seguir sin Bluetooth
            dfButton.setOnClickListener(v -> {
                dialog.cancel();
                // Clearing bluetoothEnabled sends every later speakAlert to the phone engine.
                bluetoothEnabled = false;
                bluetoothImage.setImageResource(R.mipmap.bluetooh_off);
                registerGpsReceiver();
            });
        }
    }

    /*----- Lanzador actividad activar bluetooth-------*/

    ActivityResultLauncher<Intent> bluetoothLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        // The launcher is registered as a field initializer, so it exists before
                        // the fragment is created, as the Activity Result API requires.
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Cleared first, so later pauses speak their message again. A refusal
                            // then continues like the hands-free dialog's continue button.
                            awaitingBluetooth = false;
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // El terminal ha activado el Bluetooth
                                onBluetoothConnected();
                            } else {
                                // El usuario denegó encenderlo
                                bluetoothEnabled = false;
                                bluetoothImage.setImageResource(R.mipmap.bluetooh_off);
                                registerGpsReceiver();
                            }
                        }
                    }
            );

    // Abrir la actividad para activar el Bluetooth

    public void requestBluetoothEnable() {
        // ACTION_REQUEST_ENABLE shows the system prompt, and its result arrives in
        // bluetoothLauncher's callback.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        bluetoothLauncher.launch(enableBtIntent);
    }

    /*---------- Texto a voz----------------------------------------------*/

    private void initTextToSpeech() {
        // Both engines start asynchronously on the application context, and each reports through
        // its own init method below.
        bluetoothTts = new TextToSpeech(requireActivity().getApplicationContext(),
                status -> onBluetoothTtsInit(status));

        phoneTts = new TextToSpeech(requireActivity().getApplicationContext(),
                status -> onPhoneTtsInit(status));
    }

    /*-------------- Responder a texto a voz --------------------------*/

    private void onBluetoothTtsInit(int code) {
        // On success the engine is set to Spanish (Spain); on ERROR it keeps its defaults and gets
        // no listener.
        if (code != TextToSpeech.ERROR) {
            final Locale SPANISH = new Locale("es", "ES");
            bluetoothTts.setLanguage(SPANISH);
            // Only this engine gets the listener, so the SCO teardown in onDone follows Bluetooth
            // speech only.
            bluetoothTts.setOnUtteranceProgressListener(utteranceListener);
        }
    }

    private void onPhoneTtsInit(int code) {
        if (code != TextToSpeech.ERROR) {
            final Locale SPANISH = new Locale("es", "ES");
            phoneTts.setLanguage(SPANISH);
        }
    }


    @Override
    public void onInit(int status) {
    }

    /*---------------------------------------------------------------------*/

    private void speakAfterSco() {
        // Forces the music stream to maximum before each Bluetooth utterance, whatever
        // maximizeVolume holds.
        int Volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Volume, 0);
        // The utterance id lets utteranceListener report completion, and that completion closes
        // SCO.
        bluetoothTts.speak(phoneMessage, TextToSpeech.QUEUE_ADD, null, "MessageId");
    }

    /**
     * The phone path speaks at once at phoneVolume. The Bluetooth path only opens SCO, and
     * scoReceiver speaks when the link reports connected.
     */
    private void speakAlert() {
        if (bluetoothEnabled) {
            startBluetoothSco();
        } else {
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, phoneVolume);
            // QUEUE_ADD queues behind earlier speech instead of cutting it off.
            phoneTts.speak(phoneMessage, TextToSpeech.QUEUE_ADD, params, null);
        }
    }

    /**
     * Routes audio to the headset in communication mode. onDone and onDestroyView reverse all three steps.
     */
    private void startBluetoothSco() {
        audioManager.setBluetoothScoOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Liberar listener para evitar memory leak
        callback = noOpListener;
    }


    /**
     * Adds nothing to Runnable; it only types the task posted from onDone.
     */
    private abstract static class UiThreadRunnable implements Runnable {
    }

    // Al terminar de hablar, cerrar el canal SCO y volver al modo normal
    private final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onDone(String utteranceId) {
            // onDone runs off the main thread, so the audio reset is posted to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    requireActivity().runOnUiThread(new UiThreadRunnable() {
                        @Override
                        public void run() {
                            // Reverses startBluetoothSco: stops the link, clears the SCO flag,
                            // then returns to normal mode.
                            audioManager.stopBluetoothSco();
                            audioManager.setBluetoothScoOn(false);
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    });
                }
            }.start();
        }
    };

    /**
     * Tears down in order: pending delayed speech, receivers, engines, saved volume, then the
     * audio routing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops keep-mode messages and SCO-triggered speech still waiting, so none of them runs
        // after the engines shut down.
        speechHandler.removeCallbacksAndMessages(null);

        // Quitar broadcast gps

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(gpsReceiver);

        //Desregisto del scoreceiver

        if (scoReceiver != null)
            requireActivity().unregisterReceiver(scoReceiver);

        /*---- Cerrar motor de texto a voz como procede---------------------*/

        if (phoneTts != null) {
            // stop drops queued speech before shutdown releases the engine.
            phoneTts.stop();
            phoneTts.shutdown();
        }
        if (bluetoothTts != null) {
            bluetoothTts.stop();
            bluetoothTts.shutdown();
        }

        /*---------------- Después de lo anterior si procede restaurar el volumen------------*/

        if (maximizeVolume) {
            AudioManager audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
            // savedVolume is set only when maximizeVolume was true at load, the same test used
            // here.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        }

        // Runs whether or not SCO was started, leaving the audio mode normal once the panel's view
        // is gone.
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

}
