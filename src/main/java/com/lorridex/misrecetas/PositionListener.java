package com.lorridex.misrecetas;

/**
 * Receives a start and end position pair from the caller.
 */
interface PositionListener {

    void onPositionAction(int start, int end);

}
