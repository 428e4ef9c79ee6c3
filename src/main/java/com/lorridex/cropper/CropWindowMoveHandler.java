/*
 * Created once per touch for the part that was grabbed, it copies the helper's size limits and the
 * finger's offset at that moment; each move call then edits the given rectangle in place. A centre
 * grab slides the whole window without resizing it. Any other grab moves only its own edges, each
 * kept inside the picture bounds and within the size limits measured from the opposite edge, which
 * stays still.
 */
package com.lorridex.cropper;

import android.graphics.RectF;

/**
 * Moves the crop window while one touch lasts: the edge, corner or whole window that the touch
 * grabbed follows the finger, within the picture and the size limits of the helper.
 */
final class CropWindowMoveHandler {

    enum Type { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, LEFT, TOP, RIGHT, BOTTOM, CENTER }

    private final Type type;
    // Smallest and largest window size, from the helper.
    private final float minWidth;
    private final float minHeight;
    private final float maxWidth;
    private final float maxHeight;
    // Distance from the touch to the edge (or centre) it holds, so the window does not jump.
    private final float offsetX;
    private final float offsetY;

    CropWindowMoveHandler(Type type, CropWindowTouchHelper helper, float touchX, float touchY) {
        this.type = type;
        minWidth = helper.getMinCropWidth();
        minHeight = helper.getMinCropHeight();
        maxWidth = helper.getMaxCropWidth();
        maxHeight = helper.getMaxCropHeight();
        RectF rect = helper.getDrawRect();
        // Corners move one edge on each axis; on an axis a type does not move, the centre is the
        // reference. Example: touching 5 px right of the left edge gives offsetX 5, so the edge
        // keeps 5 px left of the finger.
        offsetX = touchX - (movesLeft() ? rect.left : movesRight() ? rect.right : rect.centerX());
        offsetY = touchY - (movesTop() ? rect.top : movesBottom() ? rect.bottom : rect.centerY());
    }

    /**
     * Moves rect for a touch now at (x, y). bounds is where the picture lies on screen.
     */
    void move(RectF rect, float x, float y, RectF bounds) {
        x -= offsetX;
        y -= offsetY;
        if (type == Type.CENTER) {
            // The wanted shift is limited by the room on both sides. Example: rect.left 10,
            // bounds.left 0 and a wanted shift of -30 give max(-10, -30) = -10, so the window
            // stops flush with the picture.
            float dx = Math.max(bounds.left - rect.left, Math.min(x - rect.centerX(), bounds.right - rect.right));
            float dy = Math.max(bounds.top - rect.top, Math.min(y - rect.centerY(), bounds.bottom - rect.bottom));
            rect.offset(dx, dy);
            return;
        }
        if (movesLeft()) {
            // The left edge may go no further left than the picture or than maxWidth from the
            // right edge, and no nearer than minWidth to the right edge.
            rect.left = clamp(x, Math.max(bounds.left, rect.right - maxWidth), rect.right - minWidth);
        }
        if (movesRight()) {
            // Mirrors the left edge: at least minWidth from the left edge, and no further than the
            // picture or maxWidth.
            rect.right = clamp(x, rect.left + minWidth, Math.min(bounds.right, rect.left + maxWidth));
        }
        if (movesTop()) {
            // Same rule on the vertical axis, measured from the bottom edge with minHeight and
            // maxHeight.
            rect.top = clamp(y, Math.max(bounds.top, rect.bottom - maxHeight), rect.bottom - minHeight);
        }
        if (movesBottom()) {
            rect.bottom = clamp(y, rect.top + minHeight, Math.min(bounds.bottom, rect.top + maxHeight));
        }
    }

    private boolean movesLeft() {
        return type == Type.LEFT || type == Type.TOP_LEFT || type == Type.BOTTOM_LEFT;
    }

    private boolean movesRight() {
        return type == Type.RIGHT || type == Type.TOP_RIGHT || type == Type.BOTTOM_RIGHT;
    }

    private boolean movesTop() {
        return type == Type.TOP || type == Type.TOP_LEFT || type == Type.TOP_RIGHT;
    }

    private boolean movesBottom() {
        return type == Type.BOTTOM || type == Type.BOTTOM_LEFT || type == Type.BOTTOM_RIGHT;
    }

    /**
     * Limits value to [min, max]; when the limits cross, min is applied last, so the result is
     * min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
