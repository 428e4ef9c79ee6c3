/*
 * Feeds a list view with one row per CloudCategoryRecord, showing its title, category, date and
 * user. Rows are inflated from listview_categorias_nube_ver only when none is recycled, with their
 * four text views cached in a RecordViewHolder tag. Each row's text sizes are derived from the
 * "tamanoTexto" preference, read on every getView call.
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

class CloudCategoryRecordAdapter extends BaseAdapter {

	private final ArrayList<CloudCategoryRecord> records;
	private final LayoutInflater inflater;
	private final Context context;

	private static class RecordViewHolder  {
		TextView titleView;
		TextView categoryView;
		TextView dateView;
		TextView userView;
	}

	// Constructor
	CloudCategoryRecordAdapter(Context context, ArrayList<CloudCategoryRecord> records) {
		this.records = records;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, the same index getItem uses.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(
				R.layout.listview_categorias_nube_ver, parent, false);

			holder = new RecordViewHolder();
			holder.titleView = convertView.findViewById(R.id.LblTitulo);
			holder.categoryView = convertView.findViewById(R.id.LblCategoria);
			holder.dateView = convertView.findViewById(R.id.LblFecha);
			holder.userView = convertView.findViewById(R.id.LblUsuario);

			convertView.setTag(holder);
		} else {
			// The tag was set to a RecordViewHolder when the row was inflated above.
			holder = (RecordViewHolder) convertView.getTag();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Sizes are offsets from this value: with the default 16 the title gets 18, category and
		// user 14, and the date 12. A non-numeric stored value makes parseInt throw.
		int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

		// Título
		holder.titleView.setText(records.get(position).getTitle());
		holder.titleView.setTextSize(textSize + 2);

		// Categoría
		holder.categoryView.setText(records.get(position).getCategory());
		holder.categoryView.setTextSize(textSize - 2);

		// Fecha
		holder.dateView.setText(records.get(position).getDate());
		holder.dateView.setTextSize(textSize - 4);

		// Usuario
		holder.userView.setText(records.get(position).getUser());
		holder.userView.setTextSize(textSize - 2);

		return convertView;
	}
}
