/*
 * Shows one recipe's preparation, variations and comments, plus up to five photos, reading them
 * from a SQLite database by the recipe code passed in the fragment arguments. onViewCreated sets
 * up in a fixed order: database manager, recipe code, view lookups, font size and button colour
 * from shared preferences, data load, then click handlers. loadRecipe fills every view from the
 * Recetas and OtrasFotos tables and runs again on each resume. Each photo opens the images screen
 * and the floating button opens the editor, and both carry the recipe code under "COD".
 */
package com.lorridex.misrecetas;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import java.io.File;

import database.ActivityTask;
import database.DatabaseManager;

public class RecipeFragment2 extends Fragment {

    /**
     * Recipe code read from the "COD" argument. It keys both queries and is passed on to the
     * images and editor screens.
     */
    private String RecetaActual;
    /**
     * Base text size from preferences. Headings use 1.6 times this value, body texts one point
     * more, and photo captions the value itself.
     */
    private int TamanoLetra;

    private TextView TitElaboracion;
    private TextView TitVariaciones;
    private TextView TitComentarios;

    private TextView TxtElaboracion;
    private TextView TxtVariaciones;
    private TextView TxtComentarios;

    private LinearLayout LayoutElaboracion;
    private LinearLayout LayoutVariaciones;
    private LinearLayout LayoutComentarios;

    private LinearLayout LayoutFoto1;
    private LinearLayout LayoutFoto2;
    private LinearLayout LayoutFoto3;
    private LinearLayout LayoutFoto4;
    private LinearLayout LayoutFoto5;

    private TextView TitFoto1;
    private TextView TitFoto2;
    private TextView TitFoto3;
    private TextView TitFoto4;
    private TextView TitFoto5;

    private ImageView ImgFoto1;
    private ImageView ImgFoto2;
    private ImageView ImgFoto3;
    private ImageView ImgFoto4;
    private ImageView ImgFoto5;

