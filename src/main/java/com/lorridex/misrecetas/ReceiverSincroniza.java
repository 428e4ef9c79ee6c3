/*
 * Runs a scheduled two-way sync between the device's recipe database and a Dropbox folder whenever
 * this broadcast arrives. onReceive loads the saved access token, sets up the database manager and
 * the Dropbox client, arms a 30-minute fallback alarm and starts SyncTask on a worker thread. The
 * task first compares the remote sincroflag.txt with the flag kept in preferences. If the remote
 * flag is newer, it downloads database.syn, merges it row by row by timestamp, renumbers positions
 * and stores the flag. If sync is still enabled, it then exports the local tables, uploads them,
 * reconciles images and publishes a fresh flag, and the 0/2 result drives updateSyncInfo, which
 * reschedules alarms and writes status text.
 */
package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.lorridex.misrecetas.trial.R;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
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

/**
 * State is held in instance fields shared between onReceive on the main thread and SyncTask on its
 * worker thread, so onReceive must fill them before the task starts.
 */
public class ReceiverSincroniza extends BroadcastReceiver {
	// ESTE ES EL BROADCAST RECEIVER QUE SE LLAMA CUANDO ESTA PROGRAMADA
	// LA SINCRONIZACION DE BASES DE DATOS CON DROPBOX
	private DbxClientV2 dropboxClient;
	/**
	 * accessToken is filled by getAccessToken. syncFlag is set by checkSyncFlag (the local flag,
	 * or the newer remote one) and written back to preferences by saveSyncFlag.
	 */
	private String accessToken, syncFlag;
	/**
	 * Set true after a successful import or a complete upload; updateSyncInfo reads it to choose
	 * between the "synced" and "nothing to do" texts.
	 */
	private boolean hasChanges = false;
	/**
	 * Assigned first thing in onReceive; every helper reaches the cache dir, the pictures dir and
	 * preferences through it, so no other method may run before that assignment.
	 */
	private Context context;
		
	/**
	 * Builds the client from accessToken, so it must be called only after getAccessToken returned
	 * a non-null token, as onReceive does.
	 */
	private void initClient( ) {
		// INICIALIZAR EL CLIENTE DE DROPBOX
		DbxRequestConfig.Builder requestConfigBuilder = DbxRequestConfig.newBuilder("dropbox/MisCompras");
		dropboxClient = new DbxClientV2(requestConfigBuilder.build(), accessToken);
	}
	
	/**
	 * The 30-minute retry alarm is armed before the background work starts, so a run that never
	 * reaches onPostExecute is still retried; updateSyncInfo cancels that same alarm when the task
	 * finishes.
	 */
	private void startSync( ) {
		// PROGRAMA EL PROXIMO RETORNO
		scheduleRetry();

		// INICIAR LA TAREA ASINCRONA DE SINCRONIZACION
		new SyncTask().execute();
	}

	/**
	 * Writes the download to "<name>.part" and renames it over the real image only after the whole
	 * stream succeeded, so a broken transfer never replaces an existing picture. If the .part file
	 * cannot even be opened, the outer catch swallows the error and nothing changes.
	 */
	private void downloadImage(String fileName) {
		String localPath;
		File localFile, partFile;
		FileOutputStream outputStream;
		
		// DESCARGAR UNA IMAGEN DE DROPBOX A /EXTERNALPICTURES (A UN FICHERO APARTE HASTA QUE SE COMPLETE)
		localPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + fileName;
		localFile = new File(localPath);
		partFile = new File(localPath + ".part");
		try {
			outputStream = new FileOutputStream(partFile);
			try {
				// Remote images live under /syncro/img/, the same folder that uploadImage writes
				// and syncImages inspects.
				dropboxClient.files().download("/syncro/img/" + fileName).download(outputStream);
				// Closing before the rename makes sure every byte is in the part file when it
				// takes the final name.
				outputStream.close();
				//noinspection ResultOfMethodCallIgnored
				partFile.renameTo(localFile);
			} catch( DbxException | IOException e ) {
				// SALVAR CANCELANDO LA DESCARGA; SOLO SI EL ARCHIVO NO EXISTE EN DROPBOX SE BORRA EL LOCAL
				outputStream.close();
				//noinspection ResultOfMethodCallIgnored
				partFile.delete();
				//noinspection ResultOfMethodCallIgnored
				if( e instanceof DownloadErrorException ) localFile.delete();
			}
		} catch(IOException e) {
			// ERROR
		}
	}

	/**
	 * Returns 0 on success, 1 when the Dropbox API reports a download error, and 2 for network or
	 * other failures. checkSyncFlag passes 1 and 2 straight through, and doInBackground later
	 * turns 1 into 0, so a missing remote file is read as "no new data", not as an error.
	 */
	private int downloadFile(String fileName) {
		// 0: CORRECTO, 1: ERROR DE DESCARGA, 2: ERROR DE RED U OTRO
		int syncStatus = 0;
		String localPath;
		File localFile;
		FileOutputStream outputStream;

		// DESCARGAR UN FICHERO DE DROPBOX A /CACHE
		localPath = context.getCacheDir() + "/" + fileName;
		localFile = new File(localPath);
		try {
			outputStream = new FileOutputStream(localFile);
			try {
				dropboxClient.files().download("/syncro/" + fileName).download(outputStream);
			} catch( DbxException | IOException e ) {
				String errorMessage = e.toString();
				// The two failure kinds are told apart by looking for the exception class name in
				// the exception's text; any other DbxException or IOException yields 2.
				if( errorMessage.contains("DownloadErrorException") ) syncStatus = 1;
				else syncStatus = 2;
			}
			// The stream is closed whether or not the download threw, since the catch above does
			// not leave the try block early.
			outputStream.close();
		} catch(IOException e) {
			// ERROR
		}
		
		// DEVOLVER EL RESULTADO DE LA OPERACION
		return syncStatus;
	}

