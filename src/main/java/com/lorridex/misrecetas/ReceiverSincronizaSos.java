/*
 * On each broadcast, moves the sync alarm (id 5429836, code 2) to 30 minutes after the current
 * minute and records the outcome in the default preferences. The previously stored fechaSincro and
 * horaSincro are copied to fechaUltimo and horaUltimo, and the new time replaces them. The
 * tituloSincroError string is saved as textoUltimo.
 */
package com.lorridex.misrecetas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorridex.misrecetas.trial.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

//-------------------------------------------------------------------------------------------------------------------
// *** RECEIVER PARA SINCRONIZACION AUTOMATICA ***
//-------------------------------------------------------------------------------------------------------------------
public class ReceiverSincronizaSos extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent){

        scheduleSyncAlarm(context);

    }

    //--------------------------------------------- ACCIONES ----------------------------------------------------------


    private void scheduleSyncAlarm(Context context) {

        // Obtiene preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Obtiene fecha de ultima sincronización (la anterior)
        String anteriorF = prefs.getString("fechaSincro", "00/00/0000");
        // Both values must be read before the editor below overwrites them; when no sync was ever
        // stored, the placeholders 00/00/0000 and 00:00 are what ends up in fechaUltimo and
        // horaUltimo.
        String anteriorH = prefs.getString("horaSincro", "00:00");

        // Calcula fecha (yyyyMMddHHmm)
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String fechaHoy = dateFormat.format(currentDate);
        Calendar calendario = Calendar.getInstance();
        try {
            // The round trip through yyyyMMddHHmm drops the seconds; requireNonNull throws if
            // parse returns null, instead of leaving the calendar at the current instant.
            calendario.setTime(Objects.requireNonNull(dateFormat.parse(fechaHoy)));
        } catch (ParseException ignored) {
        }
        // Le suma x minutos
        calendario.add(Calendar.MINUTE, 30);
        fechaHoy = dateFormat.format(calendario.getTime());
        String a = fechaHoy.substring(0, 4);
        String m = fechaHoy.substring(4, 6);
        String d = fechaHoy.substring(6, 8);
        String h = fechaHoy.substring(8, 10);
        String i = fechaHoy.substring(10, 12);

        // For a current time of 10:50 this gives 11:20 in HH:mm and the matching dd/MM/yyyy date,
        // the two forms that scheduleAlarm receives and that are stored below.
        String fraSinc = d + "/" + m + "/" + a;
        String horSinc = h + ":" + i;

        // Guarda alarma pendiente en propiedades compartidas
        SharedPreferences.Editor editor;

        String texto = context.getString(R.string.tituloSincroError);

        // Programa la siguiente tarea
        RecipeUtils.scheduleAlarm(5429836, 2, fraSinc, horSinc, context);


        // Guarda en fichero
        editor = prefs.edit();
        editor.putString("fechaSincro", fraSinc);
        editor.putString("horaSincro", horSinc);
        editor.putString("fechaUltimo", anteriorF);
        editor.putString("horaUltimo", anteriorH);
        editor.putString("textoUltimo", texto);
        editor.apply();
    }

}
