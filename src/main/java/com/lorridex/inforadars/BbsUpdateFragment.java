/*
 * Shows which BBS radar package is installed and, when the update button is pressed, downloads a
 * text file of radar records and replaces the BBS rows of table tRadares with them. onViewCreated
 * sets things up in a fixed order: database helper, the version argument, views, the message, then
 * the two click listeners. The update runs in an AsyncTask whose doInBackground downloads to
 * radares.txt in the app's external downloads folder and imports only when the download returned
 * 0. The UI-thread callbacks show a progress dialog, then a result dialog chosen by the integer
 * code. The bbsPackage field is shared by the message, the import and the refresh after the OK
 * button.
 */
package com.lorridex.inforadars;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.inforadars.trial.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class BbsUpdateFragment extends Fragment {

    /**
     * Package name shown in the message; importRecords overwrites it with the name parsed from the
     * file and restores it when the import fails.
     */
    private String bbsPackage;
    /**
     * Taken from the "VERNEW" argument; it picks the message text and is saved as "VersionBBS"
     * after a successful import.
     */
    private String newVersion;

    private TextView messageText;
    private ImageView donateImage;
    private FloatingActionButton updateFab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_database, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: the database helper must be initialized before UpdateTask acquires
        // it, and showMessage needs both newVersion and messageText set first.
        loadDatabase();
        readVersion();
        bindViews();
        showMessage();
        setupDonateListener();
        setupUpdateListener();
    }

    private void loadDatabase() {
        DatabaseManager.initialize(new RadarDbHelper(requireActivity()));
    }

    private void readVersion() {
        // requireArguments throws if the fragment was created without arguments, so callers must
        // always pass a bundle.
        newVersion = requireArguments().getString("VERNEW");
    }

    private void bindViews() {
        messageText = requireView().findViewById(R.id.Mensaje1);
        donateImage = requireView().findViewById(R.id.ImgBotonBbs);
        updateFab = requireView().findViewById(R.id.FabUpd);
    }

    private void showMessage() {
        bbsPackage = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("PaqueteBBS",
                getString(R.string.PaqueteBBS));
        String shownPackage;
        // When the argument equals this literal, the stored package name is shown; any other value
        // shows the new-package string instead.
        if (newVersion.equals("00000000"))
            shownPackage = bbsPackage;
        else
            shownPackage = getString(R.string.NuevaBBS);

        String msg = getString(R.string.msgActualizar1) + "\n(" + shownPackage + ")";
        messageText.setText(msg);
    }

    private void setupDonateListener() {
        donateImage.setOnClickListener(this::openDonateUrl);
    }

    private void setupUpdateListener() {
        updateFab.setOnClickListener(this::startUpdate);
    }

    private void openDonateUrl(View v) {
        String url = getString(R.string.urlDonarBBS);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void startUpdate(View v) {
        new UpdateTask().execute();
    }

    /**
     * Result codes: 0 success, 1 malformed URL, 2 I/O error on download, 3 security error, 4 read
     * or parse error during import, 5 package unchanged.
     */
    private class UpdateTask extends AsyncTask<Void, String, Integer> {
        /**
         * Records inserted so far; onPostExecute reads it after the background work has finished.
         */
        private int count;
        private TextView progressText;
        private androidx.appcompat.app.AlertDialog dialog;

        /**
         * Returns 0 on success or 1–3 according to the exception caught; a failure leaves any
         * partial file in place.
         */
        private int downloadFile() {
            int result = 0;
            int bytesRead;
            byte[] buffer = new byte[1024];
            InputStream newFileStream;
            DataInputStream newFileReader;
            FileOutputStream newFile;
            try {
                newFileStream = new URL(getString(R.string.urlUpdateBBS)).openStream();
                newFileReader = new DataInputStream(newFileStream);
                // Written to the same path that importRecords reads, replacing any earlier
                // download.
                newFile = new FileOutputStream(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        + "/radares.txt");
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((bytesRead = newFileReader.read(buffer)) > 0) {
                    newFile.write(buffer, 0, bytesRead);
                }
                newFile.close();
                newFileReader.close();
            } catch (MalformedURLException mue) {
                result = 1;
            } catch (IOException ioe) {
                result = 2;
            } catch (SecurityException se) {
                result = 3;
            }
            return result;
        }

        /**
         * Returns 5 without touching the table when the parsed package equals the current one, 4
         * on any read or parse error, and 0 after all lines are inserted and the preferences are
         * saved.
         */
        private int importRecords() {
            String sLine;
            count = 0;
            publishProgress(String.valueOf(count));

            // Acquired once here; each of the three return paths below calls release once.
            SQLiteDatabase db = DatabaseManager.getInstance().acquire();
            String pathToNewFile = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    + "/radares.txt";
            // Keeps the previous package name for comparison, because bbsPackage is overwritten
            // next, and puts it back when the import fails.
            String oldPackage = bbsPackage;
            try {
                FileReader fr = new FileReader(pathToNewFile);
                BufferedReader br = new BufferedReader(fr);
                int commaPos, endDatePos;

                // The second line carries the package name after the first comma
                br.readLine();
                sLine = br.readLine();
                commaPos = sLine.indexOf(",");
                // Skips the comma and one more character, so ", Name..." yields "Name...".
                bbsPackage = sLine.substring(commaPos + 2);
                endDatePos = bbsPackage.indexOf("-") - 1;
                // Keeps the text that ends 13 characters before the first '-': with '-' at index
                // 20, endDatePos is 19 and substring(0, 7) keeps seven characters. With no '-' the
                // end index is negative and the exception gives code 4.
                bbsPackage = bbsPackage.substring(0, endDatePos - 12);
                if (oldPackage.equals(bbsPackage)) {
                    br.close();
                    DatabaseManager.getInstance().release();
                    return 5;
                }
                // The old BBS rows are deleted only once the package differs; rows of other
                // categories are kept.
                db.execSQL("DELETE FROM tRadares WHERE cat = 'BBS'");
                // Two more header lines are skipped before the records begin.
                br.readLine();
                br.readLine();
                while ((sLine = br.readLine()) != null) {
                    String timeStamp, longitude, latitude, type, maxSpeed;
                    String distance, direction, province, comments;
                    // Each record has five comma-separated fields, then the direction up to ';',
                    // then a part that contains "BBS".
                    commaPos = sLine.indexOf(",");
                    longitude = sLine.substring(0, commaPos);
                    sLine = sLine.substring(commaPos + 1);
                    commaPos = sLine.indexOf(",");
                    latitude = sLine.substring(0, commaPos);
                    sLine = sLine.substring(commaPos + 1);
                    commaPos = sLine.indexOf(",");
                    type = sLine.substring(0, commaPos);
                    sLine = sLine.substring(commaPos + 1);
                    commaPos = sLine.indexOf(",");
                    maxSpeed = sLine.substring(0, commaPos);
                    sLine = sLine.substring(commaPos + 1);
                    commaPos = sLine.indexOf(",");
                    distance = sLine.substring(0, commaPos);
                    sLine = sLine.substring(commaPos + 1);
                    commaPos = sLine.indexOf(";");
                    // The end index is one less than the ';' position, so the character just
                    // before ';' is dropped.
                    direction = sLine.substring(0, commaPos - 1);
                    sLine = sLine.substring(commaPos + 1);
                    commaPos = sLine.indexOf("BBS");
                    // Given "xx BBS,AB,note", "BBS" is at 3, province is substring(7, 9) = "AB"
                    // and comments is substring(10) = "note".
                    province = sLine.substring(commaPos + 4, commaPos + 6);
                    comments = sLine.substring(commaPos + 7);
                    timeStamp = "";
                    // Straight apostrophes in comments are stored as an acute accent character.
                    comments = comments.replace("'", "´");
                    // The column cod is stored as an empty string, and cat is fixed to 'BBS' in
                    // the SQL text.
                    db.execSQL("INSERT INTO tRadares (cod, lon, lat, typ, spd, dit, dir, obs, pai, cat) " +
                                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'BBS')",
                            new Object[]{timeStamp, longitude, latitude, type, maxSpeed, distance,
                                    direction, comments, province});
                    count++;
                    publishProgress(String.valueOf(count));
                }
                br.close();
                // Preferences change only after every line has been read, so a failed import keeps
                // the old package and version.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(requireActivity());
                SharedPreferences.Editor ed = settings.edit();
                ed.putString("PaqueteBBS", bbsPackage);
                ed.putString("VersionBBS", newVersion);
                ed.apply();
            } catch (IOException | RuntimeException ioe) {
                // A short file or a record without its separators is a read error too.
                ioe.printStackTrace();
                // Only the in-memory name is restored; rows deleted or inserted before the error
                // stay in the table.
                bbsPackage = oldPackage;
                DatabaseManager.getInstance().release();
                return 4;
            }
            DatabaseManager.getInstance().release();
            return 0;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int ret = downloadFile();
            // importRecords runs only when downloadFile returned 0, so the code reports the first
            // step that failed.
            if (ret == 0) ret = importRecords();
            return ret;
        }

        @Override
        protected void onPreExecute() {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(
                    R.layout.dialog_progress, null);
            progressText = dialogLayout.findViewById(R.id.TxtDialog);
            builder.setView(dialogLayout);
            dialog = builder.create();
            // Not cancelable, so the user cannot dismiss it while the task is still writing to the
            // database.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(String... msgRead) {
            String msg = "";
            // The first update sends "0", which leaves the progress text empty until the first
            // record is inserted.
            if (!msgRead[0].equals("0"))
                msg = getString(R.string.msgTotRadares) + " " + msgRead[0];
            progressText.setText(msg);
        }

        @Override
        protected void onPostExecute(Integer ret) {
            // The same dialog field is reused for the result dialog, which onDialogOkClicked
            // cancels later.
            dialog.dismiss();
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View dialogLayout = inflater.inflate(
                    R.layout.dialog_progfin, null);
            // Only code 0 shows this count; the other codes show their own error text.
            String msg = getString(R.string.msgTotRadares) + " " + count;
            TextView dialogText = dialogLayout.findViewById(R.id.MsgDialog);
            switch (ret) {
                case 0:
                    dialogText.setText(msg);
                    break;
                case 1:
                    dialogText.setText(getString(R.string.msgActualizaError1));
                    break;
                case 2:
                    dialogText.setText(getString(R.string.msgActualizaError2));
                    break;
                case 3:
                    dialogText.setText(getString(R.string.msgActualizaError3));
                    break;
                case 4:
                    dialogText.setText(getString(R.string.msgActualizaError4));
                    break;
                case 5:
                    dialogText.setText(getString(R.string.msgActualizaError5));
                    break;
            }
            FloatingActionButton BotonOk = dialogLayout.findViewById(R.id.FabOk);
            builder.setView(dialogLayout);
            dialog = builder.create();
            dialog.show();

            BotonOk.setOnClickListener(this::onDialogOkClicked);
        }

        /**
         * Refreshes the main message from bbsPackage, which holds the new name after success, is
         * unchanged after code 5 and is restored after code 4.
         */
        private void onDialogOkClicked(View view) {
            dialog.cancel();
            String msg = getString(R.string.msgActualizar1) + "\n(" + bbsPackage + ")";
            messageText.setText(msg);
        }
    }
}
