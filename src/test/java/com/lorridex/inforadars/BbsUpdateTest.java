/*
 * Drives the BBS update screen against a local HTTP server that serves stubs/bbs/radares.txt with
 * a fixed Last-Modified header, answering HEAD for the version check and GET for the download.
 * setUp seeds one user row and one old BBS row before the app starts; update() then opens the
 * screen, presses the button and waits for the result dialog. Tests check the dialog text, the
 * rows left in tRadares, the stored PaqueteBBS and VersionBBS preferences, the screen message, and
 * that imported cameras reach the panel and the map.
 */
package com.lorridex.inforadars;

import static com.lorridex.inforadars.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.lorridex.inforadars.trial.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class BbsUpdateTest {

    /**
     * The handler reads this field on every request, so a test can replace the bytes after
     * startServer and the next download serves the changed file.
     */
    static byte[] file;

    /** The BBS stand-in server: stubs/bbs/radares.txt at urlUpdateBBS, as python3 -m http.server serves it. */
    static HttpServer startServer() throws Exception {
        file = Files.readAllBytes(Paths.get("stubs/bbs/radares.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/radares.txt", exchange -> {
            // The activity turns this header into the yyyyMMdd version it compares with
            // VersionBBS, and a successful import stores that same value.
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 16 Dec 2026 10:00:00 GMT");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpServer there is no body, as a HEAD answer needs; a GET gets
            // the file's exact length.
            exchange.sendResponseHeaders(200, head ? -1 : file.length);
            // Closing the body stream ends the exchange for both methods.
            try (OutputStream body = exchange.getResponseBody()) {
                if (!head) body.write(file);
            }
        });
        server.start();
        return server;
    }

    HttpServer server;
    ActivityMain activity;

    @Before
    public void setUp() throws Exception {
        resetProcessState();
        // Rows are inserted without a column list, so values follow the table order cod, lat, lon,
        // typ, spd, dit, dir, obs, pai, cat: one user row the import must keep and one old BBS row
        // it must replace.
        SQLiteDatabase db = new RadarDbHelper(app()).getWritableDatabase();
        db.execSQL("INSERT INTO tRadares VALUES ('', '40.0', '-3.0', '1', '50', '0', '0', 'Propio', 'M', 'USR')");
        db.execSQL("INSERT INTO tRadares VALUES ('', '41.0', '-3.0', '1', '50', '0', '0', 'Viejo', 'M', 'BBS')");
        db.close();
    }

    @After
    public void tearDown() {
        // Stopping with delay 0 frees the port at once for the next test; the server stays null
        // where a test starts none.
        if (server != null) server.stop(0);
    }

    /** Opens the BBS screen from the drawer, presses update and waits for the result dialog. */
    String update() throws Exception {
        activity = startApp().get();
        openDrawer(activity, 2).requireView().findViewById(R.id.FabUpd).performClick();
        // Polls at most 200 times, 50 ms apart (about 10 s), until the latest dialog is showing
        // and holds MsgDialog; each round runs the main-thread tasks the download posts.
        for (int i = 0; i < 200 && (!ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog().findViewById(R.id.MsgDialog) == null); i++) {
            Thread.sleep(50);
            idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.MsgDialog)).getText().toString();
    }

    String message() {
        return ((TextView) activity.findViewById(R.id.Mensaje1)).getText().toString();
    }

    static String rows(String where) {
        StringBuilder rows = new StringBuilder();
        // The where text is pasted into the query; ORDER BY rowid keeps insertion order, so
        // imported rows come back as they stand in the file.
        try (SQLiteDatabase db = new RadarDbHelper(app()).getReadableDatabase(); Cursor c = db.rawQuery("SELECT lat, lon, typ, spd, dit, dir, obs, pai, cat FROM tRadares " + where + " ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                // Each row becomes its nine columns joined by "|", one row per line.
                for (int i = 0; i < 9; i++) rows.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.append('\n');
            }
        }
        return rows.toString();
    }

    @Test
    public void updateImportsEveryRecordAsBbsAndKeepsOtherRows() throws Exception {
        server = startServer();

        assertEquals("Radares importados: 10", update());

        String bbs = rows("WHERE cat = 'BBS'");
        // split drops the trailing empty string, so the length equals the row count.
        assertEquals(10, bbs.split("\n").length);
        // Worked example: the file record "-3.61000,37.20000,4,80,2,180 ;" holds longitude first,
        // and it is stored as the third row with latitude first, then the name, country and
        // category.
        assertTrue(bbs, bbs.startsWith("37.18000|-3.60000|1|50|0|0|Camino de Ronda|GR|BBS\n"
                + "37.19500|-3.59500|5|60|1|90|Avenida de la Constitución|GR|BBS\n"
                + "37.20000|-3.61000|4|80|2|180|Circunvalación, tramo norte|GR|BBS\n"));
        // The old BBS row is gone and only the user row is left.
        assertEquals("40.0|-3.0|1|50|0|0|Propio|M|USR\n", rows("WHERE cat <> 'BBS'"));
        assertEquals("BBS Granada", prefs().getString("PaqueteBBS", null));
        assertEquals("20261216", prefs().getString("VersionBBS", null));

        // Closing the dialog refreshes the screen's message with the stored package name.
        ShadowDialog.getLatestDialog().findViewById(R.id.FabOk).performClick();
        assertEquals("Pulsa el botón para descargar los radares BBS\n(BBS Granada)", message());
    }

    @Test
    public void samePackageAgainReturnsCode5AndLeavesRows() throws Exception {
        server = startServer();
        // A stored package name equal to the one in the file makes the import stop with code 5,
        // and the two seeded rows are left as they were.
        prefs().edit().putString("PaqueteBBS", "BBS Granada").commit();

        assertEquals("Error 5: ya tienes este paquete BBS", update());
        assertEquals(2, rows("").split("\n").length);
    }

    @Test
    public void recordWithoutItsSeparatorsReturnsCode4() throws Exception {
        server = startServer();
        // The third record loses its separators and other fields; the import then fails with code
        // 4 and stores no package name.
        file = new String(file, StandardCharsets.UTF_8).replace("-3.61000,37.20000,4,80,2,180 ;", "-3.61000").getBytes(StandardCharsets.UTF_8);

        assertEquals("Error 4: no se pudo leer el archivo descargado", update());
        assertNull(prefs().getString("PaqueteBBS", null));
    }

    @Test
    public void unreachableServerReturnsCode2() throws Exception {
        // No server is started, so both the version check and the download fail.
        assertEquals("Error 2: no se pudo descargar el archivo", update());
        assertEquals("Pulsa el botón para descargar los radares BBS\n(Sin paquete BBS)", message());
    }

    @Test
    public void newerVersionIsShownAndAutomaticStartNamesIt() throws Exception {
        // The server is up before startApp and no VersionBBS is stored, so the version from the
        // header differs and versionBbs keeps it.
        server = startServer();
        activity = startApp().get();
        openDrawer(activity, 2);
        assertEquals("Pulsa el botón para descargar los radares BBS\n(Hay un nuevo paquete BBS)", message());

        // With a known new version, an automatic start asks the panel for "automatic_on_bbs"
        // instead of "automatic_on".
        activity.onNewIntent(new Intent().putExtra("keepAction", "automatic_on"));
        idle();
        assertEquals("automatic_on_bbs", shown(activity).requireArguments().getString("KEEP"));
    }

    @Test
    public void storedVersionIsNotNewAndDonateOpensBbsSite() throws Exception {
        server = startServer();
        // The stored version equals the one the header gives, so checkBbsVersion resets versionBbs
        // to "00000000" and the screen names the stored package instead.
        prefs().edit().putString("VersionBBS", "20261216").putString("PaqueteBBS", "BBS Granada").commit();
        activity = startApp().get();

        openDrawer(activity, 2);

        assertEquals("Pulsa el botón para descargar los radares BBS\n(BBS Granada)", message());
        activity.findViewById(R.id.ImgBotonBbs).performClick();
        assertEquals("https://laradiobbs.net/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void importedCamerasReachPanelAndMap() throws Exception {
        server = startServer();
        update();
        ShadowDialog.getLatestDialog().findViewById(R.id.FabOk).performClick();
        startGpsService();

        openDrawer(activity, 0);
        // Worked example: the fix lies about 447 m south of the first imported camera (37.18000,
        // -3.60000, type 1 at 50) and heads north at 10 m/s.
        fix(37.1760, -3.5995, 10f, 0f, 5f);
        assertEquals("Radar fijo 50 km/h", ((TextView) activity.findViewById(R.id.TitAviso)).getText().toString());

        MapFragment map = (MapFragment) openDrawer(activity, 1);
        com.google.android.gms.maps.GoogleMap[] shown = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.Maps)).getMapAsync(m -> shown[0] = m);
        assertEquals(5, shown[0].getMarkers().size());   // BBS types 1, 5, 4 and 21, and the USR row
    }
}
