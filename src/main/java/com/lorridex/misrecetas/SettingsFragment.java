/*
 * Builds a settings screen from an XML preference resource and attaches click handlers to two
 * entries, "delDrop" and "compDbase". Each handler opens a confirmation dialog whose colours and
 * text sizes come from the default shared preferences. The preferences are cached in the field
 * during onCreatePreferences, and the dialogs read them later. Confirming the first dialog empties
 * the "dropbox-credentials" preference file. Confirming the second permanently deletes rows marked
 * isDel from three tables and then calls RecipeUtils.setSincroFlag.
 */
package com.lorridex.misrecetas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

import database.DatabaseManager;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Default shared preferences, assigned in onCreatePreferences before any click listener can
     * fire, and read by both dialog builders for "tamanoTexto" and "temaApp".
     */
    private SharedPreferences preferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferencias_opciones);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        bindDeleteDropPreference();
        bindCompactPreference();
    }

    private void bindDeleteDropPreference() {
        ((PreferenceScreen) findPreference("delDrop")).setOnPreferenceClickListener(this::onDeleteDropPreferenceClick);
    }

    private boolean onDeleteDropPreferenceClick(Preference preference) {
        showDeleteDialog();
        // Returning false tells the preference framework the click was not consumed, so any
        // default handling for the entry still runs after the dialog is shown.
        return false;
    }

    private void showDeleteDialog() {
        // Both settings are stored as strings and parsed here, defaulting to 16 and theme 1 when
        // unset; a stored value that is not an integer makes parseInt throw NumberFormatException.
        int tamanoTxt = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int tema = Integer.parseInt(preferences.getString("temaApp", "1"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);
        LinearLayout lyDialog = dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout lyCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Only theme values 1 to 6 recolour the header and body; any other value falls through
        // with no match and leaves the backgrounds defined by the layout.
        switch(tema) {
            case 1:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }

        TextView titulo = dialogView.findViewById(R.id.TitDialog);
        // The title is one unit larger than the message, so a text size of 16 gives a title of 17
        // and a message of 16.
        float tit = tamanoTxt + 1;
        titulo.setTextSize(tit);
        titulo.setText(getString(R.string.tituloDelDrop));
        TextView mensaje = dialogView.findViewById(R.id.TxtMensaje);
        mensaje.setTextSize(tamanoTxt);
        mensaje.setText(getString(R.string.summaryDelDrop));

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The lambda captures the created dialog so the confirm handler can cancel it; no other
        // button is wired here, so dismissing the dialog any other way changes nothing.
        fabOk.setOnClickListener(v -> clearDropboxCredentials(dialog, v));
    }

    private void clearDropboxCredentials(AlertDialog dialog, View v) {
        // The dialog is cancelled first, so it closes even if clearing the preferences takes time.
        dialog.cancel();

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "dropbox-credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        // clear removes every key in the "dropbox-credentials" file; apply updates the in-memory
        // copy at once and writes to disk in the background.
        edit.clear();
        edit.apply();

    }

    private void bindCompactPreference() {
        ((PreferenceScreen) findPreference("compDbase")).setOnPreferenceClickListener(this::onCompactPreferenceClick);
    }

    private boolean onCompactPreferenceClick(Preference preference) {
        showCompactDialog();
        return false;
    }

    private void showCompactDialog() {
        int tamanoTxt = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        // Parsed the same way as in showDeleteDialog, with the same defaults and the same
        // exception on a non-numeric value.
        int tema = Integer.parseInt(preferences.getString("temaApp", "1"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_pref_compactar, null);
        LinearLayout lyDialog = dialogView.findViewById(R.id.CompactarDialog);
        LinearLayout lyCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Same theme-to-colour mapping as the delete dialog, applied to this dialog's own layout.
        switch (tema) {
            case 1:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                lyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }

        TextView titulo = dialogView.findViewById(R.id.TitDialog);
        float tit = tamanoTxt + 1;
        titulo.setTextSize(tit);
        titulo.setText(getString(R.string.tituloCompDbase));
        TextView mensaje = dialogView.findViewById(R.id.TxtMensaje);
        mensaje.setTextSize(tamanoTxt);
        mensaje.setText(getString(R.string.summaryCompDbase));

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Confirming runs the purge synchronously on the UI thread inside the click callback.
        fabOk.setOnClickListener(v -> purgeDeletedRows(dialog, v));
    }

    // Purges the rows flagged as deleted
    private void purgeDeletedRows(AlertDialog dialog, View v) {
        dialog.cancel();
        // The database comes from the shared DatabaseManager instance and must be released with
        // closeDatabase after the deletes.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only rows whose isDel column holds the text 'true' are removed; the three tables are
        // purged one after another in separate statements.
        db.execSQL("DELETE FROM Categorias WHERE isDel = 'true'");
        db.execSQL("DELETE FROM Recetas WHERE isDel = 'true'");
        db.execSQL("DELETE FROM OtrasFotos WHERE isDel = 'true'");
        DatabaseManager.getInstance().closeDatabase();
        // Called after the database has been closed, passing the hosting activity.
        RecipeUtils.setSincroFlag(getActivity());
    }
}
