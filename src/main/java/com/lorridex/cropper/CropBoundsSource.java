package com.lorridex.cropper;

/**
 * The size limits CropWindowTouchHelper.applyBounds takes for the crop window. Window sizes are in
 * view pixels, result sizes in pixels of the picture.
 */
final class CropBoundsSource {
    float cropMinX;     // smallest window width
    float cropMinY;     // smallest window height
    float cropMaxX;     // smallest result width
    float cropMaxY;     // smallest result height
    float imageRight;   // largest result width
    float imageBottom;  // largest result height
}
