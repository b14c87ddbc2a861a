package com.lorridex.inforadars;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.lorridex.inforadars.trial.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Start of the app. A drawer opens the panel, the map, the BBS update and the settings. It starts
 * the location service, learns the version of the BBS file and, in the trial build, asks European
 * users for their ads consent.
 */
public class ActivityMain extends AppCompatActivity implements RadarPanelFragment.PanelCallback {

    // Version of the BBS file when there is no newer one, or it cannot be known.
    private static final String SIN_VERSION = "00000000";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SharedPreferences preferences;
    private volatile String versionBbs = SIN_VERSION;
    Thread bbsVersionCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setupDrawer();
        // The location service posts its notification on this channel.
        NotificationChannel canal = new NotificationChannel("inforadars.service.gps",
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        getSystemService(NotificationManager.class).createNotificationChannel(canal);
        checkBbsVersion();
        if (getPackageName().contains("trial")) {
            checkGdpr();
        }

        if (savedInstanceState == null) {
            showPanel(keepAction(getIntent()));
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startLocationService();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationService();
        }
    }

    /**
     * ServiceBt reopens this activity (single top) when the headset comes and goes.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String keep = keepAction(intent);
        if (keep.equals("automatic_on")) {
            showPanel(versionBbs.equals(SIN_VERSION) ? "automatic_on" : "automatic_on_bbs");
        } else if (keep.equals("automatic_off")) {
            onAction("exit");
            finish();
        }
    }

    @Override
    public void onAction(String action) {
        if (action.equals("exit")) {
            stopService(new Intent(this, ServiceLocationGps.class));
        }
    }

    /**
     * What the back key does is chosen in the settings: 0 leaves the app, 1 moves it to the back,
     * 2 ignores the key.
     */
    @Override
    public void onBackPressed() {
        switch (preferences.getString("botAtras", "0")) {
            case "0":
                onAction("exit");
                finish();
                break;
            case "1":
                moveTaskToBack(true);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private static String keepAction(Intent intent) {
        String keep = intent.getStringExtra("keepAction");
        return keep == null ? "" : keep;
    }

    private void startLocationService() {
        ContextCompat.startForegroundService(this, new Intent(this, ServiceLocationGps.class));
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.Cajon);
        ListView drawerList = findViewById(R.id.ListaMenu);

        ArrayList<IconItem> items = new ArrayList<>();
        int[][] entradas = {{R.mipmap.radar_fijo, R.string.menuPanel}, {R.mipmap.avioncito, R.string.menuMapa},
                {R.drawable.boton_bbs, R.string.menuBbs}, {R.mipmap.brujula_norte, R.string.menuAjustes}};
        for (int[] entrada : entradas) {
            IconItem item = new IconItem();
            item.setIconRes(entrada[0]);
            item.setTitle(getString(entrada[1]));
            items.add(item);
        }
        drawerList.setAdapter(new IconTitleAdapter(this, items));
        drawerList.setOnItemClickListener((parent, view, position, id) -> onDrawerItemClick(position));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.abrirMenu, R.string.cerrarMenu);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();
    }

    private void onDrawerItemClick(int position) {
        switch (position) {
            case 0:
                showPanel("");
                break;
            case 1:
                showFragment(new MapFragment(), null);
                break;
            case 2:
                Bundle args = new Bundle();
                args.putString("VERNEW", versionBbs);
                showFragment(new BbsUpdateFragment(), args);
                break;
            case 3:
                showFragment(new SettingsFragment(), null);
                break;
        }
        drawerLayout.closeDrawers();
    }

    private void showPanel(String keep) {
        Bundle args = new Bundle();
        args.putString("KEEP", keep);
        showFragment(new RadarPanelFragment(), args);
    }

    /**
     * The shown screen is removed first, so that it gives back what it holds (the panel's headset
     * audio) before the next one starts.
     */
    private void showFragment(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        Fragment shown = manager.findFragmentById(R.id.Contenedor);
        if (shown != null) {
            manager.beginTransaction().remove(shown).commitNow();
        }
        manager.beginTransaction().add(R.id.Contenedor, fragment).commitNow();
    }

    /**
     * The version of the BBS file is the date it was last modified on the server, as yyyyMMdd. It
     * stays "00000000" when it is the stored one or when the server does not answer.
     */
    private void checkBbsVersion() {
        bbsVersionCheck = new Thread(() -> {
            String version = SIN_VERSION;
            try {
                HttpURLConnection conexion = (HttpURLConnection) new URL(getString(R.string.urlUpdateBBS)).openConnection();
                conexion.setRequestMethod("HEAD");
                long modificado = conexion.getLastModified();
                conexion.disconnect();
                if (modificado > 0) {
                    version = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(modificado));
                }
            } catch (IOException e) {
                // Sin conexión no hay versión nueva.
            }
            if (version.equals(preferences.getString("VersionBBS", SIN_VERSION))) {
                version = SIN_VERSION;
            }
            versionBbs = version;
        });
        bbsVersionCheck.start();
    }

    /**
     * Trial build: a European user without an answer chooses between personalised and
     * non-personalised ads before going on.
     */
    private void checkGdpr() {
        boolean isEuropean = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
        preferences.edit().putBoolean("isEuropean", isEuropean).apply();
        if (!isEuropean || preferences.getBoolean("isGdpr", false)) {
            return;
        }

        ArrayList<TitleItem> items = new ArrayList<>();
        for (int titulo : new int[]{R.string.gdprPersonalizados, R.string.gdprNoPersonalizados}) {
            TitleItem item = new TitleItem();
            item.setTitle(getString(titulo));
            items.add(item);
        }
        ListView lista = new ListView(this);
        lista.setAdapter(new TitleAdapter(this, items));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.gdprTitulo).setView(lista)
                .setCancelable(false).create();
        lista.setOnItemClickListener((parent, view, position, id) -> {
            preferences.edit().putBoolean("isAdsPersonalizados", position == 0).putBoolean("isGdpr", true).apply();
            dialog.dismiss();
        });
        dialog.show();
    }
}
