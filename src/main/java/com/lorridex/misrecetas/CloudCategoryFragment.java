/*
 * Shows the entries listed under one category, either by downloading them into the local
 * tCatNubeVer table or by reading what that table already holds. onViewCreated runs the setup in
 * order: database manager, arguments, view lookups, preferences, then bindData, which sets the
 * header and, in mode "INI", starts FetchCloudCategoriesTask, while any other mode goes straight
 * to showRecords. The task shows a progress dialog, runs downloadCategories off the main thread to
 * empty the table and refill it from the JSON reply, and on success calls showRecords to load the
 * table into the list. Tapping a row saves the list's scroll state and passes the row's fields and
 * that state to the host activity through CategorySelectedListener.
 */
package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorridex.misrecetas.trial.R;

import java.util.ArrayList;
import java.util.List;

import database.ActivityTask;
import database.DatabaseManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Categorías nube bajadas ***************
public class CloudCategoryFragment extends Fragment {

	// Tema
	private int theme;

	// Texto
	private int textSize;

	// Idioma
	private String languageCode;

	// Usuario
	private String userCode;

	// Objetos Interfaz
	private ListView listView;
	private TextView titleView;
	private ImageView iconView;

	// UI
	private Parcelable listState;

	// Parámetros
	private String categoryCode;
	/**
	 * Used as the header text and as the progress dialog's title.
	 */
	private String categoryName;
	/**
	 * Compared with "INI" in bindData to choose between downloading and showing the stored table.
	 */
	private String mode;

	/**
	 * The hosting activity must implement this; onCreate casts it and throws otherwise.
	 */
	interface CategorySelectedListener {
		void onCloudRecipeSelected(String code, String userCode, String title, Parcelable state);
	}

	/**
	 * No-op listener used before onCreate and after onDetach, so listener is never null and a late
	 * tap calls nothing.
	 */
	private static final CategorySelectedListener EMPTY_LISTENER =
		(code, userCode, title, state) -> { };

	// Listener
	private CategorySelectedListener listener = EMPTY_LISTENER;

	// --------------
	// Constructor
	// --------------
	public CloudCategoryFragment() { }

