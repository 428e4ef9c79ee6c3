/*
 * Settings screen for automatic backups. It lets the user pick a backup frequency and a daily time
 * through custom themed dialogs, and switch auto-backup on or off, which needs a Dropbox token.
 * onCreatePreferences loads the preference XML, refreshes the summaries, wires the click and
 * change listeners and asks for a battery optimisation exemption. Turning auto-backup on goes
 * through connectDropbox, which either starts Dropbox OAuth when no token is known or calls
 * scheduleBackup; onResume records any token that OAuth returns. scheduleBackup and
 * disableAutoBackup write the autoBackup flag, set or cancel the alarm through RecipeUtils and
 * refresh the summaries, all through the default SharedPreferences held in prefs.
 */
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
import android.widget.TimePicker;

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

public class AutoBackupFragment extends PreferenceFragmentCompat
{
    /**
     * Runs each time the fragment becomes visible again, including on return from the Dropbox
     * authorization screen that connectDropbox opens, so a newly issued token is picked up here.
     */
    @Override
    public void onResume()
    {
        super.onResume ();
        // A stored token is checked first. Only when none is stored is the result of Auth.getOAuth2Token()
        // saved, and dropboxLinked becomes true only if that result is non-null.
        String token = loadDropboxToken ();
        dropboxLinked = (token != null);
        if (!dropboxLinked )
        {
            token = Auth.getOAuth2Token ();
            saveDropboxToken ( token );
            dropboxLinked = token != null;
        }
    }

    /**
     * Reads the value stored under key CLK1 in the private dropbox-credentials file and passes it
     * through RecipeUtils.remapString. It returns null when nothing is stored, which onResume
     * treats as not linked.
     */
    private String loadDropboxToken()
    {
        SharedPreferences prefs = getActivity()
                .getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        String token = prefs.getString ( "CLK1", null );
        return (token != null) ? RecipeUtils.remapString ( token ) : null;     }

