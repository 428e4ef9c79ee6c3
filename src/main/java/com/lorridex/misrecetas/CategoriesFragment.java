/*
 * Shows the recipe categories a remote server offers for one language, each with its recipe count,
 * and passes a tapped category to the hosting activity. onViewCreated reads the arguments and
 * preferences, then either starts a download (mode "INI") or lists what the local table tCatNube
 * already holds. CategoryLoadTask empties tCatNube, fetches the per-category totals off the UI
 * thread, then on the UI thread saves one row for each category that has recipes and rebuilds the
 * list. Picking a language in the header's dialog sets idiomaCod and downloads again. totalRecetas
 * carries the totals from the background step to saveCategories, and listState carries the list's
 * scroll position between a tap and the next showCategories.
 */
package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorridex.misrecetas.trial.R;

import java.util.ArrayList;
import java.util.List;

import database.ActivityTask;
import database.DatabaseManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hosting activity must implement CategorySelectionListener, or onCreate throws. Between
 * onDetach and the next onCreate, taps reach only the no-op DEFAULT_LISTENER.
 */
public class CategoriesFragment extends Fragment {

    /**
     * Receives the language code, the category's display title, its two-character code (such as
     * "03" or "99") and the saved ListView state, so the receiver can later bring back the same
     * scroll position.
     */
    interface CategorySelectionListener {
        void onCloudCategorySelected(String idioma, String tCat, String tCodCat, Parcelable listState);
    }

    /**
     * A no-op receiver, so listener is never null: onDetach falls back to it and the fragment no
     * longer refers to the old activity.
     */
    private static final CategorySelectionListener DEFAULT_LISTENER = CategoriesFragment::ignoreSelection;

    private static void ignoreSelection(String idioma, String tCat, String tCodCat,
                                        Parcelable listState) {
    }

    /**
     * Recipe totals per category: slots 0 to 20 hold codes "00" to "20", and slot 21 holds code
     * "99". fetchCategories fills them on the background thread, and saveCategories reads them on
     * the UI thread after onPostExecute, which AsyncTask runs only once doInBackground has
     * returned.
     */
    private final int [] totalRecetas = new int[22];

    private ListView lstCatNube;

    private LinearLayout btnIdioma;
    private TextView txIdioma;
    private ImageView imIdioma;

    /**
     * Two-letter language code sent to the server as tIdioma; it starts from the IDI argument and
     * changes when a language is picked in the dialog.
     */
    private String idiomaCod;
    private String idiomaTitulo;
    private String usuarioCod;
    /**
     * Theme number from the "temaApp" preference; values 1 to 6 pick a header and body colour pair
     * in both dialogs, and any other value leaves the layout's own colours.
     */
    private int temaIndex;
    /**
     * Base text size from the "tamanoTexto" preference; headers and dialog titles add 1 or 2 to
     * it.
     */
    private int tamTxt;
    /**
     * Load mode from the MOD argument: "INI" downloads at start, and any other value shows the
     * rows already stored in tCatNube.
     */
    private String formaCarga;
    /**
     * Saved ListView state: it starts as the STS argument, is replaced on each tap, and is
     * reapplied each time showCategories sets a new adapter.
     */
    private Parcelable listState;

    /**
     * Swapped for the activity in onCreate and back to DEFAULT_LISTENER in onDetach.
     */
    private CategorySelectionListener listener = DEFAULT_LISTENER;

    /**
     * Expects the IDI and MOD arguments to be present: updateLanguageViews calls equals on both
     * values, so a missing one throws NullPointerException there. STS may be absent, which leaves
     * listState null and skips the restore.
     */
    private void readArguments() {
        listState = getArguments().getParcelable("STS");
        idiomaCod = getArguments().getString("IDI");
        formaCarga = getArguments().getString("MOD");
    }

    /**
     * The preferences are stored as strings, so the theme and size values go through
     * Integer.parseInt; a stored value that is not a number throws NumberFormatException and stops
     * onViewCreated.
     */
    private void loadPreferences() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // With no stored values the theme defaults to 1, the text size to 16 and the user code to
        // "0".
        temaIndex = Integer.parseInt(preferences.getString("temaApp", "1"));
        tamTxt = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        usuarioCod = preferences.getString("usuarioCod", "0");

