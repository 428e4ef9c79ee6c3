/*
 * Backs up and restores the recipe database and its pictures, either to a backup folder under the
 * app's external documents directory or to Dropbox. Each of four buttons starts an AsyncTask. The
 * task shows a non-cancellable progress dialog, works on a background thread, then shows a themed
 * result dialog chosen by a status code: 0 success, 1 local export or import failure, 2 Dropbox
 * failure. A backup serialises Categorias, Recetas and OtrasFotos rows as tagged
 * RegistroSerializable objects into database.bak. A restore reads them back and updates or inserts
 * rows. Dropbox work needs the token that onResume reads or collects.
 */
package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dropbox.core.DbxException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import database.ActivityTask;
import database.DatabaseManager;
import com.dropbox.core.v2.DbxClientV2;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorridex.registroserializable.RegistroSerializable;

/**
 * Holds the state that the fragment and its four inner tasks share: the Dropbox client and token,
 * the bound views, and the theme and text size read in applyPreferences. The tasks read theme,
 * textSize and preferences from here, so onViewCreated must have run before any button can start
 * one.
 */
public class BackupFragment extends Fragment {
    /**
     * Built by initDropboxClient only when linked is true. Every Dropbox helper below assumes it
     * is set, which holds because the tasks that call them start only on that branch.
     */
    private DbxClientV2 dropboxStorage;
    /**
     * Default preferences, set in applyPreferences. The two backup tasks write the fecAviBackup
     * date into it when they finish.
     */
    private SharedPreferences preferences;
    private TextView message1;
    private TextView message2;
    private TextView message3;
    private TextView message4;
    private TextView titBackup;
    private TextView titRestore;
    private TextView titBackupSd;
    private TextView titRestoreSd;
    /**
     * Token read from the dropbox-credentials preferences, or taken from the authentication flow
     * in onResume. It is passed to DbxClientV2 when the client is built.
     */
    private String accessToken;
    /**
     * True when onResume found or received a token. It decides whether a Dropbox button starts a
     * task or starts authentication instead.
     */
    private boolean linked;
    /**
     * Theme number parsed from temaApp (default 1). Values 1 to 6 pick header and body colours for
     * every dialog; any other value leaves the layout's own colours.
     */
    private int theme;
    /**
     * Base text size from tamanoTexto (default 16). Dialogs use it for messages and textSize + 1
     * for titles.
     */
    private int textSize;
    private ImageButton btnBackup;
    private ImageButton btnRestore;
    private ImageButton btnBackupSd;
    private ImageButton btnRestoreSd;

