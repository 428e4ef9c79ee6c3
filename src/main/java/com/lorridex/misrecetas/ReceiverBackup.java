package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.lorridex.misrecetas.trial.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import database.ActivityTask;
import database.DatabaseManager;
import com.dropbox.core.v2.DbxClientV2;
import lorridex.registroserializable.RegistroSerializable;

//-------------------------------------------------------------------------------------------------------------------
// *** RECEIVER PARA BACKUP AUTOMATICO ***
//-------------------------------------------------------------------------------------------------------------------
public class ReceiverBackup extends BroadcastReceiver {

	// Almanceno aquí el contexto para evitar pasarlo por parámetro
	private Context context;

	// Variables de sesion de dropbox
	private DbxClientV2 dropboxClient;
	private String authToken;


	/**
	 * Handles the regular backup alarm. If no Dropbox token is stored, nothing runs and no next
	 * alarm is scheduled from here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Guarda contexto
		this.context = context;

		// The stored value goes through RecipeUtils.remapString before it is used as the token.
		authToken = readStoredToken();

		if (authToken != null){
			initDatabase();
			createDropboxClient();
			startBackup();
		}

	}


	//--------------------------------------------- ACCIONES ----------------------------------------------------------


	private void startBackup(){

		// Crea la alarma para el backup "sos"
		scheduleFollowUp();

		// Lanza el backup
		new BackupTask().execute();

	}

	/**
	 * Borra el backup anterior en Dropbox
	 */
	private void deleteRemoteBackup(){
		// Each delete is tried on its own and its failure is ignored, so one rejected call
		// does not stop the uploads. The uploads report their own errors.
		try {
			dropboxClient.files().delete("/backup/database.bak");
		} catch (DbxException ignored) { }
		try {
			dropboxClient.files().delete("/backup/img");
		} catch (DbxException ignored) { }

	}

	/**
	 * Crea el cliente dropbox
	 */
	private void createDropboxClient(){
		DbxRequestConfig config = DbxRequestConfig.newBuilder("dropbox/MisCompras").build();
		dropboxClient = new DbxClientV2(config, authToken);
	}

	/**
	 * Sube a Dropbox la copia de la base de datos guardada en cache
	 *
	 * @return cero=ok  2=error enviando a dropbox
	 */
	private int uploadDatabase(){

		int indicador = 0;

		// Abre el fichero copia
		File archivo = new File(context.getCacheDir(),"database.bak");
		FileInputStream stream;
		try {
			stream = new FileInputStream(archivo);
		} catch (FileNotFoundException e) {
			// If the local copy is missing, this returns 0, the same code as a successful upload.
			return indicador;
		}

		// Sube el fichero a dropbox
		try (stream) {
			dropboxClient.files().upload("/backup/database.bak").uploadAndFinish(stream);
		} catch (DbxException | IOException e) {
			indicador = 2;
		}

		return indicador;
	}

	/**
	 * Copia una imagen a dropbox
	 *
	 * @return cero=ok  2=error enviando a dropbox
	 */
	private int uploadImage(String codigo){

		int indicador = 0;

		// Abre el fichero copia
		File archivo = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codigo);
		FileInputStream stream;
		try {
			stream = new FileInputStream(archivo);
		} catch (FileNotFoundException e) {
			// A missing image file returns 0, so the caller goes on with the next image.
			return indicador;
		}

		// Sube el fichero a dropbox
		try (stream) {
			dropboxClient.files().upload("/backup/img/" + codigo).uploadAndFinish(stream);
		} catch (DbxException | IOException e) {
			indicador = 2;
		}