	// ------------------------
	// Crear interfaz fragmento
	// ------------------------
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
			R.layout.fragment_categorias_nube_ver, container, false);
	}

	// -------------------------
	// Desconectar del activity
	// -------------------------
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the departing activity; callbacks after this reach the no-op
		// listener.
		listener = EMPTY_LISTENER;
	}

	// -----------------------
	// Asignar datos al layout
	// -----------------------
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		// Each step below relies on the ones before: the database manager must exist before any
		// query, arguments and preferences must be read before bindData uses categoryCode, mode
		// and textSize, and findViews needs getView(), which is set by now.
		super.onViewCreated(v, savedInstanceState);

		// Base datos
		initDatabase();

		// Coger parámetros
		readArguments();

		// Referenciar los objetos
		findViews();

		// Cargar los ajustes de la aplicación
		loadPreferences();

		// Dar valores a los objetos
		bindData();
	}

	// --------------------------------
	// Conectar con la actividad padre
	// --------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentActivity activity = getActivity();

		// Errores
		if (!(activity instanceof CategorySelectedListener)) {
			// Failing here means a host without the callback stops at creation rather than at the
			// first tap.
			throw new IllegalStateException(
				"Error: La actividad debe implementar el callback del fragmento");
		}

		// Listener
		listener = (CategorySelectedListener) activity;
	}

	// ----------------------------
	// Recoger los ajustes de la aplicación
	// ----------------------------
	private void loadPreferences() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Cargar el tema
		String temaApp = prefs.getString("temaApp", "1");
		// parseInt throws NumberFormatException if the stored theme is not numeric; only values 1
		// to 6 change the dialog colours.
		theme = Integer.parseInt(temaApp);

		// Cargar preferencia tamaño del texto
		String tamanoTXT = prefs.getString("tamanoTexto", "16");
		textSize = Integer.parseInt(tamanoTXT);

		// Cargar preferencia del usuario
		userCode = prefs.getString("usuarioCod", "0");

		setHasOptionsMenu(true);
	}

	// --------------------------
	// Recuperar lista categorías
	// --------------------------
	private ArrayList<CloudCategoryRecord> loadCachedRecords() {
		ArrayList<CloudCategoryRecord> categories = new ArrayList<>();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Columns are read by position 0 to 5, so the table's column order must stay code, title,
		// category, date, user, user code, as in the INSERT of downloadCategories.
		Cursor c = db.rawQuery("SELECT * FROM tCatNubeVer", null);

		if (c.moveToFirst()) {
			do {
				CloudCategoryRecord record = new CloudCategoryRecord();
				record.setCode(c.getString(0));
				// Acute accents in title and user are shown as apostrophes, e.g. "chef´s" becomes
				// "chef's".
				record.setTitle(c.getString(1).replace("´", "'"));
				record.setCategory(c.getString(2));
				record.setDate(c.getString(3));
				record.setUser(c.getString(4).replace("´", "'"));
				record.setUserCode(c.getString(5));

				categories.add(record);
			} while(c.moveToNext());
		}
		c.close();

		// Each openDatabase in this class is paired with one closeDatabase, and downloadCategories
		// keeps that pairing on both of its return paths.
		DatabaseManager.getInstance().closeDatabase();

		return categories;
	}

	// ----------------------------
	// Inicializar la base de datos
	// ----------------------------
	private void initDatabase() {
		// Runs on every view creation with a new ActivityTask wrapping the current activity,
		// before any query in this fragment.
		DatabaseManager.initializeInstance(new ActivityTask(getActivity()));
	}

	// ----------------------------
	// Cargar listado de categorías
	// ----------------------------
	@SuppressLint("StaticFieldLeak")
	private class FetchCloudCategoriesTask extends AsyncTask<Void, String, Integer> {

		/**
		 * Built in onPreExecute and dismissed in onPostExecute; it is not cancelable, so it stays
		 * up until the task finishes.
		 */
		private AlertDialog progressDialog;
		private TextView messageView;

		@Override
		protected void onPreExecute() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Poner el layout del diálogo
			View vDialog = getActivity().getLayoutInflater()
				.inflate(R.layout.dialog_progress_nobar, null);

			LinearLayout deDialogo =
				vDialog.findViewById(R.id.ProgresNobarDialog);
			LinearLayout deCabecera = vDialog.findViewById(R.id.LayoutCabe);

			// Cambiar color de dialogo según tema
			switch(theme) {
				// Themes 1 to 6 each colour the header and body from their own colour pair; any
				// other theme keeps the layout's colours.
				case 1:
					deCabecera.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.MaderBar));
					deDialogo.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.MaderBod));
					break;
				case 2:
					deCabecera.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.PapelBar));
					deDialogo.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.PapelBod));
					break;
				case 3:
					deCabecera.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.PergaBar));
					deDialogo.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.PergaBod));
					break;
				case 4:
					deCabecera.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.ViejoBar));
					deDialogo.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.ViejoBod));
					break;
				case 5:
					deCabecera.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.LibreBar));
					deDialogo.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.LibreBod));
					break;
				case 6:
					deCabecera.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.MarmoBar));
					deDialogo.setBackgroundColor(ContextCompat
						.getColor(getActivity(), R.color.MarmoBod));
					break;
			}

			// Proporcionar tamaño de texto a todo
			TextView dialogTitle = vDialog.findViewById(R.id.TitDialog);
			// The title is one unit larger than the message, e.g. 17 over 16 with the default
			// size.
			dialogTitle.setTextSize(textSize + 1);
			dialogTitle.setText(categoryName);
			messageView = vDialog.findViewById(R.id.Mensaje);
			messageView.setTextSize(textSize);

			builder.setView(vDialog);

			progressDialog = builder.create();
			progressDialog.setCancelable(false);

			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(Void... args) {
			// publishProgress hands the connecting message to onProgressUpdate on the main thread,
			// since views cannot be touched from this background thread.
			publishProgress(getString(R.string.conectando));
			return downloadCategories();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			messageView.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Once the fragment is gone (the screen was rotated or left), its activity and the
			// dialog went with it, and the new fragment downloads again: nothing is left to show.
			if (!isAdded()) return;
			progressDialog.dismiss();

			// downloadCategories returns only 0 or 1: 0 when the reply was read, even with no
			// rows, and 1 when there was no reply or parsing failed.
			if (result == 0) {
				showRecords();
			}

			if (result == 1) {
				// On failure the list is left as it was, while the table may be empty or only
				// partly filled.
				Toast.makeText(getActivity().getApplicationContext(),
					getString(R.string.enviandoError), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// ----------------------------
	// Descargar listado categorías
	// ----------------------------
	private int downloadCategories() {

		// Runs on the task's background thread. The table is emptied before the request, so a
		// failed request leaves it empty.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Guardamos categorías descargadas nube en una Tabla
		db.execSQL("DELETE FROM tCatNubeVer");

		// Make HTTP request
		HttpJsonClient jParser = new HttpJsonClient();

		// Proporcionar parámetros de envío
		List<NameValuePair> nvp = new ArrayList<>();
		// languageCode and categoryCode come from the arguments, and userCode from the
		// "usuarioCod" preference, which defaults to "0".
		nvp.add(new BasicNameValuePair("tCodIdi", languageCode));
		nvp.add(new BasicNameValuePair("tCodCat", categoryCode));
		nvp.add(new BasicNameValuePair("tCodUsr", userCode));

		// url categorias
		String url_categorias = "http://www.recipes-server.example/android/misrecetas/envia_lista_600.php";

		// Obtener datos en json
		JSONObject json = jParser.sendRequest(url_categorias, "GET", nvp);

		// A null reply counts as failure; the database handle is released before this early
		// return.
		if (json == null) {
			DatabaseManager.getInstance().closeDatabase();
			return 1;
		}

		// Stays 1 unless the whole reply is read without a JSONException.
		int result = 1;

		try {
			// Coger parámetro success Json
			int success = json.getInt("success");

			// Categorías encontradas
			if (success == 1) {
				JSONArray cats;
				cats = json.getJSONArray("products");

				// Recorrer todas las categorías
				for (int i = 0; i < cats.length(); i++) {
					JSONObject cat = cats.getJSONObject(i);

					// Guardar categoría en la tabla haciendo el insert
					String insertSql = "INSERT INTO tCatNubeVer "
							+ "(codigo, titulo, categoria, fecha, usuario, coduser) "
							+ "VALUES (?, ?, ?, ?, ?, ?)";

					// Bound arguments keep quotes inside the values from breaking the SQL. If a
					// key is missing, getString throws, ending the loop with the earlier rows
					// already stored and result still 1.
					db.execSQL(insertSql, new Object[]{
							cat.getString("cod"),
							cat.getString("tit"),
							cat.getString("cat"),
							cat.getString("fec"),
							cat.getString("usr"),
							cat.getString("cus")});
				}
			}
			// Reached whether or not success was 1, so a reply without categories still counts as
			// success and the list shows empty.
			result = 0;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		DatabaseManager.getInstance().closeDatabase();
		return result;
	}

	// ---------------------------------------
	// Mostrar la lista de categorías
	// ---------------------------------------
	private void showRecords() {
		// Builds a new adapter from the table on each call, so the list shows whatever the last
		// download stored.
		ArrayList<CloudCategoryRecord> records = loadCachedRecords();

		// Adaptador para listview
		listView.setAdapter(new CloudCategoryRecordAdapter(getActivity(), records));

		// Recuperar
		if (listState != null) {
			// listState comes from the STS argument or from the last tap, and restores the scroll
			// position once the adapter holds the rows.
			listView.onRestoreInstanceState(listState);
		}

		// Taps are only handled once rows are shown, so none reach onItemSelected while a download
		// is still running.
		this.listView.setOnItemClickListener(
			(parent, view, position, id) -> onItemSelected(parent, view, position, id)
		);
	}

	// -----------------------------------------------
	// Recoger categoría elegida para ver sus recetas
	// -----------------------------------------------
	private void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Coger de la posición pulsada en list
		CloudCategoryRecord selectedRecord = (CloudCategoryRecord) listView.getItemAtPosition(position);

		// Coger posición en la lista para recuperar
		listState = listView.onSaveInstanceState();

		// The state is saved first so the same Parcelable is kept in listState and handed to the
		// host with the tapped record.
		listener.onCloudRecipeSelected(
			selectedRecord.getCode(),
			selectedRecord.getUserCode(),
			selectedRecord.getTitle(),
			listState
		);
	}

	// ----------------------------
	// Referenciar objetos visuales
	// ----------------------------
	private void findViews() {
		// getView() is non-null only after onCreateView, which is why this runs from
		// onViewCreated.
		this.titleView = getView().findViewById(R.id.TxtCategoria);
		this.iconView = getView().findViewById(R.id.ImgCategoria);
		this.listView = getView().findViewById(R.id.LstCatNubeVer);
	}

	// --------------------------
	// Asignar datos a los objetos
	// --------------------------
	private void bindData() {

		// Tamaño del texto
		this.titleView.setTextSize(textSize + 2);

		// Asignar el título de la categoría
		this.titleView.setText(categoryName);

		// Asignar icono a la barra de título
		if (categoryCode.equals("00")) {
			// Category codes map to icons through a fixed table whose numbers differ, e.g. "02"
			// shows ic_cat_08 and "03" shows ic_cat_15. At most one of these ifs matches, and a
			// code outside the list keeps the layout's icon.
			this.iconView.setImageResource(R.mipmap.ic_cat_00);
		}
		if (categoryCode.equals("01")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_01);
		}
		if (categoryCode.equals("02")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_08);
		}
		if (categoryCode.equals("03")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_15);
		}
		if (categoryCode.equals("04")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_14);
		}
		if (categoryCode.equals("05")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_24);
		}
		if (categoryCode.equals("06")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_25);
		}
		if (categoryCode.equals("07")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_31);
		}
		if (categoryCode.equals("08")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_03);
		}
		if (categoryCode.equals("09")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_28);
		}
		if (categoryCode.equals("10")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_04);
		}
		if (categoryCode.equals("11")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_06);
		}
		if (categoryCode.equals("12")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_22);
		}
		if (categoryCode.equals("13")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_20);
		}
		if (categoryCode.equals("14")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_07);
		}
		if (categoryCode.equals("15")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_39);
		}
		if (categoryCode.equals("16")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_40);
		}
		if (categoryCode.equals("17")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_32);
		}
		if (categoryCode.equals("18")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_34);
		}
		if (categoryCode.equals("19")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_36);
		}
		if (categoryCode.equals("20")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_10);
		}
		if (categoryCode.equals("99")) {
			this.iconView.setImageResource(R.mipmap.ic_cat_99);
		}

		// Cargar lista desde la web en el modo inicial
		if (this.mode.equals("INI")) {
			// Mode "INI" downloads fresh data; any other mode shows the rows already in
			// tCatNubeVer without a request.
			fetchCategories();
		} else {
			// Mostrar lista
			showRecords();
		}
	}

	// ----------------------------
	// Coger parámetros de los argumentos
	// ----------------------------
	private void readArguments() {
		// Coger valores de los Arguments
		this.listState = getArguments().getParcelable("STS");
		// Arguments must be set. STS may be absent, leaving listState null so no scroll state is
		// restored.
		this.categoryCode = getArguments().getString("COD");
		this.categoryName = getArguments().getString("CAT");
		this.languageCode = getArguments().getString("IDI");
		this.mode = getArguments().getString("MOD");
	}

	// ---------------------------------
	// Cargar la lista inicial de la web
	// ---------------------------------
	private void fetchCategories() {
		// A new task each time, since an AsyncTask instance can be executed only once.
		new FetchCloudCategoriesTask().execute();
	}
}
