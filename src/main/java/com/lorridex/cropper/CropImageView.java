/*
 * The picture is kept in bitmap and its on-screen placement in imageRect; layoutImage recomputes
 * the placement, the helper's limits and the crop window whenever the picture or the view size
 * changes, through setBitmap or onSizeChanged. The helper holds the crop window: onTouchEvent
 * picks a move handler on ACTION_DOWN, then on each move reads the window, lets the handler change
 * it, and stores it back. Everything runs on the main thread except decoding in setImageUriAsync,
 * whose result is handed back through mainHandler.
 */
package com.lorridex.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * Shows a picture fitted into the view with a crop window over it. A touch on an edge, a corner or
 * inside the window moves it (CropWindowTouchHelper picks what the touch grabbed and
 * CropWindowMoveHandler moves it); a touch elsewhere is an ordinary click. getCroppedImage gives
 * the part of the picture under the window.
 */
public class CropImageView extends View {

    public enum CropShape { RECTANGLE, OVAL }

    private final CropWindowTouchHelper helper = new CropWindowTouchHelper();
    private final RectF imageRect = new RectF();   // where the picture is drawn
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final float density;
    private Bitmap bitmap;
    private CropWindowMoveHandler moveHandler;
    private int loadCount;   // only the latest setImageUriAsync shows its picture

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * Decodes the picture off the main thread and shows it when ready, with a new crop window.
     */
    public void setImageUriAsync(final Uri uri) {
        // Each call takes a new number; the posted result is shown only if no later load, from
        // this method or setImageResource, has raised loadCount in the meantime, so a slow old
        // decode cannot replace a newer picture.
        final int load = ++loadCount;
        final Context context = getContext();
        new Thread(() -> {
            Bitmap decoded = null;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed open or decode leaves decoded null, and setBitmap(null) then clears the
            // picture rather than keeping the previous one.
            final Bitmap picture = decoded;
            // Posting to the main looper means loadCount and bitmap are only read and written on
            // the main thread, so the comparison needs no locking.
            mainHandler.post(() -> {
                if (load == loadCount) {
                    setBitmap(picture);
                }
            });
        }).start();
    }

    public void setImageResource(int resId) {
        // Raising the counter discards any decode still in flight from setImageUriAsync.
        loadCount++;
        setBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Turns the picture by the given degrees clockwise; the crop window starts again.
     */
    public void rotateImage(int degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With the rotation matrix, createBitmap returns a new bitmap whose width and height swap
        // for 90 or 270 degrees; setBitmap then fits it again and resets the window.
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * The part of the picture under the crop window, at the picture's own resolution; null while
     * no picture is loaded.
     */
    public Bitmap getCroppedImage() {
        // Before the view is measured imageRect is empty, so the whole picture is returned
        // uncropped.
        if (bitmap == null || imageRect.isEmpty()) {
            return bitmap;
        }
        // imageRect keeps the picture's aspect ratio, so one factor converts both axes from view
        // pixels to picture pixels. Example: a 2000 px wide picture drawn 500 px wide gives scale
        // 4, so a window edge 100 px right of imageRect.left maps to column 400.
        float scale = bitmap.getWidth() / imageRect.width();
        RectF window = helper.getDrawRect();
        // Each edge is rounded and then clamped to the bitmap, so the rectangle passed to
        // createBitmap stays inside it.
        int left = Math.max(0, Math.round((window.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((window.top - imageRect.top) * scale));
        int right = Math.min(bitmap.getWidth(), Math.round((window.right - imageRect.left) * scale));
        int bottom = Math.min(bitmap.getHeight(), Math.round((window.bottom - imageRect.top) * scale));
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private void setBitmap(Bitmap picture) {
        bitmap = picture;
        layoutImage();
        invalidate();
    }

    /**
     * Fits the picture into the view and sets the crop window to its middle 80 %. The window may
     * grow to the whole picture and shrink to 42 dp on screen or 40 picture pixels.
     */
    private void layoutImage() {
        // Emptying first means an unmeasured view or a missing picture leaves imageRect empty,
        // which getCroppedImage and onTouchEvent both test.
        imageRect.setEmpty();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The smaller ratio fits the whole picture inside the view. Example: a 1000x500 view and a
        // 4000x1000 picture give min(0.25, 0.5) = 0.25, so it is drawn 1000x250 and centred with
        // 125 px above and below.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        imageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);

        // Passes the drawn size and the picture pixels per view pixel on each axis; the two
        // factors are equal because the fit is uniform (4 in the example above).
        helper.setImageSize(w, h, 1 / scale, 1 / scale);
        CropBoundsSource bounds = new CropBoundsSource();
        // Window minimums are in view pixels, so they scale with density; result limits are in
        // picture pixels, and the largest result is the whole bitmap.
        bounds.minCropWindowWidth = 42 * density;
        bounds.minCropWindowHeight = 42 * density;
        bounds.minCropResultWidth = 40;
        bounds.minCropResultHeight = 40;
        bounds.maxCropResultWidth = bitmap.getWidth();
        bounds.maxCropResultHeight = bitmap.getHeight();
        // Bounds are applied on every layout, so a new picture or view size replaces the old
        // limits before the window is reset below.
        helper.applyBounds(bounds);

        RectF window = new RectF(imageRect);
        // Insetting by a tenth on each side leaves the middle 80 %. Example: a picture drawn
        // 1000x250 gives an 800x200 window.
        window.inset(w / 10, h / 10);
        helper.setCropRect(window);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // layoutImage does nothing while getWidth() or getHeight() is 0, so a picture set before
        // measuring is laid out here once the view has a size.
        layoutImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            // A null source rectangle draws the whole bitmap, scaled into imageRect.
            canvas.drawBitmap(bitmap, null, imageRect, null);
            canvas.drawRect(helper.getDrawRect(), borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The handler is chosen once per gesture, at ACTION_DOWN, with a 24 dp touch
            // tolerance; without a laid-out picture there is never a handler.
            moveHandler = imageRect.isEmpty() ? null
                    : helper.createMoveHandler(event.getX(), event.getY(), 24 * density, CropShape.RECTANGLE);
        }
        // With no handler the whole gesture goes to View's own handling, which is how a touch
        // outside the window acts as a click.
        if (moveHandler == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The window is read from the helper, changed by the handler within imageRect, and
            // stored back with setCropRect before the redraw.
            RectF window = helper.getDrawRect();
            moveHandler.move(window, event.getX(), event.getY(), imageRect);
            helper.setCropRect(window);
            invalidate();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Clearing at the end of the gesture means later events go to View until a new
            // ACTION_DOWN finds a handler.
            moveHandler = null;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }
}
