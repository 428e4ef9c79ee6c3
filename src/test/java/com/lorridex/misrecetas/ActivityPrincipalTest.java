/*
 * Checks the first screen the launcher activity shows against rows seeded through TestSupport. The
 * test writes categories and recipes, some marked deleted, and closes its connection. It then
 * builds ActivityPrincipal, idles the main looper and reads the rows drawn by the category list.
 * setUp resets the database manager before each test, ahead of any insert.
 */
package com.lorridex.misrecetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorridex.misrecetas.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrincipalTest {

    @Before
    public void setUp() {
        TestSupport.resetDatabaseManager();
    }

    @Test
    public void startsOnTheLocalCategoriesOfTheDatabase() {
        SQLiteDatabase db = TestSupport.db();
        TestSupport.insertCategory(db, "20240101000001", 2, "Postres", 5, false);
        TestSupport.insertCategory(db, "20240101000002", 1, "Sopas", 3, false);
        // The last argument marks this category deleted, so it must not appear; because of it the
        // adapter count at 50 is 2, not 3.
        TestSupport.insertCategory(db, "20240101000003", 0, "Borrada", 4, true);
        // Two live recipes and one deleted one, all under the code of "Postres"; the subtitle at
        // 58 must count only the two live ones.
        TestSupport.insertRecipe(db, "20240101000001", "20240102000001", "Flan", false);
        TestSupport.insertRecipe(db, "20240101000001", "20240102000002", "Natillas", false);
        TestSupport.insertRecipe(db, "20240101000001", "20240102000003", "Tarta", true);
        db.close();

        ActivityPrincipal activity = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        // Drains work the activity posted to the main looper, so the list is filled before it is
        // read.
        ShadowLooper.idleMainLooper();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.FrgMain);
        assertTrue(shown instanceof CategoriesFragment2);
        ListView list = activity.findViewById(R.id.LstCategorias);
        assertTrue(list instanceof ClsDragNDropListView);
        assertEquals(2, list.getAdapter().getCount());
        // Measuring and laying out the list creates its row views; without this, getChildAt
        // returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView first = list.getChildAt(0).findViewById(R.id.LblTitulo);
        TextView second = list.getChildAt(1).findViewById(R.id.LblTitulo);
        TextView count = list.getChildAt(1).findViewById(R.id.LblSubTitulo);
        // The order follows the position argument (Sopas 1, Postres 2). Insertion order puts
        // Postres first, and so does the alphabet, so neither is the rule.
        assertEquals("Sopas", first.getText().toString());
        assertEquals("Postres", second.getText().toString());
        assertEquals(activity.getString(R.string.tituloRec) + " 2", count.getText().toString());
    }
}
