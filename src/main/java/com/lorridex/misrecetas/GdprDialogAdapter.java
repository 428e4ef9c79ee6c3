/*
 * Fills the GDPR dialog's ListView with one text row per StringPair, showing only the pair's key.
 * getView inflates a row once, caches its TextView in a GdprViewHolder tag so recycled rows skip
 * the lookup, and applies the tamanoTexto preference each time.
 */
package com.lorridex.misrecetas;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;

import java.util.ArrayList;

//Adaptador personalizado para el ListView del dialogo de GDPR
class GdprDialogAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<StringPair> items;

    private final LayoutInflater inflater;

    GdprDialogAdapter(Context contexto, ArrayList<StringPair> itemsDatos) {
        items = itemsDatos;
        context = contexto;
        inflater= LayoutInflater.from(contexto);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids equal positions, so they carry nothing beyond the row's current index.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GdprViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_dialog_gdpr, parent, false);

            holder = new GdprViewHolder();
            holder.title =(TextView)convertView.findViewById(R.id.Titulo);

            // The else branch reads this tag back, and without it a recycled row would give a null
            // holder and fail at setText.
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (GdprViewHolder) convertView.getTag();
        }

        //Cogemos el texto introducido por el usuario para aplicarlo al texto (tamaño)
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The default "16" applies only when the key is absent, and a stored non-numeric string
        // throws here.
        int tamanoTexto=Integer.parseInt(pref.getString("tamanoTexto", "16"));

        holder.title.setText(items.get(position).getKey());
        holder.title.setTextSize(tamanoTexto);

        return convertView;
    }

    //Clase estática para añadir los componentes de la vista del ListView
    static class GdprViewHolder {
        TextView title;
    }
}
