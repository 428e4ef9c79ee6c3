/*
 * onCreate registers the database helper, reads the codrec and fills the fields only on a fresh
 * start; after recreation the views restore their own text and checks. saveRecipe writes all seven
 * values plus a new timestamp in one parameterised UPDATE, sets the sync flag and closes the
 * screen. Stored text keeps apostrophes as ´, so loadRecipe turns them into ' for editing and
 * text() turns them back on save.
 */
package com.lorridex.misrecetas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import database.ActivityTask;
import database.DatabaseManager;

/**
 * Edits the texts, stars (1 to 3) and difficulty (1 to 4) of the Recetas row whose codrec arrives
 * as extra "COD", and saves them on FabOk. Back leaves the row as it was.
 */
public class ActivityRecetaEditar extends AppCompatActivity {

    private String codrec;

    private EditText txtTitulo;
    private EditText txtIngredientes;
    private EditText txtElaboracion;
    private EditText txtComentario;
    private EditText txtVariaciones;
    private RadioGroup grpEstrellas;
    private RadioGroup grpDificultad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receta_editar);
        // The manager is initialised here, before loadRecipe or saveRecipe calls getInstance.
        DatabaseManager.initializeInstance(new ActivityTask(this));
        // getExtras() is used without a null check, so the starting intent must carry extras with
        // COD.
        codrec = getIntent().getExtras().getString("COD");

        txtTitulo = findViewById(R.id.TxtTitulo);
        txtIngredientes = findViewById(R.id.TxtIngredientes);
        txtElaboracion = findViewById(R.id.TxtElaboracion);
        txtComentario = findViewById(R.id.TxtComentario);
        txtVariaciones = findViewById(R.id.TxtVariaciones);
        grpEstrellas = findViewById(R.id.GrpEstrellas);
        grpDificultad = findViewById(R.id.GrpDificultad);
        FloatingActionButton fabOk = findViewById(R.id.FabOk);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // temaApp is stored as a string and parsed, with "1" used when it is unset.
        RecipeUtils.setFabColor(this, Integer.parseInt(pref.getString("temaApp", "1")), fabOk);
        fabOk.setOnClickListener(this::saveRecipe);

        if (savedInstanceState == null) {
            loadRecipe();
        }
    }

    private void loadRecipe() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // codrec is passed as a bound argument, not joined into the SQL text.
        Cursor c = db.rawQuery("SELECT titulo, ingredientes, elaboracion, comentario, variaciones, estrellas, dificultad"
                + " FROM Recetas WHERE codrec = ?", new String[]{codrec});
        // When no row matches, the fields stay empty and the groups unchecked; saving then updates
        // no row.
        if (c.moveToFirst()) {
            txtTitulo.setText(c.getString(0).replace("´", "'"));
            txtIngredientes.setText(c.getString(1).replace("´", "'"));
            txtElaboracion.setText(c.getString(2).replace("´", "'"));
            txtComentario.setText(c.getString(3).replace("´", "'"));
            txtVariaciones.setText(c.getString(4).replace("´", "'"));
            // Both ratings are read as strings and parsed; a value of 2 checks the second button,
            // child index 1.
            check(grpEstrellas, Integer.parseInt(c.getString(5)));
            check(grpDificultad, Integer.parseInt(c.getString(6)));
        }
        c.close();
        // The cursor is closed before closeDatabase, so each openDatabase is paired with one
        // close.
        DatabaseManager.getInstance().closeDatabase();
    }

    /** Checks the n-th button (from 1) of the group. */
    private static void check(RadioGroup group, int n) {
        ((RadioButton) group.getChildAt(n - 1)).setChecked(true);
    }

    /** The number (from 1) of the checked button of the group. */
    private static int checked(RadioGroup group) {
        // Example: the third child checked gives index 2 and returns 3. With nothing checked the
        // id is -1, no view is found, indexOfChild gives -1 and the result is 0. The buttons must
        // be the group's direct children in order.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1;
    }

    private void saveRecipe(View view) {
        // Digits only, local time to the second; Locale.US keeps the digits ASCII in any device
        // locale.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Every value is a bound parameter; the ratings are stored as the same numeric strings
        // that loadRecipe parses.
        db.execSQL("UPDATE Recetas SET titulo = ?, ingredientes = ?, elaboracion = ?, comentario = ?,"
                        + " variaciones = ?, estrellas = ?, dificultad = ?, timestamp = ? WHERE codrec = ?",
                new Object[]{text(txtTitulo), text(txtIngredientes), text(txtElaboracion), text(txtComentario),
                        text(txtVariaciones), String.valueOf(checked(grpEstrellas)),
                        String.valueOf(checked(grpDificultad)), timestamp, codrec});
        DatabaseManager.getInstance().closeDatabase();
        // The sync flag is set once the database is closed, and finish() then returns to the
        // previous screen.
        RecipeUtils.setSincroFlag(this);
        finish();
    }

    /** The text as the other screens store it, with ' kept as ´. */
    private static String text(EditText field) {
        // Each ' becomes ´, the reverse of loadRecipe, so text with an apostrophe comes back
        // unchanged the next time it is edited.
        return field.getText().toString().replace("'", "´");
    }
}
