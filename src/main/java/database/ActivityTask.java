/*
 * SQLiteOpenHelper that creates the five tables the first time misrecetas.db is opened. The
 * framework calls onCreate only when the file does not exist yet, so a schema change here reaches
 * existing installs only if DATABASE_VERSION is raised and onUpgrade handles it.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: local categories, recipes and their other photos, and the two caches of the
 * cloud screens. The column order is the one that the backup, sync and cloud readers of
 * {@code SELECT *} index.
 */
public class ActivityTask extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "misrecetas.db";
    private static final int DATABASE_VERSION = 1;

    public ActivityTask(Context context) {
        // The application context is used because DatabaseManager keeps this helper in a static
        // field, and an activity context would be held for the life of the process.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Text columns are NOT NULL with '' as the default, so readers get empty strings rather
        // than null; isDel holds the text 'true' or 'false', which the tests compare as strings.
        db.execSQL("CREATE TABLE Categorias (codcat TEXT NOT NULL DEFAULT '', posicion INTEGER,"
                + " categoria TEXT NOT NULL DEFAULT '', timestamp TEXT NOT NULL DEFAULT '',"
                + " icono INTEGER, isDel TEXT NOT NULL DEFAULT 'false')");
        // estrellas and dificultad are text that defaults to '1'; RecipeFragment1 reads them with
        // getString.
        db.execSQL("CREATE TABLE Recetas (codcat TEXT NOT NULL DEFAULT '', codrec TEXT NOT NULL DEFAULT '',"
                + " titulo TEXT NOT NULL DEFAULT '', ingredientes TEXT NOT NULL DEFAULT '',"
                + " elaboracion TEXT NOT NULL DEFAULT '', timestamp TEXT NOT NULL DEFAULT '',"
                + " comentario TEXT NOT NULL DEFAULT '', variaciones TEXT NOT NULL DEFAULT '',"
                + " estrellas TEXT NOT NULL DEFAULT '1', dificultad TEXT NOT NULL DEFAULT '1',"
                + " isDel TEXT NOT NULL DEFAULT 'false')");
        db.execSQL("CREATE TABLE OtrasFotos (codrec TEXT NOT NULL DEFAULT '', codfot TEXT NOT NULL DEFAULT '',"
                + " titulo TEXT NOT NULL DEFAULT '', posicion INTEGER, timestamp TEXT NOT NULL DEFAULT '',"
                + " isDel TEXT NOT NULL DEFAULT 'false')");
        // The two cache tables have no NOT NULL constraints, so any of their columns can come back
        // null.
        db.execSQL("CREATE TABLE tCatNube (titulo TEXT, codigo TEXT, subtitulo TEXT, icono INTEGER)");
        db.execSQL("CREATE TABLE tCatNubeVer (codigo TEXT, titulo TEXT, categoria TEXT, fecha TEXT,"
                + " usuario TEXT, coduser TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
