/*
 * On each broadcast, schedules the alarm with id 5326589 and code 1 for 30 minutes after the
 * current minute. It also stores that date and time under the fechaBackup and horaBackup
 * preferences. onReceive only delegates to scheduleNextBackup, which builds the dd/MM/yyyy and
 * HH:mm strings that RecipeUtils.scheduleAlarm takes.
 */
package com.lorridex.misrecetas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

//-------------------------------------------------------------------------------------------------------------------
// *** RECEIVER PARA BACKUP CUANDO HA HABIDO PROBLEMAS EN EL PRIMERO ***
//-------------------------------------------------------------------------------------------------------------------
public class ReceiverBackupSos extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		scheduleNextBackup(context);

	}


	//--------------------------------------------- ACCIONES ----------------------------------------------------------

	/**
	 * Programa nueva alarma (30 minutos para un nuevo backup salvo que se la carguen antes)
	 */
	private void scheduleNextBackup(Context context) {

		// Obtiene preferencias
		SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(context);

		// Calcula fecha (yyyyMMddHHmm)
		Date currentDate = new Date();
		// Formatting to whole minutes and parsing back drops the seconds and milliseconds, so the
		// new time falls on a minute boundary; if parsing failed, the calendar would keep the
		// exact current time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		String fechaHoy = dateFormat.format(currentDate);
		Calendar calendario = Calendar.getInstance();
		try {
			calendario.setTime(dateFormat.parse(fechaHoy));
		} catch (ParseException ignored) {
		}
		// Suma x minutos
		calendario.add(Calendar.MINUTE, 30);
		fechaHoy = dateFormat.format(calendario.getTime());
		// The fixed-width yyyyMMddHHmm string is sliced by position after the addition, so 23:45
		// becomes 00:15 with the day, and if needed the month and year, already moved forward.
		String year = fechaHoy.substring(0, 4);
		String month = fechaHoy.substring(4, 6);
		String day = fechaHoy.substring(6, 8);
		String hour = fechaHoy.substring(8, 10);
		String min = fechaHoy.substring(10, 12);

		String fBkp = day + "/" + month + "/" + year;
		String hBkp = hour + ":" + min;

		// Programa la alarma
		RecipeUtils.scheduleAlarm(5326589, 1, fBkp,hBkp, context);

		// Guarda alarma en propiedades compartidas
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("fechaBackup", fBkp);
		editor.putString("horaBackup", hBkp);
		editor.apply();
	}

}
