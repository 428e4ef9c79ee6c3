/*
 * Exercises the cloud screens opened from the drawer against a CloudStandIn server that serves
 * what is written under STORE. setUp empties STORE and shares four recipes by writing them there
 * directly with putRecipe and putImage. Each test navigates with openCloud and openRecipe, then
 * checks lists, the cache tables tCatNube and tCatNubeVer, imports into Recetas and OtrasFotos,
 * reports, deletion, PDF export and mail. Async tasks run their background work inline, so idling
 * the main looper after each click delivers the results. The server starts once for the class, and
 * STORE is emptied before every test.
 */
package com.lorridex.misrecetas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import standin.cloud.CloudStandIn;
import testsupport.TestSupport;

/** The cloud screens from the drawer, against the web server stand-in (stubs/java/standin/cloud) on 127.0.0.1:80. */
@RunWith(RobolectricTestRunner.class)
public class CloudRecipesTest {

    /**
     * The folder comes from the cloud.store system property, defaulting to target/cloud-store. The
     * same File is handed to the server and to putRecipe and putImage, so files written here are
     * what the server sees.
     */
    private static final File STORE = new File(System.getProperty("cloud.store", "target/cloud-store"));
    private static CloudStandIn server;
    private ActivityPrincipal activity;

    @BeforeClass
    public static void startServer() throws IOException {
        server = CloudStandIn.startIfAbsent(STORE);
    }

    @AfterClass
    public static void stopServer() {
        // server stays null if startIfAbsent threw, so stopping is skipped then.
        if (server != null) server.stop();
    }