    /**
     * Uploads one picture from the app's external Pictures folder to /backup/img on Dropbox under
     * the same name. It returns 0 when the upload succeeds, and also when the local file cannot be
     * opened, so an unreadable picture counts as nothing to send. Any Dropbox or IO error during
     * the upload returns 2. uploadImages combines these results with Math.max.
     */
    private int uploadImage(String imgName) {

        File img = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imgName);
        int status = 0;
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(img);
        } catch (FileNotFoundException e) {
            return status;
        }
        // Try-with-resources closes the stream opened above after uploadAndFinish, whether the
        // upload succeeds or throws.
        try (inputStream) {
            dropboxStorage.files().upload("/backup/img/" + imgName).uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            status = 2;
        }
        return status;
    }

    /**
     * Copies one picture from the Pictures folder into backup/img under the documents folder,
     * keeping its name. Copy failures are only printed, so a picture that cannot be copied does
     * not change the SdBackupTask result.
     */
    private void copyImageToBackup(String imgName) {
        File origen = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imgName);
        File destino = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup/img/" + imgName);
        try {
            RecipeUtils.copyFile(origen, destino);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the buttons, titles and message views in the inflated layout. requireView works
     * only after onCreateView has returned a view, which is why onViewCreated calls this.
     * applyPreferences and setUpListeners both depend on the fields it fills.
     */
    private void bindViews() {
        btnBackup = requireView().findViewById(R.id.BtnBackup);
        btnRestore = requireView().findViewById(R.id.BtnRestore);
        btnBackupSd = requireView().findViewById(R.id.BtnBackupSd);
        btnRestoreSd = requireView().findViewById(R.id.BtnRestoreSd);
        titBackup = requireView().findViewById(R.id.TitBackup);
        titRestore = requireView().findViewById(R.id.TitRestore);
        titBackupSd = requireView().findViewById(R.id.TitBackupSd);
        titRestoreSd = requireView().findViewById(R.id.TitRestoreSd);
        message1 = requireView().findViewById(R.id.Mensaje1);
        message2 = requireView().findViewById(R.id.Mensaje2);
        message3 = requireView().findViewById(R.id.Mensaje3);
        message4 = requireView().findViewById(R.id.Mensaje4);
    }

    /**
     * Inflates with attachToRoot false; the fragment machinery adds the returned view to its
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup, container, false);
    }

    /**
     * Downloads /backup/database.bak from Dropbox into the cache directory, the same file that
     * DropboxRestoreTask.importRecords then reads. It returns 0 on success, and also when the
     * local file cannot be created. A failure whose text mentions DownloadErrorException returns
     * 1, and any other Dropbox or IO failure returns 2. doInBackground imports only on 0.
     */
    private int downloadDatabase() {
        int status = 0;

        File destino = new File(requireActivity().getCacheDir(), "database.bak");
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destino);
        } catch (FileNotFoundException e) {
            return status;
        }

        try (outputStream) {
            dropboxStorage.files().download("/backup/database.bak").download(outputStream);
        } catch (DbxException | IOException e) {
            // The error kind is recognised from its toString text rather than from the catch type.
            // For example, a DbxException whose description contains DownloadErrorException yields
            // 1, while a network IOException yields 2.
            String error = e.toString();
            if (error.contains("DownloadErrorException"))
                status = 1;
            else
                status = 2;
        }
        return status;
    }

    /**
     * With no stored token, initDropboxClient starts authentication and nothing else happens here.
     * The user comes back, onResume stores the new token, and a second tap runs the restore.
     */
    private void restoreFromDropbox() {
        initDropboxClient();
        if (linked) {
            new DropboxRestoreTask().execute();
        }
    }

    /**
     * Restores from the backup folder under the external documents directory; no account or token
     * is involved.
     */
    private void restoreFromSd() {
        new SdRestoreTask().execute();
    }

    /**
     * Reverse of copyImageToBackup: copies backup/img/<name> into the Pictures folder. Errors,
     * such as a picture absent from the backup, are only printed, so the import carries on with
     * the next record.
     */
    private void copyImageFromBackup(String imgName) {
        File destino = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imgName);
        File origen = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup/img/" + imgName);
        try {
            RecipeUtils.copyFile(origen, destino);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the token under CLK1 in the private dropbox-credentials preferences after passing it
     * through RecipeUtils.unmapString. readAccessToken applies RecipeUtils.remapString on the way
     * back, so the two calls must stay paired. apply updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    private void saveAccessToken(String claveAccess) {
        SharedPreferences prefs = requireActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CLK1", RecipeUtils.unmapString(claveAccess));
        editor.apply();
    }

    /**
     * Method references route each button to its click handler at the end of the class. bindViews
     * must have run first, or these fields are null.
     */
    private void setUpListeners() {
        btnBackup.setOnClickListener(this::onBackupClick);
        btnRestore.setOnClickListener(this::onRestoreClick);
        btnBackupSd.setOnClickListener(this::onBackupSdClick);
        btnRestoreSd.setOnClickListener(this::onRestoreSdClick);
    }

    /**
     * Same link check as restoreFromDropbox: the backup task starts only when a token was already
     * present at the last onResume.
     */
    private void backupToDropbox() {
        initDropboxClient();
        if (linked) {
            new DropboxBackupTask().execute();
        }
    }

    /**
     * Writes database.bak and picture copies into the backup folder under the external documents
     * directory.
     */
    private void backupToSd() {
        new SdBackupTask().execute();
    }

    /**
     * Removes the previous Dropbox backup file and the whole /backup/img folder before a new
     * upload. Each delete has its own try, so a missing path (for example on a first backup) does
     * not stop the second delete. Errors are dropped here; only the later upload steps set the
     * task result.
     */
    private void deleteDropboxBackup() {
        try {
            dropboxStorage.files().delete("/backup/database.bak");
        } catch (DbxException ignored) {
        }
        try {
            dropboxStorage.files().delete("/backup/img");
        } catch (DbxException ignored) {
        }
    }

    /**
     * Prepares the local backup folder by deleting each direct child of backup with File.delete.
     * That call removes only files and empty directories, so a backup/img folder that still holds
     * pictures stays in place with its contents. mkdirs then makes sure backup/img exists,
     * creating backup too if needed, so copyImageToBackup has a destination.
     */
    private void clearBackupFolder() {
        File backupDir = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup");
        File backupImg = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup/img");

        if (backupDir.isDirectory()) {
            String[] children = backupDir.list();
            if (children != null) {
                for (String child : children) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(backupDir, child).delete();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        backupImg.mkdirs();
    }

    /**
     * Erases every key in dropbox-credentials, including the stored token, before a new
     * authentication starts.
     */
    private void clearDropboxCredentials() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Either starts the Dropbox OAuth2 flow with the app key from resources, which leaves this
     * screen for the authorisation screen, or builds the client from the stored token. Callers
     * test linked again after it returns, so only the second branch leads to a task. The token
     * from the first branch is collected later in onResume.
     */
    private void initDropboxClient() {
        if (!linked) {
            clearDropboxCredentials();
            com.dropbox.core.android.Auth.startOAuth2Authentication(requireActivity(), getString(R.string.dropboxApp_key));
        } else {
            // The config builder takes a client identifier string sent with requests; the built
            // config plus the token is all DbxClientV2 needs here.
            com.dropbox.core.DbxRequestConfig.Builder configBuilder = com.dropbox.core.DbxRequestConfig.newBuilder("dropbox/MisRecetas");
            dropboxStorage = new DbxClientV2(configBuilder.build(), accessToken);
        }
    }

    /**
     * Downloads one picture from /backup/img on Dropbox into the Pictures folder. It writes to
     * <name>.tmp first and renames only after a complete download. A failed transfer therefore
     * deletes the partial file and leaves any existing picture untouched. All failures, including
     * a picture absent on Dropbox, are silent and do not change the restore result.
     */
    private void downloadImage(String imgName) {
        File destino = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + imgName);
        File descarga = new File(destino.getPath() + ".tmp");
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(descarga);
        } catch (FileNotFoundException e) {
            return;
        }
        // Try-with-resources closes the output stream before renameTo runs below, so the renamed
        // file holds every byte written.
        try (outputStream) {
            dropboxStorage.files().download("/backup/img/" + imgName).download(outputStream);
        } catch (DbxException | IOException e) {
            //noinspection ResultOfMethodCallIgnored
            descarga.delete();
            return;
        }
        //noinspection ResultOfMethodCallIgnored
        descarga.renameTo(destino);
    }

    /**
     * Uploads the database.bak that DropboxBackupTask.exportDatabase wrote to the cache directory,
     * placing it at /backup/database.bak. It returns 2 on any Dropbox or IO error, and 0 on
     * success or when the cache file cannot be opened.
     */
    private int uploadDatabase() {
        int status = 0;
        File source = new File(requireActivity().getCacheDir(), "database.bak");
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(source);
        } catch (FileNotFoundException e) {
            return status;
        }
        try (inputStream) {
            dropboxStorage.files().upload("/backup/database.bak").uploadAndFinish(inputStream);
        } catch (DbxException | IOException e) {
            status = 2;
        }
        return status;
    }

    /**
     * Reads the theme and text size and applies the size to the fragment's titles and messages.
     * Both preferences are stored as strings, hence parseInt; the defaults 1 and 16 apply when a
     * key is absent.
     */
    private void applyPreferences() {

        // Obtain the shared Preferences object
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        theme = Integer.parseInt(preferences.getString("temaApp", "1"));
        textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        titRestore.setTextSize(textSize);
        titBackup.setTextSize(textSize);
        titRestoreSd.setTextSize(textSize);
        titBackupSd.setTextSize(textSize);

        message1.setTextSize(textSize);
        // Smaller secondary text: with the default 16, message2 gets 14 and message4 gets 13.
        message2.setTextSize(textSize - 2);
        message3.setTextSize(textSize);
        message4.setTextSize(textSize - 3);

        String rutaBak = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup/";
        // Keeps everything after the slash of the first /An occurrence. When /An does not occur,
        // indexOf returns -1, the start becomes 0 and the whole path is shown.
        String cutRuta = rutaBak.substring(rutaBak.indexOf("/An") + 1);
        message4.setText(cutRuta);
    }

    /**
     * Returns the stored token after RecipeUtils.remapString. It returns null when CLK1 was never
     * saved or the credentials were cleared, which onResume treats as not linked.
     */
    private String readAccessToken() {
        SharedPreferences prefs = requireActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        String rawString = prefs.getString("CLK1", null);
        if (rawString != null) {
            return RecipeUtils.remapString(rawString);
        }
        return null;
    }

    /**
     * Initialises the DatabaseManager singleton with a helper for this activity. Every task calls
     * DatabaseManager.getInstance().openDatabase and closeDatabase, so this must run before any
     * button can be pressed.
     */
    private void initDatabaseHelper() {
        DatabaseManager.initializeInstance(new ActivityTask(requireActivity()));
    }

    /**
     * Opens database.bak for reading and limits deserialisation to RegistroSerializable.
     * resolveClass is called for each class descriptor in the stream, and any other class name
     * raises InvalidClassException. That exception is an IOException, so importRecords reports it
     * as status 1 like any other read error. Both restore tasks open the file through here twice:
     * once to count records and once to import them.
     */
    private static ObjectInputStream openBackupStream(File origen) throws IOException {
        return new ObjectInputStream(new FileInputStream(origen)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Compares the full class name from the descriptor with RegistroSerializable's
                // name before super.resolveClass loads anything.
                if (!RegistroSerializable.class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in backup");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Local backup task. It clears the backup folder, serialises the live rows into
     * backup/database.bak, then copies pictures into backup/img. As an inner class it uses the
     * fragment's theme, textSize, preferences and helper methods directly.
     */
    @SuppressLint("StaticFieldLeak")
    private class SdBackupTask extends AsyncTask<Void, String, Integer> {
        /**
         * doneSteps and totalSteps both start at 1, so the percentage never divides by zero.
         * totalSteps grows in exportDatabase before any record is written.
         */
        private int doneSteps = 1;
        private int totalSteps = 1;
        /**
         * Progress dialog and its views, created in onPreExecute on the UI thread and updated from
         * onProgressUpdate.
         */
        private AlertDialog dialogoProgreso;
        private ProgressBar pbProgreso;
        private TextView tvMensaje;

        /**
         * Runs on the background thread. Pictures are copied only when the export returned 0, so a
         * failed export ends with status 1 and no picture work.
         */
        @Override
        protected Integer doInBackground(Void... Params) {
            Integer Respuesta;

            // Runs before the export, so the new database.bak and pictures are not mixed with
            // files left from an earlier run.
            clearBackupFolder();

            Respuesta = exportDatabase();
            if (Respuesta == 0)
                Respuesta = copyImagesToBackup();

            return Respuesta;
        }

        /**
         * Counts rows to size the progress bar, then writes every non-deleted category, recipe and
         * extra photo as a tagged RegistroSerializable. Returns 0 on success and 1 on any IO error
         * while writing.
         */
        private int exportDatabase() {

            int Respuesta = 0;
            publishProgress(getString(R.string.txtBackExport), "0");

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            //Cuento los registros para la barra de progreso
            Cursor cursorBackup = db.rawQuery("SELECT codcat FROM Categorias WHERE isDel='false'", null);
            // Recipes and photos count twice: once for their record here and once for their
            // picture in copyImagesToBackup. Example: 2 categories, 3 recipes and 1 photo give
            // totalSteps 1 + 2 + 6 + 2 = 11.
            totalSteps += cursorBackup.getCount();
            cursorBackup.close();

            cursorBackup = db.rawQuery("SELECT codrec FROM Recetas WHERE isDel='false'", null);
            totalSteps += cursorBackup.getCount() * 2;
            cursorBackup.close();

            cursorBackup = db.rawQuery("SELECT codfot FROM OtrasFotos WHERE isDel='false'", null);
            totalSteps += cursorBackup.getCount() * 2;
            cursorBackup.close();

            //Creo el archivo Database.bak para alojar mis tablas SQL
            File destino = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup/database.bak");
            // The file sits under the external documents folder, the same path SdRestoreTask
            // reads. The Dropbox task writes to the cache folder instead.
            ObjectOutputStream ficheroBackup = null;

            try {
                ficheroBackup = new ObjectOutputStream(new FileOutputStream(destino));

                //Backup de categorias
                cursorBackup = db.rawQuery("SELECT * FROM Categorias WHERE isDel='false' ORDER BY posicion", null);
                // Records are written as all categories, then recipes, then photos. Import
                // processes them in file order, so categories reach the table before the recipes
                // and photos that follow.
                if (cursorBackup.moveToFirst()) {
                    do {
                        RegistroSerializable regCategoria = new RegistroSerializable();
                        // Import tests the tag in reg_string_01 to choose the table. It reads
                        // reg_string_02 as codcat, reg_string_03 as categoria and reg_int_02 as
                        // icono. Columns 3 and 1 are stored in reg_string_04 and reg_int_01 but
                        // are not read back.
                        regCategoria.setReg_string_01("[CAT]");
                        regCategoria.setReg_string_02(cursorBackup.getString(0));
                        regCategoria.setReg_string_03(cursorBackup.getString(2));
                        regCategoria.setReg_string_04(cursorBackup.getString(3));
                        regCategoria.setReg_int_01(cursorBackup.getInt(1));
                        regCategoria.setReg_int_02(cursorBackup.getInt(4));
                        ficheroBackup.writeObject(regCategoria);
                        // Flushing after each object pushes the record through to the file stream
                        // as soon as it is written.
                        ficheroBackup.flush();
                        //actualizo barra de progreso
                        String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                        // Integer division: with totalSteps 11, the first record reports 1 * 100 /
                        // 11 = 9 percent and the fifth reports 5 * 100 / 11 = 45.
                        publishProgress(getString(R.string.txtBackExport), porcentaje);
                        doneSteps++;
                    }
                    while (cursorBackup.moveToNext());
                }
                cursorBackup.close();

                //Backup de recetas
                cursorBackup = db.rawQuery("SELECT * FROM Recetas WHERE isDel='false' ORDER BY codcat", null);
                if (cursorBackup.moveToFirst()) {
                    do {
                        RegistroSerializable regReceta = new RegistroSerializable();
                        // Columns 0 to 9 of Recetas go into reg_string_02 to reg_string_11 in
                        // order. Import uses them as codcat, codrec, titulo, ingredientes and
                        // elaboracion, skips reg_string_07, then takes comentario, variaciones,
                        // estrellas and dificultad, stamping a fresh timestamp instead.
                        regReceta.setReg_string_01("[REC]");
                        regReceta.setReg_string_02(cursorBackup.getString(0));
                        regReceta.setReg_string_03(cursorBackup.getString(1));
                        regReceta.setReg_string_04(cursorBackup.getString(2));
                        regReceta.setReg_string_05(cursorBackup.getString(3));
                        regReceta.setReg_string_06(cursorBackup.getString(4));
                        regReceta.setReg_string_07(cursorBackup.getString(5));
                        regReceta.setReg_string_08(cursorBackup.getString(6));
                        regReceta.setReg_string_09(cursorBackup.getString(7));
                        regReceta.setReg_string_10(cursorBackup.getString(8));
                        regReceta.setReg_string_11(cursorBackup.getString(9));
                        ficheroBackup.writeObject(regReceta);
                        ficheroBackup.flush();
                        //actualizo barra de progreso
                        String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                        publishProgress(getString(R.string.txtBackExport), porcentaje);
                        doneSteps++;
                    }
                    while (cursorBackup.moveToNext());
                }
                cursorBackup.close();

                //Backup de OtrasFotos
                cursorBackup = db.rawQuery("SELECT * FROM OtrasFotos WHERE isDel='false' ORDER BY posicion", null);
                if (cursorBackup.moveToFirst()) {
                    do {
                        RegistroSerializable regFoto = new RegistroSerializable();
                        // Import reads reg_string_02 as codrec, reg_string_03 as codfot and
                        // reg_string_04 as titulo. reg_string_05 and reg_int_01 (columns 4 and 3)
                        // are stored but not read back, and import recalculates posicion for new
                        // rows.
                        regFoto.setReg_string_01("[OTR]");
                        regFoto.setReg_string_02(cursorBackup.getString(0));
                        regFoto.setReg_string_03(cursorBackup.getString(1));
                        regFoto.setReg_string_04(cursorBackup.getString(2));
                        regFoto.setReg_string_05(cursorBackup.getString(4));
                        regFoto.setReg_int_01(cursorBackup.getInt(3));
                        ficheroBackup.writeObject(regFoto);
                        ficheroBackup.flush();
                        //actualizo barra de progreso
                        String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                        publishProgress(getString(R.string.txtBackExport), porcentaje);
                        doneSteps++;
                    }
                    while (cursorBackup.moveToNext());
                }
                cursorBackup.close();
                // Closing the stream completes the file; the export counts as done with status 0
                // only after this line.
                ficheroBackup.close();
            } catch (IOException e) {
                // Any write failure, for example a destination that cannot be opened, sets status
                // 1, so doInBackground skips the pictures.
                Respuesta = 1;
                cursorBackup.close();
                try {
                    if (ficheroBackup != null) ficheroBackup.close();
                } catch (IOException ignored) {
                }
            }

            // Balances the openDatabase above on both the success path and the error path.
            DatabaseManager.getInstance().closeDatabase();
            return Respuesta;
        }

        /**
         * Copies the picture named after every recipe code and every photo code into backup/img
         * when that file exists in the Pictures folder. These queries have no isDel filter, so
         * rows with any isDel value are visited and their existing pictures copied. Always returns
         * 0, because copy errors are only printed.
         */
        private int copyImagesToBackup() {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursorImg = db.rawQuery("SELECT codrec, isDel FROM Recetas ORDER BY codcat", null);
            if (cursorImg.moveToFirst()) {
                do {
                    String nombreImagen = cursorImg.getString(0);
                    File copiaImg = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + nombreImagen);
                    if (copiaImg.exists()) {
                        copyImageToBackup(nombreImagen);
                    }
                    // Each visited row advances progress once, whether or not a picture was
                    // copied.
                    String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                    publishProgress(getString(R.string.txtSincImagen), porcentaje);
                    doneSteps++;
                } while (cursorImg.moveToNext());
            }
            cursorImg.close();

            cursorImg = db.rawQuery("SELECT codfot, isDel FROM OtrasFotos ORDER BY posicion", null);
            if (cursorImg.moveToFirst()) {
                do {
                    String nombreImagen = cursorImg.getString(0);
                    File copiaImg = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + nombreImagen);
                    if (copiaImg.exists()) {
                        copyImageToBackup(nombreImagen);
                    }
                    String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                    publishProgress(getString(R.string.txtSincImagen), porcentaje);
                    doneSteps++;
                } while (cursorImg.moveToNext());
            }
            cursorImg.close();
            DatabaseManager.getInstance().closeDatabase();
            return 0;
        }

        /**
         * Runs on the UI thread with the status from doInBackground. It closes the progress
         * dialog, shows a themed result dialog whose message follows the status, and records
         * today's date.
         */
        @Override
        protected void onPostExecute(Integer resultado) {
            dialogoProgreso.dismiss();
            TextView tvMensajeFinal;
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_finalizado, null);

            LinearLayout layDialogo = view.findViewById(R.id.FinalizadoDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);

            // Same theme switch as onPreExecute; a theme outside 1 to 6 keeps the layout's
            // colours.
            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titBackup));

            tvMensajeFinal = view.findViewById(R.id.TxtMensaje);
            tvMensajeFinal.setTextSize(textSize);

            // Any status without a case leaves the message text as the layout defines it.
            switch (resultado) {
                case 0:
                    tvMensajeFinal.setText(getString(R.string.txtBackFinalOk));
                    break;
                case 1:
                    tvMensajeFinal.setText(getString(R.string.txtBackFinalErr));
                    break;
                case 2:
                    tvMensajeFinal.setText(getString(R.string.txtDropboxErr));
                    break;
            }

            FloatingActionButton btnOk = view.findViewById(R.id.FabOk);
            builder.setView(view);

            AlertDialog dialogo = builder.create();
            dialogo.show();

            // The OK button is wired after show; dismissDialog cancels the dialog, which closes
            // it.
            btnOk.setOnClickListener(view1 -> dismissDialog(dialogo, view1));

            // Saves today's date as yyyyMMdd under fecAviBackup in the default preferences,
            // whatever the status. Locale.US keeps it as eight ASCII digits.
            Date today = new Date();
            SimpleDateFormat formatHoy = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String hoy = formatHoy.format(today);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("fecAviBackup", hoy);
            editor.apply();

        }

        @Override
        protected void onProgressUpdate(String... valores) {
            // valores[0] is the step label and valores[1] the percentage string passed to
            // publishProgress, shown as label: 45%. The same string is parsed to set the bar.
            String mensaje = valores[0] + ": " + valores[1] + "%";
            tvMensaje.setText(mensaje);
            pbProgreso.setProgress(Integer.parseInt(valores[1]));
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog fields exist before the first
         * publishProgress reaches onProgressUpdate.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
            // Obtener Views
            LinearLayout layDialogo = view.findViewById(R.id.ProgresDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);
            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titBackup));

            tvMensaje = view.findViewById(R.id.Mensaje);
            tvMensaje.setTextSize(textSize);

            pbProgreso = view.findViewById(R.id.ProBar);
            builder.setView(view);
            dialogoProgreso = builder.create();
            // Not cancellable, so back or an outside tap cannot close it while work runs;
            // onPostExecute dismisses it.
            dialogoProgreso.setCancelable(false);
            dialogoProgreso.show();

        }

        /**
         * Closes the result dialog when OK is pressed.
         */
        private void dismissDialog(AlertDialog dialogo, View view1) {
            dialogo.cancel();
        }
    }

    /**
     * Local restore task. It reads backup/database.bak from the external documents folder, updates
     * or inserts each record, and copies its picture back from backup/img. Status 0 means the file
     * was read to its end; 1 means it was missing or unreadable.
     */
    @SuppressLint("StaticFieldLeak")
    private class SdRestoreTask extends AsyncTask<Void, String, Integer> {

        /**
         * Both counters start at 1; the counting pass in importRecords adds one per record before
         * any progress is computed.
         */
        private int doneSteps = 1;
        private int totalSteps = 1;
        private AlertDialog dialogoProgreso;
        private ProgressBar pbProgreso;
        private TextView tvMensaje;

        /**
         * Runs on the background thread; the whole restore is done by importRecords.
         */
        @Override
        protected Integer doInBackground(Void... Params) {
            Integer Respuesta;

            Respuesta = importRecords();

            return Respuesta;
        }

        /**
         * Makes two passes over the backup: one counts records so the percentage is known, the
         * other applies them. Every restored row gets the same timeStamp, taken once at the start,
         * and isDel forced to 'false', so rows deleted locally reappear. Records are matched by
         * code: an existing code is updated and a missing one inserted.
         */
        private int importRecords() {
            int Respuesta = 0;
            Date ahora = new Date();
            // yyyyMMddHHmmss with Locale.US gives fourteen ASCII digits; a moment at 14:05:09 ends
            // in 140509.
            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = formato.format(ahora);

            File origenBackup = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/backup/database.bak");

            publishProgress(getString(R.string.txtBackImport), "1");

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            //Cuento los registros para la barra de progreso
            RegistroSerializable regBackup;

            // Counting pass: totalSteps ends as 1 plus the number of records, so 11 records give
            // 12. readObject throws EOFException after the last object, and the catch swallows it.
            // Any other error here only leaves totalSteps smaller; the second pass is where
            // failures are reported.
            try (ObjectInputStream ficheroBackup = openBackupStream(origenBackup)) {
                regBackup = (RegistroSerializable) ficheroBackup.readObject();
                while (regBackup != null) {
                    totalSteps++;
                    regBackup = (RegistroSerializable) ficheroBackup.readObject();
                }
                ficheroBackup.close();
            } catch (IOException | ClassNotFoundException ignore) {
            }

            //Importo los registros
            try (ObjectInputStream ficheroBackup = openBackupStream(origenBackup)) {
                // Second pass applies the records. Try-with-resources closes the stream on every
                // exit, including the EOFException that ends the loop.
                regBackup = (RegistroSerializable) ficheroBackup.readObject();
                while (regBackup != null) {
                    String rotulo;
                    // Progress is published before the record is applied. With 11 records
                    // (totalSteps 12), the first shows 1 * 100 / 12 = 8 percent and the last shows
                    // 11 * 100 / 12 = 91.
                    String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                    publishProgress(getString(R.string.txtBackImport), porcentaje);
                    doneSteps++;

                    // The three tag checks are separate ifs. A record matches at most one tag, and
                    // a record with an unknown tag is skipped after counting toward progress.
                    if (regBackup.getReg_string_01().equals("[CAT]")) {
                        String codCategoria = regBackup.getReg_string_02();
                        rotulo = regBackup.getReg_string_03();
                        int icono = regBackup.getReg_int_02();
                        // Any row with this codcat, deleted or not, takes the update path.
                        Cursor misDatos = db.rawQuery("SELECT * FROM Categorias WHERE codcat = ?",
                                new String[]{String.valueOf(codCategoria)});
                        if (misDatos.moveToFirst()) {
                            // The update keeps the row's existing posicion and replaces only
                            // categoria, icono and timestamp.
                            db.execSQL("UPDATE Categorias SET categoria = ?, timestamp = ?, icono = ?, isDel='false' WHERE codcat = ?",
                                    new Object[]{rotulo, timeStamp, String.valueOf(icono), codCategoria});
                        } else {
                            misDatos.close();
                            // A new category goes to the end. With 4 non-deleted categories it
                            // gets posicion 5; the count includes only rows where isDel is
                            // 'false'.
                            misDatos = db.rawQuery("SELECT codcat FROM Categorias WHERE isDel='false'", null);
                            int totReg = misDatos.getCount();
                            db.execSQL("INSERT INTO Categorias (codcat, posicion, categoria, timestamp, icono, isDel) " +
                                    "VALUES (?, ?, ?, ?, ?, 'false')",
                                    new Object[]{codCategoria, String.valueOf(totReg + 1), rotulo, timeStamp, String.valueOf(icono)});
                        }
                        misDatos.close();
                    }

                    // Recipe records carry codcat in reg_string_02 and codrec in reg_string_03. An
                    // existing codrec keeps its current codcat, because the update does not set
                    // it; only a new row takes codcat from the backup.
                    if (regBackup.getReg_string_01().equals("[REC]")) {
                        String codCategoria = regBackup.getReg_string_02();
                        String codReceta = regBackup.getReg_string_03();
                        String titulo = regBackup.getReg_string_04();
                        String ingred = regBackup.getReg_string_05();
                        String elabor = regBackup.getReg_string_06();
                        String comen = regBackup.getReg_string_08();
                        String varia = regBackup.getReg_string_09();
                        String estrellas = regBackup.getReg_string_10();
                        String dificultad = regBackup.getReg_string_11();

                        Cursor misDatos = db.rawQuery("SELECT * FROM Recetas WHERE codrec = ?",
                                new String[]{String.valueOf(codReceta)});
                        if (misDatos.moveToFirst()) {
                            db.execSQL("UPDATE Recetas SET titulo = ?, ingredientes = ?, elaboracion = ?, timestamp = ?, comentario = ?, " +
                                    "variaciones = ?, estrellas = ?, dificultad = ?, isDel='false' WHERE codrec = ?",
                                    new Object[]{titulo, ingred, elabor, timeStamp, comen, varia, estrellas, dificultad, codReceta});
                        } else {
                            db.execSQL("INSERT INTO Recetas (codcat, codrec, titulo, ingredientes, elaboracion, timestamp, comentario, variaciones," +
                                    " estrellas, dificultad, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'false')",
                                    new Object[]{codCategoria, codReceta, titulo, ingred, elabor, timeStamp, comen, varia, estrellas, dificultad});
                        }
                        misDatos.close();
                        // The recipe's picture is named by its codrec, so a copy is attempted for
                        // every recipe record. A picture absent from backup/img is only printed as
                        // an error.
                        copyImageFromBackup(codReceta);
                    }

                    // Photo records are matched by codfot. The update also rewrites codrec,
                    // attaching the photo to the recipe named in the backup.
                    if (regBackup.getReg_string_01().equals("[OTR]")) {
                        String codReceta = regBackup.getReg_string_02();
                        String codFoto = regBackup.getReg_string_03();
                        String rotuloFoto = regBackup.getReg_string_04();

                        Cursor misDatos = db.rawQuery("SELECT * FROM OtrasFotos WHERE codfot = ?",
                                new String[]{String.valueOf(codFoto)});
                        if (misDatos.moveToFirst()) {
                            db.execSQL("UPDATE OtrasFotos SET codrec = ?, codfot = ?, " +
                                    "titulo = ?, timestamp = ?, isDel='false' WHERE codfot = ?",
                                    new Object[]{codReceta, codFoto, rotuloFoto, timeStamp, codFoto});
                        } else {
                            misDatos.close();
                            // posicion counts only non-deleted photos of the same recipe: a recipe
                            // that already has 2 photos gives the new one posicion 3.
                            misDatos = db.rawQuery("SELECT codrec FROM OtrasFotos WHERE isDel='false' AND codrec = ?",
                                    new String[]{String.valueOf(codReceta)});
                            int totReg = misDatos.getCount();
                            db.execSQL("INSERT INTO OtrasFotos (codrec, codfot, titulo, posicion, timestamp, isDel) " +
                                    "VALUES (?, ?, ?, ?, ?, 'false')",
                                    new Object[]{codReceta, codFoto, rotuloFoto, String.valueOf(totReg + 1), timeStamp});
                        }
                        // Copies the photo's picture, named by its codfot, from backup/img.
                        copyImageFromBackup(codFoto);
                        misDatos.close();
                    }
                    regBackup = (RegistroSerializable) ficheroBackup.readObject();
                }
                ficheroBackup.close();
                publishProgress(getString(R.string.txtBackImport), "100");
            } catch (EOFException fin) {
                // readObject señala el final del fichero con EOFException
            } catch (FileNotFoundException e) {
                // A missing backup file ends up here with status 1; the counting pass already
                // failed silently on the same file.
                Respuesta = 1;
            } catch (IOException | ClassNotFoundException e) {
                // Corrupt data, or a class rejected by openBackupStream, also yields status 1 and
                // the restore failure message.
                Respuesta = 1;
            }
            // Reached on every path, because each catch above falls through to here.
            DatabaseManager.getInstance().closeDatabase();
            return Respuesta;
        }

        /**
         * Same result dialog as the backup task, but with the restore title and messages and
         * without saving a date.
         */
        @Override
        protected void onPostExecute(Integer resultado) {
            dialogoProgreso.dismiss();
            TextView tvMensajeFinal;
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_finalizado, null);

            LinearLayout layDialogo = view.findViewById(R.id.FinalizadoDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);

            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titRestore));

            tvMensajeFinal = view.findViewById(R.id.TxtMensaje);
            tvMensajeFinal.setTextSize(textSize);

            switch (resultado) {
                case 0:
                    tvMensajeFinal.setText(getString(R.string.txtRestFinalOk));
                    break;
                case 1:
                    tvMensajeFinal.setText(getString(R.string.txtRestFinalErr));
                    break;
                case 2:
                    tvMensajeFinal.setText(getString(R.string.txtDropboxErr));
                    break;
            }

            FloatingActionButton btnOk = view.findViewById(R.id.FabOk);
            builder.setView(view);

            AlertDialog dialogo = builder.create();
            dialogo.show();

            btnOk.setOnClickListener(view1 -> dismissDialog(dialogo, view1));

        }

        /**
         * Shows label and percentage in the dialog and moves the bar to the parsed percentage.
         */
        @Override
        protected void onProgressUpdate(String... valores) {
            String mensaje = valores[0] + ": " + valores[1] + "%";
            tvMensaje.setText(mensaje);
            pbProgreso.setProgress(Integer.parseInt(valores[1]));
        }

        /**
         * Builds and shows the themed, non-cancellable progress dialog before doInBackground
         * starts, filling the fields onProgressUpdate uses.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
            // Obtener Views
            LinearLayout layDialogo = view.findViewById(R.id.ProgresDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);
            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titRestore));

            tvMensaje = view.findViewById(R.id.Mensaje);
            tvMensaje.setTextSize(textSize);

            pbProgreso = view.findViewById(R.id.ProBar);
            builder.setView(view);
            dialogoProgreso = builder.create();
            dialogoProgreso.setCancelable(false);
            dialogoProgreso.show();

        }

        /**
         * Closes the result dialog when OK is pressed.
         */
        private void dismissDialog(AlertDialog dialogo, View view1) {
            dialogo.cancel();
        }
    }

    /**
     * Dropbox backup task. It exports to cache/database.bak, deletes the old remote backup,
     * uploads the new file, then uploads each live picture. Status 1 comes from the export and 2
     * from any upload failure.
     */
    @SuppressLint("StaticFieldLeak")
    private class DropboxBackupTask extends AsyncTask<Void, String, Integer> {

        /**
         * Same progress counters as the local backup; exportDatabase sizes totalSteps before any
         * progress is shown.
         */
        private int doneSteps = 1;
        private int totalSteps = 1;
        private AlertDialog dialogoProgreso;
        private ProgressBar pbProgreso;
        private TextView tvMensaje;

        /**
         * Each stage runs only when the previous one returned 0. A failed export skips the delete
         * and every upload; a failed database upload skips the pictures.
         */
        @Override
        protected Integer doInBackground(Void... Params) {
            Integer Respuesta;

            Respuesta = exportDatabase();
            if (Respuesta == 0) {
                // The remote backup is removed before the new file is sent, so from this call
                // until a successful upload Dropbox holds no backup.
                deleteDropboxBackup();
                // si todo va bien subo el archivo por el cual se realizará el backup
                String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                // With 2 categories, 3 recipes and 1 photo, doneSteps is 7 after the export, so
                // this reports 7 * 100 / 11 = 63 percent.
                publishProgress(getString(R.string.txtEnviaDrop), porcentaje);
                Respuesta = uploadDatabase();
            }
            if (Respuesta == 0)
                Respuesta = uploadImages();

            return Respuesta;
        }

        /**
         * Same serialisation as SdBackupTask.exportDatabase, but the file goes to the cache
         * directory, where uploadDatabase picks it up.
         */
        private int exportDatabase() {

            int Respuesta = 0;
            publishProgress(getString(R.string.txtBackExport), "0");

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            //Cuento los registros para la barra de progreso
            Cursor cursorBackup = db.rawQuery("SELECT codcat FROM Categorias WHERE isDel='false'", null);
            // Counting mirrors the local task: recipes and photos count twice, because
            // uploadImages advances progress once per row.
            totalSteps += cursorBackup.getCount();
            cursorBackup.close();

            cursorBackup = db.rawQuery("SELECT codrec FROM Recetas WHERE isDel='false'", null);
            totalSteps += cursorBackup.getCount() * 2;
            cursorBackup.close();

            cursorBackup = db.rawQuery("SELECT codfot FROM OtrasFotos WHERE isDel='false'", null);
            totalSteps += cursorBackup.getCount() * 2;
            cursorBackup.close();

            //Creo el archivo Database.bak para alojar mis tablas SQL
            File destino = new File(requireActivity().getCacheDir() + "/database.bak");
            // Cache location shared with uploadDatabase, and on restore with downloadDatabase and
            // DropboxRestoreTask. A later restore overwrites this same file.
            ObjectOutputStream ficheroBackup = null;

            try {
                ficheroBackup = new ObjectOutputStream(new FileOutputStream(destino));

                //Backup de categorias
                cursorBackup = db.rawQuery("SELECT * FROM Categorias WHERE isDel='false' ORDER BY posicion", null);
                if (cursorBackup.moveToFirst()) {
                    do {
                        RegistroSerializable regCategoria = new RegistroSerializable();
                        // Record layout must match what DropboxRestoreTask.importRecords reads for
                        // each tag.
                        regCategoria.setReg_string_01("[CAT]");
                        regCategoria.setReg_string_02(cursorBackup.getString(0));
                        regCategoria.setReg_string_03(cursorBackup.getString(2));
                        regCategoria.setReg_string_04(cursorBackup.getString(3));
                        regCategoria.setReg_int_01(cursorBackup.getInt(1));
                        regCategoria.setReg_int_02(cursorBackup.getInt(4));
                        ficheroBackup.writeObject(regCategoria);
                        ficheroBackup.flush();
                        //actualizo barra de progreso
                        String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                        publishProgress(getString(R.string.txtBackExport), porcentaje);
                        doneSteps++;
                    }
                    while (cursorBackup.moveToNext());
                }
                cursorBackup.close();

                //Backup de recetas
                cursorBackup = db.rawQuery("SELECT * FROM Recetas WHERE isDel='false' ORDER BY codcat", null);
                if (cursorBackup.moveToFirst()) {
                    do {
                        RegistroSerializable regReceta = new RegistroSerializable();
                        regReceta.setReg_string_01("[REC]");
                        regReceta.setReg_string_02(cursorBackup.getString(0));
                        regReceta.setReg_string_03(cursorBackup.getString(1));
                        regReceta.setReg_string_04(cursorBackup.getString(2));
                        regReceta.setReg_string_05(cursorBackup.getString(3));
                        regReceta.setReg_string_06(cursorBackup.getString(4));
                        regReceta.setReg_string_07(cursorBackup.getString(5));
                        regReceta.setReg_string_08(cursorBackup.getString(6));
                        regReceta.setReg_string_09(cursorBackup.getString(7));
                        regReceta.setReg_string_10(cursorBackup.getString(8));
                        regReceta.setReg_string_11(cursorBackup.getString(9));
                        ficheroBackup.writeObject(regReceta);
                        ficheroBackup.flush();
                        //actualizo barra de progreso
                        String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                        publishProgress(getString(R.string.txtBackExport), porcentaje);
                        doneSteps++;
                    }
                    while (cursorBackup.moveToNext());
                }
                cursorBackup.close();

                //Backup de OtrasFotos
                cursorBackup = db.rawQuery("SELECT * FROM OtrasFotos WHERE isDel='false' ORDER BY posicion", null);
                if (cursorBackup.moveToFirst()) {
                    do {
                        RegistroSerializable regFoto = new RegistroSerializable();
                        regFoto.setReg_string_01("[OTR]");
                        regFoto.setReg_string_02(cursorBackup.getString(0));
                        regFoto.setReg_string_03(cursorBackup.getString(1));
                        regFoto.setReg_string_04(cursorBackup.getString(2));
                        regFoto.setReg_string_05(cursorBackup.getString(4));
                        regFoto.setReg_int_01(cursorBackup.getInt(3));
                        ficheroBackup.writeObject(regFoto);
                        ficheroBackup.flush();
                        //actualizo barra de progreso
                        String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                        publishProgress(getString(R.string.txtBackExport), porcentaje);
                        doneSteps++;
                    }
                    while (cursorBackup.moveToNext());
                }
                cursorBackup.close();
                ficheroBackup.close();
            } catch (IOException e) {
                // Status 1 here shows the local backup-failed message, not the Dropbox error text.
                Respuesta = 1;
                cursorBackup.close();
                try {
                    if (ficheroBackup != null) ficheroBackup.close();
                } catch (IOException ignored) {
                }
            }
            DatabaseManager.getInstance().closeDatabase();
            return Respuesta;
        }

        /**
         * Uploads the picture of every recipe and photo row whose isDel does not parse to true and
         * whose file exists. The result is the largest status seen: results 0, 2, 0 give 2. Later
         * pictures are still tried after a failure.
         */
        private int uploadImages() {
            int Respuesta = 0;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursorImg = db.rawQuery("SELECT codrec, isDel FROM Recetas ORDER BY codcat", null);
            if (cursorImg.moveToFirst()) {
                do {
                    String nombreImagen = cursorImg.getString(0);
                    // Boolean.parseBoolean returns true only for the text true, ignoring case. Any
                    // other stored value, including null, counts as not deleted.
                    boolean registroBorrado = Boolean.parseBoolean(cursorImg.getString(1));
                    File inputImg = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + nombreImagen);
                    if (!registroBorrado) {
                        if (inputImg.exists()) {
                            Respuesta = Math.max(Respuesta, uploadImage(nombreImagen));
                        }
                    }
                    // Progress advances for every row, including deleted rows and rows without a
                    // file.
                    String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                    publishProgress(getString(R.string.txtSincImagen), porcentaje);
                    doneSteps++;
                } while (cursorImg.moveToNext());
            }
            cursorImg.close();

            cursorImg = db.rawQuery("SELECT codfot, isDel FROM OtrasFotos ORDER BY posicion", null);
            if (cursorImg.moveToFirst()) {
                do {
                    String nombreImagen = cursorImg.getString(0);
                    boolean registroBorrado = Boolean.parseBoolean(cursorImg.getString(1));
                    File inputImg = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + nombreImagen);
                    if (!registroBorrado) {
                        if (inputImg.exists()) {
                            Respuesta = Math.max(Respuesta, uploadImage(nombreImagen));
                        }
                    }
                    String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                    publishProgress(getString(R.string.txtSincImagen), porcentaje);
                    doneSteps++;
                } while (cursorImg.moveToNext());
            }
            cursorImg.close();
            DatabaseManager.getInstance().closeDatabase();
            return Respuesta;
        }

        /**
         * Maps 0 to the success text, 1 to the local failure text and 2 to the Dropbox error text.
         * It then records the date whatever the status.
         */
        @Override
        protected void onPostExecute(Integer resultado) {
            dialogoProgreso.dismiss();
            TextView tvMensajeFinal;
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_finalizado, null);

            LinearLayout layDialogo = view.findViewById(R.id.FinalizadoDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);

            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titBackup));

            tvMensajeFinal = view.findViewById(R.id.TxtMensaje);
            tvMensajeFinal.setTextSize(textSize);

            switch (resultado) {
                case 0:
                    tvMensajeFinal.setText(getString(R.string.txtBackFinalOk));
                    break;
                case 1:
                    tvMensajeFinal.setText(getString(R.string.txtBackFinalErr));
                    break;
                case 2:
                    tvMensajeFinal.setText(getString(R.string.txtDropboxErr));
                    break;
            }

            FloatingActionButton btnOk = view.findViewById(R.id.FabOk);
            builder.setView(view);

            AlertDialog dialogo = builder.create();
            dialogo.show();

            btnOk.setOnClickListener(view1 -> dismissDialog(dialogo, view1));

            // Same fecAviBackup write as the local backup, as an eight-digit yyyyMMdd string.
            Date today = new Date();
            SimpleDateFormat formatHoy = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String hoy = formatHoy.format(today);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("fecAviBackup", hoy);
            editor.apply();

        }

        /**
         * Shows label and percentage and moves the bar; values come from publishProgress calls in
         * export, upload and picture steps.
         */
        @Override
        protected void onProgressUpdate(String... valores) {
            String mensaje = valores[0] + ": " + valores[1] + "%";
            tvMensaje.setText(mensaje);
            pbProgreso.setProgress(Integer.parseInt(valores[1]));
        }

        /**
         * Creates the progress dialog on the UI thread before any background work, so
         * onProgressUpdate always finds tvMensaje and pbProgreso set.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
            // Obtener Views
            LinearLayout layDialogo = view.findViewById(R.id.ProgresDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);
            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titBackup));

            tvMensaje = view.findViewById(R.id.Mensaje);
            tvMensaje.setTextSize(textSize);

            pbProgreso = view.findViewById(R.id.ProBar);
            builder.setView(view);
            dialogoProgreso = builder.create();
            // Non-cancellable, so the dialog stays until onPostExecute dismisses it after the last
            // upload.
            dialogoProgreso.setCancelable(false);
            dialogoProgreso.show();

        }

        /**
         * Closes the result dialog when OK is pressed.
         */
        private void dismissDialog(AlertDialog dialogo, View view1) {
            dialogo.cancel();
        }
    }

    /**
     * Dropbox restore task. It downloads database.bak into the cache directory and imports it with
     * the same rules as SdRestoreTask. It fetches each picture from Dropbox instead of from the
     * backup folder.
     */
    @SuppressLint("StaticFieldLeak")
    private class DropboxRestoreTask extends AsyncTask<Void, String, Integer> {

        private int doneSteps = 1;
        private int totalSteps = 1;
        private AlertDialog dialogoProgreso;
        private ProgressBar pbProgreso;
        private TextView tvMensaje;

        /**
         * Import runs only when downloadDatabase returns 0; statuses 1 and 2 go straight to the
         * result dialog.
         */
        @Override
        protected Integer doInBackground(Void... Params) {
            Integer Respuesta;

            // Shown before the download starts, so the dialog has a label while the network call
            // runs.
            publishProgress(getString(R.string.txtRecibeDrop), "1");
            Respuesta = downloadDatabase();
            if (Respuesta == 0) {
                // si la descarga va bien importo los registros
                Respuesta = importRecords();
            }
            return Respuesta;
        }

        /**
         * Same two passes and update-or-insert rules as SdRestoreTask.importRecords. A missing
         * cache file is a FileNotFoundException, which the IOException catch turns into status 1.
         */
        private int importRecords() {
            int Respuesta = 0;
            Date ahora = new Date();
            SimpleDateFormat formato = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = formato.format(ahora);

            // Reads the file that downloadDatabase just wrote into the cache directory.
            File origenBackup = new File(requireActivity().getCacheDir() + "/database.bak");

            publishProgress(getString(R.string.txtBackImport), "1");

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            //Cuento los registros para la barra de progreso
            RegistroSerializable regBackup;

            // Counting pass: totalSteps becomes 1 plus the record count, and the EOFException
            // after the last object is swallowed.
            try (ObjectInputStream ficheroBackup = openBackupStream(origenBackup)) {
                regBackup = (RegistroSerializable) ficheroBackup.readObject();
                while (regBackup != null) {
                    totalSteps++;
                    regBackup = (RegistroSerializable) ficheroBackup.readObject();
                }
                ficheroBackup.close();
            } catch (IOException | ClassNotFoundException ignore) {
            }

            //Importo los registros
            try (ObjectInputStream ficheroBackup = openBackupStream(origenBackup)) {
                regBackup = (RegistroSerializable) ficheroBackup.readObject();
                while (regBackup != null) {
                    String rotulo;
                    String porcentaje = Integer.toString(doneSteps * 100 / totalSteps);
                    publishProgress(getString(R.string.txtBackImport), porcentaje);
                    doneSteps++;

                    // Category handling matches the local restore: update by codcat keeping
                    // posicion, or insert at the end of the non-deleted categories.
                    if (regBackup.getReg_string_01().equals("[CAT]")) {
                        String codCategoria = regBackup.getReg_string_02();
                        rotulo = regBackup.getReg_string_03();
                        int icono = regBackup.getReg_int_02();
                        Cursor misDatos = db.rawQuery("SELECT * FROM Categorias WHERE codcat = ?",
                                new String[]{String.valueOf(codCategoria)});
                        if (misDatos.moveToFirst()) {
                            db.execSQL("UPDATE Categorias SET categoria = ?, timestamp = ?, icono = ?, isDel='false' WHERE codcat = ?",
                                    new Object[]{rotulo, timeStamp, String.valueOf(icono), codCategoria});
                        } else {
                            misDatos.close();
                            misDatos = db.rawQuery("SELECT codcat FROM Categorias WHERE isDel='false'", null);
                            int totReg = misDatos.getCount();
                            db.execSQL("INSERT INTO Categorias (codcat, posicion, categoria, timestamp, icono, isDel) " +
                                    "VALUES (?, ?, ?, ?, ?, 'false')",
                                    new Object[]{codCategoria, String.valueOf(totReg + 1), rotulo, timeStamp, String.valueOf(icono)});
                        }
                        misDatos.close();
                    }

                    if (regBackup.getReg_string_01().equals("[REC]")) {
                        String codCategoria = regBackup.getReg_string_02();
                        String codReceta = regBackup.getReg_string_03();
                        String titulo = regBackup.getReg_string_04();
                        String ingred = regBackup.getReg_string_05();
                        String elabor = regBackup.getReg_string_06();
                        String comen = regBackup.getReg_string_08();
                        String varia = regBackup.getReg_string_09();
                        String estrellas = regBackup.getReg_string_10();
                        String dificultad = regBackup.getReg_string_11();

                        Cursor misDatos = db.rawQuery("SELECT * FROM Recetas WHERE codrec = ?",
                                new String[]{String.valueOf(codReceta)});
                        if (misDatos.moveToFirst()) {
                            db.execSQL("UPDATE Recetas SET titulo = ?, ingredientes = ?, elaboracion = ?, timestamp = ?, comentario = ?, " +
                                    "variaciones = ?, estrellas = ?, dificultad = ?, isDel='false' WHERE codrec = ?",
                                    new Object[]{titulo, ingred, elabor, timeStamp, comen, varia, estrellas, dificultad, codReceta});
                        } else {
                            db.execSQL("INSERT INTO Recetas (codcat, codrec, titulo, ingredientes, elaboracion, timestamp, comentario, variaciones," +
                                    " estrellas, dificultad, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'false')",
                                    new Object[]{codCategoria, codReceta, titulo, ingred, elabor, timeStamp, comen, varia, estrellas, dificultad});
                        }
                        misDatos.close();
                        // Picture download failures are silent, so the restore can end with status
                        // 0 even when pictures are missing.
                        downloadImage(codReceta);
                    }

                    if (regBackup.getReg_string_01().equals("[OTR]")) {
                        String codReceta = regBackup.getReg_string_02();
                        String codFoto = regBackup.getReg_string_03();
                        String rotuloFoto = regBackup.getReg_string_04();

                        Cursor misDatos = db.rawQuery("SELECT * FROM OtrasFotos WHERE codfot = ?",
                                new String[]{String.valueOf(codFoto)});
                        // Updates by codfot and also rewrites codrec; new photos get posicion one
                        // past the count of non-deleted photos of the same recipe.
                        if (misDatos.moveToFirst()) {
                            db.execSQL("UPDATE OtrasFotos SET codrec = ?, codfot = ?, " +
                                    "titulo = ?, timestamp = ?, isDel='false' WHERE codfot = ?",
                                    new Object[]{codReceta, codFoto, rotuloFoto, timeStamp, codFoto});
                        } else {
                            misDatos.close();
                            misDatos = db.rawQuery("SELECT codrec FROM OtrasFotos WHERE isDel='false' AND codrec = ?",
                                    new String[]{String.valueOf(codReceta)});
                            int totReg = misDatos.getCount();
                            db.execSQL("INSERT INTO OtrasFotos (codrec, codfot, titulo, posicion, timestamp, isDel) " +
                                    "VALUES (?, ?, ?, ?, ?, 'false')",
                                    new Object[]{codReceta, codFoto, rotuloFoto, String.valueOf(totReg + 1), timeStamp});
                        }
                        // Downloads the photo's picture, named by codfot, after its row is
                        // written.
                        downloadImage(codFoto);
                        misDatos.close();
                    }
                    regBackup = (RegistroSerializable) ficheroBackup.readObject();
                }
                ficheroBackup.close();
                publishProgress(getString(R.string.txtBackImport), "100");
            } catch (EOFException fin) {
                // readObject señala el final del fichero con EOFException
            } catch (IOException | ClassNotFoundException e) {
                // Corrupt data or a rejected class gives status 1, shown as the restore failure
                // message.
                Respuesta = 1;
            }
            // Closes the database on every path, after both the normal end and the catches.
            DatabaseManager.getInstance().closeDatabase();
            return Respuesta;
        }

        /**
         * Unlike the backup tasks, no date is stored after a restore; only backups write
         * fecAviBackup.
         */
        @Override
        protected void onPostExecute(Integer resultado) {
            dialogoProgreso.dismiss();
            TextView tvMensajeFinal;
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_finalizado, null);

            LinearLayout layDialogo = view.findViewById(R.id.FinalizadoDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);

            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titRestore));

            tvMensajeFinal = view.findViewById(R.id.TxtMensaje);
            tvMensajeFinal.setTextSize(textSize);

            switch (resultado) {
                case 0:
                    tvMensajeFinal.setText(getString(R.string.txtRestFinalOk));
                    break;
                case 1:
                    tvMensajeFinal.setText(getString(R.string.txtRestFinalErr));
                    break;
                case 2:
                    tvMensajeFinal.setText(getString(R.string.txtDropboxErr));
                    break;
            }

            FloatingActionButton btnOk = view.findViewById(R.id.FabOk);
            builder.setView(view);

            AlertDialog dialogo = builder.create();
            dialogo.show();

            btnOk.setOnClickListener(view1 -> dismissDialog(dialogo, view1));

        }

        /**
         * Shows the download and import progress text and sets the bar from the percentage string.
         */
        @Override
        protected void onProgressUpdate(String... valores) {
            String mensaje = valores[0] + ": " + valores[1] + "%";
            tvMensaje.setText(mensaje);
            pbProgreso.setProgress(Integer.parseInt(valores[1]));
        }

        /**
         * Builds the themed restore progress dialog before doInBackground, making it unclosable by
         * the user until onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
            // Obtener Views
            LinearLayout layDialogo = view.findViewById(R.id.ProgresDialog);
            LinearLayout barCabe = view.findViewById(R.id.LayoutCabe);
            switch (theme) {
                case 1:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MaderBod));
                    break;
                case 2:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PapelBod));
                    break;
                case 3:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.PergaBod));
                    break;
                case 4:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.LibreBod));
                    break;
                case 6:
                    barCabe.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBar));
                    layDialogo.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.MarmoBod));
                    break;
            }

            TextView titBackup = view.findViewById(R.id.TitDialog);
            titBackup.setTextSize(textSize + 1);
            titBackup.setText(getString(R.string.titRestore));

            tvMensaje = view.findViewById(R.id.Mensaje);
            tvMensaje.setTextSize(textSize);

            pbProgreso = view.findViewById(R.id.ProBar);
            builder.setView(view);
            dialogoProgreso = builder.create();
            dialogoProgreso.setCancelable(false);
            dialogoProgreso.show();

        }

        /**
         * Closes the result dialog when OK is pressed.
         */
        private void dismissDialog(AlertDialog dialogo, View view1) {
            dialogo.cancel();
        }
    }

    /**
     * Runs whenever the fragment returns to the foreground, including after the authorisation
     * screen that initDropboxClient starts. It prefers a stored token. Otherwise it takes the
     * token the authentication flow produced, saves it, and sets linked from it, so the next
     * Dropbox tap builds a client.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lee la clave guardada para conexión
        accessToken = readAccessToken();
        // A null token means no stored credentials; the block below then tries the authentication
        // result.
        linked = (accessToken != null);

        // Runs on every resume without a stored token, including before any authentication was
        // started.
        if (!linked) {
            // no hay clave guardada obtengo una nueva
            accessToken = com.dropbox.core.android.Auth.getOAuth2Token();
            // guardo la clave recibida en shared preferences para futuros usos
            saveAccessToken(accessToken);
            linked = (accessToken != null);
        }
    }

    /**
     * Order matters here. The database helper comes first, then views, then preferences, which
     * size those views and set theme and textSize. Listeners come last, so no task can start
     * before that state is ready.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDatabaseHelper();
        bindViews();
        applyPreferences();
        setUpListeners();
    }

    /**
     * Local restore starts at once; no link check is needed.
     */
    private void onRestoreSdClick(View view) {
        restoreFromSd();
    }

    /**
     * Dropbox backup; when not yet linked, the first tap only starts authentication.
     */
    private void onBackupClick(View view) {
        backupToDropbox();
    }

    /**
     * Dropbox restore; when not yet linked, the first tap only starts authentication.
     */
    private void onRestoreClick(View view) {
        restoreFromDropbox();
    }

    /**
     * Local backup starts at once; no link check is needed.
     */
    private void onBackupSdClick(View view) {
        backupToSd();
    }

}
