/*
 * Exercises the recipe app's category list, recipe list, recipe screen and recipe editor under
 * Robolectric, against the real database seeded with three live categories, two recipes and one
 * extra photo. Each test starts the main activity, drives its views by clicks, touch events, menu
 * items and dialogs, then checks the resulting rows with raw SQL and the fragment shown in the
 * main container. The private helpers share the activity, its controller and the application
 * context set up here. Every database helper opens and then closes the manager's database, so
 * assertions read what the screens have already written. After any click that posts work to the
 * main thread, the main looper is idled before anything is inspected.
 */
package com.lorridex.misrecetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorridex.misrecetas.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import database.ActivityTask;
import database.DatabaseManager;
import testsupport.TestSupport;

/** The local recipe screens, driven from the main activity on the app's database. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LocalRecipesTest {

    private Context ctx;
    /**
     * Kept so tests can drive the activity's lifecycle, for example pause then resume to stand for
     * a return from another activity.
     */
    private ActivityController<ActivityPrincipal> controller;
    private ActivityPrincipal activity;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Resets the shared DatabaseManager before initializing it again, so the inserts below go
        // to the instance that this test's activity will use.
        TestSupport.resetDatabaseManager();
        DatabaseManager.initializeInstance(new ActivityTask(ctx));
        // Rows are inserted by column position; the last value of each row is the isDel flag that
        // the deletion test later reads as 'true' or 'false'.
        sql("INSERT INTO Categorias VALUES ('c1', 1, 'Postres', 't', 3, 'false')");
        sql("INSERT INTO Categorias VALUES ('c2', 2, 'Sopas', 't', 4, 'false')");
        sql("INSERT INTO Categorias VALUES ('c3', 3, 'Panes', 't', 5, 'false')");
        // Only r1 has text in its later columns and belongs to c1, so the recipe-screen tests and
        // the search for "huev" all land on it.
        sql("INSERT INTO Recetas VALUES ('c1', 'r1', 'Flan', 'huevos', 'Batir', 't', 'Rico', 'Con nata', '2', '3', 'false')");
        sql("INSERT INTO Recetas VALUES ('c2', 'r2', 'Sopa de ajo', 'pan', '', 't', '', '', '1', '1', 'false')");
        // This extra photo of r1 has code f1, which is also the file name the photo tests write
        // under Pictures.
        sql("INSERT INTO OtrasFotos VALUES ('r1', 'f1', 'Emplatado', 1, 't', 'false')");
    }

    private void sql(String s, Object... args) {
        // Runs the statement with bound arguments, then releases the database at once so no open
        // handle lasts past the call.
        DatabaseManager.getInstance().openDatabase().execSQL(s, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Collects column 0 of every row as a string, so single values such as a count come back as
     * text like "3". A query with no rows gives an empty list, and callers that call get(0) would
     * then throw.
     */
    private List<String> query(String s, String... args) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(s, args);
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return out;
    }

    private void idle() {
        // Runs every task queued on the main looper, so fragment transactions, dialog shows and
        // list updates posted by a click have happened before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so its first
        // fragment is attached before idle() runs pending work.
        controller = Robolectric.buildActivity(ActivityPrincipal.class).setup();
        activity = controller.get();
        idle();
    }

    private Fragment screen() {
        // The fragment currently in the main container is how the tests tell which screen is
        // showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.FrgMain);
    }

    private ListView list(int id) {
        return laidOut(activity.findViewById(id));
    }

    /**
     * A ListView creates its child row views only during layout, so without an exact 480 by 800
     * measure and layout, getChildAt would return null. Static so it can be reused on any list.
     */
    static ListView laidOut(ListView lv) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    private void clickRow(int listId, int position) {
        ListView lv = list(listId);
        // Clicks the row's laid-out view and passes the position as both position and id, the same
        // as a user tap on that row.
        lv.performItemClick(lv.getChildAt(position), position, position);
        idle();
    }

    private Dialog dialog() {
        // Idles first so a dialog shown by a posted task is on screen before the latest one is
        // taken.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** From the categories to the recipes of the first category. */
    private void openFirstCategory() {
        start();
        // Row 0 is Postres (c1), the category with the lowest position.
        clickRow(R.id.LstCategorias, 0);
    }

    /**
     * A down, move and up gesture at a fixed x, 10 and 20 ms apart, all sent straight to the
     * list's onTouchEvent without going through the view tree.
     */
    static void drag(ListView lv, int x, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Midpoint between the row's top and bottom in list coordinates, used as the y of a touch on
     * that row.
     */
    static int centerY(ListView lv, int row) {
        View v = lv.getChildAt(row);
        return (v.getTop() + v.getBottom()) / 2;
    }

    @Test
    public void newCategory_blankNameInsertsNothing_namedOneIsAddedAndOpened() {
        start();
        activity.findViewById(R.id.FabAdd).performClick();
        // OK with the name left empty: the count must stay 3 and the categories screen must stay
        // open.
        dialog().findViewById(R.id.FabOk).performClick();
        idle();
        assertEquals("3", query("SELECT count(*) FROM Categorias").get(0));
        assertTrue(screen() instanceof CategoriesFragment2);

        activity.findViewById(R.id.FabAdd).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.Categoria)).setText("Carnes");
        d.findViewById(R.id.Icono_07).performClick();
        d.findViewById(R.id.FabOk).performClick();
        idle();
        // The new category takes position 4, one past the live positions 1 to 3, and Icono_07 is
        // stored as icon 7. Saving then opens the new category's recipe list.
        assertEquals("4|7", query("SELECT posicion || '|' || icono FROM Categorias WHERE categoria = 'Carnes'").get(0));
        assertTrue(screen() instanceof CategoryListFragment);
        assertEquals("Carnes", screen().getArguments().getString("CAT"));
    }

    @Test
    public void newCategoryAfterADelete_takesThePositionAfterTheLiveOnes() {
        // A deleted row at position 0 must not change the result: the live positions are 1, 2 and
        // 3, so the new category still gets 4.
        sql("INSERT INTO Categorias VALUES ('c0', 0, 'Borrada', 't', 1, 'true')");
        start();
        activity.findViewById(R.id.FabAdd).performClick();
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.Categoria)).setText("Carnes");
        d.findViewById(R.id.FabOk).performClick();
        idle();
        assertEquals("4", query("SELECT posicion FROM Categorias WHERE categoria = 'Carnes'").get(0));
    }

    @Test
    public void dragMovesACategoryAndLeavesItsRowVisible() {
        start();
        ListView lv = list(R.id.LstCategorias);
        // Starts the gesture 10 px inside the right edge and moves it from the center of row 0 to
        // the center of row 2. Postres, at position 1, must end up after Panes.
        drag(lv, lv.getWidth() - 10, centerY(lv, 0), centerY(lv, 2));
        idle();
        assertEquals(List.of("Sopas", "Panes", "Postres"),
                query("SELECT categoria FROM Categorias ORDER BY posicion"));
        // Every row must still be visible once the drag ends.
        for (int i = 0; i < lv.getChildCount(); i++) {
            assertEquals(View.VISIBLE, lv.getChildAt(i).getVisibility());
        }
    }

    @Test
    public void searchListsRecipesMatchingTitleOrIngredients() {
        start();
        shadowOf(activity).clickMenuItem(R.id.BuscaRecetas);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.TxtBuscar)).setText("huev");
        d.findViewById(R.id.FabOk).performClick();
        idle();
        assertEquals("buscar", screen().getArguments().getString("COD"));
        // The add button must not be visible while search results are shown.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.FabAdd).getVisibility());
        ListView lv = list(R.id.LstCategoriasVer);
        assertEquals(1, lv.getCount());
        // A result row's subtitle is the category name of the recipe, not the search text.
        assertEquals("Postres", ((TextView) lv.getChildAt(0).findViewById(R.id.LblSubTitulo)).getText().toString());
    }

    @Test
    public void openCategoryShowsItsListWithCodeAndName() {
        openFirstCategory();
        assertTrue(screen() instanceof CategoryListFragment);
        assertEquals("c1", screen().getArguments().getString("COD"));
        assertEquals("Postres", screen().getArguments().getString("CAT"));
    }

    @Test
    public void listShowsTitleCategoryNoPhotoStarsAndDifficulty() {
        openFirstCategory();
        View row = list(R.id.LstCategoriasVer).getChildAt(0);
        assertEquals("Flan", ((TextView) row.findViewById(R.id.LblTitulo)).getText().toString());
        assertEquals("Postres", ((TextView) row.findViewById(R.id.LblSubTitulo)).getText().toString());
        // r1 has no photo file in this test, so the row shows the no-photo image as its
        // background.
        assertEquals(R.mipmap.img_no_foto,
                shadowOf(row.findViewById(R.id.ImgImagen).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.img_estrella_list_2,
                shadowOf(((ImageView) row.findViewById(R.id.ImgEst)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.img_dificultad_rojo,
                shadowOf(((ImageView) row.findViewById(R.id.ImgDif)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openRecipe_thenBackReturnsToListThenCategories() {
        openFirstCategory();
        clickRow(R.id.LstCategoriasVer, 0);
        assertTrue(screen() instanceof RecipeFragment);
        assertEquals("r1", screen().getArguments().getString("COD"));
        // Each back press leaves one screen: recipe, then recipe list, then the categories screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen() instanceof CategoryListFragment);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen() instanceof CategoriesFragment2);
    }

    @Test
    public void addRecipeInsertsAnEmptyOneAndOpensTheEditorOnIt() {
        openFirstCategory();
        activity.findViewById(R.id.FabAdd).performClick();
        // The new recipe is found by its empty title in c1; exactly one such row must exist, and
        // its code is the one handed to the editor.
        List<String> codes = query("SELECT codrec FROM Recetas WHERE codcat = 'c1' AND titulo = ''");
        assertEquals(1, codes.size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRecetaEditar.class.getName(), next.getComponent().getClassName());
        assertEquals(codes.get(0), next.getStringExtra("COD"));

        // Back from the editor, the new recipe (no title) is first; its placeholder opens its photos
        controller.pause().resume();
        clickRow(R.id.LstCategoriasVer, 0);
        ImageView photo = activity.findViewById(R.id.ImgReceta);
        assertEquals(R.mipmap.img_no_foto, shadowOf(photo.getBackground()).getCreatedFromResId());
        // With no photo yet, tapping the placeholder opens the images screen for the new recipe's
        // code.
        photo.performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImagenes.class.getName(), next.getComponent().getClassName());
        assertEquals(codes.get(0), next.getStringExtra("COD"));
    }

    @Test
    public void addTappedTwiceWithinASecondGivesTwoRecipesTwoCodes() throws Exception {
        openFirstCategory();
        // Waits until the next wall-clock second begins. For example, at a time ending in 345 ms
        // it sleeps 655 ms; at exactly 0 ms it sleeps a full 1000 ms. The two taps that follow
        // then almost surely share one second, yet they must still produce two distinct recipe
        // codes.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // both taps fall in one second
        activity.findViewById(R.id.FabAdd).performClick();
        activity.findViewById(R.id.FabAdd).performClick();
        // DISTINCT with a count of 2 shows the two inserts did not reuse one code.
        List<String> codes = query("SELECT DISTINCT codrec FROM Recetas WHERE codcat = 'c1' AND titulo = '' ORDER BY codrec");
        assertEquals(2, codes.size());
        // The latest editor comes first.
        assertEquals(codes.get(1), shadowOf(activity).getNextStartedActivity().getStringExtra("COD"));
        assertEquals(codes.get(0), shadowOf(activity).getNextStartedActivity().getStringExtra("COD"));
    }

    @Test
    public void editCategorySavesNameAndIconAndShowsTheNewName() {
        openFirstCategory();
        shadowOf(activity).clickMenuItem(R.id.EditaCategoria);
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.Categoria)).setText("Dulces d'Ana");
        d.findViewById(R.id.Icono_12).performClick();
        d.findViewById(R.id.FabOk).performClick();
        idle();
        assertEquals("Dulces d´Ana|12", query("SELECT categoria || '|' || icono FROM Categorias WHERE codcat = 'c1'").get(0));
        // Saving the category edit must set the isSincro preference to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSincro", false));
        assertEquals("Dulces d'Ana", ((TextView) list(R.id.LstCategoriasVer).getChildAt(0)
                .findViewById(R.id.LblSubTitulo)).getText().toString());
        // After the edit, back must still lead to the categories screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen() instanceof CategoriesFragment2);
    }

    @Test
    public void deleteCategoryMarksItsRowsRemovesFilesAndShowsTheNextCategory() throws Exception {
        File pictures = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File main = new File(pictures, "r1");
        File other = new File(pictures, "f1");
        // Files named after the recipe code and the extra photo code stand for r1's main and extra
        // photos.
        assertTrue(main.createNewFile() && other.createNewFile());
        openFirstCategory();
        shadowOf(activity).clickMenuItem(R.id.EliminaCategoria);
        dialog().findViewById(R.id.FabOk).performClick();
        idle();
        // Deleting sets isDel to 'true' on the category, on its recipes and on their extra photos,
        // so the rows stay in the tables.
        assertEquals(List.of("true"), query("SELECT isDel FROM Categorias WHERE codcat = 'c1'"));
        assertEquals(List.of("true"), query("SELECT isDel FROM Recetas WHERE codcat = 'c1'"));
        assertEquals(List.of("true"), query("SELECT isDel FROM OtrasFotos WHERE codrec = 'r1'"));
        assertEquals(List.of("Sopas", "Panes"), query("SELECT categoria FROM Categorias WHERE isDel = 'false' ORDER BY posicion"));
        // The remaining live categories are renumbered from 1, so Sopas moves from 2 to 1 and
        // Panes from 3 to 2.
        assertEquals(List.of("1", "2"), query("SELECT posicion FROM Categorias WHERE isDel = 'false' ORDER BY posicion"));
        assertFalse(main.exists() || other.exists());
        // After the deletion the screen shows the next live category, c2.
        assertEquals("c2", screen().getArguments().getString("COD"));
    }

    /** A PNG photo width pixels wide under Pictures/code. */
    private void writePhoto(String code, int width) throws Exception {
        // The photo is written under the app's external Pictures directory, with the code alone as
        // its file name.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), code))) {
            // Each photo is 4 px tall and as wide as asked, so tests can tell by bitmap width
            // which file a view loaded.
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens recipe r1, whose extra photo f1 is on disk. */
    private void openRecipeWithPhoto() throws Exception {
        writePhoto("f1", 4);
        openFirstCategory();
        clickRow(R.id.LstCategoriasVer, 0);
    }

    @Test
    public void showRecipeShowsItsTextsAndPhotos() throws Exception {
        openRecipeWithPhoto();
        assertEquals("Batir", ((TextView) activity.findViewById(R.id.TxtElaboracion)).getText().toString());
        assertEquals("Rico", ((TextView) activity.findViewById(R.id.TxtComentarios)).getText().toString());
        assertEquals("Con nata", ((TextView) activity.findViewById(R.id.TxtVariaciones)).getText().toString());
        assertEquals("Emplatado", ((TextView) activity.findViewById(R.id.TitFoto1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutFoto1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutFoto2).getVisibility());
    }

    @Test
    public void recipeScreenShowsItsFirstPartThenRecipeFragment2AndTheEditorsChanges() throws Exception {
        // Stored with an acute accent, the ingredients must be shown with a straight apostrophe.
        sql("UPDATE Recetas SET ingredientes = 'huevos d´oca' WHERE codrec = 'r1'");
        // The main photo is 8 px wide against f1's 4 px, so a width of 8 in ImgReceta shows the
        // main image comes from the file named r1.
        writePhoto("r1", 8);
        openRecipeWithPhoto();
        assertEquals("Flan", ((TextView) activity.findViewById(R.id.TitReceta)).getText().toString());
        assertEquals("huevos d'oca", ((TextView) activity.findViewById(R.id.TxtIngredientes)).getText().toString());
        assertEquals(8, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImgReceta)).getDrawable()).getBitmap().getWidth());
        assertEquals(R.mipmap.img_estrella_list_2,
                shadowOf(((ImageView) activity.findViewById(R.id.ImgEst)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.img_dificultad_rojo,
                shadowOf(((ImageView) activity.findViewById(R.id.ImgDif)).getDrawable()).getCreatedFromResId());
        assertEquals("Batir", ((TextView) activity.findViewById(R.id.TxtElaboracion)).getText().toString());

        activity.findViewById(R.id.FabEdit).performClick();
        // The editor is built from the intent that FabEdit started, so it receives the same extras
        // the app passed.
        ActivityRecetaEditar editor = Robolectric.buildActivity(ActivityRecetaEditar.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.TxtIngredientes)).setText("leche");
        editor.findViewById(R.id.FabOk).performClick();
        // Resuming the main activity after the editor saved must refresh the shown ingredients to
        // "leche".
        controller.pause().resume();
        assertEquals("leche", ((TextView) activity.findViewById(R.id.TxtIngredientes)).getText().toString());
    }

    @Test
    public void photoOpensTheImagesScreenOfTheRecipe() throws Exception {
        openRecipeWithPhoto();
        activity.findViewById(R.id.ImgFoto1).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImagenes.class.getName(), next.getComponent().getClassName());
        assertEquals("r1", next.getStringExtra("COD"));
    }

    @Test
    public void fabEditOpensTheEditorOnTheRecipe() throws Exception {
        openRecipeWithPhoto();
        activity.findViewById(R.id.FabEdit).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRecetaEditar.class.getName(), next.getComponent().getClassName());
        assertEquals("r1", next.getStringExtra("COD"));
    }

    @Test
    public void editorShowsAndSavesTheRecipe() {
        Intent intent = new Intent(ctx, ActivityRecetaEditar.class).putExtra("COD", "r1");
        ActivityRecetaEditar editor = Robolectric.buildActivity(ActivityRecetaEditar.class, intent).setup().get();
        EditText titulo = editor.findViewById(R.id.TxtTitulo);
        assertEquals("Flan", titulo.getText().toString());
        titulo.setText("Flan d'huevo");
        ((EditText) editor.findViewById(R.id.TxtVariaciones)).setText("");
        RadioGroup estrellas = editor.findViewById(R.id.GrpEstrellas);
        // Choosing child 2 of the stars group stores 3, and child 3 of the difficulty group stores
        // 4. Each stored value is the child index plus one.
        estrellas.getChildAt(2).performClick();
        RadioGroup dificultad = editor.findViewById(R.id.GrpDificultad);
        dificultad.getChildAt(3).performClick();
        editor.findViewById(R.id.FabOk).performClick();
        // Title and variations are saved, the untouched ingredients stay "huevos", and the cleared
        // variations become an empty field between two pipes.
        assertEquals("Flan d´huevo|huevos||3|4", query("SELECT titulo || '|' || ingredientes || '|' || variaciones"
                + " || '|' || estrellas || '|' || dificultad FROM Recetas WHERE codrec = 'r1'").get(0));
        // The seeded timestamp was 't', so any other value shows that saving wrote a new one.
        assertNotEquals("t", query("SELECT timestamp FROM Recetas WHERE codrec = 'r1'").get(0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSincro", false));
        // Saving must set isSincro to true and finish the editor.
        assertTrue(editor.isFinishing());
    }
}
