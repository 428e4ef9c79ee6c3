/*
 * Lists category entries in an Android list view and keeps their stored order in the Categorias
 * table in step when an entry moves. getView fills a recycled row through a ViewHolder, taking the
 * text size from shared preferences and one of forty icons from the entry's code. moveCategory
 * reorders the in-memory list first, then renumbers the 1-based posicion column with a fixed
 * sequence of UPDATE statements that stamp one shared timestamp, and finally calls
 * RecipeUtils.setSincroFlag.
 */
package com.lorridex.misrecetas;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import database.DatabaseManager;

class CategoryAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so moveCategory reorders the caller's own list.
	 */
	private final ArrayList<PhotoEntry> categories;

	CategoryAdapter(final Context context, final ArrayList<PhotoEntry> categories) {
		this.categories = categories;
		this.context = context;

		inflater = LayoutInflater.from(context);

	}

	/**
	 * List index n is stored as posicion n+1.
	 */
	void moveCategory(final int oldPos, final int newPos) {
		final int oldPosDB = oldPos + 1;
		final int newPosDB = newPos + 1;

		final PhotoEntry cat = categories.get(oldPos);
		categories.remove(oldPos);
		categories.add(newPos, cat);

		final Date date = new Date();
		final SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		final String ts = f.format(date);

		final SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The moved row is parked at 999999, later rows are pulled down to close its gap, rows
		// from newPosDB up are pushed up to open one, and the parked row drops in. Example with 5
		// rows, moving index 1 to 3: park 2; 3→2, 4→3, 5→4; 4→5; parked→4.
		int i = oldPosDB;
		// The remove and add leave the size unchanged, so this is still the highest stored
		// position.
		final int max = getCount();
		// park the moved row at a temporary position while the others shift
		db.execSQL("UPDATE Categorias SET posicion = '999999', timeStamp = '" + ts + "' WHERE posicion='" + i + "'");
		// Runs upward so each row moves into the slot just emptied below it, never onto an
		// occupied one.
		while (++i <= max)
			db.execSQL("UPDATE Categorias SET posicion = '" + (i - 1) + "', timeStamp = '" + ts + "' WHERE posicion='" + i + "'");
		// After the first loop max is the free slot, so this runs downward from max-1, each row
		// moving into the slot just freed above it.
		i = max - 1;
		while (i >= newPosDB) {
			db.execSQL("UPDATE Categorias SET posicion = '" + (i + 1) + "', timeStamp = '" + ts + "' WHERE posicion='" + i + "'");
			i--;
		}

		// Relies on no other row holding 999999, since every row with that position lands on
		// newPosDB.
		db.execSQL("UPDATE Categorias SET posicion = '" + newPosDB + "', timeStamp = '" + ts + "' WHERE posicion='999999'");

		DatabaseManager.getInstance().closeDatabase();

		RecipeUtils.setSincroFlag(context);
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(final int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the position, so it changes when an entry moves.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;

		// No recycled row: inflate one and keep its child views in a holder stored as the tag, so
		// later reuse skips findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_categorias, parent, false);
			holder = new ViewHolder();

			holder.titleView  = (TextView) convertView.findViewById(R.id.LblTitulo);
			holder.subtitleView = (TextView) convertView.findViewById(R.id.LblSubTitulo);
			holder.iconView  = (ImageView) convertView.findViewById(R.id.ImgIcono);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Read on every call, so a changed setting shows on the next redraw; a non-numeric value
		// makes parseInt throw. The default "16" gives a 16 title and a 14 subtitle.
		final int textSize = Integer.parseInt(settings.getString("tamanoTexto", "16"));


		holder.titleView.setText(categories.get(position).getCategoria());
		holder.titleView.setTextSize(textSize);

		holder.subtitleView.setText(categories.get(position).getRecipeCountText());
		holder.subtitleView.setTextSize(textSize - 2);

		// Only codes 1 to 40 set a background; any other code leaves the view's current background
		// in place.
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

	private static class ViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView iconView;

	}
}
