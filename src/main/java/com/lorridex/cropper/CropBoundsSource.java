/*
 * Plain holder that the caller fills field by field and passes whole to applyBounds; every field
 * is 0 until set, and nothing here checks that a minimum stays below its maximum.
 */
package com.lorridex.cropper;

/**
 * The size limits CropWindowTouchHelper.applyBounds takes for the crop window. Window sizes are in
 * view pixels, result sizes in pixels of the picture.
 */
final class CropBoundsSource {
    float minCropWindowWidth;   // smallest window width
    float minCropWindowHeight;  // smallest window height
    float minCropResultWidth;   // smallest result width
    float minCropResultHeight;  // smallest result height
    float maxCropResultWidth;   // largest result width
    float maxCropResultHeight;  // largest result height
}