    /**
     * Stores the token under CLK1 after passing it through RecipeUtils.unmapString;
     * loadDropboxToken applies remapString to what it reads back. apply() commits to memory at
     * once and writes to disk in the background.
     */
    private void saveDropboxToken(String token)
    {
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).
                        edit ();
        editor.putString ( "CLK1", RecipeUtils.unmapString ( token ) );
        editor.apply ();
    }

    /**
     * Removes every entry of the dropbox-credentials file, not only CLK1, so an OAuth flow started
     * after this finds no earlier token.
     */
    private void clearDropboxCredentials()
    {
        SharedPreferences.Editor editor = getActivity()
                .getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).
                        edit ();
        editor.clear ();
        editor.apply ();
    }

    // Shared preferences repository
    private SharedPreferences prefs;

    // Whether a Dropbox token is available
    private boolean dropboxLinked = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The XML must be loaded first, because updateSummaries and the bind methods look up the
        // keys autoFreq, autoHora, autoBackup and autoProximo and use the results directly. prefs
        // is assigned before any of them runs because they all read it.
        addPreferencesFromResource ( R.xml.preferencias_autobackup );


        // Use the shared preference access library
        prefs = PreferenceManager.getDefaultSharedPreferences ( getActivity() );

        // Get the contents of each editable entry
        updateSummaries();

        // Bind an action to each entry's value check
        bindFrequencyPref();
        bindTimePref();
        bindAutoBackupPref();
        // The system prompt opens each time this screen is created while the package is still
        // under battery optimisation.
        requestBatteryExemption();
    }

    /**
     * A click on autoFreq opens the custom frequency dialog. The listener returns false, which
     * reports the click as not handled.
     */
    private void bindFrequencyPref()
    {
        PreferenceScreen psFrequency = ( PreferenceScreen ) findPreference ( "autoFreq" );
        psFrequency.setOnPreferenceClickListener ( preference -> {
            onFrequencyClick(preference);
            return false;
        } );
    }

    /**
     * A click on autoHora opens the custom time dialog in the same way.
     */
    private void bindTimePref()
    {
        PreferenceScreen psTime = ( PreferenceScreen ) findPreference ( "autoHora" );
        psTime.setOnPreferenceClickListener ( preference -> {
            onTimeClick(preference);
            return false;
        } );
    }

    /**
     * The change listener always returns false, so the preference framework discards the new
     * checkbox value. The stored autoBackup flag and the checkbox are set only by scheduleBackup
     * or disableAutoBackup, and both stay unchanged while Dropbox authorization is pending.
     */
    private void bindAutoBackupPref()
    {
        Preference p = findPreference ( "autoBackup" );
        p.setOnPreferenceChangeListener ((preference, newValue ) -> {
            onAutoBackupToggled(preference, newValue);
            // Returning true here means the value is stored in the prefs
            return false;
        } );
    }

    private boolean onFrequencyClick(Preference preference )
    {
        showFrequencyDialog();
        return false;
    }

    private boolean onTimeClick(Preference preference )
    {
        showTimeDialog();
        return false;
    }

    /**
     * newValue is the checkbox's proposed state as a Boolean. true links Dropbox or schedules
     * through connectDropbox; false clears the flag and cancels the alarm.
     */
    private boolean onAutoBackupToggled(Preference preference,
                                        Object newValue )
    {
        boolean mark = (Boolean) newValue;
        if (mark )
        {
            connectDropbox();
        }
        else
        {
            disableAutoBackup();
        }
        return false;
    }

    /**
     * Builds a themed radio-button dialog for the backup frequency. tamanoTexto, temaApp and
     * autoFreq are stored as strings and parsed with Integer.parseInt, so a non-numeric value
     * throws NumberFormatException. autoFreq holds 1 to 4, which maps onto radio buttons Rd0 to
     * Rd3.
     */
    private void showFrequencyDialog()
    {
        RadioButton rd0, rd1, rd2, rd3;
        RadioGroup group;

        // Leer tamaño y tema
        int textSize = Integer.parseInt
                (prefs.getString ( "tamanoTexto", "16") );
        int appTheme = Integer.parseInt
                ( prefs.getString ( "temaApp", "1"));
        // Leer valores almacenados
        int storedFreq = Integer.parseInt
                ( prefs.getString ( "autoFreq", "1") );

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder ( getActivity() );

        // get parent view
        @SuppressLint("InflateParams") View mDialogView =
                getActivity().getLayoutInflater ().inflate ( R.layout.dialog_pref_autofreq, null );

        LinearLayout llDialogo = mDialogView.findViewById (R.id.PrefAutofreq);
        LinearLayout lllayoutcabe = mDialogView.findViewById(R.id.LayoutCabe);

        // Cambiar Presentación por el valor guardado
        switch (appTheme )
        {
            // Themes 1 to 6 each pair a header colour (…Bar) with a body colour (…Bod). Any other
            // value leaves the colours set in the layout.
            case 1:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MaderBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MaderBod) );
                break;
            case 2:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PapelBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PapelBod) );
                break;
            case 3:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PergaBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PergaBod) );
                break;
            case 4:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.ViejoBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.ViejoBod) );
                break;
            case 5:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.LibreBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.LibreBod) );
                break;
            case 6:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MarmoBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MarmoBod) );
        }

        // The title is drawn one unit larger than the option text: with the default tamanoTexto of
        // 16 it gets 17.
        TextView tvDialogTitle = mDialogView.findViewById ( R.id.TitDialog );

        // Modificar el valor del contenido
        tvDialogTitle.setTextSize ( textSize+1 );
        tvDialogTitle.setText ( getString( R.string.summaryAutoFreq) );

        // Cargar Los Valores en el RadioButton
        String[] freqNames = getResources()
                .getStringArray(R.array.autoFreqNom);

        // autoFreqNom must have at least four entries. Their order must match the mapping of 1 to
        // 4 onto Rd0 to Rd3, and each label is shown after a run of leading spaces.
        rd0 = mDialogView.findViewById ( R.id.Rd0 );
        rd0.setText("     " + freqNames[0]);
        rd0.setTextSize( textSize );
        rd1 = mDialogView.findViewById ( R.id.Rd1 );
        rd1.setText("     " + freqNames[1]);
        rd1.setTextSize( textSize );
        rd2 = mDialogView.findViewById ( R.id.Rd2 );
        rd2.setText("     " + freqNames[2]);
        rd2.setTextSize( textSize );
        rd3 = mDialogView.findViewById ( R.id.Rd3 );
        rd3.setText("     " + freqNames[3]);
        rd3.setTextSize( textSize );

        group = mDialogView.findViewById ( R.id.Gruporb );

        // Inicializar el estado del RadioGroup
        group.clearCheck();
        // Maps the stored 1 to 4 onto Rd0 to Rd3. Any other value leaves nothing checked, and
        // onFrequencyConfirmed then stores option 1.
        switch ( storedFreq )
        {
            case 1:
                group.check ( R.id.Rd0 );
                break;
            case 2:
                group.check ( R.id.Rd1 );
                break;
            case 3:
                group.check ( R.id.Rd2 );
                break;
            case 4:
                group.check ( R.id.Rd3 );
                break;
        }

        FloatingActionButton okButton = mDialogView.findViewById (R.id.FabOk);
        RecipeUtils.setFabColor ( getActivity(), appTheme, okButton );

        mDialogBuilder.setView ( mDialogView );

        //show dialog
        final AlertDialog mAlertDialog = mDialogBuilder.create();
        // The OK listener is attached after show(). The builder sets no dialog buttons, so closing
        // the dialog any other way leaves autoFreq unchanged.
        mAlertDialog .show ();

        // Cerrar el dialogo Aceptado -- No comprueba nada
        okButton.setOnClickListener (view ->
        {
            // Close dialog
            onFrequencyConfirmed ( mAlertDialog, group, view );
        } );
    }
    /**
     * Maps the checked button back to a value from 1 to 4 and stores it as a string under
     * autoFreq; for example, Rd2 checked stores "3". The summaries are then refreshed. If
     * auto-backup is on, the current alarm is cancelled and connectDropbox either reschedules it
     * or restarts OAuth when no token is linked.
     */
    private void onFrequencyConfirmed(AlertDialog mAlertDialog, RadioGroup group, View view )
    {
        int selectedOption = 0;
        mAlertDialog .cancel();

        int groupselec = group.getCheckedRadioButtonId();

        if (groupselec == R.id.Rd0 )
        {
            selectedOption=1;
        }
        else if (groupselec == R.id.Rd1 )
        {
            selectedOption=2;
        }
        else  if (groupselec == R.id.Rd2 )
        {
            selectedOption=3;
        }
        else  if (groupselec == R.id.Rd3 )
        {
            selectedOption=4;
        }
        else  selectedOption=1; // Si ninguno seleccionado se usa la primera opción

        // Update stored prefs value
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putString( "autoFreq", Integer.toString ( selectedOption ) );
        editor.apply ();
        // Update displayed summaries
        updateSummaries();

        // If autobackup was enabled, re-program it with the new frequency
        if (prefs.getBoolean ( "autoBackup", false ) )
        {
            // These are the same two arguments that scheduleBackup passes to
            // RecipeUtils.scheduleAlarm, so the cancel matches the alarm set there before a new
            // one is scheduled.
            RecipeUtils.cancelAlarm( 5326589, 1,
                    getActivity() );
            connectDropbox();
        }
    }

    /**
     * Builds a themed dialog with a 24-hour TimePicker, preset from autoHora. autoHora must be in
     * HH:mm form: the hour is read from characters 0–1 and the minute from 3–4, so "02:00" gives 2
     * and 0. A string shorter than five characters throws StringIndexOutOfBoundsException.
     */
    private void showTimeDialog()
    {
        // Leer tamaño y tema
        int textSize = Integer.parseInt
                (prefs.getString ( "tamanoTexto", "16") );
        int appTheme = Integer.parseInt
                ( prefs.getString ( "temaApp", "1"));
        // Leer valores almacenados de la hora de Autobackup
        String autotimet = prefs.getString ( "autoHora", "02:00");

        final AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder ( getActivity() );

        // Obtener la vista del dialogo
        @SuppressLint("InflateParams") View mDialogView = getActivity().getLayoutInflater ().inflate
                ( R.layout.dialog_timepicker, null );

        // Cargar Las vistas padres del layout del dialogo cambiar color/Tema
        LinearLayout llDialogo = mDialogView.findViewById ( R.id.TimerDialog );
        LinearLayout lllayoutcabe = mDialogView.findViewById(R.id.LayoutCabe);

        // Cambiar Presentación por el valor guardado
        switch (appTheme )
        {
            // Same theme-to-colour mapping as in showFrequencyDialog; both switches have to change
            // together when a theme is added.
            case 1:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MaderBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MaderBod) );
                break;
            case 2:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PapelBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PapelBod) );
                break;
            case 3:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PergaBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.PergaBod) );
                break;
            case 4:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.ViejoBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.ViejoBod) );
                break;
            case 5:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.LibreBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.LibreBod) );
                break;
            case 6:
                lllayoutcabe.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MarmoBar) );
                llDialogo.setBackgroundColor
                        ( ContextCompat.getColor( getActivity(), R.color.MarmoBod) );
        }

        TextView tvDialogTitle = mDialogView.findViewById ( R.id.TitDialog );

        // Modificar el valor del contenido
        tvDialogTitle.setTextSize ( textSize+1 );
        tvDialogTitle.setText ( getString( R.string.summaryAutoHora ) );

        TimePicker timePicker = mDialogView.findViewById ( R.id.TimePick );
        // 24-hour mode matches the HH:mm strings kept in autoHora.
        timePicker.setIs24HourView ( true );

        // Asignar el valor por defecto

        int hour = Integer.parseInt ( autotimet.substring ( 0, 2 ) );
        int minute = Integer.parseInt ( autotimet.substring ( 3, 5 ) );

        // TimePicker.setHour and setMinute exist only from API level 23.
        timePicker.setHour( hour );
        timePicker.setMinute( minute );

        FloatingActionButton okButton = mDialogView.findViewById (R.id.FabOk);

        mDialogBuilder.setView ( mDialogView );

        //show dialog
        final AlertDialog mAlertDialog = mDialogBuilder.create();
        mAlertDialog.show ();

        // Asignar el evento
        okButton.setOnClickListener (view ->
        {
            // Close dialog
            onTimeConfirmed ( mAlertDialog, timePicker, view );
        } );
    }
    /**
     * Formats the picked time as zero-padded HH:mm, so 7 and 5 give "07:05". This keeps the
     * fixed-position slicing in showTimeDialog and scheduleBackup valid. As with the frequency, an
     * enabled auto-backup is then cancelled and scheduled again for the new time.
     */
    private void onTimeConfirmed(AlertDialog mAlertDialog, TimePicker tp, View view )
    {
        mAlertDialog .cancel();
        String nuevaHora;
        int hora= tp.getHour();
        int minuto= tp.getMinute();

        String shora = Integer.toString ( hora );
        if (shora.length () == 1 ) shora = "0" + shora;
        String sminu = Integer.toString ( minuto );
        if (sminu.length () == 1 ) sminu = "0" + sminu;
        nuevaHora = shora + ":" + sminu;

        // Update stored prefs value
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putString ( "autoHora", nuevaHora );
        editor.apply ();
        // Update displayed summaries
        updateSummaries();

        // If autobackup was enabled, re-program it with the new time
        if (prefs.getBoolean ( "autoBackup", false ) )
        {
            RecipeUtils.cancelAlarm( 5326589, 1,
                    getActivity() );
            connectDropbox();
        }

    }


    /**
     * With no known token, this clears the stored credentials and starts Dropbox OAuth with the
     * app key resource. onResume only records the returned token and does not schedule, so
     * scheduling happens on a later call here. With a token, it schedules at once.
     */
    private void connectDropbox()
    {
        if (!dropboxLinked )
        {
            clearDropboxCredentials(); // Ensure no slate left
            Auth.startOAuth2Authentication ( getActivity(),
                    getString ( R.string.dropboxApp_key ) );
        }
        else
        {
            scheduleBackup();
        }
    }

    /**
     * Sets the flag and the checkbox, then compares autoHora, as minutes past midnight, with the
     * current time. For example, autoHora 02:00 gives mark 120. At 14:30 the current value is 870,
     * which is greater than 120, so the run moves to tomorrow; at 01:00 the value is 60 and the
     * run stays today. Equal minutes also count as today.
     */
    private void scheduleBackup()
    {
        // Update the "autoBackup" value and the CheckBox
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putBoolean ( "autoBackup", true );
        editor.apply ();
        CheckBoxPreference cbp = ( CheckBoxPreference ) findPreference ( "autoBackup" );
        cbp.setChecked ( true );

        // Determine the date for the next iteration (today or tomorrow)
        String today;
        String nextIteration = prefs.getString ( "autoHora",
                "02:00" );
        int mark = Integer.parseInt ( nextIteration.substring ( 0, 2 ) )
                * 60
                + Integer.parseInt ( nextIteration.substring ( 3, 5 ) );

        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat
                ( "yyyyMMdd", Locale.US );
        today = format.format ( now );
        format = new SimpleDateFormat ( "HH:mm", Locale.US );
        // The current time is formatted as HH:mm and both halves are parsed, which gives minutes
        // since midnight in the same unit as mark.
        int nowInt = Integer.parseInt ( format.format ( now ).substring ( 0,
                2 ) ) * 60;
        nowInt += Integer.parseInt ( format.format ( now ).substring ( 3,
                5 ) );
        if (nowInt > mark )
        {
            // Tomorrow it is!
            Calendar c = Calendar.getInstance ();
            format = new SimpleDateFormat ("yyyyMMdd", Locale.US );
            try
            {
                c.setTime ( format.parse ( today ) );
            }
            catch (ParseException ignored)
            {
            }
            // Adding one day through Calendar handles month and year ends; for example, the last
            // day of a month becomes the first day of the next.
            c.add ( Calendar.DAY_OF_MONTH, 1 );
            today =  format.format (c.getTime ());
        }

        // datum keeps the eight digits in yyyyMMdd order. PFechaBackup reorders them into
        // dd/MM/yyyy, the form passed to scheduleAlarm and stored in fechaBackup.
        final String datum = today.substring ( 0, 4 )
                + today.substring ( 4, 6 ) + today.substring ( 6, 8 );
        final String PFechaBackup = datum.substring ( 6, 8 ) + "/"
                + datum.substring ( 4, 6 ) + "/"
                + datum.substring ( 0, 4 );

        // Schedule next iteration
        RecipeUtils.scheduleAlarm( 5326589, 1,
                PFechaBackup, nextIteration, getActivity() );

        // Store next iteration date and time in the shared preferences
        SharedPreferences.Editor editor2 = prefs.edit ();
        // fechaBackup and horaBackup are what updateSummaries shows in the autoProximo entry.
        editor2.putString ( "fechaBackup", PFechaBackup );
        editor2.putString ( "horaBackup", nextIteration );
        editor2.apply ();

        // Update the date and time a backup is scheduled
        updateSummaries();
    }

    /**
     * If the system applies battery optimisation to this package, this opens the system prompt
     * that asks to exempt it, addressed through a package: URI. Sending this intent needs the
     * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission in the manifest. The BatteryLife lint check
     * is suppressed for this request.
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryExemption()
    {
        PowerManager powMan = ( PowerManager ) getActivity().
                getSystemService ( Context.POWER_SERVICE );
        if (!powMan.isIgnoringBatteryOptimizations ( getActivity()
                .getApplicationContext ().getPackageName () ))
        {
            Intent intent = new Intent ( Settings
                    .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse ( "package:" + getActivity()
                            .getApplicationContext ().getPackageName () ) );
            startActivity ( intent );
        }
    }

    /**
     * Clears the flag and the checkbox and cancels the alarm with the arguments scheduleBackup
     * uses. fechaBackup and horaBackup keep their last values, but updateSummaries does not show
     * them while the flag is off.
     */
    private void disableAutoBackup()
    {
        // Update the "autoBackup" value and the CheckBox
        SharedPreferences.Editor editor = prefs.edit ();
        editor.putBoolean ( "autoBackup", false );
        editor.apply ();
        CheckBoxPreference cbp = ( CheckBoxPreference ) findPreference ( "autoBackup" );
        cbp.setChecked ( false );

        // Cancel any scheduled auto-backup
        RecipeUtils.cancelAlarm( 5326589, 1,
                getActivity() );

        // Update the date and time a backup is scheduled
        updateSummaries();
    }


    // Update all the preferences summaries according to their current value
    private void updateSummaries()
    {
        // Read the stored prefs values
        int autoFreq = Integer.parseInt ( prefs.getString
                ( "autoFreq", "1" ) );
        String frequency;
        String autoHora = prefs.getString ( "autoHora", "02:00" );

        boolean autoActivado = prefs.getBoolean ( "autoBackup", false );
        String fechauto = prefs.getString ( "fechaBackup", "00/00/0000" );
        String horauto = prefs.getString ( "horaBackup", "00:00" );

        // Build the string arrays from the corresponding string-array resources
        String[] freqNames = getResources()
                .getStringArray(R.array.autoFreqNom);
        // autoFreq selects a 1-based entry of autoFreqNom, so a stored 3 shows the third name. A
        // value below 1 or above the array length throws ArrayIndexOutOfBoundsException.
        frequency = freqNames[autoFreq-1];

        // Update the autoFrequency preference summary
        frequency = " - " + frequency;
        findPreference("autoFreq").setSummary ( frequency );

        autoHora = " - " + autoHora;

        // Update the autoHora preference summary
        Preference pAutoHora = findPreference("autoHora");
        pAutoHora.setSummary ( autoHora );

        // While auto-backup is on, autoProximo shows the stored date and time, such as " -
        // dd/MM/yyyy 02:00". While it is off, this text is replaced by the summaryAutoProximo
        // string.
        fechauto = " - " + fechauto + " " + horauto;

        if (!autoActivado )
        {
            fechauto=" - " + getString(R.string.summaryAutoProximo);
        }

        // Update the autoProximo preference summary
        Preference pAutoProximo = findPreference("autoProximo");
        pAutoHora.setSummary ( autoHora );
        if (autoActivado )
        {
            pAutoProximo.setSummary ( fechauto );
        }
        else
        {
            pAutoProximo.setSummary (fechauto);
        }

    }
}
