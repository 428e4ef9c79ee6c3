package com.lorridex.misrecetas;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dropbox.core.android.Auth;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Preference screen for the Dropbox sync options. The toggles and dialogs write SharedPreferences
 * themselves and then redraw every summary through updateSummaries.
 */
public class SincroPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * True once a stored token exists or onResume has obtained one. Every sync action checks it first
     * and starts Dropbox OAuth instead when it is false.
     */
    private boolean linked = false;

    /**
     * Default shared preferences, assigned in onCreatePreferences. Every method that reads it must
     * run after that.
     */
    private SharedPreferences prefs;

    /**
     * Stores false, mirrors it on the checkbox, cancels any queued alarm and refreshes the
     * summaries. The alarm ids 5429836 and 2 are the same pair used when scheduling, so they must
     * change together.
     */
    private void disableAutoSync() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoSincro", false);
        editor.apply();

        ((CheckBoxPreference) findPreference("autoSincro")).setChecked(false);

        // Cancela la proxima alarma de la cola por si la hubiera
        RecipeUtils.cancelAlarm(5429836, 2, getActivity());

        updateSummaries();
    }

    private void disableSyncOnExit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSincroExit", false);
        editor.apply();

        ((CheckBoxPreference) findPreference("isSincroExit")).setChecked(false);

        updateSummaries();
    }

    /**
     * Rellena el panel de opciones de sincronizacion con los valores tomados de las preferencias o con la configuracion
     * por defecto si no hay. <p/>
     * Proxima y ultima sincronizacion: solo se muestran si esta habilitada la sincronizacion automatica. <p/>
     */
    private void updateSummaries() {
        int j;

        // sincroFreq is stored as a string from "1" to "6", with "3" as the default. The array
        // index is the value minus one, so "3" reads frequencies[2]. A non-numeric value throws
        // NumberFormatException, and a value outside the array throws
        // ArrayIndexOutOfBoundsException.
        String frequency = prefs.getString("sincroFreq", "3");

        j = Integer.parseInt(frequency);
        String[] frequencies = getResources().getStringArray(R.array.sincroFreqNom);
        Preference wrkPref = findPreference("sincroFreq");
        wrkPref.setSummary(" - " + frequencies[j-1]);

        boolean isEnabledAuto = prefs.getBoolean("autoSincro", false);

        // The placeholders "00/00/0000" and "00:00" show until a next sync has been stored.
        String fechaSincro = prefs.getString("fechaSincro", "00/00/0000");
        String horaSincro = prefs.getString("horaSincro", "00:00");

        wrkPref = findPreference("sincroProximo");
        if(isEnabledAuto)
            wrkPref.setSummary(" - " + fechaSincro + " " + horaSincro);
        else
            wrkPref.setSummary(" - " + getString(R.string.summarySincroProximo));

        fechaSincro = prefs.getString("fechaUltimo", "00/00/0000");
        horaSincro = prefs.getString("horaUltimo", "00:00");
        // textoUltimo is shown after the last sync time and is empty until it has been written.
        String resultado = prefs.getString("textoUltimo", "");

        wrkPref = findPreference("sincroUltimo");
        if(isEnabledAuto)
            wrkPref.setSummary(" - " + fechaSincro + " " + horaSincro + " - " + resultado);
        else
            wrkPref.setSummary(" - " + getString(R.string.summarySincroUltimo));
    }

    // region Dropbox

    /**
     * Recoge de las preferencias el token previamente guardado y lo devuelve
     * desofuscado (si existe).
     *
     * @return el token guardado y desofuscado o null si no tenemos token.
     */
    private String getDropboxToken() {
        // Carga el token guardado en las preferencias de la app
        SharedPreferences prefs = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        // Null when no token was ever saved or after clearDropboxCredentials has run.
        String token = prefs.getString("CLK1", null);
        if (token != null) {
            // Se deshace la ofuscación del token
            return RecipeUtils.remapString(token);
        } else {
            return null;
        }
    }

    /**
     * Guarda el token ofuscado en las preferencias.
     *
     * @param token el token a guardar
     */
    private void saveDropboxToken(String token) {

        // Written with apply, so the write is asynchronous. It must use the same file and key that
        // getDropboxToken reads.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit();
        editor.putString("CLK1", RecipeUtils.unmapString(token));
        editor.apply();
    }

    /**
     * Limpia la clave guardada para el acceso OAuth 2.0
     */
    private void clearDropboxCredentials() {
        // clear removes every key in the dropbox-credentials file, not only the token.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    // endregion Dropbox

    // region Auto sync

    /**
     * Intenta cargar el token de acceso a Dropbox; si no lo hay, recoge el de la autenticacion y lo guarda.
     */
    @Override
    public void onResume() {
        // A stored token takes precedence. Only when none exists is the value from Auth.getOAuth2Token() saved,
        // and linked then depends on whether that value is null.
        super.onResume();

        String accessToken = getDropboxToken();

        // Comprobamos si se obtuvo o no la autorizacion
        if (accessToken != null) {
            linked = true;
        } else {
            // Recoge el token de Dropbox y lo guarda
            String oauthToken = Auth.getOAuth2Token();

            saveDropboxToken(oauthToken);

            linked = oauthToken != null;
        }
    }

    /**
     * Returning false keeps the framework from persisting the new value. Only enableAutoSync and
     * disableAutoSync change the stored flag and the checkbox, so when OAuth starts instead, the
     * box stays unchecked.
     */
    private boolean onAutoSyncChanged(Preference preference, Object newValue) {
        if(((boolean) newValue)) {
            onAutoSyncRequested();
        } else {
            disableAutoSync();
        }

        return false;
    }
    /**
     * Evento forzado por la habilitacion automatica.
     *
     * Si no se dispone de token, limpia las credenciales y pide el acceso a Dropbox.
     * Si se dispone de el, habilita la sincronizacion automática.
     */
    private void onAutoSyncRequested() {
        // Clearing before authenticating leaves no stored token, so the next onResume falls through to
        // Auth.getOAuth2Token().
        if (!linked) {
            // No se dispone de token
            clearDropboxCredentials();

            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            enableAutoSync();
        }
    }

    /**
     * Marca la sincronizacion automatica como habilitada en las preferencias, crea una alarma para
     * un minuto despues de la hora actual y actualiza los campos de información de las sincronizaciones.
     *
     */
    private void enableAutoSync() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoSincro", true);
        editor.apply();

        ((CheckBoxPreference) findPreference("autoSincro")).setChecked(true);

        // Pone una alarma para 1 minutos a partir de ahora

        // Obtener un formateador para fechas y horas
        Date ahora = new Date();
        // Locale.US keeps the digits and separators independent of the device locale. The
        // dd/MM/yyyy and HH:mm strings go both to scheduleAlarm and to the summaries.
        SimpleDateFormat sdfTotal = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        SimpleDateFormat sdfFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat sdfHora = new SimpleDateFormat("HH:mm", Locale.US);
        String horaSistema = sdfTotal.format(ahora);
        String fechaSincro;
        String horaSincro;

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdfTotal.parse(horaSistema));
        } catch (ParseException e)
        { // se mantiene la hora actual
        }

        // Añade 1 minutos
        calendar.add(Calendar.MINUTE, 1);

        // Calendar.add rolls the date over, so 23:59 on the last day of a month plus one minute
        // gives 00:00 and the first day of the next month.
        fechaSincro = sdfFecha.format(calendar.getTime());
        horaSincro = sdfHora.format(calendar.getTime());

        // Same alarm ids as the cancelAlarm calls, so disabling auto sync cancels this alarm.
        RecipeUtils.scheduleAlarm(5429836, 2, fechaSincro, horaSincro, getActivity());

        // Grabar cuando se pondra proxima sincronizacion
        SharedPreferences.Editor nextSyncEditor = prefs.edit();
        // These two values are what updateSummaries shows as the next sync while auto sync is on.
        nextSyncEditor.putString("fechaSincro", fechaSincro);
        nextSyncEditor.putString("horaSincro", horaSincro);
        nextSyncEditor.apply();

        updateSummaries();
    }

    // endregion Auto sync

    // region Sync on exit

    private boolean onSyncOnExitChanged(Preference preference, Object newValue) {
        // Returning false keeps the framework from persisting the value. Only enableSyncOnExit and
        // disableSyncOnExit write isSincroExit and the checkbox.
        if(((boolean) newValue)) {
            onSyncOnExitRequested();
        } else {
            disableSyncOnExit();
        }

        return false;
    }
    /**
     * Evento forzado por la habilitacion de la sincronizacion con el cierre.
     *
     * Si no se dispone de token, limpia las credenciales y pide el acceso a Dropbox.
     * Si se dispone de el, habilita la sincronizacion con el cierre.
     */
    private void onSyncOnExitRequested() {
        if (!linked) {
            // No se dispone de token
            clearDropboxCredentials();

            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            enableSyncOnExit();
        }
    }

    /**
     * Marca la sincronizacion con el cierre como habilitada en las preferencias
     * y actualiza los campos de información de las sincronizaciones.
     *
     */
    private void enableSyncOnExit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSincroExit", true);
        editor.apply();

        ((CheckBoxPreference) findPreference("isSincroExit")).setChecked(true);

        updateSummaries();
    }

    // endregion Sync on exit

    // region On popups

    /**
     * Muestra el dialogo de seleccion de frecuencia de sincronizacion
     *
     * @param preference
     *         La preferencia para la que se lanza el evento
     *
     * @return siempre false
     */
    private boolean onSyncFrequencyClicked(Preference preference) {
        showFrequencyDialog();

        return false;
    }

    private void showFrequencyDialog() {
        int size;
        int tema;

        // tamanoTexto defaults to 16 sp. The dialog title is drawn one size larger than the body
        // text.
        size = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        int freq = Integer.parseInt(prefs.getString("sincroFreq", "3"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_sincrofreq, null);
        // obtenemos los layouts para cambiarles el color
        LinearLayout layPant = dialogView.findViewById(R.id.PrefSincrofreq);
        LinearLayout laycab = dialogView.findViewById(R.id.LayoutCabe);
        // temaApp from 1 to 6 selects a header and body colour pair. Any other value keeps the
        // layout's own colours.
        switch (tema) {
            case 1:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }
        // Seteamos títulos, etiquetas y sus tamaños de texto

        TextView T = dialogView.findViewById(R.id.TitDialog);
        T.setTextSize(size+1);
        T.setText(getString(R.string.summarySincroFreq));

        // The six buttons read indices 0 to 5, so sincroFreqNom needs at least six entries.
        String[] frequencies = getResources().getStringArray(R.array.sincroFreqNom);

        RadioButton rdb = dialogView.findViewById(R.id.Rd0);
        rdb.setText("     " + frequencies[0]);
        rdb.setTextSize(size);

        rdb = dialogView.findViewById(R.id.Rd1);
        rdb.setText("     " + frequencies[1]);
        rdb.setTextSize(size);

        rdb = dialogView.findViewById(R.id.Rd2);
        rdb.setText("     " + frequencies[2]);
        rdb.setTextSize(size);

        rdb = dialogView.findViewById(R.id.Rd3);
        rdb.setText("     " + frequencies[3]);
        rdb.setTextSize(size);

        rdb = dialogView.findViewById(R.id.Rd4);
        rdb.setText("     " + frequencies[4]);
        rdb.setTextSize(size);

        rdb = dialogView.findViewById(R.id.Rd5);
        rdb.setText("     " + frequencies[5]);
        rdb.setTextSize(size);

        RadioGroup rdg = dialogView.findViewById(R.id.Gruporb);
        // Cleared first, so a stored frequency outside 1 to 6 shows no selection.
        rdg.clearCheck();

        switch (freq) {
            case 1:
                rdg.check(R.id.Rd0);
                break;
            case 2:
                rdg.check(R.id.Rd1);
                break;
            case 3:
                rdg.check(R.id.Rd2);
                break;
            case 4:
                rdg.check(R.id.Rd3);
                break;
            case 5:
                rdg.check(R.id.Rd4);
                break;
            case 6:
                rdg.check(R.id.Rd5);
                break;
        }

        // Controles
        FloatingActionButton fab = dialogView.findViewById(R.id.FabOk);

        RecipeUtils.setFabColor(getActivity(), tema, fab);

        // fin de controles
        builder.setView(dialogView);
        // The dialog is created before the listener is attached because the lambda needs the
        // reference to close it.
        final AlertDialog dialogo = builder.create();
        dialogo.show();
        fab.setOnClickListener(v -> onFrequencySelected(dialogo, rdg, v));
    }

    private void onFrequencySelected(AlertDialog dialogo, RadioGroup rdg, View v) {
        dialogo.cancel();

        String frequency;

        // Maps the checked button back to the stored value 1 to 6. Rd0 and no selection (id -1)
        // both give 1.
        int freq = rdg.getCheckedRadioButtonId();
        if (freq == R.id.Rd1) {
            freq = 2;
        } else if (freq == R.id.Rd2) {
            freq = 3;
        } else if (freq == R.id.Rd3) {
            freq = 4;
        } else if (freq == R.id.Rd4) {
            freq = 5;
        } else if (freq == R.id.Rd5) {
            freq = 6;
        } else {
            freq = 1;
        }

        SharedPreferences.Editor editor = prefs.edit();
        frequency = Integer.toString(freq);
        editor.putString("sincroFreq", frequency);
        editor.apply();
        updateSummaries();

        // si estuviera en marcha la sincronizacion automatica cancela y vuelve a poner alarma
        if(prefs.getBoolean("autoSincro", false)) {
            // While auto sync is on, the old alarm is cancelled and onAutoSyncRequested runs
            // again. It schedules a new alarm one minute ahead when linked, and otherwise clears
            // the credentials and starts OAuth.
            RecipeUtils.cancelAlarm(5429836, 2, getActivity());
            onAutoSyncRequested();
        }
    }

    /**
     * Lanza la sincronizacion directa, que consiste en un dialogo de confirmación
     *
     * @param preference
     *         La preferencia para la que se lanza el evento
     *
     * @return siempre false
     */
    private boolean onSyncNowClicked(Preference preference) {

        onSyncNowRequested();

        return false;
    }

    /**
     * Evento forzado por la ejecución de la sincronizacion directa
     *
     * Si no se dispone de token, limpia las credenciales y pide el acceso a Dropbox.
     * Si se dispone de el, muestra un cuadro de dialogo para autorizar la sincronizacion.
     */
    private void onSyncNowRequested() {
        // Same pattern as the other requests: without a token, the credentials are cleared and
        // OAuth starts instead of opening the dialog.
        if (!linked) {
            // No se dispone de token
            clearDropboxCredentials();

            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            showSyncNowDialog();
        }
    }

    /**
     * Muestra un dialogo de confirmación para la sincronizacion directa
     */
    private void showSyncNowDialog() {
        int size;
        int tema;

        size = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_sincroahora, null);
        // obtenemos los layouts para cambiarles el color
        LinearLayout layPant = dialogView.findViewById(R.id.SincroAhoraDialog);
        LinearLayout laycab = dialogView.findViewById(R.id.LayoutCabe);
        switch (tema) {
            case 1:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                laycab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                layPant.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }
        // Seteamos títulos, etiquetas y sus tamaños de texto

        TextView T = dialogView.findViewById(R.id.TitDialog);
        T.setTextSize(size+1);
        T.setText(getString(R.string.tituloSincroAhora));

        TextView U = dialogView.findViewById(R.id.TxtMensaje);
        U.setTextSize(size);
        U.setText(getString(R.string.summarySincroAhora));

        // Controles

        FloatingActionButton fab = dialogView.findViewById(R.id.FabOk);

        // fin de controles
        builder.setView(dialogView);
        final AlertDialog dialogo = builder.create();
        dialogo.show();

        fab.setOnClickListener(v -> onSyncNowConfirmed(dialogo, v));
    }

    /**
     * Ejecuta la sincronizacion directa habilitando la alarma dos minutos despues de la hora actual
     *
     * @param dialogo dialogo activo de confirmacion del usuario
     * @param v vista de referencia
     */
    private void onSyncNowConfirmed(AlertDialog dialogo, View v) {
        // Uses the same alarm ids as auto sync and overwrites fechaSincro and horaSincro. Those
        // values appear in the summary only while auto sync is enabled. Two minutes after 10:59
        // gives 11:01.
        dialogo.cancel();

        // Pone una alarma para 2 minutos a partir de ahora

        String fechaSincro;
        String horaSincro;

        // Obtener un formateador para fechas y horas
        Date ahora = new Date();
        SimpleDateFormat sdfTotal = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        SimpleDateFormat sdfFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat sdfHora = new SimpleDateFormat("HH:mm", Locale.US);
        String horaSistema = sdfTotal.format(ahora);

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdfTotal.parse(horaSistema));
        } catch (ParseException e)
        { // se mantiene la hora actual
        }

        // Añade 2 minutos
        calendar.add(Calendar.MINUTE, 2);

        fechaSincro = sdfFecha.format(calendar.getTime());
        horaSincro = sdfHora.format(calendar.getTime());

        RecipeUtils.scheduleAlarm(5429836, 2, fechaSincro, horaSincro, getActivity());

        // Grabar cuando se pondra proxima alarma
        SharedPreferences.Editor nextSyncEditor = prefs.edit();
        nextSyncEditor.putString("fechaSincro", fechaSincro);
        nextSyncEditor.putString("horaSincro", horaSincro);
        nextSyncEditor.apply();

        updateSummaries();
    }

    // endregion On popups

    // region Battery exemption

    /**
     * • Comprueba si la aplicacion está en la Lista Blanca de bateria
     * • Si no lo está, accede a la configuracion para quitarla de la lista de restricciones de bateria.
     *
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
            // Runs every time the preferences are created. The system prompt opens only while the
            // package is not already exempt. The BatteryLife lint check flags this intent action,
            // and the annotation silences it.
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName())) {
            // Salta a la configuracion del sistema para la excepcion de bateria
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getActivity().getApplicationContext().getPackageName())));
        }
    }

    // endregion Battery exemption

    // region Initialize

     /**
     * Agrega el listener para la selección de la frecuencia de sincronizacion
     */
    private void bindSyncFrequencyPreference() {
        // The cast requires the XML to declare sincroFreq and sincroNow as PreferenceScreen
        // entries; any other type throws ClassCastException.
        ((PreferenceScreen) findPreference("sincroFreq")).setOnPreferenceClickListener(this::onSyncFrequencyClicked);
    }

    /**
     * Agrega el listener para la sincronizacion directa
     */
    private void bindSyncNowPreference() {
        ((PreferenceScreen) findPreference("sincroNow")).setOnPreferenceClickListener(this::onSyncNowClicked);
    }

    /**
     * Agrega el listener para la activación o desactivación de la sincronizacion con la salida
     */
    private void bindSyncOnExitPreference() {
        findPreference("isSincroExit").setOnPreferenceChangeListener(this::onSyncOnExitChanged);
    }

    /**
     * Agrega el listener para la activación o desactivación de la sincronizacion automatica
     */
    private void bindAutoSyncPreference() {
        // The change listeners return false, so the stored booleans change only through the enable
        // and disable methods.
        findPreference("autoSincro").setOnPreferenceChangeListener(this::onAutoSyncChanged);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be inflated before any findPreference call, and prefs must be assigned
        // before updateSummaries reads it.
        addPreferencesFromResource(R.xml.preferencias_sincroniza);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        updateSummaries();

        bindSyncFrequencyPreference();

        bindSyncNowPreference();

        bindSyncOnExitPreference();

        bindAutoSyncPreference();

        // Pide al usuario que autorice eliminar esta apl de las restricciones de bateria
        requestBatteryExemption();
    }

    // endregion Initialize
}
