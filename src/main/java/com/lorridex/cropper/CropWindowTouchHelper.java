/*
 * Decides which part of a crop window a touch grabs and builds a CropWindowMoveHandler for it,
 * handing over itself and the touch point. The window is cropRect, set by setCropRect. An oval
 * shape splits its bounds into a six-by-six grid, and any other shape tests corners, edges and the
 * inside within a touch radius. Size limits mix window sizes from setImageSize with result sizes
 * from applyBounds divided by the scale, so both should be called before the size getters are
 * used, and setCropRect before createMoveHandler.
 */
package com.lorridex.cropper;

import android.graphics.RectF;

final class CropWindowTouchHelper {
    private final RectF cropRect = new RectF();
    private final RectF drawRect = new RectF();
    private float maxCropWindowWidth;
    private float maxCropWindowHeight;
    private float maxCropResultWidth;
    private float maxCropResultHeight;
    /**
     * Scales start at 1, so before setImageSize the result limits pass through the getters
     * undivided.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float minCropWindowWidth;
    private float minCropWindowHeight;
    private float minCropResultWidth;
    private float minCropResultHeight;

    // The outer sixths of the bounds act as edges and corners, the rest as the center
    private CropWindowMoveHandler.Type getOvalTouchType(float x, float y) {
        // Example: a 60-wide window from left 0 gives cellWidth 10, so x below 10 is the left band
        // and x from 50 on is the right band. Points outside the bounds still fall into an outer
        // band, so this never returns null, and the touch radius plays no part.
        float cellWidth = cropRect.width() / 6.0f;
        float left = this.cropRect.left;
        float cellHeight = cropRect.height() / 6.0f;
        float top = this.cropRect.top;
        float leftBandEnd = left + cellWidth;
        float topBandEnd = top + cellHeight;
        float rightBandStart = left + cellWidth * 5.0f;
        float bottomBandStart = top + cellHeight * 5.0f;

        if (x < leftBandEnd) {
            if (y < topBandEnd) {
                return CropWindowMoveHandler.Type.TOP_LEFT;
            } else {
                return y < bottomBandStart ? CropWindowMoveHandler.Type.LEFT : CropWindowMoveHandler.Type.BOTTOM_LEFT;
            }
        }
        if (x < rightBandStart) {
            if (y < topBandEnd) {
                return CropWindowMoveHandler.Type.TOP;
            } else {
                return y < bottomBandStart ? CropWindowMoveHandler.Type.CENTER : CropWindowMoveHandler.Type.BOTTOM;
            }
        } else {
            if (y < topBandEnd) {
                return CropWindowMoveHandler.Type.TOP_RIGHT;
            } else {
                return y < bottomBandStart ? CropWindowMoveHandler.Type.RIGHT : CropWindowMoveHandler.Type.BOTTOM_RIGHT;
            }
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: the four corners, then the inside when
     * the window is small, then the four edges, then the inside of a large window. A touch beyond
     * all of them gives null.
     */
    private CropWindowMoveHandler.Type getRectTouchType(float x, float y, float targetRadius) {
        if (isNearCorner(x, y, this.cropRect.left, this.cropRect.top, targetRadius)) {
            return CropWindowMoveHandler.Type.TOP_LEFT;
        }
        if (isNearCorner(x, y, this.cropRect.right, this.cropRect.top, targetRadius)) {
            return CropWindowMoveHandler.Type.TOP_RIGHT;
        }
        if (isNearCorner(x, y, this.cropRect.left, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.BOTTOM_LEFT;
        }
        if (isNearCorner(x, y, this.cropRect.right, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.BOTTOM_RIGHT;
        }
        // For a window under 100 on either side, the inside beats the edge bands so the window can
        // still be moved. Example: with rect 0,0,80,80 and radius 24, a touch at (40,10) is near
        // no corner but is inside, so it gives CENTER, not TOP. With rect 0,0,200,200, a touch at
        // (100,10) gives TOP.
        if (isInsideRect(x, y, this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom) && isSmall()) {
            return CropWindowMoveHandler.Type.CENTER;
        }
        if (isNearHorizontalEdge(x, y, this.cropRect.left, this.cropRect.right, this.cropRect.top, targetRadius)) {
            return CropWindowMoveHandler.Type.TOP;
        }
        if (isNearHorizontalEdge(x, y, this.cropRect.left, this.cropRect.right, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.BOTTOM;
        }
        if (isNearVerticalEdge(x, y, this.cropRect.left, this.cropRect.top, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.LEFT;
        }
        if (isNearVerticalEdge(x, y, this.cropRect.right, this.cropRect.top, this.cropRect.bottom, targetRadius)) {
            return CropWindowMoveHandler.Type.RIGHT;
        }
        if (isInsideRect(x, y, this.cropRect.left, this.cropRect.top, this.cropRect.right, this.cropRect.bottom) && !isSmall()) {
            return CropWindowMoveHandler.Type.CENTER;
        }
        return null;
    }

    public CropWindowMoveHandler createMoveHandler(float x, float y, float targetRadius, CropImageView.CropShape cropShape) {
        // Only the oval path ignores targetRadius.
        CropWindowMoveHandler.Type type = cropShape == CropImageView.CropShape.OVAL ? getOvalTouchType(x, y) : getRectTouchType(x, y, targetRadius);
        // A null type means the touch hit no handle, and callers then get null instead of a
        // handler.
        return type != null ? new CropWindowMoveHandler(type, CropWindowTouchHelper.this, x, y) : null;
    }

    public RectF getDrawRect() {
        // Callers get a copy held in drawRect. Changing it leaves cropRect untouched, and the next
        // call overwrites it.
        drawRect.set(this.cropRect);
        return this.drawRect;
    }

    public void setImageSize(float width, float height, float scaleX, float scaleY) {
        maxCropWindowWidth = width;
        maxCropWindowHeight = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * The smallest sizes and the largest result size come from here, the largest window size from
     * setImageSize. The size getters need both.
     */
    public void applyBounds(CropBoundsSource source) {
        minCropWindowWidth = source.minCropWindowWidth;
        minCropWindowHeight = source.minCropWindowHeight;
        minCropResultWidth = source.minCropResultWidth;
        minCropResultHeight = source.minCropResultHeight;
        maxCropResultWidth = source.maxCropResultWidth;
        maxCropResultHeight = source.maxCropResultHeight;
    }

    private boolean isSmall() {
        return !isLargeEnough();
    }

    private static boolean isInsideRect(float x, float y, float l, float t, float r, float b) {
        return x > l && x < r && y > t && y < b;
    }

    /**
     * The corner zone is a square reaching targetRadius each way, with its border included.
     */
    private static boolean isNearCorner(float x, float y, float cx, float cy, float targetRadius) {
        return Math.abs(x - cx) <= targetRadius && Math.abs(y - cy) <= targetRadius;
    }

    /**
     * Along the edge, x must lie strictly between the ends, while the distance to the edge line is
     * tested inclusively.
     */
    private static boolean isNearHorizontalEdge(float x, float y, float l, float r, float edgeY, float targetRadius) {
        return x > l && x < r && Math.abs(y - edgeY) <= targetRadius;
    }

    private static boolean isNearVerticalEdge(float x, float y, float edgeX, float t, float b, float targetRadius) {
        return Math.abs(x - edgeX) <= targetRadius && y > t && y < b;
    }

    public float getMaxCropHeight() {
        // Dividing the result limit by scaleY turns it into window units, and the smaller of the
        // two limits wins.
        return Math.min(maxCropWindowHeight, maxCropResultHeight / scaleY);
    }

    public float getMaxCropWidth() {
        // Example: maxCropWindowWidth 10, maxCropResultWidth 400 and scaleX 2 give min(10, 200) = 10.
        return Math.min(maxCropWindowWidth, maxCropResultWidth / scaleX);
    }

    public float getMinCropHeight() {
        // Example: minCropWindowHeight 40, minCropResultHeight 100 and scaleY 2 give max(40, 50) =
        // 50.
        return Math.max(minCropWindowHeight, minCropResultHeight / scaleY);
    }

    public float getMinCropWidth() {
        return Math.max(minCropWindowWidth, minCropResultWidth / scaleX);
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setCropRect(RectF rect) {
        cropRect.set(rect);
    }

    public boolean isLargeEnough() {
        // Both sides must be at least 100, so a width of exactly 100 counts as large enough.
        // getRectTouchType uses this, through isSmall, to choose between moving and resizing near
        // an edge.
        return !(this.cropRect.width() < 100.0f) && !(this.cropRect.height() < 100.0f);
    }
}
