/*
 * Robolectric tests of a recipe's photos screen. They seed OtrasFotos rows and JPEG files in the
 * app's Pictures folder and start ActivityImagenes with the recipe code. Then they drive it with
 * clicks, menu items, touch events and picker results, and check the table, the files and the
 * views. GraphicsMode NATIVE gives real bitmaps, so decoded and cropped sizes can be measured.
 * setUp calls TestSupport.resetDatabaseManager before each test, because DatabaseManager keeps its
 * instance and open count in static state.
 */
package com.lorridex.misrecetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorridex.cropper.CropImageView;
import com.lorridex.misrecetas.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.TestSupport;

/** The photos of a recipe, as RecipeFragment2 opens them (extra "COD"). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityImagenesTest {

    /**
     * The recipe code shared by every seeded row and by the opened screen; picture(REC, ...)
     * creates the main photo's file.
     */
    private static final String REC = "20240102000001";
    private ActivityImagenes activity;

    @Before
    public void setUp() {
        TestSupport.resetDatabaseManager();
    }

    @Test
    public void showsTheMainPhotoAndTheOtherPhotosInOrder() throws Exception {
        // A main photo 300 px wide, which the first assertion reads back.
        picture(REC, 300, 150);
        // Borrada is seeded as deleted at position 0, so only the other two titles should be
        // listed.
        seedPhotos("Tarta", "Mom's flan", "Borrada");

        open();

        // Both the main photo block and every list row contain an ImgImagen, so the lookup goes
        // through LayoutImgPri first.
        ImageView main = activity.findViewById(R.id.LayoutImgPri).findViewById(R.id.ImgImagen);
        // The decoded bitmap keeps the file's 300 px width.
        assertEquals(300, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
        ListView list = activity.findViewById(R.id.LstImagenes);
        // 2, not 3, because the row marked deleted is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tarta", title(list, 0));
        // The stored ´ is shown as an apostrophe in the list.
        assertEquals("Mom's flan", title(list, 1));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.ImgImagen)).getDrawable());
    }

    @Test
    public void draggingAPhotoByItsHandleReordersTheRows() throws Exception {
        seedPhotos("Uno", "Dos", "Tres");
        open();
        ListView list = activity.findViewById(R.id.LstImagenes);
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        // 20 px from the right edge, where the drag handle is, as the test name says.
        float x = list.getWidth() - 20;

        // Down on the first row, move to the third, and up there: Uno goes from position 1 to 3
        // and the other two move up.
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + 5);
        touch(list, MotionEvent.ACTION_MOVE, x, third.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, x, third.getTop() + 5);

        // The new order is checked in the table, not only in the adapter.
        assertEquals("Dos,Tres,Uno", column("SELECT titulo FROM OtrasFotos WHERE isDel = 'false' ORDER BY posicion"));
        assertEquals("Dos", title(list, 0));
        // The reorder sets the isSincro preference to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isSincro", false));
    }

    @Test
    public void aPickedPictureIsCroppedAndSavedAsANewPhoto() throws Exception {
        seedPhotos("Uno");
        open();
        // FabAdd shows the new-photo editor (ImagenesNueva) and starts the picker.
        activity.findViewById(R.id.FabAdd).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.ImagenesNueva));

        // A 400x200 picture answers the picker; pick waits until the crop view has decoded it.
        pick(picture("elegida.jpg", 400, 200));
        ((EditText) activity.findViewById(R.id.TxtTitulo)).setText("Emplatado");
        activity.findViewById(R.id.FabOk).performClick();
        ShadowLooper.idleMainLooper();

        // The new photo goes after the existing one, at position 2.
        assertEquals("Uno,Emplatado", column("SELECT titulo FROM OtrasFotos WHERE isDel = 'false' ORDER BY posicion"));
        String code = column("SELECT codfot FROM OtrasFotos WHERE posicion = 2");
        // The crop window starts on the middle 80 % (320x160); the file is 500 px wide.
        Bitmap saved = BitmapFactory.decodeFile(new File(pictures(), code).getPath());
        assertEquals(500, saved.getWidth());
        // The 320x160 window has a 2:1 ratio, so the saved file's 500 px width gives a height of
        // 250.
        assertEquals(250, saved.getHeight());
        assertEquals(2, ((ListView) activity.findViewById(R.id.LstImagenes)).getAdapter().getCount());
    }

    @Test
    public void bothPickersOfferTheGalleryOfExternalStorage() {
        open();
        activity.findViewById(R.id.FabAdd).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker is identified by its data URI, the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        // The main photo has no file, so its editor opens the picker at once.
        activity.findViewById(R.id.LayoutImgPri).performClick();
        ShadowLooper.idleMainLooper();
        // ImagenesEdita is the editor for an existing photo, here the main one.
        assertNotNull(activity.findViewById(R.id.ImagenesEdita));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
    }

    @Test
    public void editingAPhotoRotatesRecropsAndRetitlesIt() throws Exception {
        // seedPhotos returns the first row's codfot, which is also the name of the picture file
        // made on the next line.
        String code = seedPhotos("Uno");
        picture(code, 300, 150);
        open();
        ListView list = activity.findViewById(R.id.LstImagenes);
        // Clicking row 0 opens its editor.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        CropImageView crop = activity.findViewById(R.id.ImgImagen);
        // The picture is decoded on another thread, so the test polls for it before rotating.
        waitForPicture(crop);

        // Girar turns the 300x150 picture into 150x300.
        shadowOf(activity).clickMenuItem(R.id.Girar);
        // Now 150x300, window 120x240 picture pixels: drag its bottom right corner up by half.
        Bitmap before = crop.getCroppedImage();
        // The factor the view uses to fit the 150x300 picture is the smaller of height/300 and
        // width/150: in a 600x900 view, 3 against 4 gives 3.
        float scale = (float) crop.getHeight() / 300 < (float) crop.getWidth() / 150 ? crop.getHeight() / 300f : crop.getWidth() / 150f;
        // The window's right edge in view pixels: the picture is centred, and the edge is 15
        // picture px (10 % of 150) in from the picture's right side.
        float right = (crop.getWidth() + 150 * scale) / 2 - 15 * scale;
        // The window's bottom edge: 30 picture px (10 % of 300) up from the picture's bottom.
        float bottom = (crop.getHeight() + 300 * scale) / 2 - 30 * scale;
        // Drags the corner up by 120 picture px, half of the window's 240 px height.
        touch(crop, MotionEvent.ACTION_DOWN, right, bottom);
        touch(crop, MotionEvent.ACTION_MOVE, right, bottom - 120 * scale);
        touch(crop, MotionEvent.ACTION_UP, right, bottom - 120 * scale);
        assertEquals(120, before.getWidth());
        assertEquals(240, before.getHeight());
        EditText title = activity.findViewById(R.id.TxtTitulo);
        assertEquals("Uno", title.getText().toString());
        title.setText("Mom's");
        activity.findViewById(R.id.FabOk).performClick();
        ShadowLooper.idleMainLooper();

        // After the drag the window is 120x120 picture px, a square, so the saved file is 500 by
        // 500.
        Bitmap saved = BitmapFactory.decodeFile(new File(pictures(), code).getPath());
        assertEquals(500, saved.getWidth());
        assertEquals(500, saved.getHeight());
        // The typed apostrophe is stored as ´.
        assertEquals("Mom´s", column("SELECT titulo FROM OtrasFotos"));
        // Saving goes back to the list.
        assertNotNull(activity.findViewById(R.id.LstImagenes));
    }

    @Test
    public void deletingAPhotoMarksItsRowAndRemovesItsFile() throws Exception {
        String code = seedPhotos("Uno", "Dos");
        File file = picture(code, 300, 150);
        open();
        ListView list = activity.findViewById(R.id.LstImagenes);
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        waitForPicture(activity.findViewById(R.id.ImgImagen));

        // Eliminar asks for confirmation in a dialog, and its FabOk confirms.
        shadowOf(activity).clickMenuItem(R.id.Eliminar);
        ShadowDialog.getLatestDialog().findViewById(R.id.FabOk).performClick();
        ShadowLooper.idleMainLooper();

        // The file is removed, but the row stays, marked deleted at position 0.
        assertFalse(file.exists());
        assertEquals("true,0", column("SELECT isDel || ',' || posicion FROM OtrasFotos WHERE codfot = '" + code + "'"));
        // Dos moves up to fill position 1.
        assertEquals("1", column("SELECT posicion FROM OtrasFotos WHERE titulo = 'Dos'"));
        assertEquals(1, ((ListView) activity.findViewById(R.id.LstImagenes)).getAdapter().getCount());
    }

    @Test
    public void anEditorWithoutTipDeletesItsPhotoAsASecondaryOne() throws Exception {
        String code = seedPhotos("Uno");
        File file = picture(code, 300, 150);
        open();
        // The editor gets only COD and FOT as arguments.
        Bundle args = new Bundle();
        args.putString("COD", REC);
        args.putString("FOT", code);
        Fragment editor = new EditImageFragment();
        editor.setArguments(args);
        // commitNow shows the editor synchronously, so the wait below finds its crop view.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.FrgMainIzq, editor).commitNow();
        waitForPicture(activity.findViewById(R.id.ImgImagen));

        shadowOf(activity).clickMenuItem(R.id.Eliminar);
        ShadowDialog.getLatestDialog().findViewById(R.id.FabOk).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(file.exists());
        assertEquals("true", column("SELECT isDel FROM OtrasFotos WHERE codfot = '" + code + "'"));
        // After the delete, the list fragment is shown again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FrgMainIzq) instanceof ImagesFragment);
    }

    @Test
    public void backLeavesTheEditorForTheListAndHomeClosesTheScreen() throws Exception {
        open();
        activity.findViewById(R.id.LayoutImgPri).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.ImagenesEdita));

        // Back from the editor returns to the list without finishing the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.FrgMainIzq);
        assertTrue(shown instanceof ImagesFragment);
        assertFalse(activity.isFinishing());

        // Home finishes the activity even while the list is shown.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSixthPhotoIsRefused() throws Exception {
        // Five live photos fill the screen's limit, so adding one shows the titMaxFotos toast and
        // the list stays.
        seedPhotos("1", "2", "3", "4", "5");
        open();
        activity.findViewById(R.id.FabAdd).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.titMaxFotos), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.FrgMainIzq) instanceof ImagesFragment);
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityImagenes.class);
        Bundle bundle = new Bundle();
        bundle.putString("COD", REC);
        intent.putExtras(bundle);
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out before getChildAt and getTop are used.
        activity = Robolectric.buildActivity(ActivityImagenes.class, intent).setup().get();
        // Runs anything the screen posted during startup before the test looks at it.
        ShadowLooper.idleMainLooper();
    }

    /** Answers the picker the screen opened with a picture file. */
    private void pick(File file) throws Exception {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Only a pick intent is answered.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The chosen picture comes back as a file URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForPicture(activity.findViewById(R.id.ImgImagen));
    }

    /** The picture is decoded on another thread, then shown on the main one. */
    private static void waitForPicture(CropImageView view) throws InterruptedException {
        // Up to 500 tries of 10 ms, about 5 s; if the picture never arrives, the test's later
        // assertions fail.
        for (int i = 0; i < 500 && view.getCroppedImage() == null; i++) {
            Thread.sleep(10);
            // Idling the main looper lets the result posted from the decoding thread reach the
            // view.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Rows of OtrasFotos for REC at positions 1.., a title each; returns the first codfot. */
    private static String seedPhotos(String... titles) {
        SQLiteDatabase db = TestSupport.db();
        for (int i = 0; i < titles.length; i++) {
            ContentValues v = new ContentValues();
            v.put("codrec", REC);
            // Row i gets the fixed prefix followed by i, so the code returned below is row 0's.
            v.put("codfot", "2024010300000" + i);
            // Apostrophes are stored as ´, the same way the screen saves them.
            v.put("titulo", titles[i].replace("'", "´"));
            boolean deleted = titles[i].equals("Borrada");
            // Live rows take position i+1 from their index; only a row titled Borrada is marked
            // deleted, at 0.
            v.put("posicion", deleted ? 0 : i + 1);
            v.put("isDel", deleted ? "true" : "false");
            db.insert("OtrasFotos", null, v);
        }
        // Each helper closes the handle it opened.
        db.close();
        return "20240103000000";
    }

    private static String column(String sql) {
        SQLiteDatabase db = TestSupport.db();
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Values are joined with commas, so several rows read like Dos,Tres,Uno.
                out.append(out.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        db.close();
        return out.toString();
    }

    private static File pictures() {
        // The same folder RecipeFragment1 reads the main photo from.
        return RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private static File picture(String name, int width, int height) throws Exception {
        File file = new File(pictures(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF8040C0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG, so BitmapFactory decodes it the way the screen decodes a real
            // photo.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String title(ListView list, int row) {
        // getChildAt counts visible rows only, so the row must be laid out on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.TxtTitulo)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Event time and down time are both now, with a metaState of 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled after dispatch, because obtain takes the event from a pool.
        event.recycle();
        // Idled after each event so that posted drag or layout work runs before the next event.
        ShadowLooper.idleMainLooper();
    }
}
