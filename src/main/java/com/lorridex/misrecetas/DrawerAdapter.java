package com.lorridex.misrecetas;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;

import java.util.ArrayList;

/**
 * Adapter for the drawer rows, showing an icon and a label for each IndexedLabel.
 */
class DrawerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<IndexedLabel> items;
    private final LayoutInflater inflater;


    DrawerAdapter (Context contexto, ArrayList<IndexedLabel> itemsDatos) {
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
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerViewHolder holder;
        // Same holder pattern as the other adapters: inflate and look up the views once, then
        // reuse them through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_drawer, parent, false);

            holder = new DrawerViewHolder();
            holder.icon =(ImageView)convertView.findViewById(R.id.ImgIcono);
            holder.title =(TextView)convertView.findViewById(R.id.TxtTitulo);

            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (DrawerViewHolder) convertView.getTag();
        }

        //Cogemos el texto introducido por el usuario para aplicarlo al texto (tamaño)
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Must parse as an integer; "16" applies only when the preference is absent.
        int tamanoTexto=Integer.parseInt(pref.getString("tamanoTexto", "16"));

        holder.title.setTextSize(tamanoTexto);
        holder.title.setText(items.get(position).getLabel());
        // getIcon is passed as a drawable resource id, so it must name an existing resource.
        holder.icon.setImageResource(items.get(position).getIcon());

        return convertView;
    }

    //Clase estática para añadir los componentes de la vista del ListView
    private static class DrawerViewHolder {
        TextView title;
        ImageView icon;
    }


}
