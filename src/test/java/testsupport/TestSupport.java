package testsupport;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import database.ActivityTask;
import database.DatabaseManager;

/** Shared by the tests: a fresh DatabaseManager for each test, and rows put in the app's tables. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Robolectric gives each test a new application, while DatabaseManager's singleton is static:
     * forget it, so that the next screen opens the database of this test's application.
     */
    public static void resetDatabaseManager() {
        try {
            for (String name : new String[] {"instance", "helper"}) {
                Field field = DatabaseManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the app's database directly, as the tests' seeding and checking go. */
    public static SQLiteDatabase db() {
        return new ActivityTask(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    public static void insertCategory(SQLiteDatabase db, String codcat, int posicion, String name, int icono, boolean deleted) {
        ContentValues v = new ContentValues();
        v.put("codcat", codcat);
        v.put("posicion", posicion);
        v.put("categoria", name);
        v.put("timestamp", codcat);
        v.put("icono", icono);
        v.put("isDel", deleted ? "true" : "false");
        db.insert("Categorias", null, v);
    }

    public static void insertRecipe(SQLiteDatabase db, String codcat, String codrec, String titulo, boolean deleted) {
        ContentValues v = new ContentValues();
        v.put("codcat", codcat);
        v.put("codrec", codrec);
        v.put("titulo", titulo);
        v.put("timestamp", codrec);
        v.put("isDel", deleted ? "true" : "false");
        db.insert("Recetas", null, v);
    }
}
