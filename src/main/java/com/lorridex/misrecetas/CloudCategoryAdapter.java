/*
 * Feeds a list view with one row per CloudCategoryItem, each showing the item's title, subtitle
 * and a category icon. getView inflates a listview_categorias_nube row only when no recycled view
 * is offered, caching its three child views in a CategoryViewHolder stored as the row's tag, and
 * later calls reuse that holder. Text sizes come from the shared "tamanoTexto" preference, read
 * again for every row, so a changed setting shows on the next rows drawn. The constructor keeps
 * the caller's list itself, so counts and rows follow whatever that list holds when the view asks.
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

class CloudCategoryAdapter extends BaseAdapter {

	/**
	 * Backing list; getCount, getItem and getView all index into it by position, so a position
	 * must be below its size.
	 */
	private final ArrayList<CloudCategoryItem> items;
	private final LayoutInflater inflater;
	/**
	 * Kept so getView can open the default shared preferences on every call.
	 */
	private final Context context;

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups; one holder
	 * lives in the tag of each row inflated here.
	 */
	private static class CategoryViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;
	}

	// Constructor
	CloudCategoryAdapter(Context context, ArrayList<CloudCategoryItem> items) {
		this.items = items;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so an id only stays tied to an item while the
		// list's order does not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder holder;

		// A null convertView means no row is available to recycle, so a new one is inflated with
		// attachToRoot false, leaving the ListView to attach it.
		if (convertView == null) {
			convertView = inflater.inflate(
				R.layout.listview_categorias_nube, parent, false);

			holder = new CategoryViewHolder();
			holder.titleView = convertView.findViewById(R.id.LblTitulo);
			holder.subtitleView = convertView.findViewById(R.id.LblSubTitulo);
			holder.iconView = convertView.findViewById(R.id.ImgIcono);

			convertView.setTag(holder);
		} else {
			// Recycled rows come from the branch above, which set their tag to a
			// CategoryViewHolder.
			holder = (CategoryViewHolder) convertView.getTag();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string, and parseInt throws NumberFormatException if it is
		// not a whole number. With the default "16" the title gets 16 and the subtitle 14.
		int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

		// Título
		holder.titleView.setText(items.get(position).getTitle());
		holder.titleView.setTextSize(textSize);

		// Subtítulo
		holder.subtitleView.setText(items.get(position).getSubtitle());
		holder.subtitleView.setTextSize(textSize - 2);

		// Icono categoría
		int iconImg = items.get(position).getIcon();

		// Icon codes 0 to 40 and 99 each select the ic_cat mipmap with the same two-digit number,
		// e.g. 7 selects ic_cat_07. The icon is set as the view's background, not its image. Any
		// other value matches no case and leaves whatever background the view already had.
		switch(iconImg) {
			case 0:
				holder.iconView.setBackgroundResource(R.mipmap.ic_cat_00);
				break;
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
			case 99:
				holder.iconView.setBackgroundResource(R.mipmap.ic_cat_99);
				break;
		}

		return convertView;
	}
}
