/*
 * Top-level settings screen. It loads the main preference XML, removes entries that do not apply
 * to this build or Android version, and gives each remaining entry a click action. Four entries
 * only pass a key to the host activity through OnPreferenceSelectedListener, which onCreate
 * requires the activity to implement. The other entries open the system notification settings or a
 * store page. hideUnsupportedPrefs must run before the bind calls, because it sets the two flags
 * that guard them.
 */
package com.lorridex.misrecetas;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.lorridex.misrecetas.trial.R;

public class MainSettingsFragment extends PreferenceFragmentCompat
{
    /**
     * The two guards skip binding notif and quitar when hideUnsupportedPrefs has removed them.
     * Their lookup would otherwise return null.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource ( R.xml.preferencias );

        hideUnsupportedPrefs();
        setAboutSummary();
        bindGeneralesPref();
        bindOpcionesPref();
        if (supportsNotifSettings )
        {
            bindNotificationsPref();
        }
        bindAutoBackupPref();
        bindSincronizaPref();
        if (trialVersion )
        {
            bindRemoveAdsPref();
        }
        bindRatePref();
    }


    @Override
    public void onDetach()
    {
        super.onDetach ();
        // Falls back to the no-op listener, so later clicks no longer reach the activity stored in
        // onCreate.
        listener = noOpListener;
    }

    /**
     * PreferenceFragmentCompat's onCreate calls onCreatePreferences, so the listeners are bound
     * before this check. Clicks arrive only after the listener field has been set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate ( savedInstanceState );

        // Verify that parent activity implements fragment's callback
        FragmentActivity father = getActivity();
        // A host activity that does not implement the interface makes the fragment throw
        // IllegalStateException when it is created.
        if (!(father instanceof OnPreferenceSelectedListener))
        {
            throw new IllegalStateException
                    ( "Error: La actividad debe implementar el callback del fragmento" );
        }

        listener = (OnPreferenceSelectedListener) father;
    }

    // Interface to be implemented by the parent activity
    interface OnPreferenceSelectedListener
    {
        /**
         * Receives one of the keys generales, opciones, autoBack or sincroniza.
         */
        void onPreferenceSelected(String key);
    }

    /**
     * True when the package name contains "trial"; set in hideUnsupportedPrefs.
     */
    private boolean trialVersion;
    /**
     * True from API 26 (Android O), the level at which ACTION_APP_NOTIFICATION_SETTINGS exists.
     */
    private boolean supportsNotifSettings;

    /**
     * A shared, stateless fallback, used before onCreate assigns the host and again after
     * onDetach, so listener is never null.
     */
    private static final OnPreferenceSelectedListener noOpListener =
            key -> { doNothing(key); };

    private OnPreferenceSelectedListener listener = noOpListener;

    private void hideUnsupportedPrefs()
    {
        supportsNotifSettings= ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O );
        trialVersion = getActivity().getPackageName().contains
                ( "trial" );

        PreferenceGroup pg = getPreferenceScreen ();
        // quitar is removed outside trial builds, and notif is removed below API 26.
        Preference pquitar = getPreferenceManager().findPreference("quitar");
        Preference pnotif = getPreferenceManager().findPreference("notif");
        if (!trialVersion )
        {
            pg.removePreference (pquitar);
        }
        if (!supportsNotifSettings )
        {
            pg.removePreference (pnotif);
        }
    }

    /**
     * The summary is a fixed literal and is not read from the package information.
     */
    private void setAboutSummary()
    {
        findPreference("about").setSummary ( "v.172-FREE 10/2022 By Examplecook" );
    }

    /**
     * Each bind method looks its key up, casts the result to PreferenceScreen and returns false
     * from the click listener. A missing key throws NullPointerException; a key of another
     * preference type throws ClassCastException.
     */
    private void bindGeneralesPref()
    {
        ((PreferenceScreen) findPreference("generales")).setOnPreferenceClickListener ( preference ->
        {
            onGeneralesSelected(preference);
            return false;
        } );
    }

    private void bindOpcionesPref()
    {
        ((PreferenceScreen) findPreference("opciones")).setOnPreferenceClickListener ( preference ->
        {
            onOpcionesSelected(preference);
            return false;
        } );
    }

    private void bindAutoBackupPref()
    {
        ((PreferenceScreen) findPreference("autoBackup")).setOnPreferenceClickListener ( preference ->
        {
            onAutoBackupSelected(preference);
            return false;
        } );
    }

    private void bindSincronizaPref()
    {
        ((PreferenceScreen) findPreference("sincroniza")).setOnPreferenceClickListener ( preference ->
        {
            onSincronizaSelected(preference);
            return false;
        } );
    }

    private void bindNotificationsPref()
    {
        ((PreferenceScreen) findPreference("notif")).setOnPreferenceClickListener ( preference ->
        {
            openNotificationSettings(preference);
            return false;
        } );
    }

    private void bindRemoveAdsPref()
    {
        ((PreferenceScreen) findPreference("quitar")).setOnPreferenceClickListener ( preference ->
        {
            openRemoveAdsMarket(preference);
            return false;
        } );
    }

    private void bindRatePref()
    {
        ((PreferenceScreen) findPreference("rate")).setOnPreferenceClickListener ( preference ->
        {
            openRateMarket(preference);
            return false;
        } );
    }

    private void onGeneralesSelected(Preference preference )
    {
        // Notify the event to the parent activity
        listener.onPreferenceSelected ( "generales" );
    }

    private void onOpcionesSelected(Preference preference )
    {
        // Notify the event to the parent activity
        listener.onPreferenceSelected ( "opciones" );
    }

    /**
     * Forwards autoBack, not the entry's own key autoBackup, so the host activity has to match
     * that string.
     */
    private void onAutoBackupSelected(Preference preference )
    {
        // Notify the event to the parent activity
        listener.onPreferenceSelected ( "autoBack" );
    }

    private void onSincronizaSelected(Preference preference )
    {
        // Notify the event to the parent activity
        listener.onPreferenceSelected ( "sincroniza" );
    }

    /**
     * The version check repeats the one that guards the binding and keeps the API 26 constants
     * behind a runtime test.
     */
    private boolean openNotificationSettings(Preference preference )
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent intent = new Intent ( Settings
                    .ACTION_APP_NOTIFICATION_SETTINGS );
            intent.putExtra ( Settings.EXTRA_APP_PACKAGE, getActivity()
                    .getPackageName () );
            startActivity ( intent );
        }
        return false;
    }

    /**
     * Opens the store page of a fixed package id, whereas openRateMarket uses this app's own
     * package name. If no app handles market: URIs, startActivity throws
     * ActivityNotFoundException.
     */
    private boolean openRemoveAdsMarket(Preference preference )
    {
        startActivity(new Intent ( Intent.ACTION_VIEW,
                Uri.parse
                        ( "market://details?id=com.examplecook.misrecetas" ) ) );
        return false;
    }

    private boolean openRateMarket(Preference preference )
    {
        startActivity(new Intent
                ( Intent.ACTION_VIEW,
                        Uri.parse ( "market://details?id=" + getActivity()
                                .getPackageName () ) ) );
        return false;
    }

    /**
     * The empty body makes the fallback listener ignore every key.
     */
    private static void doNothing(String k)
    {
    }
}