	/**
	 * Sends cacheDir/<name> to /syncro/<name> with OVERWRITE, so the remote copy is always
	 * replaced by the local one. It returns 2 when the upload itself throws.
	 */
	private int uploadFile(String fileName) {
		// 0: CORRECTO, 2: ERROR AL SUBIR
		int syncStatus = 0;
		String localPath;
		FileInputStream inputStream;
		File localFile;
		
		// GRABAR EL FICHERO LOCAL EN DROPBOX SOBRESCRIBIENDO EL QUE HUBIERA
		localPath = context.getCacheDir() + "/" + fileName;
		localFile = new File(localPath);
		try {
			inputStream = new FileInputStream(localFile);
			try {
				//noinspection ResultOfMethodCallIgnored
				dropboxClient.files().uploadBuilder("/syncro/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
			} catch( DbxException | IOException e ) {
				syncStatus = 2;
			}
			inputStream.close();
		} catch( IOException ignored ) {	}

		// DEVOLVER EL ESTADO DE LA SINCRONIZACION TRAS EL INTENTO
		return syncStatus;
	}

	/**
	 * The new flag is the current time, and it is saved in preferences before the upload. On this
	 * device's next run, checkSyncFlag therefore finds the remote and local flags equal, compareTo
	 * returns 0, and the device does not re-import the data it just exported.
	 */
	private int uploadSyncFlag( ) {
		// GUARDAR UN NUEVO FLAG DE SINCRONIZACION EN LAS PREFERENCIAS DE LA DEVICE...
		Date estaFecha = new Date();
		// A fixed 14-digit year-first format makes plain string comparison match chronological
		// order, which checkSyncFlag relies on.
		String fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(estaFecha);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sincroFlag", fecha);
		editor.apply();

		// ... PREPARAR EL FICHERO LOCAL CON EL CONTENIDO DEL FLAG...
		String dataFileName = context.getCacheDir() + "/sincroflag.txt";
		try {
			// Passing false opens the writer in overwrite mode, so the file holds only the new
			// flag on a single line, which is what checkSyncFlag reads back.
			FileWriter outputFile = new FileWriter(dataFileName, false);
			outputFile.write(fecha);
			outputFile.flush();
			outputFile.close();
		} catch(Exception ignored) {}

		// ... Y GRABAR EL FICHERO EN LA CARPETA DROPBOX
		return uploadFile("sincroflag.txt");
	}


	/**
	 * For every recipe and extra photo row, mirrors its image file in /syncro/img/ by these rules.
	 * A row marked deleted removes the remote image. Otherwise a local image with no remote copy,
	 * or one newer than the remote copy, is uploaded, and a remote image with no local file is
	 * deleted. The result is 2 if any upload failed and 0 otherwise; failed deletes and metadata
	 * lookups are ignored.
	 */
	private int syncImages( ) {
		String codigo;
		String timeStampLocal, timeStampDropbox;
		int syncStatus = 0;
		boolean vacia;
		Date fechaImagen;
		SQLiteDatabase db;
		Cursor cursor;
		File fileImagen;
		SimpleDateFormat timeStampFormat;

		// PREPARAR EL MANEJADOR PARA LOS TIMESTAMPS
		timeStampFormat = new SimpleDateFormat("yyyyMMddHH", Locale.US);

		// ANALIZAR LAS IMAGENES DE RECETAS AL COMPLETO -----------------------------------------------------------------------------
		db = DatabaseManager.getInstance().openDatabase();
		// Each image file is named after the row's code, so the local path and the remote path are
		// both built from codrec.
		cursor = db.rawQuery("SELECT codrec, isDel FROM Recetas ORDER BY codcat", null);
		vacia = !cursor.moveToFirst();
		if(!vacia) {
			do {
				codigo = cursor.getString(0);
				// isDel is stored as text; parseBoolean gives true only for "true" in any letter
				// case, so any other value counts as not deleted.
				final boolean borrada = Boolean.parseBoolean(cursor.getString(1));
				fileImagen = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codigo);

				
				// BORRAR LA IMAGEN DE DROPBOX SI SE LE MARCO PARA BORRAR
				if(borrada) {
					try {
						// A failed delete, including one for an image that is not on the server,
						// is ignored and does not affect the result code.
						dropboxClient.files().delete("/syncro/img/" + codigo);
					} catch(DbxException ignored ) {}
				}
				
				if(!borrada) {
					// TOMAR LA FECHA DE MODIFICACION DE LA IMAGEN LOCAL
					fechaImagen = new Date(fileImagen.lastModified());
					// Times are cut to the hour (yyyyMMddHH). A local change made in the same
					// clock hour as the server copy yields the same 10-digit string, compareTo
					// returns 0 and no upload happens. A missing file gives null, which the rules
					// below read as "no local photo".
					timeStampLocal = fileImagen.exists() ? timeStampFormat.format(fechaImagen) : null;

					// TOMAR LA FECHA DE MODIFICACION DE LA IMAGEN DROPBOX
					timeStampDropbox = null;
					try {
						// getMetadata throws when the remote path is absent, which leaves
						// timeStampDropbox null and so marks the image as not present on the
						// server.
						Date dateModificacionDropbox = ((com.dropbox.core.v2.files.FileMetadata) dropboxClient.files().getMetadata("/syncro/img/" + codigo)).getServerModified();
						timeStampDropbox = timeStampFormat.format(dateModificacionDropbox);
					} catch(DbxException ignored ) {}

					// HAY FOTO LOCAL Y NO HAY FOTO EN DROPBOX: SUBIR
					if( timeStampLocal != null && timeStampDropbox == null ) {
						
						// HAY FOTO LOCAL Y NO HAY FOTO EN DROPBOX
						if( uploadImage(codigo) != 0 ) syncStatus = 2;
					}
					
					// SI HAY FOTO LOCAL Y FOTO EN DROPBOX: COMPARAR FECHAS DE MODIFICACION
					if ( timeStampLocal != null && timeStampDropbox != null && (timeStampLocal.compareTo(timeStampDropbox)>0) )
						if( uploadImage(codigo) != 0 ) syncStatus = 2;

					// SI NO HAY FOTO LOCAL Y SI HAY FOTO EN DROPBOX: BORRAR LA DE DROPBOX
					if (timeStampLocal == null && timeStampDropbox != null) {
						// With no local file and a remote copy present, the local side wins and
						// the remote image is removed.
						try {
							dropboxClient.files().delete("/syncro/img/" + codigo);
						} catch( DbxException ignored ) {}
					}
				}
			} while (cursor.moveToNext());
		}
		// The first cursor is closed before the second query reuses the variable.
		cursor.close();

		// ANALIZAR LAS IMAGENES DE 'OTRAS FOTOS' AL COMPLETO -----------------------------------------------------------------------
		cursor = db.rawQuery("SELECT codfot, isDel FROM OtrasFotos ORDER BY posicion", null);

		// The second pass applies the same rules to OtrasFotos, keyed by codfot, in the same
		// remote image folder.
		vacia = !cursor.moveToFirst();
		if(!vacia) {
			do {
				codigo = cursor.getString(0);
				final boolean borrada = Boolean.parseBoolean(cursor.getString(1));
				fileImagen = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + codigo);

				// BORRAR LA IMAGEN DE DROPBOX SI SE LE MARCO PARA BORRAR
				if(borrada) {
					try {
						dropboxClient.files().delete("/syncro/img/" + codigo);
					} catch(DbxException ignored ) {}
				}
				
				if(!borrada) {
					// TOMAR LA FECHA DE MODIFICACION DE LA IMAGEN LOCAL
					fechaImagen = new Date(fileImagen.lastModified());
					timeStampLocal = fileImagen.exists() ? timeStampFormat.format(fechaImagen) : null;

					// TOMAR LA FECHA DE MODIFICACION DE LA IMAGEN DROPBOX
					timeStampDropbox = null;
					try {
						Date dateModificacionDropbox = ((com.dropbox.core.v2.files.FileMetadata) dropboxClient.files().getMetadata("/syncro/img/" + codigo)).getServerModified();
						timeStampDropbox = timeStampFormat.format(dateModificacionDropbox);
					} catch(DbxException ignored ) {}

					// HAY FOTO LOCAL Y NO HAY FOTO EN DROPBOX: SUBIR
					if( timeStampLocal != null && timeStampDropbox == null ) {
						
						// HAY FOTO LOCAL Y NO HAY FOTO EN DROPBOX
						if( uploadImage(codigo) != 0 ) syncStatus = 2;
					}
					
					// SI HAY FOTO LOCAL Y FOTO EN DROPBOX: COMPARAR FECHAS DE MODIFICACION
					if ( timeStampLocal != null && timeStampDropbox != null && (timeStampLocal.compareTo(timeStampDropbox)>0) )
						if( uploadImage(codigo) != 0 ) syncStatus = 2;

					// SI NO HAY FOTO LOCAL Y SI HAY FOTO EN DROPBOX: BORRAR LA DE DROPBOX
					if (timeStampLocal == null && timeStampDropbox != null) {
						try {
							dropboxClient.files().delete("/syncro/img/" + codigo);
						} catch( DbxException ignored ) {}
					}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();

		// CIERRE SINCRONIZACION DE IMAGENES CON DROPBOX Y DEVOLVER CODIGO DE RESULTADO -----------------------------------------------
		DatabaseManager.getInstance().closeDatabase();
		// Only upload failures reach this value; the database is released above before returning.
		return syncStatus;
	}

	/**
	 * Same as uploadFile, but it reads from the external pictures dir and writes to /syncro/img/,
	 * overwriting any remote image with that name.
	 */
	private int uploadImage(String fileName) {
		// 0: CORRECTO, 2: ERROR AL SUBIR
		int syncStatus = 0;
		String localPath;
		FileInputStream inputStream;
		File localFile;
		
		// GRABAR EL FICHERO LOCAL EN DROPBOX SOBRESCRIBIENDO EL QUE HUBIERA
		localPath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + fileName;
		localFile = new File(localPath);
		try {
			inputStream = new FileInputStream(localFile);
			try {
				dropboxClient.files().uploadBuilder("/syncro/img/" + fileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
			} catch( DbxException | IOException e ) {
				syncStatus = 2;
			}
			inputStream.close();
		} catch( IOException ignored ) {	}

		// DEVOLVER EL ESTADO DE LA SINCRONIZACION TRAS EL INTENTO
		return syncStatus;
	}
		
	/**
	 * Serializes every row of Categorias, Recetas and OtrasFotos, in that order, as
	 * RegistroSerializable objects into cache/database.syn. Slot 01 holds a tag ([CAT], [REC] or
	 * [OTR]) and the other slots are filled by column index from SELECT *, so each mapping must
	 * mirror the slot reading in importDatabase. Any IOException stops the dump silently.
	 */
	private void exportDatabase( ) {
		SQLiteDatabase db;
		Cursor cursor;
		File dataFile;
		String dataFileName;
		ObjectOutputStream outputFile;
		RegistroSerializable registro;
				
		// ABRIR LA BASE DE DATOS -------------------------------------------------------------------------------------------------------
		db = DatabaseManager.getInstance().openDatabase();
		
		// PREPARAR EL FICHERO LOCAL SYNC PARA VOLCAR DATOS -----------------------------------------------------------------------------
		dataFileName = context.getCacheDir() + "/database.syn";
		dataFile = new File(dataFileName);
		try {
			// Opening a new FileOutputStream truncates the previous database.syn, so the file
			// holds only this export.
			outputFile = new ObjectOutputStream(new FileOutputStream(dataFile));
			
			// VOLCAR DATOS DE LA TABLA 'CATEGORIAS' ORDENADOS POR SU POSICION ---------------------------------------------------------------
			cursor = db.rawQuery("SELECT * FROM Categorias ORDER BY posicion", null);
			if( cursor.moveToFirst() ) {
				do {
					registro = new RegistroSerializable( );
					// The slots assume the Categorias column order codcat, posicion, categoria,
					// timestamp, icono, isDel: strings take columns 0, 2, 3 and 5 and ints take
					// columns 1 and 4. importDatabase reads string_04 as the timestamp and int_02
					// as the icon.
					registro.setReg_string_01("[CAT]");
					registro.setReg_string_02(cursor.getString(0));
					registro.setReg_string_03(cursor.getString(2));
					registro.setReg_string_04(cursor.getString(3));
					registro.setReg_string_05(cursor.getString(5));
				    
					registro.setReg_int_01(cursor.getInt(1));
					registro.setReg_int_02(cursor.getInt(4));
					
					// Each record is written and flushed on its own, so rows written before a
					// failure are already in the file.
					outputFile.writeObject(registro);
					outputFile.flush();
				} while (cursor.moveToNext());
			}
			cursor.close();
		
			// VOLCAR DATOS DE LA TABLA 'RECETAS' POR CATEGORIA ------------------------------------------------------------------------
			cursor = db.rawQuery("SELECT * FROM Recetas ORDER BY codcat", null);
			if( cursor.moveToFirst() ) {
				do {
					registro = new RegistroSerializable( );
					registro.setReg_string_01("[REC]");
					registro.setReg_string_02(cursor.getString(0));
					registro.setReg_string_03(cursor.getString(1));
					registro.setReg_string_04(cursor.getString(2));
					registro.setReg_string_05(cursor.getString(3));
					registro.setReg_string_06(cursor.getString(4));
					registro.setReg_string_07(cursor.getString(5));
					registro.setReg_string_08(cursor.getString(6));
					registro.setReg_string_09(cursor.getString(7));
					registro.setReg_string_10(cursor.getString(8));
					registro.setReg_string_11(cursor.getString(9));
					registro.setReg_string_12(cursor.getString(10));
				    
					outputFile.writeObject(registro);
					outputFile.flush();
				} while (cursor.moveToNext());
			}
			cursor.close();

			// VOLCAR DATOS DE LA TABLA 'OTRASFOTOS' POR POSICION ------------------------------------------------------------------------
			cursor = db.rawQuery("SELECT * FROM OtrasFotos ORDER BY posicion", null);
			// For photos, columns 0, 1, 2, 4 and 5 become string slots 02 to 06 and column 3
			// (posicion) becomes int_01, so the timestamp lands in string_05 as importDatabase
			// expects.
			if( cursor.moveToFirst() ) {
				do {
					registro = new RegistroSerializable( );
					registro.setReg_string_01("[OTR]");
					registro.setReg_string_02(cursor.getString(0));
					registro.setReg_string_03(cursor.getString(1));
					registro.setReg_string_04(cursor.getString(2));
					registro.setReg_string_05(cursor.getString(4));
					registro.setReg_string_06(cursor.getString(5));

					registro.setReg_int_01(cursor.getInt(3));

					outputFile.writeObject(registro);
					outputFile.flush();
				} while (cursor.moveToNext());
			}
			// The last cursor is closed before the stream, and the stream's close below writes out
			// everything before uploadFile reads the file.
			cursor.close();
			
			// CERRAR EL FICHERO SYNC PARA QUE SE ASIENTEN LOS DATOS ---------------------------------------------------------------------
			outputFile.close();
			
		} catch(IOException ignored) {}

		// CERRAR LA BASE DE DATOS EN ESTE PROCEDIMIENTO ----------------------------------------------------------------------------------
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Reads records from cache/database.syn until end of file and merges each one into the
	 * matching table by its key (codcat, codrec or codfot). An existing row is overwritten only
	 * when the incoming timestamp string is greater. A missing row is inserted only when its isDel
	 * is "false". After a recipe or photo row changes, its image is fetched with downloadImage. An
	 * IOException or an unknown class stops the merge, and rows already applied are kept.
	 */
	private void importDatabase( ) {
		SQLiteDatabase db;
		Cursor cursor;
		File dataFile;
		String dataFileName;
		ObjectInputStream inputFile;
		RegistroSerializable registro;
		String codigo, codigoCategoria, nombre, timestamp, basura, icono;
		String codrec, subtitulo, receta, ingredientes, comentario, variaciones, estrellas, dificultad;
		int posicion;
		
		// ABRIR LA BASE DE DATOS -------------------------------------------------------------------------------------------------------
		db = DatabaseManager.getInstance().openDatabase();
		
		// PREPARAR EL FICHERO LOCAL SYNC PARA LEER DATOS -----------------------------------------------------------------------------
		dataFileName = context.getCacheDir() + "/database.syn";
		dataFile = new File(dataFileName);
		try {
			inputFile = new ObjectInputStream(new FileInputStream(dataFile));
			try {
				// An empty file throws EOFException on the first read, which leaves registro null
				// so the loop body never runs.
				registro = (RegistroSerializable) inputFile.readObject();
			} catch( EOFException e ) {
				registro = null;
			}
			while( registro != null ) {
				// The tag decides the record kind, and each record matches at most one of the
				// three branches.
				boolean esCategoria = registro.getReg_string_01().equals("[CAT]");
				if( esCategoria ) {
					codigo = registro.getReg_string_02();
					nombre = registro.getReg_string_03();
					
					timestamp = registro.getReg_string_04();
					basura = registro.getReg_string_05();
					posicion = registro.getReg_int_01();
					icono = String.valueOf(registro.getReg_int_02());
					
					// COMPROBAR SI EXISTE EL REGISTRO EN LA DATABASE DE LA DEVICE...
					cursor = db.rawQuery("SELECT * FROM Categorias WHERE codcat = ?", new String[] { String.valueOf(codigo) });
					
					if( cursor.moveToFirst() ) {
						// ACTUALIZAR CATEGORIA EN LA DATABASE DE LA DEVICE ACTUAL
						String ts = cursor.getString(3);
						// A strictly newer timestamp is needed. Re-importing a row whose timestamp
						// equals the local one changes nothing, and a remote row marked deleted
						// still overwrites isDel here, so deletions spread to devices that have
						// the row.
						if( timestamp.compareTo(ts) > 0 ) {
							db.execSQL("UPDATE Categorias SET " +
									"categoria = ?, " +
									"timestamp = ?, " +
									"icono = ?, " +
									"isDel = ?, " +
									"posicion = ? " +
									"WHERE codcat = ?",
									new Object[] { String.valueOf(nombre), String.valueOf(timestamp), icono, String.valueOf(basura), String.valueOf(posicion), String.valueOf(codigo) });
						}
					} else {
						// ESCRIBIR NUEVO REGISTRO EN LA TABLA 'CATEGORIAS'
						if( basura.equals("false") ) {
							// A row that was deleted remotely and never existed here is not
							// inserted at all.
							db.execSQL("INSERT INTO Categorias " +
								"(codcat, posicion, categoria, timestamp, icono, isDel) " +
								"VALUES (?, ?, ?, ?, ?, ?)",
								new Object[] { String.valueOf(codigo), String.valueOf(posicion), String.valueOf(nombre), String.valueOf(timestamp), icono, basura });
						}
					}
					cursor.close();
				}
				
				boolean esReceta = registro.getReg_string_01().equals("[REC]");
				if( esReceta ) {
					codigoCategoria = registro.getReg_string_02();
					codrec = registro.getReg_string_03();
					subtitulo = registro.getReg_string_04();
					ingredientes = registro.getReg_string_05();
					receta = registro.getReg_string_06();
					
					timestamp = registro.getReg_string_07();
					comentario = registro.getReg_string_08();
					variaciones = registro.getReg_string_09();
					estrellas = registro.getReg_string_10();
					dificultad = registro.getReg_string_11();
					basura = registro.getReg_string_12();
					
					// COMPROBAR SI EXISTE EL REGISTRO EN LA DATABASE DE LA DEVICE...
					cursor = db.rawQuery("SELECT * FROM Recetas WHERE codrec = ?", new String[] { String.valueOf(codrec) });
					
					if( cursor.moveToFirst() ) {
						// ACTUALIZAR RECETA EN LA DATABASE DE LA DEVICE ACTUAL
						String ts = cursor.getString(5);
						// Recipes keep their local codcat on update; only the listed columns are
						// replaced, and the image is downloaded again to match.
						if( timestamp.compareTo(ts) > 0 ) {
							db.execSQL("UPDATE Recetas SET " +
								"titulo = ?, " +
								"ingredientes = ?, " +
								"elaboracion = ?, " +
								"timestamp = ?, " +
								"comentario = ?, " +
								"variaciones = ?, " +
								"estrellas = ?, " +
								"dificultad = ?, " +
								"isDel = ? " +
								"WHERE codrec = ?",
								new Object[] { String.valueOf(subtitulo), String.valueOf(ingredientes), String.valueOf(receta), String.valueOf(timestamp),
									String.valueOf(comentario), String.valueOf(variaciones), String.valueOf(estrellas), String.valueOf(dificultad),
									String.valueOf(basura), String.valueOf(codrec) });

							// BAJAR LA IMAGEN DE DROPBOX
							downloadImage(codrec);
						}
					} else {
						// ESCRIBIR NUEVO REGISTRO EN LA TABLA 'RECETAS'
						if( basura.equals("false") ) {
							db.execSQL("INSERT INTO Recetas (codcat, codrec, titulo, ingredientes, elaboracion, timestamp, comentario, variaciones, estrellas, dificultad, isDel) " +
								"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
								new Object[] { String.valueOf(codigoCategoria), String.valueOf(codrec), String.valueOf(subtitulo), String.valueOf(ingredientes),
									String.valueOf(receta), String.valueOf(timestamp), String.valueOf(comentario), String.valueOf(variaciones),
									String.valueOf(estrellas), String.valueOf(dificultad), basura });
						
							// BAJAR LA IMAGEN DE DROPBOX
							downloadImage(codrec);
						}
					}
					cursor.close();
				}

				boolean esOtraFoto = registro.getReg_string_01().equals("[OTR]");
				if( esOtraFoto ) {
					codrec = registro.getReg_string_02();
					codigo = registro.getReg_string_03();
					nombre = registro.getReg_string_04();

					timestamp = registro.getReg_string_05();
					basura = registro.getReg_string_06();
					posicion = registro.getReg_int_01();

					// COMPROBAR SI EXISTE EL REGISTRO EN LA DATABASE DE LA DEVICE...
					cursor = db.rawQuery("SELECT * FROM OtrasFotos WHERE codfot = ?", new String[] { String.valueOf(codigo) });

					if( cursor.moveToFirst() ) {
						// ACTUALIZAR LA FOTO EN LA DATABASE DE LA DEVICE ACTUAL
						String ts = cursor.getString(4);
						// The photo's codrec may change here, so a photo can move to another
						// recipe; renumberPhotos later closes the gaps in posicion per recipe.
						if( timestamp.compareTo(ts) > 0 ) {
							db.execSQL("UPDATE OtrasFotos SET " +
									"codrec = ?, " +
									"codfot = ?, " +
									"titulo = ?, " +
									"timestamp = ?, " +
									"isDel = ?, " +
									"posicion = ? " +
									"WHERE codfot = ?",
									new Object[] { String.valueOf(codrec), String.valueOf(codigo), String.valueOf(nombre), String.valueOf(timestamp),
										String.valueOf(basura), String.valueOf(posicion), String.valueOf(codigo) });

							// BAJAR LA IMAGEN DE DROPBOX
							downloadImage(codigo);
						}
					} else {
						// ESCRIBIR NUEVO REGISTRO EN LA TABLA 'OTRASFOTOS'
						if( basura.equals("false") ) {
							db.execSQL("INSERT INTO OtrasFotos " +
									"(codrec, codfot, titulo, posicion, timestamp, isDel) " +
									"VALUES (?, ?, ?, ?, ?, ?)",
									new Object[] { String.valueOf(codrec), String.valueOf(codigo), String.valueOf(nombre), String.valueOf(posicion),
										String.valueOf(timestamp), basura });

							// BAJAR LA IMAGEN DE DROPBOX
							downloadImage(codigo);
						}
					}
					// Each lookup cursor is closed inside its branch, before the next record is
					// read.
					cursor.close();
				}

				// LEER EL SIGUIENTE REGISTRO (NULL AL LLEGAR AL FINAL DEL FICHERO)
				try {
					// Reading past the last object throws EOFException, which sets registro to
					// null and ends the loop.
					registro = (RegistroSerializable) inputFile.readObject();
				} catch( EOFException e ) {
					registro = null;
				}
			}
			
			// CERRAR EL FICHERO SYNC ---------------------------------------------------------------------
			inputFile.close();
			
		} catch(IOException | ClassNotFoundException ignored) {}
		
		// CERRAR LA BASE DE DATOS EN ESTE PROCEDIMIENTO ----------------------------------------------------------------------------------
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Rewrites the posicion of the non-deleted categories as 1, 2, 3… in their current order and
	 * stamps them all with the current time. For example, positions 1, 2, 2, 5 become 1, 2, 3, 4.
	 * The new timestamp makes these rows newer than any remote copy, so the following export wins
	 * on other devices.
	 */
	private void renumberCategories( ) {
		String nuevafecha, codigo;
		SQLiteDatabase db;
		Cursor cursor;
		Date estaFecha;
		SimpleDateFormat timeStampFormat;
		int numero;
		
		// PREPARAR TIMESTAMP Y RENUMERAR CATEGORIAS POR SI HAY POSICIONES IGUALES ---------------------------------------------------
		estaFecha = new Date();
		timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		nuevafecha = timeStampFormat.format(estaFecha);

		db = DatabaseManager.getInstance().openDatabase();
		// Deleted categories are left out, so they keep their old position and timestamp.
		cursor = db.rawQuery("SELECT codcat FROM Categorias WHERE isDel = 'false' ORDER BY posicion", null);
		if( cursor.moveToFirst() ) {
			numero = 1;
			do {
				codigo = cursor.getString(0);
				db.execSQL("UPDATE Categorias SET " +
						"posicion = ?, " +
						"timestamp = ? " +
						"WHERE codcat = ?",
						new Object[] { String.valueOf(numero), nuevafecha, String.valueOf(codigo) });
			    // The counter advances once per row, so tied positions become distinct consecutive
			    // numbers.
			    numero++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		// CIERRE DE LA BASE DE DATOS Y FIN DE LA RENUMERACION -------------------------------------------------------------------------------
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Does the same as renumberCategories for extra photos, but starts over at 1 for each
	 * non-deleted recipe, so positions are only unique within one recipe.
	 */
	private void renumberPhotos( ) {
		String nuevafecha, codigo, otraFoto;
		SQLiteDatabase db;
		Cursor cursor, cursor2;
		Date estaFecha;
		SimpleDateFormat timeStampFormat;
		int numero;

		// PREPARAR TIMESTAMP Y RENUMERAR FOTOS POR SI HAY POSICIONES IGUALES ---------------------------------------------------
		estaFecha = new Date();
		timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		nuevafecha = timeStampFormat.format(estaFecha);

		db = DatabaseManager.getInstance().openDatabase();
		cursor = db.rawQuery("SELECT codrec FROM Recetas WHERE isDel = 'false'", null);
		if( cursor.moveToFirst() ) {
			do {
				codigo = cursor.getString(0);
				// A second cursor is opened for each recipe and closed before the outer cursor
				// advances.
				cursor2 = db.rawQuery("SELECT codfot FROM OtrasFotos WHERE isDel = 'false' AND codrec = ? ORDER BY posicion", new String[] { String.valueOf(codigo) });
				if( cursor2.moveToFirst() ) {
					numero = 1;
					do {
						otraFoto = cursor2.getString(0);
						db.execSQL("UPDATE OtrasFotos SET " +
								"posicion = ?, " +
								"timestamp = ? " +
								"WHERE codfot = ?",
								new Object[] { String.valueOf(numero), nuevafecha, String.valueOf(otraFoto) });
						numero++;
					} while (cursor2.moveToNext());
				}
				cursor2.close();
			} while (cursor.moveToNext());
		}
		cursor.close();

		// CIERRE DE LA BASE DE DATOS Y FIN DE LA RENUMERACION -------------------------------------------------------------------------------
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * isSyncEnabled defaults to true, so the export phase runs until this writes false. After one
	 * full upload, later runs only check for remote changes until the preference is set true
	 * again.
	 */
	private void disableSync( ) {
		// DESMARCAR LA SINCRONIZACION PARA QUE NO SE EJECUTE LA RUTINA DE BACKUP TRAS LA DESCARGA
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isSincro", false);
		editor.apply();
	}

	/**
	 * Stores the value checkSyncFlag set, which is the newer remote flag when it returned 0.
	 * doInBackground calls this only after a successful import, so a failed import leaves the old
	 * flag and the same data is fetched again next time.
	 */
	private void saveSyncFlag( ) {
		// GRABAR EL FLAG DE SINCRONIZACION PARA QUE ESTE EQUIPO NO VUELVA A DESCARGAR LOS MISMOS DATOS
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sincroFlag", syncFlag);
		editor.apply();
	}
	
	/**
	 * Returns the downloadFile status when the flag file cannot be fetched (1 or 2). Otherwise it
	 * returns 0 only when the remote flag compares greater than the stored one. A device that
	 * never synced has the stored default "0", so any 14-digit remote flag starting with a digit
	 * above 0 counts as newer.
	 */
	private int checkSyncFlag( ) {
		// COMPROBAR EL FICHERO DE SINCRONIZACION SINCROFLAG.TXT
		// 0: HAY DATOS NUEVOS EN DROPBOX, 1: NO HAY DATOS NUEVOS, 2: ERROR DE RED
		int autorizarSync;
		String localPath, dropboxFlag;
		SharedPreferences settings;

		// INICIALIZAR EL FLAG LEIDO A 0
		dropboxFlag = "0";
		
		// LEER EL FLAG DE SINCRONIZACION DE DROPBOX
		autorizarSync = downloadFile("sincroflag.txt");
		// On 1 or 2 the method returns at once without touching syncFlag.
		if( autorizarSync == 0 ) {
			// LEER EL FLAG DE SINCRONIZACION DE LA CARPETA /CACHE
			localPath = context.getCacheDir() + "/sincroflag.txt";
			try {
				FileReader inputFile = new FileReader(localPath);
				BufferedReader dataFile = new BufferedReader(inputFile);
				// Only the first line is used, which is the single line uploadSyncFlag writes.
				String data = dataFile.readLine( );
				inputFile.close( );
				// SI EL FLAG DE SINCRONIZACION SE HA LEIDO CORRECTAMENTE SE UTILIZA LA DATA
				dropboxFlag = data;
			} catch(IOException ignored) {}
			// readLine returns null on an empty file; the "0" fallback then never compares greater
			// than the stored flag, since "0" is also the stored default.
			if (dropboxFlag == null) dropboxFlag = "0";

			// COMPARAR EL FLAG DE DROPBOX CON EL FLAG GUARDADO EN PREFERENCIAS
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			// syncFlag keeps the local value when there is nothing new; saveSyncFlag is not called
			// on that path.
			syncFlag = settings.getString("sincroFlag", "0");
			autorizarSync = 1;

			// SOLO SI EL FLAG DE DROPBOX ES MAYOR HAY DATOS QUE DESCARGAR
			if( dropboxFlag.compareTo(syncFlag) > 0 ) {
				autorizarSync = 0;
				syncFlag = dropboxFlag;
			}
		}
		
		// DEVOLVER EL ESTADO DE LA SINCRONIZACION
		return autorizarSync;
	}

	/**
	 * Defaults to true, so a device that never wrote the preference exports on its first run.
	 */
	private boolean isSyncEnabled( ) {
		// COMPROBAR SI ESTA PEDIDA LA SINCRONIZACION EN PREFERENCIAS DEL USUARIO
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("isSincro", true);
	}

	/**
	 * Runs on the main thread from onPostExecute. The old next-sync time (fechaSincro/horaSincro)
	 * is copied to fechaUltimo/horaUltimo before being replaced. On success the next alarm follows
	 * sincroFreq; on error it is fifteen minutes away. Both paths cancel the retry alarm that
	 * scheduleRetry armed and store a status text.
	 */
	private void updateSyncInfo(int syncStatus) {
		String textoUltima, fechaActual, horaActual, fechaUltima, horaUltima;

		// ACTUALIZAR FECHA Y HORA DE LA ULTIMA SINCRO, CALCULAR LA PROXIMA SINCRO Y REPROGRAMAR ALARMA
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor;

		// GUARDAR LA FECHA Y HORA DE LA ULTIMA SINCRONIZACION EN PREFERENCIAS
		fechaUltima = settings.getString("fechaSincro", "00/00/0000");
		horaUltima = settings.getString("horaSincro", "00:00");

		if( syncStatus == 0 ) {
			// SI HA SIDO CORRECTO EL RESULTADO SE PROGRAMA UN NUEVO RETORNO
			// LEER LA FRECUENCIA DE SINCRONIZACION DE PREFERENCIAS
			int frequencia;
			String sincroFreq = settings.getString("sincroFreq", "3");
			// sincroFreq maps 1→15 min, 2→30 min, 4→2 h, 5→3 h, 6→6 h, 7→12 h and 8→24 h. The
			// default "3" and any unlisted value keep hora = 1, giving one hour.
			frequencia = Integer.parseInt(sincroFreq);
			
			// CALCULAR ELAPSED TIME ACORDE CON LA FRECUENCIA ELEGIDA
			int hora = 1;
			switch (frequencia) {
				case 1 : hora = 15; break;
				case 2 : hora = 30; break;
				case 4 : hora = 2; break;
				case 5 : hora = 3; break;
				case 6 : hora = 6; break;
				case 7 : hora = 12; break;
				case 8 : hora = 24; break;
			}
			
			// PROGRAMAR EL PROXIMO RETORNO A LA SINCRONIZACION CON LA FRECUENCIA ELEGIDA
			Date estaFecha = new Date( ); 
			// Formatting to yyyyMMddHHmm and parsing back drops seconds, so alarms land on whole
			// minutes; for example, 14:37:52 becomes 14:37.
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
			String timeStamp = timeStampFormat.format(estaFecha);
			Calendar c = Calendar.getInstance( );
			try {
				c.setTime(timeStampFormat.parse(timeStamp));
			} catch (ParseException e) {
				// SE CONSERVA LA FECHA ACTUAL DEL CALENDARIO
			}
			// Only codes 1 and 2 count in minutes. For example, code 2 adds 30 minutes, and 14:37
			// becomes 15:07. Every other code adds hours.
			if (frequencia < 3) {
				c.add(Calendar.MINUTE, hora);
			}
			else {
				c.add(Calendar.HOUR, hora);
			}
			// The date and time are kept as dd/MM/yyyy and HH:mm strings, which is the form
			// scheduleAlarm receives and the form stored in preferences.
			fechaActual = dateFormat.format(c.getTime());
			horaActual = timeFormat.format(c.getTime());
			
			// ESTABLECER LA ALARMA PARA EL PROXIMO RETORNO A LA SINCRONIZACION
			RecipeUtils.scheduleAlarm(5429836, 2, fechaActual, horaActual, context);	
			
			// CANCELAR EL RETORNO EN CASO DE DAR ERROR
			RecipeUtils.cancelAlarm(54298360, 4, context);
			
			// GUARDAR LA NUEVA FECHA DE PROXIMA SINCRONIZACION EN PREFERENCIAS
			editor = settings.edit();
			editor.putString("fechaSincro", fechaActual);
			editor.putString("horaSincro", horaActual);
			editor.putString("fechaUltimo", fechaUltima);
			editor.putString("horaUltimo", horaUltima);
			// hasChanges tells an import or upload apart from a run that found nothing to move.
			if (hasChanges) {
				textoUltima = context.getString(R.string.tituloSincroOk);
			}
			else {
				textoUltima = context.getString(R.string.tituloSincroNada);
			}
			editor.putString("textoUltimo", textoUltima);
			editor.apply();
			
		}
		
		// A non-zero status (2) gives a fixed fifteen-minute retry, whatever sincroFreq says.
		if( syncStatus != 0 ) {
			// SI HA SIDO ERRONEO EL RESULTADO SE PROGRAMA UN RETORNO
			// A LA SINCRONIZACION CON UN ELAPSED TIME DE UN CUARTO DE HORA
			
			// PROGRAMAR EL PROXIMO RETORNO A LA SINCRONIZACION CON UNA FRECUENCIA DE 15 MINUTOS
			Date estaFecha = new Date( ); 
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			String timeStamp = timeStampFormat.format(estaFecha);
			Calendar c = Calendar.getInstance( );
			try {
				c.setTime(timeStampFormat.parse(timeStamp));
			} catch (ParseException e) {
				// SE CONSERVA LA FECHA ACTUAL DEL CALENDARIO
			}
			// Starting from the minute-truncated time, 14:37 becomes 14:52.
			c.add(Calendar.MINUTE, 15);
			timeStamp = timeStampFormat.format(c.getTime( ));
			
			// The yyyyMMddHHmm string is sliced as year 0–4, month 4–6, day 6–8, hour 8–10 and
			// minute 10–12. A string ending in 1452 gives hora "14" and minu "52", the same
			// dd/MM/yyyy and HH:mm shape as the success branch.
			String anyo = timeStamp.substring(0,4);
			String mes = timeStamp.substring(4,6);
			String dia = timeStamp.substring(6,8);
			String hora = timeStamp.substring(8,10);
			String minu = timeStamp.substring(10,12);
			fechaActual = dia + "/" + mes + "/" + anyo;
			horaActual = hora + ":" + minu;
			
			// ESTABLECER LA ALARMA PARA EL PROXIMO RETORNO A LA SINCRONIZACION
			RecipeUtils.scheduleAlarm(5429836, 2, fechaActual, horaActual, context);			
			
			// CANCELAR EL RETORNO EN CASO DE DAR ERROR
			RecipeUtils.cancelAlarm(54298360, 4, context);
			
			// GUARDAR LA FECHA DE LA PROXIMA SINCRONIZACION EN PREFERENCIAS
			editor = settings.edit();
			editor.putString("fechaSincro", fechaActual);
			editor.putString("horaSincro", horaActual);
			editor.putString("fechaUltimo", fechaUltima);
			editor.putString("horaUltimo", horaUltima);
			// The error text replaces the status message while the last and next times are still
			// updated.
			editor.putString("textoUltimo", context.getString(R.string.tituloSincroError));
			editor.apply();
			
		}						
	}

	/**
	 * Arms the fallback alarm thirty whole minutes from now. It uses the same id and type that
	 * updateSyncInfo cancels, so it fires only when a run does not finish.
	 */
	private void scheduleRetry( ) {
		// PREPARAR LA PROXIMA EJECUCION EN CASO DE DAR ERROR
			
		// PROGRAMAR EL PROXIMO RETORNO A LA SINCRONIZACION CON UNA FRECUENCIA DE 30 MINUTOS
		Date estaFecha = new Date( ); 
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);				
		String timeStamp = timeStampFormat.format(estaFecha);
		String fechaActual, horaActual;
		Calendar c = Calendar.getInstance( );
		try {
			c.setTime(timeStampFormat.parse(timeStamp));
		} catch (ParseException e) {
			// SE CONSERVA LA FECHA ACTUAL DEL CALENDARIO
		}
		c.add(Calendar.MINUTE, 30);
		fechaActual = dateFormat.format(c.getTime());
		horaActual = timeFormat.format(c.getTime());
		
		// ESTABLECER LA ALARMA PARA EL PROXIMO RETORNO A LA SINCRONIZACION
		RecipeUtils.scheduleAlarm(54298360, 4, fechaActual, horaActual, context);
	}
	
	/**
	 * Being an inner class, the task keeps a reference to this receiver and its context while it
	 * runs. The background method does the network and database work, and the result is returned
	 * to the main thread for updateSyncInfo.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SyncTask extends AsyncTask<Void, String, Integer> {
		// EFECTUAR LA SINCRONIZACION EN UN THREAD PARA NO BLOQUEAR LA INTERFACE DE USUARIO
				
		@Override
		protected Integer doInBackground(Void... params) {
			int syncStatus;
			
			syncStatus = checkSyncFlag();
			// The && short-circuits, so database.syn is downloaded only when the flag says there
			// is new data. Its status then replaces syncStatus, so a failed download skips the
			// import and a missing file (1) counts as no data.
			if(( syncStatus == 0 ) && ((syncStatus = downloadFile("database.syn")) == 0 )) {
				// The import runs before the renumbering, so merged rows that collide in position
				// are made consecutive and restamped before this device's own export.
				importDatabase( );

				// RENUMERAR CATEGORIAS EN EL CASO DE HABER SIDO MOVIDAS
				renumberCategories( );

				// RENUMERAR FOTOS EN OTRAS FOTOS
				renumberPhotos( );

				// Flag and hasChanges are updated only after a complete import.
				saveSyncFlag( );
				hasChanges = true;
			}
			// NO HABER DATOS NUEVOS EN DROPBOX NO ES UN ERROR
			if ( syncStatus == 1)
			    syncStatus = 0;

			// A network error (2) skips the whole upload phase, and an export happens only while
			// isSincro is true.
			if (  ( syncStatus != 2 ) && isSyncEnabled() ) {
				exportDatabase( );
				// Each step runs only when the previous one returned 0. The flag goes up last, so
				// other devices see a newer flag only after the database and images are already in
				// place.
				syncStatus = uploadFile("database.syn");
				if(syncStatus == 0 ) {
					// MATCHEAR CARPETA DE IMAGENES
					syncStatus = syncImages( );
					if(syncStatus == 0 ) {
						syncStatus = uploadSyncFlag( );
						if(syncStatus == 0 ) {
							// Export is switched off only after the flag upload succeeded, so a
							// failure part way through makes the next run try the upload again.
							disableSync( );
							hasChanges = true;
						}
					}
				}
			}
			// After the 1→0 conversion, every path returns either 0 or 2.
			return syncStatus;
		}
		
		/**
		 * Runs on the main thread once doInBackground returns; the result is the value it
		 * returned.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// ACTUALIZAR INFORMACION A ENVIAR AL USUARIO
			updateSyncInfo(result);
		}
	}

	/**
	 * Without a stored token nothing runs and no alarm is rescheduled here. With one, the database
	 * manager and the client are prepared before startSync, because the task uses both at once.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// COMPROBAR LA PRESENCIA DE CREDENCIAL DROPBOX
		accessToken = getAccessToken();
		// getAccessToken returns null both when no token was ever saved and when the preference
		// was cleared.
		if (accessToken != null) {
			// INICIALIZAR LA BASE DE DATOS GLOBAL
			initDatabase();
			
			// INICIALIZAR EL CLIENTE DE DROPBOX
			initClient();
		    
			// INICIAR LA TAREA DE SINCRONIZACION -------------------------------------------------------------------------
		 	startSync();
		}
	}
	
	/**
	 * Must run before any DatabaseManager.getInstance().openDatabase() call in the task; onReceive
	 * calls it before startSync.
	 */
	private void initDatabase( ) {
		// INICIALIZAR EL GESTOR DE ACCESO A LA DATABASE
		DatabaseManager.initializeInstance(new ActivityTask(context));
	}

	/**
	 * Reads the stored credential from the private preference file and passes it through
	 * RecipeUtils.remapString before use. It returns null when the key is absent, which makes
	 * onReceive skip the sync.
	 */
	private String getAccessToken( ) {
		// CARGAR EL TOKEN GUARDADO
		SharedPreferences prefs = context.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
		String savedToken = prefs.getString("CLK1", null);
		if (savedToken != null)
			savedToken = RecipeUtils.remapString ( savedToken );
		
		return savedToken;
	}

}
