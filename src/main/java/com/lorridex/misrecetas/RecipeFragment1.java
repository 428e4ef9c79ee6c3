/*
 * Reads one Recetas row by codrec through the shared DatabaseManager and fills the views from it.
 * Every text size is scaled from the tamanoTexto preference. Then it shows either the picture file
 * named after the code or a placeholder. onViewCreated binds the views, reads the preference and
 * loads once, and onResume loads again. That order must be kept, because loadRecipe uses the
 * fields that bindViews and applyPreferences set.
 */
package com.lorridex.misrecetas;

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

import com.lorridex.misrecetas.trial.R;

import java.io.File;

import database.ActivityTask;
import database.DatabaseManager;

/**
 * Shows the title, the main photo, the stars, the difficulty and the ingredients of the recipe
 * whose code arrives under "COD": the first part of the recipe screen, RecipeFragment2 the second.
 * It reloads on every resume.
 */
public class RecipeFragment1 extends Fragment {

    /**
     * Recipe code from the COD argument; it is both the query key and the picture file name.
     */
    private String RecetaActual;
    /**
     * Base text size taken from preferences; titles use 1.6 times it and the ingredients one point
     * more.
     */
    private int TamanoLetra;

    private TextView TitReceta;
    private TextView TitIngredientes;
    private TextView TxtIngredientes;

    private LinearLayout LayoutIngredientes;

    private ImageView ImgReceta;
    private ImageView ImgEstrellas;
    private ImageView ImgDificultad;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_recetas_1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first initializeInstance call in the process takes effect, so this does nothing
        // when another screen has already set up the manager.
        DatabaseManager.initializeInstance(new ActivityTask(requireContext()));
        // RecipeFragment copies its own arguments into every page it creates, so COD comes from
        // the recipe screen's bundle.
        RecetaActual = getArguments().getString("COD");
        bindViews();
        applyPreferences();
        loadRecipe();
        ImgReceta.setOnClickListener(this::onFotoClick);
    }

    private void bindViews() {
        View view = requireView();

        TitReceta = view.findViewById(R.id.TitReceta);
        ImgReceta = view.findViewById(R.id.ImgReceta);
        ImgEstrellas = view.findViewById(R.id.ImgEst);
        ImgDificultad = view.findViewById(R.id.ImgDif);
        LayoutIngredientes = view.findViewById(R.id.LayoutIngredientes);
        TitIngredientes = view.findViewById(R.id.TitIngredientes);
        TxtIngredientes = view.findViewById(R.id.TxtIngredientes);
    }

    private void applyPreferences() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireContext());

        // The preference is stored as a string and is 16 when unset; a non-numeric value makes
        // parseInt throw NumberFormatException.
        TamanoLetra = Integer.parseInt(sharedPreferences.getString("tamanoTexto", "16"));
    }

    /** The main photo, or its placeholder, opens the images screen, as RecipeFragment2's photos do. */
    private void onFotoClick(View view) {
        RecipeFragment2.openImages(this, RecetaActual);
    }

    private void loadRecipe() {
        // Paired with the closeDatabase call below, which keeps the manager's open count balanced.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cursorReceta = db.rawQuery(
                "SELECT titulo, ingredientes, estrellas, dificultad FROM Recetas WHERE codrec = ? ",
                new String[]{RecetaActual}
        );
        // Precondition: codrec matches a row; with no row the getString calls that follow throw.
        cursorReceta.moveToFirst();

        // Stored text keeps apostrophes as the acute accent ´ (ActivityImagenesTest shows a typed
        // ' saved that way), so display turns them back.
        TitReceta.setText(cursorReceta.getString(0).replace("\u00B4", "'"));
        // With the default of 16 this is 25.6 sp.
        TitReceta.setTextSize((float) (TamanoLetra * 1.6));

        // Hidden first so that on a reload an ingredients field that was emptied in the meantime
        // hides the section again.
        LayoutIngredientes.setVisibility(View.GONE);
        TitIngredientes.setTextSize((float) (TamanoLetra * 1.6));
        String ingredientes = cursorReceta.getString(1).replace("\u00B4", "'");
        TxtIngredientes.setText(ingredientes);
        // 17 sp with the default of 16.
        TxtIngredientes.setTextSize(TamanoLetra + 1);
        // The column is NOT NULL with a default of '', so an empty string, not null, is what hides
        // the section.
        if (ingredientes.length() != 0)
            LayoutIngredientes.setVisibility(View.VISIBLE);

        // The same images as the recipe list for the same values
        CategoryListAdapter2.showStars(ImgEstrellas, cursorReceta.getString(2));
        CategoryListAdapter2.showDifficulty(ImgDificultad, cursorReceta.getString(3));
        // Closed before the font and file work, which does not need the database.
        cursorReceta.close();
        DatabaseManager.getInstance().closeDatabase();

        // createFromAsset reads the font asset again on every load; an asset name that is not
        // present makes it throw.
        Typeface myTypeface = Typeface.createFromAsset(requireContext().getAssets(), "Arcena.ttf");
        TitReceta.setTypeface(myTypeface);
        TitIngredientes.setTypeface(myTypeface);
        TxtIngredientes.setTypeface(Typeface.createFromAsset(requireContext().getAssets(), "Verdana.ttf"));

        // The main photo is Pictures/<codrec>; without it, the placeholder the recipe list shows
        File foto = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + RecetaActual);
        if (foto.exists()) {
            // decodeFile returns null for a file it cannot read, and then the frame background
            // shows with no image.
            Bitmap bitmap = BitmapFactory.decodeFile(foto.toString());
            ImgReceta.setImageBitmap(bitmap);
            ImgReceta.setBackgroundResource(R.drawable.fondo_foto);
        } else {
            // Clearing the bitmap matters on a reload, because a picture deleted in the images
            // screen would otherwise stay on screen.
            ImgReceta.setImageBitmap(null);
            ImgReceta.setBackgroundResource(R.mipmap.img_no_foto);
        }
    }

    @Override
    public void onResume() {
        // Reload so edits made in the editor or images screen are visible on return.
        super.onResume();
        // On the first display this runs right after the load in onViewCreated, so the query runs
        // twice.
        loadRecipe();
    }
}
