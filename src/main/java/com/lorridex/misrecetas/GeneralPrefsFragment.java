/*
 * Shows the general settings screen (text size, language, theme, back-button option and, when
 * kept, a consent reset) and edits each entry through a custom themed radio-button dialog instead
 * of the stock preference editors. onCreatePreferences loads the XML, reads the default shared
 * preferences into fields, writes a " - name" summary for each entry and binds click listeners.
 * Each click inflates a dialog, pre-checks the stored value and colours it for the current theme;
 * its OK button writes the chosen value back as a string and refreshes every summary. The
 * preferences field is assigned only in setupGdprVisibility, so that call must precede every other
 * method that reads or writes settings.
 */
package com.lorridex.misrecetas;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.google.ads.consent.ConsentInformation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.misrecetas.trial.R;

public class GeneralPrefsFragment extends PreferenceFragmentCompat {

    /**
     * Default shared preferences for the activity, shared by every method below; it stays null
     * until setupGdprVisibility runs.
     */
    private SharedPreferences preferences;
    /**
     * Copy of the stored "isEuropean" flag, false when the key has never been written.
     */
    private boolean isEuropean;
    /**
     * True when the package name contains "trial" anywhere; together with isEuropean it decides
     * both removal and binding of the reset entry.
     */
    private boolean isTrialBuild;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded before any findPreference call below, which would otherwise find
        // nothing.
        addPreferencesFromResource(R.xml.preferencias_generales);

        // Runs first because it assigns the preferences field that the summary update and the
        // dialogs read.
        setupGdprVisibility();
        updatePreferenceSummaries();

        bindThemePreference();
        bindTextSizePreference();
        bindLanguagePreference();
        bindBotAtrasPreference();