		return indicador;
	}

	/**
	 * Notifica el resultado de la operacion
	 *
	 * @param resultado 0=ok  1=error backup  2=error dropbox
	 */
	private void showBackupNotification(int resultado) {

		// Notificación solo si esta habilitada

		SharedPreferences ficheroPrefs= PreferenceManager.getDefaultSharedPreferences(context);
		// Notifications are on by default when the preference has never been set.
		boolean notifBackup = ficheroPrefs.getBoolean("notifBackup", true);
		if (!notifBackup) return;

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotifyMgr != null) {

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "misrecetas.backup.completed");
			mBuilder.setAutoCancel(true);

			Bitmap ico_large = BitmapFactory.decodeResource(context.getResources(), R.mipmap.img_notifi_backup);

			String texto;

			mBuilder.setSmallIcon(R.mipmap.ic_notif_crono_on);
			mBuilder.setLargeIcon(ico_large);
			mBuilder.setContentTitle(context.getString(R.string.tituloAutoBackup));
			switch (resultado) {
				case 0:
					texto = context.getString(R.string.txtBackFinalOk);
					break;
				case 1:
					texto = context.getString(R.string.txtBackFinalErr);
					break;
				case 2:
					texto = context.getString(R.string.txtDropboxErr);
					break;
				// Any unknown result code is shown with the success text.
				default:
					texto = context.getString(R.string.txtBackFinalOk);
					break;
			}
			mBuilder.setContentText(texto);
			mBuilder.setLights(Color.GREEN, 200, 2000);

			// Muestra el aviso (id = ahora)
			Date currentDate = new Date();
			// The id is built from day, hour, minute and second. The largest value, 31235959, fits
			// in an int, so each run gets its own notification id.
			SimpleDateFormat dateFormat = new SimpleDateFormat("ddHHmmss", Locale.US);
			mNotifyMgr.notify(Integer.parseInt(dateFormat.format(currentDate)), mBuilder.build());
		}
	}

	/**
	 * Programa el siguiente backup en función del resultado
	 */
	@SuppressLint("ApplySharedPref")
	private void rescheduleBackup(int resultado) {

		// On success, the next regular run is set at the configured hour after the configured
		// period. On any error, the run is retried in 15 minutes. Both paths cancel the 30-minute
		// follow-up and store the new slot.
		int periodo;

		// Variables de texto
		String a;
		String m;
		String d;
		String h;
		String i;
		String fecPos;
		String horPos;
		SharedPreferences.Editor editor;

		// Variables de fecha
		Date fecA;
		SimpleDateFormat dateBD;
		String fecBd;
		Calendar calD;

		// Obtiene preferencias
		SharedPreferences ficheroPrefs= PreferenceManager.getDefaultSharedPreferences(context);

		// Si termina sin novedad programa el backup normal según la periodicidad
		if (resultado == 0) {
			// Calcula fecha (yyyyMMdd)
			fecA = new Date();
			dateBD = new SimpleDateFormat("yyyyMMdd", Locale.US);
			fecBd = dateBD.format(fecA);
			// Obtiene la instancia de calendario y le pone fecha
			calD = Calendar.getInstance();
			// Formatting and then parsing with yyyyMMdd drops the time of day, so the calendar
			// starts at today's midnight.
			try {calD.setTime(dateBD.parse(fecBd));} catch (ParseException ignored) { }
			// Calcula la siguiente fecha, en función de la periodicidad
			int pAuto = Integer.parseInt(ficheroPrefs.getString("autoFreq", "1"));
			switch (pAuto) {
				case 1: default:
					// Diario
					periodo = 1;
					break;
				case 2:
					// Semanal
					periodo = 7;
					break;
				case 3:
					// Quincenal
					periodo = 15;
					break;
				case 4:
					// Mensual
					periodo = 30;
					break;
			}
			// "Monthly" is a fixed 30 days, not a calendar month. Example: a monthly run on the
			// 20th of a 31-day month is set for the 19th of the next month.
			calD.add(Calendar.DAY_OF_MONTH, periodo);
			fecBd = dateBD.format(calD.getTime());
			a = fecBd.substring(0, 4);
			m = fecBd.substring(4, 6);
			d = fecBd.substring(6, 8);
			// Rebuilds the yyyyMMdd text as dd/MM/yyyy, the date form that scheduleAlarm and the
			// stored preferences use.
			fecPos = d + "/" + m + "/" + a;
			horPos = ficheroPrefs.getString("autoHora", "02:00");
			// Programa la tarea
			RecipeUtils.scheduleAlarm(5326589, 1, fecPos, horPos, context);
			// Cancela la tarea backup "sos" (id=53265890 cod=3)
			RecipeUtils.cancelAlarm(53265890, 3, context);
			// Scrive las propiedades compartidas
			editor = ficheroPrefs.edit();
			editor.putString("fechaBackup", fecPos);
			editor.putString("horaBackup", horPos);
			// commit writes synchronously, so the new slot is stored before onPostExecute goes on.
			editor.commit();
		}

		// Si termina con errores reintenta el backup dentro de 15 minutos
		if (resultado != 0) {
			// Calcula fecha (yyyyMMddHHmm)
			fecA = new Date();
			dateBD = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			fecBd = dateBD.format(fecA);
			// Obtiene la instancia de calendario y le pone fecha
			calD = Calendar.getInstance();
			// The round trip through yyyyMMddHHmm drops the seconds, so the retry lands on a whole
			// minute.
			try {calD.setTime(dateBD.parse(fecBd));} catch (ParseException ignored) { }
			calD.add(Calendar.MINUTE, 15);
			fecBd = dateBD.format(calD.getTime());
			a = fecBd.substring(0, 4);
			m = fecBd.substring(4, 6);
			d = fecBd.substring(6, 8);
			h = fecBd.substring(8, 10);
			i = fecBd.substring(10, 12);
			fecPos = d + "/" + m + "/" + a;
			horPos = h + ":" + i;
			// Programa la tarea
			RecipeUtils.scheduleAlarm(5326589, 1, fecPos, horPos, context);
			// Cancela la tarea backup "sos" (id=53265890 cod=3)
			RecipeUtils.cancelAlarm(53265890, 3, context);
			// Scrive las propiedades compartidas
			editor = ficheroPrefs.edit();
			editor.putString("fechaBackup", fecPos);
			editor.putString("horaBackup", horPos);
			editor.commit();
		}
	}



	//------------------------------------------ AUXILIARES ---------------------------------------------


	/**
	 * Lee el token de dropbox guardado en preferencias
	 *
	 * @return Key si se leyo correctamente
	 */
	private String readStoredToken(){
		SharedPreferences prefs = context.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
		String currentToken =  prefs.getString("CLK1", null);
		if (currentToken != null)
			currentToken = RecipeUtils.remapString(currentToken);
		return currentToken;
	}

	/**
	 * Inicializa el control de base de datos
	 */
	private void initDatabase(){
		// Must run before BackupTask calls DatabaseManager.getInstance.
		DatabaseManager.initializeInstance(new ActivityTask(context));
	}

	/**
	 * Crea la alarma para el backup "sos" (dentro de 30 minutos)
	 */
	private void scheduleFollowUp() {

		// Variables de fecha
		Date fecA;
		SimpleDateFormat dateBD;
		SimpleDateFormat formatoFecha;
		SimpleDateFormat formatoHora;
		String fecBd;
		Calendar calD;

		// Calcula fecha (yyyyMMddHHmm)
		fecA = new Date();
		// Id 53265890 with code 3 is the follow-up alarm. rescheduleBackup cancels it when the
		// task finishes, so it fires only if the backup never reaches onPostExecute.
		dateBD = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		formatoFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		formatoHora = new SimpleDateFormat("HH:mm", Locale.US);
		fecBd = dateBD.format(fecA);
		// Obtiene la instancia de calendario y le pone fecha
		calD = Calendar.getInstance();
		try {calD.setTime(formatoFecha.parse(fecBd));} catch (ParseException ignored) { }
		// Le suma x minutos
		calD.add(Calendar.MINUTE, 30);

		// Programa la alarma (codigo 3 = emergencia backup)
		RecipeUtils.scheduleAlarm(53265890, 3, formatoFecha.format(calD.getTime()), formatoHora.format(calD.getTime()), context);

	}


	//--------------------------------------------- SUBCLASES ----------------------------------------------------------

	@SuppressLint("StaticFieldLeak")
	private class BackupTask extends AsyncTask<Void, String, Integer> {

		private BackupTask() {

		}


		@Override
		protected void onPreExecute() {
		}

		/**
		 * Crea la copia de la base de datos, prepara las rutas remotas en dropbox y sube las imagenes
		 *
		 * @return 0: todo ok   1: error copia a local   2: error enviando a dropbox
		 */
		@Override
		protected Integer doInBackground(Void... voids) {

			// The steps run in order and stop at the first non-zero status. The previous remote
			// backup is deleted only once the local export has succeeded.
			int status;

			// Crea la copia de la base de datos
			status = exportDatabase();

			// Borra el backup anterior en dropbox
			if (status == 0) deleteRemoteBackup();

			// Copia la base de datos a dropbox
			if (status == 0) status = uploadDatabase();

			// Copia las imagenes a dropbox
			if (status == 0) status = uploadImages();

			return status;
		}

		/**
		 * Copia imagenes a dropbox. Las guarda en "/backup/img/"
		 * @return cero=ok             2=error enviando a dropbox
		 */
		private int uploadImages() {

			// Keeps the error of any image upload that failed.
			int indicador = 0;

			// Copia fotos de cabecera
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Cursor c = db.rawQuery("SELECT codrec, isDel FROM Recetas ORDER BY codcat", null);
			if (c.moveToFirst()) {
				do {
					String codigoFoto = c.getString(0);
					// isDel is stored as text. Boolean.parseBoolean returns true only for "true"
					// (case ignored), so null or any other value counts as not deleted.
					boolean eliminado = Boolean.parseBoolean(c.getString(1));
					File lFich = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codigoFoto);
					if (!eliminado && lFich.exists()) {
						indicador = Math.max(indicador, uploadImage(codigoFoto));
					}
				} while (c.moveToNext());
			}
			c.close();

			// Copia fotos de relleno
			c = db.rawQuery("SELECT codfot, isDel FROM OtrasFotos ORDER BY posicion", null);
			if (c.moveToFirst()) {
				do {
					String codigoFoto = c.getString(0);
					boolean eliminado = Boolean.parseBoolean(c.getString(1));
					File lFich = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codigoFoto);
					if (!eliminado && lFich.exists()) {
						indicador = Math.max(indicador, uploadImage(codigoFoto));
					}
				} while (c.moveToNext());
			}
			c.close();

			// Cierra conexion
			DatabaseManager.getInstance().closeDatabase();

			return indicador;
		}

		/**
		 * Genera el fichero backup
		 * @return 0=ok   1=error
		 */
		private int exportDatabase(){

			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String ruta;
			File copiaFichero;
			FileOutputStream fos = null;
			ObjectOutputStream oos;
			// Only rows whose isDel text is exactly 'false' are exported.
			String sqlCategorias = "SELECT * FROM Categorias WHERE isDel='false' ORDER BY posicion";
			String sqlRecetas = "SELECT * FROM Recetas WHERE isDel='false' ORDER BY codcat";
			String sqlOtrasFotos = "SELECT * FROM OtrasFotos WHERE isDel='false' ORDER BY posicion";
			Cursor ca = null;

			// Starts at 1 and becomes 0 only after the file has been fully written and closed, so
			// any IOException returns 1.
			int indicador = 1;

			ruta = context.getCacheDir() + "/database.bak";

			copiaFichero = new File(ruta);
			try {

				// Crea el fichero copia
				fos = new FileOutputStream(copiaFichero);
				oos = new ObjectOutputStream(fos);

				// Categorias
				ca = db.rawQuery(sqlCategorias, null);
				if (ca.moveToFirst()) {
					do {
						RegistroSerializable reg = new RegistroSerializable();
						// The tag in field 1 ([CAT], [REC], [OTR]) lets a reader tell the record
						// types apart within one object stream. The order of the setters fixes the
						// backup layout.
						reg.setReg_string_01("[CAT]");
						reg.setReg_string_02(ca.getString(0)); // Código
						reg.setReg_string_03(ca.getString(2)); // Nombre
						reg.setReg_string_04(ca.getString(3)); // Fontawesome
						reg.setReg_int_01(ca.getInt(1)); // Posicion
						reg.setReg_int_02(ca.getInt(4)); // Color
						oos.writeObject(reg);
						oos.flush();
					} while (ca.moveToNext());
				}
				ca.close();

				// Recetas
				ca = db.rawQuery(sqlRecetas, null);
				if (ca.moveToFirst()) {
					do {
						RegistroSerializable reg = new RegistroSerializable();
						reg.setReg_string_01("[REC]");
						reg.setReg_string_02(ca.getString(0)); // Código
						reg.setReg_string_03(ca.getString(1)); // Categoria
						reg.setReg_string_04(ca.getString(2)); // Nombre
						reg.setReg_string_05(ca.getString(3)); // Etiquetas
						reg.setReg_string_06(ca.getString(4)); // isFavo
						reg.setReg_string_07(ca.getString(5)); // Receta
						reg.setReg_string_08(ca.getString(6)); // Url
						reg.setReg_string_09(ca.getString(7)); // Azucar
						reg.setReg_string_10(ca.getString(8)); // Calorias
						reg.setReg_string_11(ca.getString(9)); // IsBack
						oos.writeObject(reg);
						oos.flush();
					} while (ca.moveToNext());
				}
				ca.close();

				// Otras fotos
				ca = db.rawQuery(sqlOtrasFotos, null);
				if (ca.moveToFirst()) {
					do {
						RegistroSerializable reg = new RegistroSerializable();
						reg.setReg_string_01("[OTR]");
						reg.setReg_string_02(ca.getString(0)); // Código
						reg.setReg_string_03(ca.getString(1)); // Receta
						reg.setReg_string_04(ca.getString(2)); // Titulo
						// Description is read from column 4 and position from column 3. Both
						// follow the column order of OtrasFotos, not the order of the setters.
						reg.setReg_string_05(ca.getString(4)); // Descripcion
						reg.setReg_int_01(ca.getInt(3)); // Posicion
						oos.writeObject(reg);
						oos.flush();
					} while (ca.moveToNext());
				}
				ca.close();

				// Cierra el fichero
				oos.close();

				// Devuelve código resultado
				indicador = 0;

			} catch (IOException e) {
				// Error al crear la copia local
				if (ca != null) ca.close();
				try {if (fos != null) fos.close();} catch (IOException ignored) { }
			}

			// Cierra conexion
			DatabaseManager.getInstance().closeDatabase();

			return indicador;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		/**
		 * Runs on the main thread after the background work. The backup is marked done for today
		 * (fecAviBackup, yyyyMMdd) even when the status is an error.
		 */
		@Override
		protected void onPostExecute(Integer status) {

			// Muestra aviso
			showBackupNotification(status);

			// Reprograma
			rescheduleBackup(status);

			// Marca el aviso de backup como hecho
			SharedPreferences ficheroPrefs= PreferenceManager.getDefaultSharedPreferences(context);
			Date currentDate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
			String fechaHoy = dateFormat.format(currentDate);
			SharedPreferences.Editor editor = ficheroPrefs.edit();
			editor.putString("fecAviBackup", fechaHoy);
			editor.apply();

		}

	}



}
