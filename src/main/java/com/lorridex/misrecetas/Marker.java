package com.lorridex.misrecetas;

/**
 * Remove listener of a ClsDragNDropListView. The list never calls it, so it has no methods.
 */
interface Marker {
}
