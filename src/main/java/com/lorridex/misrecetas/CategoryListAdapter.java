/*
 * Binds a list of PhotoSummary entries to list rows that each show an icon and a title. getView
 * inflates a row only when the list view has none to recycle, and stores a CategoryViewHolder in
 * the row's tag so later binds reuse its two child views. On every bind it reads the text size
 * from the default shared preferences, sets the title from getCategoria and picks the icon from
 * getIcono. Positions serve both as indexes into the list and as item ids.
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

class CategoryListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Holds the caller's list itself, not a copy, so getCount, getItem and getView always read its
     * current contents.
     */
    private final ArrayList<PhotoSummary> categories;
    /**
     * Used only to reach the default shared preferences on each bind.
     */
    private final Context context1;

    CategoryListAdapter(Context context, ArrayList<PhotoSummary> categoryList) {
        categories = categoryList;
        context1 = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when entries are inserted or
        // removed.
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder holder;
        // A null convertView means no row is available for reuse, so one is inflated without
        // attaching it to parent (the list view does that) and its holder is stored as the tag; a
        // reused row already carries that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_dialog_cambiacat, parent,false);
            holder = new CategoryViewHolder();
            holder.iconView       = convertView.findViewById(R.id.ImgCategoria);
            holder.titleView      = convertView.findViewById(R.id.TitCategoria);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }

        // The preference is read on every bind, so a changed text size shows on the next rows
        // drawn without rebuilding the adapter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context1);
        String tamanotextos;
        tamanotextos = prefs.getString("tamanoTexto", "16");
        // The stored value must be a decimal integer string, or parseInt throws
        // NumberFormatException; when the key is absent the default "16" gives 16, which
        // setTextSize treats as scaled pixels (sp).
        int textSize = Integer.parseInt(tamanotextos);

        // The caller keeps the category's name in the code and its codcat in the title.
        holder.titleView.setText(categories.get(position).getCategoria());
        holder.titleView.setTextSize(textSize);

        // Icon codes 1–40 map to ic_cat_01 … ic_cat_40. Any other code sets no background in this
        // call.
        // The icon number is kept in the position.
        switch (categories.get(position).getIcono()) {
            case 1:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_01);
                break;
            case 2:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_02);
                break;
            case 3:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_03);
                break;
            case 4:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_04);
                break;
            case 5:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_05);
                break;
            case 6:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_06);
                break;
            case 7:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_07);
                break;
            case 8:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_08);
                break;
            case 9:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_09);
                break;
            case 10:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_10);
                break;
            case 11:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_11);
                break;
            case 12:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_12);
                break;
            case 13:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_13);
                break;
            case 14:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_14);
                break;
            case 15:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_15);
                break;
            case 16:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_16);
                break;
            case 17:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_17);
                break;
            case 18:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_18);
                break;
            case 19:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_19);
                break;
            case 20:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_20);
                break;
            case 21:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_21);
                break;
            case 22:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_22);
                break;
            case 23:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_23);
                break;
            case 24:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_24);
                break;
            case 25:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_25);
                break;
            case 26:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_26);
                break;
            case 27:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_27);
                break;
            case 28:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_28);
                break;
            case 29:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_29);
                break;
            case 30:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_30);
                break;
            case 31:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_31);
                break;
            case 32:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_32);
                break;
            case 33:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_33);
                break;
            case 34:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_34);
                break;
            case 35:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_35);
                break;
            case 36:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_36);
                break;
            case 37:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_37);
                break;
            case 38:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_38);
                break;
            case 39:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_39);
                break;
            case 40:
                holder.iconView.setBackgroundResource(R.mipmap.ic_cat_40);
                break;
        }
        return convertView;
    }

    /**
     * Caches a row's icon and title views so each bind reuses them instead of searching the row's
     * view tree; one instance lives in the tag of each inflated row.
     */
    private static class CategoryViewHolder {
        ImageView iconView;
        TextView titleView;
    }
}
