/*
 * Fills the email dialog's ListView with one row per DrawerItem, showing its title and icon
 * drawable. getView inflates a row only when the list offers no recycled view, and caches the
 * row's views in an EmailViewHolder tag so reused rows skip the lookups. It reads the tamanoTexto
 * preference on every call, so rows follow the current text size.
 */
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

//Adaptador personalizado para el ListView del dialogo de email
class EmailDialogAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DrawerItem> items;
    private final LayoutInflater inflater;

    /**
     * The list is kept by reference, so changes made to itemsDatos show once the list redraws.
     */
    EmailDialogAdapter (Context contexto, ArrayList<DrawerItem> itemsDatos) {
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
        // The id is just the position, so it does not stay with an item if the list order changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmailViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_dialog_email, parent, false);

            holder = new EmailViewHolder();
            holder.title =(TextView)convertView.findViewById(R.id.Titulo);
            holder.image =(ImageView)convertView.findViewById(R.id.ImgImagen);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (EmailViewHolder) convertView.getTag();
        }

        //Cogemos el texto introducido por el usuario para aplicarlo al texto (tamaño)
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // tamanoTexto is stored as a string, and a value that isn't an integer throws
        // NumberFormatException here.
        int tamanoTexto=Integer.parseInt(pref.getString("tamanoTexto", "16"));

        holder.title.setText(items.get(position).getTitle());
        holder.title.setTextSize(tamanoTexto);
        // The icon is set on every call, so a recycled row does not keep the previous item's
        // image.
        holder.image.setImageDrawable(items.get(position).getIcon());

        return convertView;
    }

    //Clase estática para añadir los componentes de la vista del ListView
    private static class EmailViewHolder {
        TextView title;
        ImageView image;
    }
}
