package com.lorridex.misrecetas;

/**
 * Receives a finished drag of a ClsDragNDropListView as the row's old and new position.
 */
interface PositionListener {

    void onDrop(int from, int to);

}
