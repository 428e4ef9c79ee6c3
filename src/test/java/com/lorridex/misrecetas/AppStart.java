/*
 * Seeds the database through TestSupport, builds ActivityPrincipal and drains its main looper. It
 * then lays out the whole decor view at a fixed size and draws it into an off-screen bitmap saved
 * as a PNG file. Nothing is asserted, so the test fails only if a step throws.
 */
package com.lorridex.misrecetas;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import testsupport.TestSupport;

/**
 * The app's start here: Robolectric is its host. Builds the launcher activity on a database that
 * holds a few categories, lets it run, and writes the window as target/screenshot.png.
 * Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        SQLiteDatabase db = TestSupport.db();
        TestSupport.insertCategory(db, "20240101000001", 1, "Sopas", 3, false);
        TestSupport.insertCategory(db, "20240101000002", 2, "Postres", 24, false);
        TestSupport.insertCategory(db, "20240101000003", 3, "Pescados", 15, false);
        TestSupport.insertRecipe(db, "20240101000002", "20240102000001", "Flan", false);
        db.close();

        ActivityPrincipal activity = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 1080x1920 window whatever display Robolectric configures, and the
        // bitmap below has the same size so nothing is clipped.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Real pixels are drawn here because the class runs in Robolectric's NATIVE graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory, so the target folder must
        // already exist or FileOutputStream throws.
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
