package com.lorridex.misrecetas;

import android.view.View;
import android.widget.ListView;

/**
 * Receives an action code with a list position and its ListView.
 */
interface ItemListener {

    void onItemAction(int action, int position, ListView view);

    void onFirstAction(View view);

    void onSecondAction(View view);

}