    private FloatingActionButton FabEdit;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_recetas_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters: loadRecipe needs the database manager, the recipe code and the bound
        // views, and applyPreferences needs FabEdit to be found already.
        initDatabase();
        readArguments();
        bindViews();
        applyPreferences();
        loadRecipe();
        setClickListeners();
    }

    private void initDatabase() {
        DatabaseManager.initializeInstance(new ActivityTask(requireContext()));
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // Requires an arguments bundle: without one, getArguments returns null and this line
        // throws.
        RecetaActual = arguments.getString("COD");
    }

    private void bindViews() {
        View view = requireView();

        TitElaboracion = view.findViewById(R.id.TitElaboracion);
        TxtElaboracion = view.findViewById(R.id.TxtElaboracion);
        TitVariaciones = view.findViewById(R.id.TitVariaciones);
        TxtVariaciones = view.findViewById(R.id.TxtVariaciones);
        TitComentarios = view.findViewById(R.id.TitComentarios);
        TxtComentarios = view.findViewById(R.id.TxtComentarios);

        LayoutElaboracion = view.findViewById(R.id.LayoutElaboracion);
        LayoutVariaciones = view.findViewById(R.id.LayoutVariaciones);
        LayoutComentarios = view.findViewById(R.id.LayoutComentarios);

        LayoutFoto1 = view.findViewById(R.id.LayoutFoto1);
        TitFoto1 = view.findViewById(R.id.TitFoto1);
        ImgFoto1 = view.findViewById(R.id.ImgFoto1);

        LayoutFoto2 = view.findViewById(R.id.LayoutFoto2);
        TitFoto2 = view.findViewById(R.id.TitFoto2);
        ImgFoto2 = view.findViewById(R.id.ImgFoto2);

        LayoutFoto3 = view.findViewById(R.id.LayoutFoto3);
        TitFoto3 = view.findViewById(R.id.TitFoto3);
        ImgFoto3 = view.findViewById(R.id.ImgFoto3);

        LayoutFoto4 = view.findViewById(R.id.LayoutFoto4);
        TitFoto4 = view.findViewById(R.id.TitFoto4);
        ImgFoto4 = view.findViewById(R.id.ImgFoto4);

        LayoutFoto5 = view.findViewById(R.id.LayoutFoto5);
        TitFoto5 = view.findViewById(R.id.TitFoto5);
        ImgFoto5 = view.findViewById(R.id.ImgFoto5);

        FabEdit = view.findViewById(R.id.FabEdit);
    }

    private void applyPreferences() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireContext());

        String tamanoTexto = sharedPreferences.getString(
                "tamanoTexto",
                "16"
        );

        // The stored size is a string, so a value that is not a whole number makes parseInt throw
        // NumberFormatException. With the default "16", headings come out at 25.6 and body text at
        // 17.
        TamanoLetra = Integer.parseInt(tamanoTexto);

        String theme = sharedPreferences.getString(
                "temaApp",
                "1"
        );

        int TipoFondo = Integer.parseInt(theme);
        RecipeUtils.setFabColor(requireContext(), TipoFondo, FabEdit);
    }

    private void setClickListeners() {
        ImgFoto1.setOnClickListener(this::onFoto1Click);
        ImgFoto2.setOnClickListener(this::onFoto2Click);
        ImgFoto3.setOnClickListener(this::onFoto3Click);
        ImgFoto4.setOnClickListener(this::onFoto4Click);
        ImgFoto5.setOnClickListener(this::onFoto5Click);
        FabEdit.setOnClickListener(this::onEditClick);
    }

    /**
     * All five photo handlers do the same thing: the images screen receives only the recipe code,
     * not which photo was tapped.
     */
    private void onFoto1Click(View view) {
        openImages(this, RecetaActual);
    }

    private void onFoto2Click(View view) {
        openImages(this, RecetaActual);
    }

    private void onFoto3Click(View view) {
        openImages(this, RecetaActual);
    }

    private void onFoto4Click(View view) {
        openImages(this, RecetaActual);
    }

    private void onFoto5Click(View view) {
        openImages(this, RecetaActual);
    }

    private void onEditClick(View view) {
        openEditor();
    }

    /** The images screen of the recipe, as every photo of the recipe screen opens it. */
    static void openImages(Fragment fragment, String RecetaActual) {
        Intent intent = new Intent(fragment.requireContext(), ActivityImagenes.class);

        Bundle bundle = new Bundle();
        bundle.putString("COD", RecetaActual);
        intent.putExtras(bundle);

        fragment.startActivity(intent);
    }

    private void openEditor() {
        // The editor receives the recipe code under the same "COD" key that this fragment reads
        // its own argument from.
        Intent intent = new Intent(requireContext(), ActivityRecetaEditar.class);

        Bundle bundle = new Bundle();
        bundle.putString("COD", RecetaActual);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    private void loadRecipe() {
        // This open is paired with the closeDatabase call at the end of the method, so each load
        // is one open-and-close pair.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursorReceta = db.rawQuery(
                "SELECT ingredientes, elaboracion, comentario, variaciones FROM Recetas WHERE codrec = ? ",
                new String[]{RecetaActual}
        );

        // The result of moveToFirst is not checked, so the code expects a Recetas row for this
        // code. With no row, the getString calls below throw.
        cursorReceta.moveToFirst();

        // Sections start hidden and each one is shown only when its text is non-empty. Resetting
        // first matters because loadRecipe runs again on every resume, over views that may already
        // be showing.
        LayoutElaboracion.setVisibility(View.GONE);
        LayoutVariaciones.setVisibility(View.GONE);
        LayoutComentarios.setVisibility(View.GONE);

        TitElaboracion.setTextSize((float) (TamanoLetra * 1.6));
        // Column 1 is elaboracion, counting from ingredientes at 0. The text is expected to be
        // non-null, since replace is called on it.
        String elaboracion = cursorReceta.getString(1);
        // Acute accents in stored text are shown as apostrophes
        elaboracion = elaboracion.replace("\u00B4", "'");
        TxtElaboracion.setText(elaboracion);
        TxtElaboracion.setTextSize(TamanoLetra + 1);
        if (elaboracion.length() != 0)
            LayoutElaboracion.setVisibility(View.VISIBLE);

        TitComentarios.setTextSize((float) (TamanoLetra * 1.6));
        // Column 2 is comentario and column 3 is variaciones; the indexes follow the SELECT order,
        // not the order in which the sections are handled here.
        String comentario = cursorReceta.getString(2);
        comentario = comentario.replace("\u00B4", "'");
        TxtComentarios.setText(comentario);
        TxtComentarios.setTextSize(TamanoLetra + 1);
        if (comentario.length() != 0)
            LayoutComentarios.setVisibility(View.VISIBLE);

        TitVariaciones.setTextSize((float) (TamanoLetra * 1.6));
        String variaciones = cursorReceta.getString(3);
        variaciones = variaciones.replace("\u00B4", "'");
        TxtVariaciones.setText(variaciones);
        TxtVariaciones.setTextSize(TamanoLetra + 1);
        if (variaciones.length() != 0)
            LayoutVariaciones.setVisibility(View.VISIBLE);

        cursorReceta.close();

        // Headings take one font from the assets and body texts another. createFromAsset reads the
        // font file again on every load.
        Typeface myTypeface = Typeface.createFromAsset(requireContext().getAssets(), "Arcena.ttf");
        TitElaboracion.setTypeface(myTypeface);
        TitVariaciones.setTypeface(myTypeface);
        TitComentarios.setTypeface(myTypeface);

        myTypeface = Typeface.createFromAsset(requireContext().getAssets(), "Verdana.ttf");
        TxtElaboracion.setTypeface(myTypeface);
        TxtVariaciones.setTypeface(myTypeface);
        TxtComentarios.setTypeface(myTypeface);

        TitFoto1.setTextSize(TamanoLetra);
        TitFoto2.setTextSize(TamanoLetra);
        TitFoto3.setTextSize(TamanoLetra);
        TitFoto4.setTextSize(TamanoLetra);
        TitFoto5.setTextSize(TamanoLetra);

        // All photo slots are hidden before the query, so a slot with no row on this load, or
        // whose file is gone, stays hidden.
        LayoutFoto1.setVisibility(View.GONE);
        LayoutFoto2.setVisibility(View.GONE);
        LayoutFoto3.setVisibility(View.GONE);
        LayoutFoto4.setVisibility(View.GONE);
        LayoutFoto5.setVisibility(View.GONE);

        // Up to five extra photos, shown in their stored order
        Cursor cursorFotos = db.rawQuery(
                "SELECT codfot, titulo FROM OtrasFotos WHERE codrec = ? AND isDel = 'false' ORDER BY posicion",
                new String[]{RecetaActual}
        );

        // Slots fill in order: moveToFirst takes the first row and each later moveToNext takes the
        // next one. Once a move fails, every later one fails too, so rows beyond the fifth are
        // ignored and the slots left without a row are the trailing ones.
        if (cursorFotos.moveToFirst()) {
            String titFoto = cursorFotos.getString(1);
            titFoto = titFoto.replace("\u00B4", "'");
            // The caption is set even when the file is missing, but in that case it stays hidden
            // along with its layout.
            TitFoto1.setText(titFoto);

            String path = cursorFotos.getString(0);
            // Column 0 holds the file name, resolved under the app's external Pictures directory.
            // For example, a codfot of abc.jpg becomes that directory followed by /abc.jpg.
            File file_gallery = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + path);
            if (file_gallery.exists()) {
                // decodeFile loads the image at full size into memory, and the slot becomes
                // visible only when the file exists.
                Bitmap bitmap = BitmapFactory.decodeFile(file_gallery.toString());
                ImgFoto1.setImageBitmap(bitmap);
                LayoutFoto1.setVisibility(View.VISIBLE);
            }
        }

        if (cursorFotos.moveToNext()) {
            String titFoto = cursorFotos.getString(1);
            titFoto = titFoto.replace("\u00B4", "'");
            TitFoto2.setText(titFoto);

            String path = cursorFotos.getString(0);
            File file_gallery = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + path);
            if (file_gallery.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file_gallery.toString());
                ImgFoto2.setImageBitmap(bitmap);
                LayoutFoto2.setVisibility(View.VISIBLE);
            }
        }

        if (cursorFotos.moveToNext()) {
            String titFoto = cursorFotos.getString(1);
            titFoto = titFoto.replace("\u00B4", "'");
            TitFoto3.setText(titFoto);

            String path = cursorFotos.getString(0);
            File file_gallery = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + path);
            if (file_gallery.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file_gallery.toString());
                ImgFoto3.setImageBitmap(bitmap);
                LayoutFoto3.setVisibility(View.VISIBLE);
            }
        }

        if (cursorFotos.moveToNext()) {
            String titFoto = cursorFotos.getString(1);
            titFoto = titFoto.replace("\u00B4", "'");
            TitFoto4.setText(titFoto);

            String path = cursorFotos.getString(0);
            File file_gallery = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + path);
            if (file_gallery.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file_gallery.toString());
                ImgFoto4.setImageBitmap(bitmap);
                LayoutFoto4.setVisibility(View.VISIBLE);
            }
        }

        if (cursorFotos.moveToNext()) {
            String titFoto = cursorFotos.getString(1);
            titFoto = titFoto.replace("\u00B4", "'");
            TitFoto5.setText(titFoto);

            String path = cursorFotos.getString(0);
            File file_gallery = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + path);
            if (file_gallery.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file_gallery.toString());
                ImgFoto5.setImageBitmap(bitmap);
                LayoutFoto5.setVisibility(View.VISIBLE);
            }
        }

        // Both cursors are closed before the database manager is told to close.
        cursorFotos.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads so that data changed while another screen was on top shows up on return. On
        // first display this runs right after the load from onViewCreated, so the recipe is read
        // twice.
        loadRecipe();
    }
}