    @Before
    public void setUp() throws IOException {
        TestSupport.resetDatabaseManager();
        // The tasks' background work runs at once; their results come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (STORE.exists()) {
            try (Stream<java.nio.file.Path> s = Files.walk(STORE.toPath())) {
                // Reverse order of the walk puts children before their parent, so each directory
                // is empty when its turn to be deleted comes.
                s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // User 7 shares two Spanish recipes in category 08, only Tortilla with photos. User 9
        // shares one Spanish recipe in 99 and one English in 01. Spanish thus has two categories,
        // 08 holding two recipes, and English has one.
        share("7", "20240105100000", "ES", "08", "Tortilla", "20240105100000");
        share("7", "20240106100000", "ES", "08", "Huevos rotos", "");
        share("9", "20240107100000", "ES", "99", "Cosas", "");
        share("9", "20240108100000", "EN", "01", "Tapas", "");
    }

    /**
     * Builds the field map putRecipe stores. A non-empty image adds two titled step photos and
     * stores three JPEGs: the main one 400x300, the steps 200x100. An empty image shares the
     * recipe with no photos at all.
     */
    private static void share(String user, String code, String lang, String cat, String title, String image) throws IOException {
        Map<String, String> r = new HashMap<>();
        r.put("idioma", lang);
        r.put("categoria", cat);
        r.put("cat", "Huevos");
        r.put("fecha", "05/01/2024");
        r.put("usuario", "Ana");
        r.put("email", "ana@example.com");
        r.put("titulo", title);
        // A newline, a dash, a euro sign and curly quotes, so the checks at 654 and 785 show the
        // text surviving download and PDF export unchanged.
        r.put("ingredientes", "4 huevos\n2 patatas – 1 € “nuevas”");
        // In the PDF text this line reads "Batir <bien> y cuajar." (786), while the step title
        // "Paso (1)" keeps its parentheses (787).
        r.put("elaboracion", "Batir (bien) y cuajar.");
        r.put("imagen_0", image);
        if (!image.isEmpty()) {
            r.put("titulo_1", "Paso (1)");
            r.put("imagen_1", "20240105100501");
            r.put("titulo_2", "Paso 2");
            r.put("imagen_2", "20240105100502");
            CloudStandIn.putImage(STORE, user, image, jpeg(400, 300));
            CloudStandIn.putImage(STORE, user, "20240105100501", jpeg(200, 100));
            CloudStandIn.putImage(STORE, user, "20240105100502", jpeg(200, 100));
        }
        CloudStandIn.putRecipe(STORE, user, code, r);
    }

    private static byte[] jpeg(int w, int h) throws IOException {
        // A black image of the given size, encoded as JPEG in memory.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        return out.toByteArray();
    }

    /** Starts the app and opens the drawer row of the cloud recipes. */
    private void openCloud() {
        activity = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        ListView drawer = activity.findViewById(R.id.LstDrawer);
        // Row 1 of the drawer is the cloud screen; performItemClick accepts a null view.
        drawer.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Cloud, Spanish, "Huevos" (code 08), then the recipe of that row of its list. */
    private void openRecipe(int row) {
        openCloud();
        activity.findViewById(R.id.LayoutIdioma).performClick();
        // OpIdioma_03 is in the dialog that tapping LayoutIdioma shows, so the latest dialog is
        // the language picker.
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.OpIdioma_03).performClick();
        ShadowLooper.idleMainLooper();
        // Row 1 of the Spanish list is category 08, since catDb_99 is drawn first (601 and 602).
        list(R.id.LstCatNube).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // A negative row stops at the category's recipe list; row 1 there is Tortilla and row 0
        // Huevos rotos (629 and 630).
        if (row >= 0) {
            list(R.id.LstCatNubeVer).performItemClick(null, row, row);
            ShadowLooper.idleMainLooper();
        }
    }

    private Menu menu() {
        // The options menu as Robolectric recorded it, used to check whether items are visible.
        return shadowOf(activity).getOptionsMenu();
    }

    private ListView list(int id) {
        ListView list = activity.findViewById(id);
        // Measured and laid out at 1080x1920 so getChildAt returns drawn rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesOfTheChosenLanguageWithTheirCounts() {
        openCloud();
        ListView list = list(R.id.LstCatNube);
        // Before a language is picked, the list shows one category, catDb_01, the only one shared
        // in English.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.catDb_01), text(list.getChildAt(0), R.id.LblTitulo));

        activity.findViewById(R.id.LayoutIdioma).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.OpIdioma_03).performClick();
        ShadowLooper.idleMainLooper();

        list = list(R.id.LstCatNube);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.catDb_99), text(list.getChildAt(0), R.id.LblTitulo));
        assertEquals(activity.getString(R.string.catDb_08), text(list.getChildAt(1), R.id.LblTitulo));
        // Category 08's subtitle counts its two recipes, Tortilla and Huevos rotos.
        assertEquals(activity.getString(R.string.tituloRec) + " 2", text(list.getChildAt(1), R.id.LblSubTitulo));
        assertEquals(activity.getString(R.string.idioma_03), ((TextView) activity.findViewById(R.id.TxtIdioma)).getText().toString());
        try (Cursor c = TestSupport.db().rawQuery("SELECT codigo FROM tCatNube", null)) {
            // Two rows after both downloads, not 1 + 2 = 3: the table keeps only the latest
            // language's categories.
            assertEquals(2, c.getCount());
        }
    }

    /** The totals arrive after the activity was rotated: the old screen takes no part, the new one shows them. */
    @Test
    public void categoriesArrivingAfterARotation() {
        ActivityController<ActivityPrincipal> controller = Robolectric.buildActivity(ActivityPrincipal.class).setup();
        ListView drawer = controller.get().findViewById(R.id.LstDrawer);
        drawer.performItemClick(null, 1, 1);
        // Commits the cloud fragment before recreate, so its download starts under the old
        // instance.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // recreate replaces the instance, so the activity is read again from the controller.
        activity = controller.get();
        assertEquals(1, list(R.id.LstCatNube).getAdapter().getCount());
    }

    @Test
    public void recipesOfACategoryAndBackWithoutDownloadingAgain() throws IOException {
        openRecipe(-1);
        assertEquals(activity.getString(R.string.catDb_08), ((TextView) activity.findViewById(R.id.TxtCategoria)).getText().toString());
        ListView list = list(R.id.LstCatNubeVer);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Huevos rotos", text(list.getChildAt(0), R.id.LblTitulo));
        assertEquals("Tortilla", text(list.getChildAt(1), R.id.LblTitulo));
        assertEquals("Ana", text(list.getChildAt(1), R.id.LblUsuario));
        // The cache keeps the uploader's code per recipe; Tortilla's is 7.
        try (Cursor c = TestSupport.db().rawQuery("SELECT coduser FROM tCatNubeVer WHERE codigo = '20240105100000'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("7", c.getString(0));
        }

        // A recipe shared meanwhile shows only on a new download, not on Back.
        share("5", "20240109100000", "ES", "08", "Revuelto", "");
        // Revuelto, shared just above, has been written under STORE. Opening Tortilla and pressing
        // Back must show the cached list of 2, without a new download that would make 3.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list(R.id.LstCatNubeVer).getAdapter().getCount());
        // A second Back returns to the categories, still Spanish, with 08 still counting 2.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.idioma_03), ((TextView) activity.findViewById(R.id.TxtIdioma)).getText().toString());
        assertEquals(activity.getString(R.string.tituloRec) + " 2", text(list(R.id.LstCatNube).getChildAt(1), R.id.LblSubTitulo));
    }

    @Test
    public void recipeWithItsImages() {
        openRecipe(1);
        assertEquals("Tortilla", ((TextView) activity.findViewById(R.id.TitReceta)).getText().toString());
        assertEquals("4 huevos\n2 patatas – 1 € “nuevas”", ((TextView) activity.findViewById(R.id.TxtIngredientes)).getText().toString());
        // The shared map has no variaciones field, so that block is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutVariaciones).getVisibility());
        ImageView main = activity.findViewById(R.id.ImgReceta);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals(400, main.getDrawable().getIntrinsicWidth());
        // Two step photos: the second photo block shows, the third stays gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutFoto2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.LayoutFoto3).getVisibility());
        assertEquals("Paso (1)", ((TextView) activity.findViewById(R.id.TitFoto1)).getText().toString());
        // The step photo is downloaded into the external cache under its image code.
        assertTrue(new File(activity.getExternalCacheDir(), "20240105100501").isFile());
    }

    @Test
    public void importIntoALocalCategory() {
        // The only local category, so it is row 0 of the import dialog.
        TestSupport.insertCategory(TestSupport.db(), "20240101000001", 0, "Desayunos", 5, false);
        openRecipe(1);
        activity.findViewById(R.id.FabImportar).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView cats = dialog.findViewById(R.id.LstDialog);
        View row = cats.getAdapter().getView(0, null, cats);
        assertEquals("Desayunos", text(row, R.id.TitCategoria));
        cats.performItemClick(row, 0, 0);

        // The import keeps the cloud code as codrec and files the recipe under the chosen
        // category's code.
        try (Cursor c = TestSupport.db().rawQuery("SELECT codcat, titulo, elaboracion, isDel FROM Recetas WHERE codrec = '20240105100000'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("20240101000001", c.getString(0));
            assertEquals("Tortilla", c.getString(1));
            assertEquals("Batir (bien) y cuajar.", c.getString(2));
            assertEquals("false", c.getString(3));
        }
        // The two step photos become photo rows at positions 1 and 2, in step order.
        try (Cursor c = TestSupport.db().rawQuery("SELECT codfot, titulo, posicion FROM OtrasFotos WHERE codrec = '20240105100000' ORDER BY posicion", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("20240105100501", c.getString(0));
            assertEquals("Paso (1)", c.getString(1));
            assertEquals(1, c.getInt(2));
        }
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, "20240105100000").isFile());
        assertTrue(new File(pictures, "20240105100502").isFile());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isSincro", false));
        assertEquals(activity.getString(R.string.importadaOk), ShadowToast.getTextOfLatestToast());
    }

    /** Imported again, and again once deleted here: one live row per photo, the recipe shown. */
    @Test
    public void importingAgainKeepsOnePhotoRowEach() {
        TestSupport.insertCategory(TestSupport.db(), "20240101000001", 0, "Desayunos", 5, false);
        openRecipe(1);
        // Three imports: two over live rows, and a third after every recipe and photo row is
        // marked deleted with position 0.
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                TestSupport.db().execSQL("UPDATE Recetas SET isDel = 'true'");
                TestSupport.db().execSQL("UPDATE OtrasFotos SET isDel = 'true', posicion = 0");
            }
            activity.findViewById(R.id.FabImportar).performClick();
            ListView cats = ShadowAlertDialog.getLatestDialog().findViewById(R.id.LstDialog);
            cats.performItemClick(cats.getAdapter().getView(0, null, cats), 0, 0);
        }
        try (Cursor c = TestSupport.db().rawQuery("SELECT isDel FROM Recetas WHERE codrec = '20240105100000'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("false", c.getString(0));
        }
        try (Cursor c = TestSupport.db().rawQuery("SELECT codfot, posicion FROM OtrasFotos WHERE isDel = 'false' ORDER BY posicion", null)) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("20240105100502", c.getString(0));
            assertEquals(2, c.getInt(1));
        }
        // Two rows in all, not six: importing again reuses the photo rows instead of adding new
        // ones, and revives the deleted ones with positions 1 and 2.
        try (Cursor c = TestSupport.db().rawQuery("SELECT * FROM OtrasFotos", null)) {
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void reportIsKeptByTheServer() throws IOException {
        // The stored usuarioEml value is what the report carries as its email.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usuarioEml", "yo@example.com").commit();
        openRecipe(1);
        shadowOf(activity).clickMenuItem(R.id.Inadecuado);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.TxtComentario)).setText("Receta copiada");
        dialog.findViewById(R.id.FabOk).performClick();
        ShadowLooper.idleMainLooper();

        Properties report = new Properties();
        // The first report kept in an emptied STORE is numbered 1.
        try (java.io.Reader r = Files.newBufferedReader(new File(STORE, "reportes/1.properties").toPath())) {
            report.load(r);
        }
        assertEquals("20240105100000", report.getProperty("codigo"));
        // codusr is Tortilla's uploader, 7, not the reporting user.
        assertEquals("7", report.getProperty("codusr"));
        assertEquals("Receta copiada", report.getProperty("comentario"));
        assertEquals("yo@example.com", report.getProperty("email"));
    }

    @Test
    public void deleteOwnRecipe() {
        // usuarioCod 7 matches Tortilla's uploader, which makes Eliminar visible.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usuarioCod", "7").commit();
        openRecipe(1);
        assertTrue(menu().findItem(R.id.Eliminar).isVisible());
        shadowOf(activity).clickMenuItem(R.id.Eliminar);
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.FabOk).performClick();
        ShadowLooper.idleMainLooper();

        // The recipe file and its step photos go; user 7's other recipe stays.
        assertFalse(new File(STORE, "recetas/7_20240105100000.properties").exists());
        assertFalse(new File(STORE, "imagenes/7_20240105100501.jpg").exists());
        assertTrue(new File(STORE, "recetas/7_20240106100000.properties").exists());
    }

    /** The menu is prepared before the recipe arrives; once it has, another's recipe offers no delete. */
    @Test
    public void noDeleteForAnotherUsersRecipe() {
        // usuarioCod 9 is not Tortilla's uploader: no delete is offered, while mailing the author
        // still is.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usuarioCod", "9").commit();
        openRecipe(1);
        assertFalse(menu().findItem(R.id.Eliminar).isVisible());
        assertTrue(menu().findItem(R.id.EnviaEml).isVisible());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportToPdfOpensInAReader() throws IOException {
        openRecipe(1);
        shadowOf(activity).clickMenuItem(R.id.ExportaPdf);

        // Export starts a VIEW intent for a PDF written into the cache directory and named after
        // the recipe title.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        byte[] pdf = Files.readAllBytes(new File(activity.getCacheDir(), "Tortilla.pdf").toPath());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Tortilla"));
            assertTrue(text.contains("2 patatas – 1 € “nuevas”"));
            assertTrue(text.contains("Batir <bien> y cuajar."));
            assertTrue(text.contains("Paso (1)"));
        }
        // Photos 1 and 2 side by side, 230 points wide, not one over the other.
        Matcher m = Pattern.compile("q 230 0 0 (\\d+) (\\d+) (\\d+) cm").matcher(new String(pdf, "ISO-8859-1"));
        assertTrue(m.find());
        String first = m.group(2) + " " + m.group(3);
        assertTrue(m.find());
        assertEquals("50", first.split(" ")[0]);
        assertEquals("300 " + first.split(" ")[1], m.group(2) + " " + m.group(3));

        // Photo 3 with no photo 2 goes under photo 1; the main photo, gone from the cache, is left out.
        File stored = new File(STORE, "recetas/7_20240105100000.properties");
        // The stored recipe is reloaded, photo 2 moved into slot 3 and slot 2 blanked, then
        // written back with putRecipe.
        Properties r = new Properties();
        try (java.io.Reader in = Files.newBufferedReader(stored.toPath())) {
            r.load(in);
        }
        r.setProperty("imagen_3", r.getProperty("imagen_2"));
        r.setProperty("imagen_2", "");
        Map<String, String> fields = new HashMap<>();
        r.stringPropertyNames().forEach(k -> fields.put(k, r.getProperty(k)));
        CloudStandIn.putRecipe(STORE, "7", "20240105100000", fields);
        openRecipe(1);
        // With the main photo gone from the cache, no 250-wide placement may appear.
        assertTrue(new File(activity.getExternalCacheDir(), "20240105100000").delete());
        shadowOf(activity).clickMenuItem(R.id.ExportaPdf);

        String text = new String(Files.readAllBytes(new File(activity.getCacheDir(), "Tortilla.pdf").toPath()), "ISO-8859-1");
        assertFalse(text.contains("q 250 0 0 "));
        // Both photos sit at x 50. PDF y grows upward, so if photo 1's y were 500, photo 3's y
        // plus its height must come out below 500, placing it wholly beneath.
        m = Pattern.compile("q 230 0 0 (\\d+) 50 (\\d+) cm").matcher(text);
        assertTrue(m.find());
        int firstBottom = Integer.parseInt(m.group(2));
        assertTrue(m.find());
        assertTrue(Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(1)) < firstBottom);
    }

    @Test
    public void emailToTheAuthorThroughTheChosenApp() {
        // Registers one app for message/rfc822 sends, so the chooser dialog lists a single row
        // labelled "Correo".
        Intent send = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.nonLocalizedLabel = "Correo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, mail);
        openRecipe(1);
        shadowOf(activity).clickMenuItem(R.id.EnviaEml);
        ListView apps = ShadowAlertDialog.getLatestDialog().findViewById(R.id.LstDialog);
        View row = apps.getAdapter().getView(0, null, apps);
        assertEquals("Correo", text(row, R.id.Titulo));
        apps.performItemClick(row, 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The mail goes to the chosen package, addressed to the email stored with the recipe, with
        // the title as subject.
        assertEquals("com.example.mail", sent.getPackage());
        assertArrayEquals(new String[] {"ana@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Tortilla", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void recipeGoneFromTheServerGoesBackToTheList() {
        openRecipe(-1);
        // Removed after the list was downloaded, so opening Tortilla fails: the error toast shows,
        // and the category screen stays with its two rows.
        new File(STORE, "recetas/7_20240105100000.properties").delete();
        list(R.id.LstCatNubeVer).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.enviandoError), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FrgMain) instanceof CloudCategoryFragment);
        assertEquals(2, list(R.id.LstCatNubeVer).getAdapter().getCount());
    }
}
