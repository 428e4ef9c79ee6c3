package com.lorridex.misrecetas;

import android.view.View;
import android.widget.ListView;

/**
 * Drag callbacks of a ClsDragNDropListView: the start of a drag, each move, and its end.
 */
interface ItemListener {

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);

    void onStartDrag(View itemView);

}
