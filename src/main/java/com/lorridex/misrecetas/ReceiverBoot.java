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
// *** RECEIVER PARA CADA ARRANQUE ***
//-------------------------------------------------------------------------------------------------------------------
public class ReceiverBoot extends BroadcastReceiver {

    /**
     * Android clears alarms on reboot, so after BOOT_COMPLETED both the backup and sync alarms are
     * set again from preferences. Any other action is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action != null && action.equals("android.intent.action.BOOT_COMPLETED")) {

            scheduleAutoBackup(context);
            scheduleAutoSync(context);

        }

    }

    //-------------------------------------------------------------------------------------------------------------------

    /**
     * PROGRAMA LA ALARMA PARA AUTO BACKUP
     */
    private void scheduleAutoBackup(Context context) {

        // Variables de alarma
        String fApos;
        String hApos;
        SharedPreferences.Editor editor;

        // Elementos de fecha
        Date currentDate;
        SimpleDateFormat dateFormat;
        String fraHoy;
        String horActual;
        Calendar calendario;

        // Obtiene preferencias
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Si el autoBackup esta activo
        boolean autoBackup = sharedPref.getBoolean("autoBackup", false);
        if (autoBackup) {

            // Lee campos necesarios
            String horaAuto = sharedPref.getString("autoHora", "02:00");

            // Calcula día
            currentDate = new Date();
            dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            fraHoy = dateFormat.format(currentDate);

            // Convierte la hora de auto backup en minutos desde la media noche
            int autoMaux = Integer.parseInt(horaAuto.substring(0, 2)) * 60 + Integer.parseInt(horaAuto.substring(3, 5));

            // Hora actual en minutos desde media noche
            horActual = new SimpleDateFormat("HH:mm", Locale.US).format(currentDate);
            int ahoraMaux = Integer.parseInt(horActual.substring(0, 2)) * 60 + Integer.parseInt(horActual.substring(3, 5));

            // Si ya paso la hora la pone para mañana
            if (ahoraMaux > autoMaux) {
                // Obtiene la instancia de calendario y le pone fecha
                calendario = Calendar.getInstance();
                try {
                    // Parsing the date-only text gives today's midnight, so adding a day changes
                    // only the date.
                    calendario.setTime(dateFormat.parse(fraHoy));
                } catch (ParseException ignored) {
                }
                calendario.add(Calendar.DAY_OF_MONTH, 1);
                fraHoy = dateFormat.format(calendario.getTime());
            }

            // Fecha en formato dd/MM/yyyy
            fApos = fraHoy.substring(6, 8) + "/" + fraHoy.substring(4, 6) + "/" + fraHoy.substring(0, 4);
            // Obtiene hora
            hApos = horaAuto;

            // Programa la tarea
            RecipeUtils.scheduleAlarm(5326589, 1, fApos, hApos, context);

            // Guarda alarma en propiedades compartidas
            editor = sharedPref.edit();
            editor.putString("fechaBackup", fApos);
            editor.putString("horaBackup", hApos);
            editor.apply();

        }

    }

    /**
     * PROGRAMA LA ALARMA PARA AUTO SINCRONIZACION
     */
    private void scheduleAutoSync(Context context) {

        SharedPreferences sharedPref= PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoSync = sharedPref.getBoolean("autoSincro", false);
        // Parsed even when sync is off, so a non-numeric value throws here anyway.
        int freq = Integer.parseInt(sharedPref.getString("sincroFreq", "3"));
        if (autoSync) {
            // Codes outside 1-8 keep 1: one minute below 3, one hour above 8.
            int elTiempo = 1;
            switch (freq){
                case 1: // 15 minutos
                    elTiempo = 15;
                    break;
                case 2: // 30 minutos
                    elTiempo = 30;
                    break;
                case 3: // Cada hora
                    elTiempo = 1;
                    break;
                case 4: // Cada 2 horas
                    elTiempo = 2;
                    break;
                case 5: // Cada 3 horas
                    elTiempo = 3;
                    break;
                case 6: // Cada 6 horas
                    elTiempo = 6;
                    break;
                case 7: // Cada 12 horas
                    elTiempo = 12;
                    break;
                case 8: // Cada 24 horas
                    elTiempo = 24;
                    break;
            }

            // Variables de texto
            String f;
            String h;
            String fraHoy;

            // Variables de fecha
            Date currentDate;
            SimpleDateFormat dateFormat;
            Calendar calendario;
            SimpleDateFormat dateBD;
            SimpleDateFormat horaBD;

            currentDate = new Date();
            dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            dateBD = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            horaBD = new SimpleDateFormat("HH:mm", Locale.US);
            fraHoy = dateFormat.format(currentDate);
            // Obtiene la instancia de calendario y le pone fecha
            calendario = Calendar.getInstance();
            try {
                calendario.setTime(dateFormat.parse(fraHoy));
            } catch (ParseException ignored) {
            }

            // Las periodicidades 1 y 2 son en minutos, el resto en horas
            if (freq < 3) {
                calendario.add(Calendar.MINUTE, elTiempo);
            } else {
                calendario.add(Calendar.HOUR, elTiempo);
            }
            f = dateBD.format(calendario.getTime());
            h = horaBD.format(calendario.getTime());

            // Programa la siguiente tarea
            RecipeUtils.scheduleAlarm(5429836, 2, f, h, context);

            // Guarda alarma en propiedades compartidas
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("fechaSincro", f);
            editor.putString("horaSincro", h);
            editor.apply();
        }

    }
}