        setHasOptionsMenu(true);
    }

    /**
     * Needs getView(), so it can only run once onCreateView has returned a view, as it does from
     * onViewCreated.
     */
    private void bindViews() {
        btnIdioma = (LinearLayout) getView().findViewById(R.id.LayoutIdioma);
        txIdioma = (TextView) getView().findViewById(R.id.TxtIdioma);
        imIdioma = (ImageView) getView().findViewById(R.id.ImgIdioma);

        lstCatNube = (ListView) getView().findViewById(R.id.LstCatNube);
    }

    /**
     * Only the header layout gets a listener here; the list's item listener is set each time
     * showCategories runs.
     */
    private void setupListeners() {
        btnIdioma.setOnClickListener(this::onLanguageLayoutClick);
    }

    private void onLanguageLayoutClick(View v) {
        showLanguageDialog();
    }

    /**
     * Sets the header's flag and label for the current language, then fills the list either by
     * downloading or from the table.
     */
    private void updateLanguageViews() {
        // With the default size of 16 the header text is 18.
        txIdioma.setTextSize(tamTxt + 2);

        // A code other than the five handled here leaves the layout's own flag and label, but the
        // list still loads below.
        if (idiomaCod.equals("EN")) {
            imIdioma.setImageResource(R.mipmap.bandera_en);
            txIdioma.setText(R.string.idioma_01);
        }
        if (idiomaCod.equals("DE")) {
            imIdioma.setImageResource(R.mipmap.bandera_de);
            txIdioma.setText(R.string.idioma_02);
        }
        if (idiomaCod.equals("ES")) {
            imIdioma.setImageResource(R.mipmap.bandera_es);
            txIdioma.setText(R.string.idioma_03);
        }
        if (idiomaCod.equals("FR")) {
            imIdioma.setImageResource(R.mipmap.bandera_fr);
            txIdioma.setText(R.string.idioma_04);
        }
        if (idiomaCod.equals("IT")) {
            imIdioma.setImageResource(R.mipmap.bandera_it);
            txIdioma.setText(R.string.idioma_05);
        }

        // "INI" fetches fresh totals (see CategoryLoadTask); any other mode reuses the rows an
        // earlier download left in tCatNube, so nothing goes over the network.
        if (formaCarga.equals("INI")) {
            downloadCategories();
        }
        else {
            showCategories();
        }
    }

    /**
     * Must run before anything that uses DatabaseManager.getInstance(), so onViewCreated calls it
     * first.
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance(new ActivityTask(getActivity()));
    }

    /**
     * Builds a new adapter from the table on every call, so after a download the list shows only
     * the rows just saved.
     */
    private void showCategories() {
        ArrayList<CloudCategoryItem> listaCat = loadCategoriesFromDb();
        final CloudCategoryAdapter adapterCatNube = new CloudCategoryAdapter(getActivity(), listaCat);

        lstCatNube.setAdapter(adapterCatNube);

        // Done after setAdapter so the restored scroll position applies to the new rows; a null
        // state keeps the list at the top.
        if (listState != null) {
            lstCatNube.onRestoreInstanceState(listState);
        }

        lstCatNube.setOnItemClickListener(this::onCategoryItemClick);
    }

    /**
     *
     * Guarda en la base de datos las categorías de la nube que tienen recetas.
     *
     */
    private void saveCategories () {

        // Each openDatabase in this file is paired with a closeDatabase once its work is done.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Only categories with at least one recipe get a row; a total of 0 adds nothing, so the
        // table and the list omit that category. For example, totalRecetas[3] = 12 inserts title
        // catDb_03, code '03', subtitle tituloRec followed by " 12", and icon '15'.
        if (totalRecetas[0] > 0) {
            String tCat = getString(R.string.catDb_00);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[0];


            // Code '00' takes icon "0". Each other code has its own fixed icon number in its
            // INSERT, which CloudCategoryAdapter later receives through getInt(3).
            String tDrawable = "0";
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '00', ?, '" + tDrawable + "')", new Object[]{tCat, tSubcat});
        }


        // Code '99' comes from slot 21 and is inserted right after '00', ahead of '01' to '20'.
        if (totalRecetas[21] > 0) {
            String tCat = getString(R.string.catDb_99);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[21];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '99', ?, '99')", new Object[]{tCat, tSubcat});
        }

        // Titles and subtitles are passed as bound arguments, while code and icon are fixed
        // literals in the SQL text.
        if (totalRecetas[1] > 0) {
            String tCat = getString(R.string.catDb_01);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[1];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '01', ?, '1')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[2] > 0) {
            String tCat = getString(R.string.catDb_02);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[2];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '02', ?, '8')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[3] > 0) {
            String tCat = getString(R.string.catDb_03);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[3];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '03', ?, '15')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[4] > 0) {
            String tCat = getString(R.string.catDb_04);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[4];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '04', ?, '14')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[5] > 0) {
            String tCat = getString(R.string.catDb_05);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[5];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '05', ?, '24')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[6] > 0) {
            String tCat = getString(R.string.catDb_06);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[6];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '06', ?, '25')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[7] > 0) {
            String tCat = getString(R.string.catDb_07);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[7];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '07', ?, '31')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[8] > 0) {
            String tCat = getString(R.string.catDb_08);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[8];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '08', ?, '3')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[9] > 0) {
            String tCat = getString(R.string.catDb_09);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[9];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '09', ?, '28')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[10] > 0) {
            String tCat = getString(R.string.catDb_10);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[10];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '10', ?, '4')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[11] > 0) {
            String tCat = getString(R.string.catDb_11);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[11];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '11', ?, '6')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[12] > 0) {
            String tCat = getString(R.string.catDb_12);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[12];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '12', ?, '22')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[13] > 0) {
            String tCat = getString(R.string.catDb_13);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[13];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '13', ?, '20')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[14] > 0) {
            String tCat = getString(R.string.catDb_14);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[14];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '14', ?, '7')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[15] > 0) {
            String tCat = getString(R.string.catDb_15);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[15];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '15', ?, '39')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[16] > 0) {
            String tCat = getString(R.string.catDb_16);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[16];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '16', ?, '40')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[17] > 0) {
            String tCat = getString(R.string.catDb_17);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[17];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '17', ?, '32')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[18] > 0) {
            String tCat = getString(R.string.catDb_18);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[18];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '18', ?, '34')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[19] > 0) {
            String tCat = getString(R.string.catDb_19);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[19];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '19', ?, '36')", new Object[]{tCat, tSubcat});
        }

        if (totalRecetas[20] > 0) {
            String tCat = getString(R.string.catDb_20);
            String tSubcat = getString(R.string.tituloRec) + " " + totalRecetas[20];
            db.execSQL("INSERT INTO tCatNube (titulo, codigo, subtitulo, icono) "
                    + "VALUES (?, '20', ?, '10')", new Object[]{tCat, tSubcat});
        }

        // Releases the connection opened at the start of this method, after the last insert.
        DatabaseManager.getInstance().closeDatabase();
    }


    /**
     * Builds and shows the language picker, themed and sized like the rest of the screen. Each of
     * the five options closes it and starts a new download in that language.
     */
    private void showLanguageDialog () {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        final View dialogIdioma = getActivity().getLayoutInflater().inflate(R.layout.dialog_compartir_envia_idioma, null);

        // Aplicamos el tema sobre los elementos de los layout
        final LinearLayout myDialog = (LinearLayout) dialogIdioma.findViewById(R.id.CompartiEnvIdiDialog);
        final LinearLayout layCabe = (LinearLayout) dialogIdioma.findViewById(R.id.LayoutCabe);

        // Same theme-to-colour table as in CategoryLoadTask.onPreExecute; both must change
        // together to stay consistent.
        switch (temaIndex) {
            case 1:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }

        // Aplicamos el tamaño del texto
        TextView txTitDialogo = (TextView) dialogIdioma.findViewById(R.id.TitDialog);
        // The title uses the base size plus one (17 with the default of 16), and each option uses
        // the base size.
        txTitDialogo.setTextSize(tamTxt + 1);

        // Aplicamos el tamaño del texto
        TextView txIdioma_01 = (TextView) dialogIdioma.findViewById(R.id.Idioma_01);
        txIdioma_01.setTextSize(tamTxt);

        TextView txIdioma_02 = (TextView) dialogIdioma.findViewById(R.id.Idioma_02);
        txIdioma_02.setTextSize(tamTxt);

        TextView txIdioma_03 = (TextView) dialogIdioma.findViewById(R.id.Idioma_03);
        txIdioma_03.setTextSize(tamTxt);

        TextView txIdioma_04 = (TextView) dialogIdioma.findViewById(R.id.Idioma_04);
        txIdioma_04.setTextSize(tamTxt);

        TextView txIdioma_05 = (TextView) dialogIdioma.findViewById(R.id.Idioma_05);
        txIdioma_05.setTextSize(tamTxt);

        // Botones de selección del idioma
        LinearLayout btnIdioma_01 = (LinearLayout) dialogIdioma.findViewById(R.id.OpIdioma_01);
        LinearLayout btnIdioma_02 = (LinearLayout) dialogIdioma.findViewById(R.id.OpIdioma_02);
        LinearLayout btnIdioma_03 = (LinearLayout) dialogIdioma.findViewById(R.id.OpIdioma_03);
        LinearLayout btnIdioma_04 = (LinearLayout) dialogIdioma.findViewById(R.id.OpIdioma_04);
        LinearLayout btnIdioma_05 = (LinearLayout) dialogIdioma.findViewById(R.id.OpIdioma_05);

        // The option listeners are set after create() so they can capture the AlertDialog they
        // close.
        dialogBuilder.setView(dialogIdioma);
        final AlertDialog dialogo = dialogBuilder.create();
        dialogo.show();

        // The five options run the same steps with different data: language code, title string and
        // flag.
        btnIdioma_01.setOnClickListener(v -> selectEnglish(dialogo, v));

        btnIdioma_02.setOnClickListener(v -> selectGerman(dialogo, v));

        btnIdioma_03.setOnClickListener(v -> selectSpanish(dialogo, v));

        btnIdioma_04.setOnClickListener(v -> selectFrench(dialogo, v));

        btnIdioma_05.setOnClickListener(v -> selectItalian(dialogo, v));
    }

    /**
     * Closes the picker, switches the header to English, and downloads the categories again for
     * "EN". The view argument is not read.
     */
    private void selectEnglish(AlertDialog dialogo, View v) {
        dialogo.cancel();
        idiomaCod = "EN";
        idiomaTitulo = getString(R.string.idioma_01);
        imIdioma.setImageResource(R.mipmap.bandera_en);
        txIdioma.setText(idiomaTitulo);
        downloadCategories();
    }

    private void selectGerman(AlertDialog dialogo, View v) {
        dialogo.cancel();
        idiomaCod = "DE";
        idiomaTitulo = getString(R.string.idioma_02);
        imIdioma.setImageResource(R.mipmap.bandera_de);
        txIdioma.setText(idiomaTitulo);
        downloadCategories();
    }

    private void selectSpanish(AlertDialog dialogo, View v) {
        dialogo.cancel();
        idiomaCod = "ES";
        idiomaTitulo = getString(R.string.idioma_03);
        imIdioma.setImageResource(R.mipmap.bandera_es);
        txIdioma.setText(idiomaTitulo);
        downloadCategories();
    }

    private void selectFrench(AlertDialog dialogo, View v) {
        dialogo.cancel();
        idiomaCod = "FR";
        idiomaTitulo = getString(R.string.idioma_04);
        imIdioma.setImageResource(R.mipmap.bandera_fr);
        txIdioma.setText(idiomaTitulo);
        downloadCategories();
    }

    private void selectItalian(AlertDialog dialogo, View v) {
        dialogo.cancel();
        idiomaCod = "IT";
        idiomaTitulo = getString(R.string.idioma_05);
        imIdioma.setImageResource(R.mipmap.bandera_it);
        txIdioma.setText(idiomaTitulo);
        downloadCategories();
    }

    /**
     * A new task is created on every call, since an AsyncTask instance can run only once.
     */
    private void downloadCategories() {
        new CategoryLoadTask().execute();
    }

    /**
     * Reads every row of tCatNube into list items, in the order the query returns them. Empty
     * table gives an empty list.
     */
    private ArrayList<CloudCategoryItem> loadCategoriesFromDb() {
        ArrayList<CloudCategoryItem> listaCat = new ArrayList<>();

        // Columns are read by position, so the table's column order must be titulo, codigo,
        // subtitulo, icono; the INSERTs in saveCategories name the same columns.
        final Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT * FROM tCatNube", null);
        if (c.moveToFirst()) {
            do {
                final CloudCategoryItem rcat = new CloudCategoryItem();
                // Index 1 is the code and index 0 the title, which is why the setters are called
                // out of column order.
                rcat.setCode((c.getString(1)));
                rcat.setTitle((c.getString(0)));
                rcat.setSubtitle(c.getString(2));
                // The icon is stored as a string literal in saveCategories and read back here as
                // an int.
                rcat.setIcon(c.getInt(3));
                listaCat.add(rcat);
            }
            while (c.moveToNext());
        }
        // The cursor is closed before the database, and only after the last row has been read.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return listaCat;
    }

    /**
     * The inner class keeps a reference to the fragment for getActivity, getString and the shared
     * fields, which is why the lint warning is suppressed. onPostExecute checks isAdded before
     * touching the fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private class CategoryLoadTask extends AsyncTask<Void, String, Integer> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the
         * user cannot close it while the download runs.
         */
        private AlertDialog progressDialog;
        private TextView txMensaje;

        /**
         * Runs on the UI thread before doInBackground and builds the progress dialog, so txMensaje
         * is set before onProgressUpdate can write to it.
         */
        @Override
        protected void onPreExecute () {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            final View dialogProgreso = getActivity().getLayoutInflater().
                    inflate(R.layout.dialog_progress_nobar, null);

            // Aplicamos el tema sobre los elementos de los layout
            final LinearLayout myDialog = (LinearLayout) dialogProgreso.findViewById(R.id.ProgresNobarDialog);
            final LinearLayout layCabe = (LinearLayout) dialogProgreso.findViewById(R.id.LayoutCabe);

            switch (temaIndex) {
                case 1:
                    layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                    myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                    break;
                case 2:
                    layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                    myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                    break;
                case 3:
                    layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                    myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                    break;
                case 4:
                    layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                    myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                    break;
                case 5:
                    layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                    myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                    break;
                case 6:
                    layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                    myDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                    break;
            }


            // Aplicamos el tamaño del texto
            final TextView txTituloBuscar = (TextView) dialogProgreso.findViewById(R.id.TitDialog);
            txTituloBuscar.setTextSize(tamTxt + 1);
            txTituloBuscar.setText(getString(R.string.mensajeBuscadb));

            // Aplicamos el tamaño del texto
            txMensaje = (TextView) dialogProgreso.findViewById(R.id.Mensaje);
            txMensaje.setTextSize(tamTxt);

            dialogBuilder.setView(dialogProgreso);
            progressDialog = dialogBuilder.create();
            // With setCancelable(false), back presses and touches outside do not close the dialog;
            // only onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on the background thread. The text reaches txMensaje through onProgressUpdate on the
            // UI thread, after onPreExecute has bound it.
            publishProgress(getString(R.string.conectando));
            return fetchCategories();
        }

        /**
         * Runs on the UI thread; only the first published string is shown.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            txMensaje.setText(progress[0]);
        }

        /**
         * result is 0 when the totals arrived and were read, and 1 otherwise; fetchCategories
         * returns only these two values.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Once the fragment is gone (the screen was rotated or left), its activity and the
            // dialog went with it, and the new fragment downloads again: nothing is left to show.
            if (!isAdded()) return;
            progressDialog.dismiss();

            // Saving comes before showing because showCategories reads the list back from
            // tCatNube.
            if (result == 0) {
                saveCategories();
                showCategories();
            }
            // On failure tCatNube stays empty and the list keeps its previous adapter; only a
            // short error toast is shown.
            if (result == 1) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.enviandoError), Toast.LENGTH_SHORT).show();
            }
        }

        // Devuelve 0 si se han recibido los totales y 1 si ha habido un error
        private int fetchCategories() {
            // Limpiamos las categorías de la nube
            final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Clears the table before the request, so tCatNube is empty if the download or parsing
            // fails, until the next successful download.
            db.execSQL("DELETE FROM tCatNube");
            DatabaseManager.getInstance().closeDatabase();

            // Starts as the error code and becomes 0 only after every total has been read.
            int result = 1;

            // The request is sent as GET with two parameters, the language code and the user code
            // from preferences.
            HttpJsonClient jsonParser = new HttpJsonClient();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String url_nube = "http://www.recipe-server.example/android/misrecetas/envia_categorias_600.php";

            params.add(new BasicNameValuePair("tIdioma", idiomaCod));
            params.add(new BasicNameValuePair("tUsr", usuarioCod));

            // Objeto JSON obtenido desde la URL
            JSONObject json = jsonParser.sendRequest(url_nube, "GET", params);

            // A null response skips parsing and leaves result at 1.
            if (null != json) {
                try {
                    // Only the first object of the "products" array is read; it is expected to
                    // hold all the totals as keys tot_00 to tot_20 and tot_99.
                    JSONArray listaCat = json.getJSONArray("products");
                    JSONObject cat = listaCat.getJSONObject(0);

                    // Almacenamos los datos si se recupera objetos
                    {
                        // getInt throws JSONException if a key is missing or not numeric. Slots
                        // filled before the failing key keep their new values, but result stays 1,
                        // so saveCategories does not run.
                        totalRecetas[0] = cat.getInt("tot_00");
                        totalRecetas[1] = cat.getInt("tot_01");
                        totalRecetas[2] = cat.getInt("tot_02");
                        totalRecetas[3] = cat.getInt("tot_03");
                        totalRecetas[4] = cat.getInt("tot_04");

                        totalRecetas[5] = cat.getInt("tot_05");
                        totalRecetas[6] = cat.getInt("tot_06");
                        totalRecetas[7] = cat.getInt("tot_07");
                        totalRecetas[8] = cat.getInt("tot_08");
                        totalRecetas[9] = cat.getInt("tot_09");

                        totalRecetas[10] = cat.getInt("tot_10");
                        totalRecetas[11] = cat.getInt("tot_11");
                        totalRecetas[12] = cat.getInt("tot_12");
                        totalRecetas[13] = cat.getInt("tot_13");
                        totalRecetas[14] = cat.getInt("tot_14");

                        totalRecetas[15] = cat.getInt("tot_15");
                        totalRecetas[16] = cat.getInt("tot_16");
                        totalRecetas[17] = cat.getInt("tot_17");
                        totalRecetas[18] = cat.getInt("tot_18");
                        totalRecetas[19] = cat.getInt("tot_19");

                        totalRecetas[20] = cat.getInt("tot_20");
                        // The "99" total goes into the last slot, 21, not slot 99. saveCategories
                        // reads it back from slot 21 under code '99'.
                        totalRecetas[21] = cat.getInt("tot_99");
                    }
                    // Reached only when every key above was read without an exception.
                    result = 0;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    /**
     * Takes the item from the ListView rather than from the adapter's list, so position is
     * resolved through the same adapter the list shows.
     */
    private void onCategoryItemClick(AdapterView<?> parent, final View view,
                                     int position, long id) {
        CloudCategoryItem item_cat = ((CloudCategoryItem) lstCatNube.getItemAtPosition(position));

        // The scroll position is saved before the callback, so it is passed along with the
        // selection and reused when this fragment rebuilds its list.
        listState = lstCatNube.onSaveInstanceState();

        final String nombreCat = item_cat.getTitle();
        final String catCod = item_cat.getCode();

        // The category code is passed in the tCodCat parameter and the category name in tCat.
        listener.onCloudCategorySelected(idiomaCod, nombreCat, catCod, listState);
    }

    /**
     * Only inflates the layout; views are looked up and filled in onViewCreated, once getView()
     * returns this root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categorias_nube, container, false);

        return rootView;
    }

    /**
     * Requires the hosting activity to implement CategorySelectionListener and fails fast with
     * IllegalStateException if it does not, before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentActivity activity = getActivity();

        if (activity instanceof CategorySelectionListener) {
            listener = (CategorySelectionListener) activity;
        }
        else {
            throw new IllegalStateException(("Error: La actividad debe implementar el callback del fragmento"));
        }
    }

    /**
     * The steps depend on their order: the database manager first, then the arguments and view
     * references, then the preferences, and only then the header update, which may start a
     * download at once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initDatabase();

        readArguments();
        bindViews();
        // Must run before updateLanguageViews, which reads tamTxt and may start the download that
        // uses temaIndex and usuarioCod.
        loadPreferences();
        updateLanguageViews();
        setupListeners();
    }

    /**
     * Dropping the activity reference here means a late tap cannot call back into an activity the
     * fragment has left.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = DEFAULT_LISTENER;
    }
}