        // Same condition as the removal test, inverted: once removed, "resetGdpr" is no longer
        // found in the screen, so binding is only attempted when the entry was kept.
        if (isTrialBuild && isEuropean) {
            bindResetGdprPreference();
        }
    }

    // The GDPR reset option is only kept for European users of the trial build
    private void setupGdprVisibility() {
        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        isEuropean = preferences.getBoolean("isEuropean", false);
        // Plain substring match on the package name, not a build flag.
        isTrialBuild = getActivity().getPackageName().contains("trial");

        PreferenceGroup category = getPreferenceScreen();
        Preference resetGdpr = getPreferenceManager().findPreference("resetGdpr");

        // Removed when either flag is false, so a non-trial build hides it even for European
        // users.
        if (!isTrialBuild || !isEuropean) {
            category.removePreference(resetGdpr);
        }
    }

    /**
     * Rebuilds all four summaries from the stored values; called once at creation and again after
     * every dialog commit, so summaries always match what was saved.
     */
    private void updatePreferenceSummaries() {
        String selected;

        // Sizes are stored as the strings "12" to "20" in steps of two and map in order onto
        // tamanosNom, e.g. "18" gives index 3. Any other stored value leaves the previous summary
        // in place.
        selected = preferences.getString("tamanoTexto", "16");
        Preference textSizePref = findPreference("tamanoTexto");
        String[] textSizeNames = getResources().getStringArray(R.array.tamanosNom);
        if (selected.equals("12")) textSizePref.setSummary(" - " + textSizeNames[0]);
        if (selected.equals("14")) textSizePref.setSummary(" - " + textSizeNames[1]);
        if (selected.equals("16")) textSizePref.setSummary(" - " + textSizeNames[2]);
        if (selected.equals("18")) textSizePref.setSummary(" - " + textSizeNames[3]);
        if (selected.equals("20")) textSizePref.setSummary(" - " + textSizeNames[4]);

        // Language codes map in order onto LengNom, e.g. "fr" gives index 4; "00" takes index 0.
        // An unknown code leaves the summary unchanged.
        selected = preferences.getString("lengua", "00");
        String[] languageNames = getResources().getStringArray(R.array.LengNom);
        Preference languagePref = findPreference("lengua");
        if (selected.equals("00")) languagePref.setSummary(" - " + languageNames[0]);
        if (selected.equals("en")) languagePref.setSummary(" - " + languageNames[1]);
        if (selected.equals("de")) languagePref.setSummary(" - " + languageNames[2]);
        if (selected.equals("es")) languagePref.setSummary(" - " + languageNames[3]);
        if (selected.equals("fr")) languagePref.setSummary(" - " + languageNames[4]);
        if (selected.equals("it")) languagePref.setSummary(" - " + languageNames[5]);

        // The theme is stored 1-based, so one is subtracted: "3" selects fondosNom[2]. A
        // non-numeric value throws NumberFormatException and a value outside the array length
        // throws ArrayIndexOutOfBoundsException.
        int themeIndex = Integer.parseInt(preferences.getString("temaApp", "1"));
        String[] themeNames = getResources().getStringArray(R.array.fondosNom);
        findPreference("temaApp").setSummary(" - " + themeNames[themeIndex - 1]);

        // The back-button value is stored 0-based and indexes BotAtrasNom directly, e.g. "1" gives
        // index 1.
        int backIndex = Integer.parseInt(preferences.getString("botAtras", "0"));
        String[] backNames = getResources().getStringArray(R.array.BotAtrasNom);
        findPreference("botAtras").setSummary(" - " + backNames[backIndex]);
    }

    /**
     * The cast requires "temaApp" to be declared as a PreferenceScreen in the XML; another
     * preference type would throw ClassCastException here.
     */
    private void bindThemePreference() {
        ((PreferenceScreen) findPreference("temaApp")).setOnPreferenceClickListener(this::onThemeClick);
    }

    private void bindTextSizePreference() {
        ((PreferenceScreen) findPreference("tamanoTexto")).setOnPreferenceClickListener(this::onTextSizeClick);
    }

    private void bindLanguagePreference() {
        ((PreferenceScreen) findPreference("lengua")).setOnPreferenceClickListener(this::onLanguageClick);
    }

    private void bindBotAtrasPreference() {
        ((PreferenceScreen) findPreference("botAtras")).setOnPreferenceClickListener(this::onBotAtrasClick);
    }

    private void bindResetGdprPreference() {
        ((PreferenceScreen) findPreference("resetGdpr")).setOnPreferenceClickListener(this::onResetGdprClick);
    }

    /**
     * Returning false reports the click as not consumed, so the preference's default click
     * handling still runs after the dialog opens.
     */
    private boolean onThemeClick(Preference preference) {
        showThemeDialog();
        return false;
    }

    private boolean onTextSizeClick(Preference preference) {
        showTextSizeDialog();
        return false;
    }

    private boolean onLanguageClick(Preference preference) {
        showLanguageDialog();
        return false;
    }

    private boolean onBotAtrasClick(Preference preference) {
        showBotAtrasDialog();
        return false;
    }

    /**
     * The confirmation toast is shown immediately after the reset; nothing on the screen changes
     * otherwise.
     */
    private boolean onResetGdprClick(Preference preference) {
        resetGdprConsent();
        Toast.makeText(getActivity(), getString(R.string.ResetedGdpr), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Public so it can be called directly; it clears the consent library's stored state, then
     * writes two flags that other code reads: isAdsPersonalizados becomes true and isGdpr becomes
     * false.
     */
    public void resetGdprConsent() {
        ConsentInformation.getInstance(getActivity()).reset();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isAdsPersonalizados", true);
        editor.putBoolean("isGdpr", false);
        // apply() commits the two flags together but writes to disk asynchronously.
        editor.apply();
    }

    private void showThemeDialog() {
        // The stored text size sizes the dialog title one unit larger and every option label; the
        // theme index picks the dialog colours.
        int textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int themeIndex = Integer.parseInt(preferences.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because the AlertDialog supplies its own container when the
        // view is set.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_temas, null);

        LinearLayout bodyLayout = view.findViewById(R.id.PrefTemas);
        LinearLayout headerLayout = view.findViewById(R.id.LayoutCabe);
        applyThemeColors(themeIndex, headerLayout, bodyLayout);

        TextView title = view.findViewById(R.id.TitDialog);
        title.setTextSize(textSize + 1);
        title.setText(getString(R.string.summaryFondo));

        String[] themeNames = getResources().getStringArray(R.array.fondosNom);
        RadioButton rb0 = view.findViewById(R.id.Rd0);
        rb0.setText("     " + themeNames[0]);
        rb0.setTextSize(textSize);

        RadioButton rb1 = view.findViewById(R.id.Rd1);
        rb1.setText("     " + themeNames[1]);
        rb1.setTextSize(textSize);

        RadioButton rb2 = view.findViewById(R.id.Rd2);
        rb2.setText("     " + themeNames[2]);
        rb2.setTextSize(textSize);

        RadioButton rb3 = view.findViewById(R.id.Rd3);
        rb3.setText("     " + themeNames[3]);
        rb3.setTextSize(textSize);

        RadioButton rb4 = view.findViewById(R.id.Rd4);
        rb4.setText("     " + themeNames[4]);
        rb4.setTextSize(textSize);

        RadioButton rb5 = view.findViewById(R.id.Rd5);
        rb5.setText("     " + themeNames[5]);
        rb5.setTextSize(textSize);

        RadioGroup radioGroup = view.findViewById(R.id.Gruporb);
        // Clearing first leaves no button checked when the stored theme lies outside 1 to 6.
        radioGroup.clearCheck();
        // Stored values are 1-based while the buttons are 0-based, so "4" becomes case 3 and
        // checks Rd3.
        switch (themeIndex - 1) {
            case 0: radioGroup.check(R.id.Rd0); break;
            case 1: radioGroup.check(R.id.Rd1); break;
            case 2: radioGroup.check(R.id.Rd2); break;
            case 3: radioGroup.check(R.id.Rd3); break;
            case 4: radioGroup.check(R.id.Rd4); break;
            case 5: radioGroup.check(R.id.Rd5); break;
        }

        FloatingActionButton okButton = view.findViewById(R.id.FabOk);
        // The OK button is coloured by RecipeUtils from the same theme index used for the layouts.
        RecipeUtils.setFabColor(getActivity(), themeIndex, okButton);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        // The dialog is created and shown before the listener is set because the listener captures
        // this dialog instance to close it.
        dialog.show();

        // Only the OK button commits; the dialog has no other buttons, and closing it any other
        // way writes nothing.
        okButton.setOnClickListener(v -> onThemeSelected(dialog, radioGroup, v));
    }

    /**
     * Maps the checked button back to a 1-based theme string, e.g. Rd2 gives "3". With nothing
     * checked the id is -1 and the default "1" is kept.
     */
    private void onThemeSelected(AlertDialog dialog, RadioGroup radioGroup, View view) {
        dialog.cancel();
        int selectedId = radioGroup.getCheckedRadioButtonId();

        String value = "1";
        if (selectedId == R.id.Rd0) value = "1";
        if (selectedId == R.id.Rd1) value = "2";
        if (selectedId == R.id.Rd2) value = "3";
        if (selectedId == R.id.Rd3) value = "4";
        if (selectedId == R.id.Rd4) value = "5";
        if (selectedId == R.id.Rd5) value = "6";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("temaApp", value);
        editor.apply();

        // Refreshes every summary so the new theme name appears as soon as the dialog closes.
        updatePreferenceSummaries();
    }

    private void showTextSizeDialog() {
        // Unlike the other dialogs, the options here use fixed sizes so each label previews its
        // own size; the stored size only scales the title.
        int textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int themeIndex = Integer.parseInt(preferences.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_tamtext, null);

        LinearLayout bodyLayout = view.findViewById(R.id.PrefTamText);
        LinearLayout headerLayout = view.findViewById(R.id.LayoutCabe);
        applyThemeColors(themeIndex, headerLayout, bodyLayout);

        TextView title = view.findViewById(R.id.TitDialog);
        title.setTextSize(textSize + 1);
        title.setText(getString(R.string.summaryTamano));

        String[] sizeNames = getResources().getStringArray(R.array.tamanosNom);
        RadioButton rb0 = view.findViewById(R.id.Rd0);
        rb0.setText("        " + sizeNames[0]);
        rb0.setTextSize(12);

        RadioButton rb1 = view.findViewById(R.id.Rd1);
        rb1.setText("        " + sizeNames[1]);
        rb1.setTextSize(14);

        RadioButton rb2 = view.findViewById(R.id.Rd2);
        rb2.setText("        " + sizeNames[2]);
        rb2.setTextSize(16);

        RadioButton rb3 = view.findViewById(R.id.Rd3);
        rb3.setText("        " + sizeNames[3]);
        rb3.setTextSize(18);

        RadioButton rb4 = view.findViewById(R.id.Rd4);
        rb4.setText("        " + sizeNames[4]);
        rb4.setTextSize(20);

        RadioGroup radioGroup = view.findViewById(R.id.Gruporb);
        radioGroup.clearCheck();
        // Pre-checks by the literal size, so a stored size not among 12, 14, 16, 18 and 20 leaves
        // every button unchecked.
        switch (textSize) {
            case 12: radioGroup.check(R.id.Rd0); break;
            case 14: radioGroup.check(R.id.Rd1); break;
            case 16: radioGroup.check(R.id.Rd2); break;
            case 18: radioGroup.check(R.id.Rd3); break;
            case 20: radioGroup.check(R.id.Rd4); break;
        }

        FloatingActionButton okButton = view.findViewById(R.id.FabOk);
        RecipeUtils.setFabColor(getActivity(), themeIndex, okButton);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

        okButton.setOnClickListener(v -> onTextSizeSelected(dialog, radioGroup, v));
    }

    /**
     * Maps the checked button to its size, e.g. Rd3 gives 18; with nothing checked the default 16
     * is kept.
     */
    private void onTextSizeSelected(AlertDialog dialog, RadioGroup radioGroup, View view) {
        dialog.cancel();
        int selectedId = radioGroup.getCheckedRadioButtonId();

        int size = 16;
        if (selectedId == R.id.Rd0) size = 12;
        if (selectedId == R.id.Rd1) size = 14;
        if (selectedId == R.id.Rd2) size = 16;
        if (selectedId == R.id.Rd3) size = 18;
        if (selectedId == R.id.Rd4) size = 20;

        SharedPreferences.Editor editor = preferences.edit();
        // Stored as a string because every reader of "tamanoTexto" parses it with
        // Integer.parseInt.
        editor.putString("tamanoTexto", Integer.toString(size));
        editor.apply();

        updatePreferenceSummaries();
    }

    /**
     * Same dialog pattern as the theme dialog, with six language options labelled from LengNom.
     */
    private void showLanguageDialog() {
        int textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int themeIndex = Integer.parseInt(preferences.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_idiomas, null);

        LinearLayout bodyLayout = view.findViewById(R.id.PrefIdiomas);
        LinearLayout headerLayout = view.findViewById(R.id.LayoutCabe);
        applyThemeColors(themeIndex, headerLayout, bodyLayout);

        TextView title = view.findViewById(R.id.TitDialog);
        title.setTextSize(textSize + 1);
        title.setText(getString(R.string.summaryLeng));

        String[] languageNames = getResources().getStringArray(R.array.LengNom);

        RadioButton rb0 = view.findViewById(R.id.Rd0);
        rb0.setText("     " + languageNames[0]);
        rb0.setTextSize(textSize);

        RadioButton rb1 = view.findViewById(R.id.Rd1);
        rb1.setText("     " + languageNames[1]);
        rb1.setTextSize(textSize);

        RadioButton rb2 = view.findViewById(R.id.Rd2);
        rb2.setText("     " + languageNames[2]);
        rb2.setTextSize(textSize);

        RadioButton rb3 = view.findViewById(R.id.Rd3);
        rb3.setText("     " + languageNames[3]);
        rb3.setTextSize(textSize);

        RadioButton rb4 = view.findViewById(R.id.Rd4);
        rb4.setText("     " + languageNames[4]);
        rb4.setTextSize(textSize);

        RadioButton rb5 = view.findViewById(R.id.Rd5);
        rb5.setText("     " + languageNames[5]);
        rb5.setTextSize(textSize);

        RadioGroup radioGroup = view.findViewById(R.id.Gruporb);
        radioGroup.clearCheck();

        // Read again here because the code is matched as a string, not parsed; an unknown code
        // leaves nothing checked.
        String langCode = preferences.getString("lengua", "00");
        if (langCode.equals("00")) radioGroup.check(R.id.Rd0);
        if (langCode.equals("en")) radioGroup.check(R.id.Rd1);
        if (langCode.equals("de")) radioGroup.check(R.id.Rd2);
        if (langCode.equals("es")) radioGroup.check(R.id.Rd3);
        if (langCode.equals("fr")) radioGroup.check(R.id.Rd4);
        if (langCode.equals("it")) radioGroup.check(R.id.Rd5);

        FloatingActionButton okButton = view.findViewById(R.id.FabOk);
        RecipeUtils.setFabColor(getActivity(), themeIndex, okButton);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

        okButton.setOnClickListener(v -> onLanguageSelected(dialog, radioGroup, v));
    }

    /**
     * Maps the checked button to its code, e.g. Rd4 gives "fr"; with nothing checked "00" is kept.
     */
    private void onLanguageSelected(AlertDialog dialog, RadioGroup radioGroup, View view) {
        dialog.cancel();
        int selectedId = radioGroup.getCheckedRadioButtonId();

        String langCode = "00";
        if (selectedId == R.id.Rd0) langCode = "00";
        if (selectedId == R.id.Rd1) langCode = "en";
        if (selectedId == R.id.Rd2) langCode = "de";
        if (selectedId == R.id.Rd3) langCode = "es";
        if (selectedId == R.id.Rd4) langCode = "fr";
        if (selectedId == R.id.Rd5) langCode = "it";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lengua", langCode);
        editor.apply();

        updatePreferenceSummaries();
    }

    /**
     * Two-option dialog; the stored value is 0-based and selects the button directly.
     */
    private void showBotAtrasDialog() {
        int textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int themeIndex = Integer.parseInt(preferences.getString("temaApp", "1"));
        int backIndex = Integer.parseInt(preferences.getString("botAtras", "0"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_botatras, null);

        LinearLayout bodyLayout = view.findViewById(R.id.PrefBotAtras);
        LinearLayout headerLayout = view.findViewById(R.id.LayoutCabe);
        applyThemeColors(themeIndex, headerLayout, bodyLayout);

        TextView title = view.findViewById(R.id.TitDialog);
        title.setTextSize(textSize + 1);
        title.setText(getString(R.string.summaryBotAtras));

        String[] backNames = getResources().getStringArray(R.array.BotAtrasNom);

        RadioButton rb0 = view.findViewById(R.id.Rd0);
        rb0.setText("     " + backNames[0]);
        rb0.setTextSize(textSize);

        RadioButton rb1 = view.findViewById(R.id.Rd1);
        rb1.setText("     " + backNames[1]);
        rb1.setTextSize(textSize);

        RadioGroup radioGroup = view.findViewById(R.id.Gruporb);
        radioGroup.clearCheck();
        // A stored value other than 0 or 1 leaves both buttons unchecked after clearCheck.
        switch (backIndex) {
            case 0: radioGroup.check(R.id.Rd0); break;
            case 1: radioGroup.check(R.id.Rd1); break;
        }

        FloatingActionButton okButton = view.findViewById(R.id.FabOk);
        RecipeUtils.setFabColor(getActivity(), themeIndex, okButton);

        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.show();

        okButton.setOnClickListener(v -> onBotAtrasSelected(dialog, radioGroup, v));
    }

    /**
     * Rd0 gives "0" and Rd1 gives "1"; with nothing checked "0" is kept.
     */
    private void onBotAtrasSelected(AlertDialog dialog, RadioGroup radioGroup, View view) {
        dialog.cancel();
        int selectedId = radioGroup.getCheckedRadioButtonId();

        String value = "0";
        if (selectedId == R.id.Rd0) value = "0";
        if (selectedId == R.id.Rd1) value = "1";

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("botAtras", value);
        editor.apply();

        updatePreferenceSummaries();
    }

    /**
     * Each theme from 1 to 6 has a header and a body colour; any other index leaves both layouts
     * with the backgrounds from their XML.
     */
    private void applyThemeColors(int themeIndex, LinearLayout headerLayout, LinearLayout bodyLayout) {
        switch (themeIndex) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBar));
                bodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MaderBod));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBar));
                bodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PapelBod));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBar));
                bodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.PergaBod));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBar));
                bodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.ViejoBod));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBar));
                bodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.LibreBod));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBar));
                bodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MarmoBod));
                break;
        }
    }
}
