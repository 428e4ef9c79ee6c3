/*
 * Exercises the settings screens of ActivityPrincipal the way a user reaches them. A drawer row
 * opens the root preference fragment, and clicks on rows open sub-screens, toggle boxes or show
 * dialogs, where confirm picks a radio button and presses OK. Results are checked in the default
 * SharedPreferences and in preference summaries. They are also checked in what the settings set
 * going: alarms, started activities, toasts, the compacted database and, through the backup
 * receiver, notifications. The main looper is idled after every click, so fragment changes and
 * dialogs settle before the next step.
 */
package com.lorridex.misrecetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.lorridex.misrecetas.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;
import testsupport.TestSupport;

/** The settings screens, opened from the drawer of the main activity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept so that tests can recreate or tear down the activity.
     */
    private ActivityController<ActivityPrincipal> controller;
    private ActivityPrincipal activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.resetDatabaseManager();
        // setup takes the activity through create, start and resume, so its drawer and views
        // exist.
        controller = Robolectric.buildActivity(ActivityPrincipal.class).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void idle() {
        // Runs everything queued on the main thread, such as fragment transactions and click
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openSettings() {
        openDrawerRow(R.string.titDrawer5);
    }

    private void openDrawerRow(int title) {
        ListView drawer = activity.findViewById(R.id.LstDrawer);
        // Finds the row by its localized label, so the order of the drawer rows does not matter;
        // if no label matches, nothing is clicked.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((IndexedLabel) drawer.getAdapter().getItem(i)).getLabel()
                    .equals(activity.getString(title))) {
                shadowOf(drawer).performItemClick(i);
            }
        }
        idle();
    }

    private PreferenceFragmentCompat screen() {
        // The fragment in FrgMain is the settings screen shown after each click.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.FrgMain);
    }

    /** Clicks the row of the preference with this key on the screen shown. */
    private void click(String key) {
        RecyclerView list = screen().getListView();
        // The preference adapter maps the key to a list position. Scrolling there first makes the
        // RecyclerView bind a view holder, since a row off screen has none to click.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(pos);
        idle();
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    private AlertDialog dialog() {
        // The most recent dialog that Robolectric saw shown.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** In the dialog shown, checks the radio button (if any) and taps the OK button. */
    private void confirm(int radio) {
        AlertDialog d = dialog();
        // 0 means no radio choice, for dialogs that only confirm, such as compacting or forgetting
        // the credentials.
        if (radio != 0) d.findViewById(radio).performClick();
        d.findViewById(R.id.FabOk).performClick();
        idle();
    }

    private String summary(String key) {
        return screen().findPreference(key).getSummary().toString();
    }

    private void linkDropbox() {
        // The same storage as ReceiverBackupTest.signIn with another token, which is enough for
        // the screens to treat Dropbox as linked.
        activity.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit()
                .putString("CLK1", RecipeUtils.unmapString("token-de-prueba")).commit();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * The one alarm set: its request code and receiver, and its time to the nearest minute as
     * "dd/MM/yyyy HH:mm" (RecipeUtils.scheduleAlarm drops the milliseconds of its day offset).
     */
    private String alarm(int requestCode, Class<?> receiver) {
        assertEquals(1, alarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(requestCode, shadowOf(alarm.operation).getRequestCode());
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Adding 30 seconds rounds to the nearest minute. For example, 02:00:00 and 01:59:59.9
        // both show as 02:00.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(alarm.getTriggerAtMs() + 30_000));
    }

    @Test
    public void generalSettingsAreStoredUnderTheirKeys() {
        openSettings();
        click("generales");
        click("temaApp");
        confirm(R.id.Rd2);
        click("tamanoTexto");
        confirm(R.id.Rd4);
        click("lengua");
        confirm(R.id.Rd3);
        click("botAtras");
        confirm(R.id.Rd1);

        // Each dialog stores its own value for the radio picked: Rd2 stores "3" for temaApp, Rd4
        // "20" for tamanoTexto, Rd3 "es" for lengua and Rd1 "1" for botAtras.
        assertEquals("3", prefs.getString("temaApp", null));
        assertEquals("20", prefs.getString("tamanoTexto", null));
        assertEquals("es", prefs.getString("lengua", null));
        assertEquals("1", prefs.getString("botAtras", null));
        // The summary is " - " followed by the theme's name, which for Rd2 is entry 2 of
        // fondosNom.
        assertEquals(" - " + activity.getResources().getStringArray(R.array.fondosNom)[2], summary("temaApp"));
        // In this state the GDPR reset row is not on the screen.
        assertNull(screen().findPreference("resetGdpr"));
    }

    /** The first drawer row and the first category's recipe count of the main activity started again. */
    private List<String> restartedTexts() {
        // A new activity takes the stored language when it is created, while the current one keeps
        // its resources.
        ActivityPrincipal restarted = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        ListView drawer = restarted.findViewById(R.id.LstDrawer);
        ListView categories = restarted.findViewById(R.id.LstCategorias);
        // Returns the drawer's first label and the subtitle of category row 0.
        return List.of(((IndexedLabel) drawer.getAdapter().getItem(0)).getLabel(), ((TextView) categories.getAdapter()
                .getView(0, null, categories).findViewById(R.id.LblSubTitulo)).getText().toString());
    }

    @Test
    public void chosenLanguageOrElseTheDevicesShowsTheScreensOnceStartedAgain() {
        // One category, so the category list has a row 0 to read.
        TestSupport.insertCategory(TestSupport.db(), "c1", 1, "Postres", 3, false);
        Locale device = Locale.getDefault();
        try {
            openSettings();
            click("generales");
            click("lengua");
            // Rd2 picks German, per the texts expected.
            confirm(R.id.Rd2);
            assertEquals(List.of("Meine Rezepte", "Rezepte 0"), restartedTexts());

            click("lengua");
            // Rd0 follows the device language as read at restart.
            confirm(R.id.Rd0);
            // Locale.setDefault changes what a new activity sees as the device language.
            Locale.setDefault(Locale.FRANCE);
            assertEquals(List.of("Mes recettes", "Recettes 0"), restartedTexts());
            // Spanish, the default, where the device's language is none of the four
            Locale.setDefault(new Locale("pt", "BR"));
            assertEquals(List.of("Mis recetas", "Recetas 0"), restartedTexts());
        } finally {
            // Restored so that later tests in the same JVM do not inherit the French or Brazilian
            // default.
            Locale.setDefault(device);
        }
    }

    @Test
    public void vibrationBoxDecidesWhetherDraggingACategoryVibrates() {
        SQLiteDatabase db = TestSupport.db();
        TestSupport.insertCategory(db, "c1", 1, "Postres", 3, false);
        TestSupport.insertCategory(db, "c2", 2, "Sopas", 4, false);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // One click per pass takes the box from its checked start to off, then back on.
        for (boolean on : new boolean[]{false, true}) {
            openSettings();
            click("opciones");
            click("IsVibrateDrag");
            assertEquals(on, prefs.getBoolean("IsVibrateDrag", !on));
            openDrawerRow(R.string.titDrawer1);
            ListView lv = LocalRecipesTest.laidOut(activity.findViewById(R.id.LstCategorias));
            // Grabs row 0 near the list's right edge and drops it on row 1's centre.
            LocalRecipesTest.drag(lv, lv.getWidth() - 10, LocalRecipesTest.centerY(lv, 0), LocalRecipesTest.centerY(lv, 1));
            idle();
            // The shadow gives the length of the last vibration: 10 ms with the box on, and 0 when
            // there was no vibration.
            assertEquals(on ? 10 : 0, shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void backupNotificationBoxOffPostsNothingAfterAnAutomaticBackup() throws Exception {
        // The token lets the receiver get past its token check.
        linkDropbox();
        openSettings();
        // This click opens the automatic backup screen, where notifBackup is one of the boxes.
        click("autoBackup");
        // notifBackup starts checked, so one click clears it.
        click("notifBackup");
        assertFalse(prefs.getBoolean("notifBackup", true));

        // Whatever the backup's result, it would be notified
        activity.sendBroadcast(new Intent(activity, ReceiverBackup.class));
        ReceiverBackupTest.await(() -> prefs.contains("fecAviBackup"));

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void themeColoursTheDialogsAndTheWindowOnceRebuilt() {
        openSettings();
        click("generales");
        click("temaApp");
        // Rd5 picks the marble theme, as the colour and background checked below show.
        confirm(R.id.Rd5);
        // Opens a dialog only to read its header colour under the new theme.
        click("tamanoTexto");
        ColorDrawable header = (ColorDrawable) dialog().findViewById(R.id.LayoutCabe).getBackground();
        assertEquals(ContextCompat.getColor(activity, R.color.MarmoBar), header.getColor());

        // recreate rebuilds the activity, so the window background is set from the stored theme.
        controller.recreate();
        assertEquals(R.mipmap.fondo_marmol,
                shadowOf(controller.get().getWindow().getDecorView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void gdprResetForEuropeanUsersOfTheTrial() {
        // Marks the user as European with GDPR recorded, and stores a consent string to be wiped.
        prefs.edit().putBoolean("isEuropean", true).putBoolean("isGdpr", true).commit();
        activity.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE).edit()
                .putString("consent_string", "PERSONALIZED").commit();
        openSettings();
        click("generales");
        click("resetGdpr");

        // The reset turns personalized ads back on, clears isGdpr, empties the consent file and
        // shows a toast.
        assertTrue(prefs.getBoolean("isAdsPersonalizados", false));
        assertFalse(prefs.getBoolean("isGdpr", true));
        assertTrue(activity.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(activity.getString(R.string.ResetedGdpr), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootEntriesOpenNotificationsAndStorePages() {
        openSettings();
        assertNotNull(screen().findPreference("quitar"));
        click("notif");
        // Each click starts an activity, and getNextStartedActivity returns them in order.
        Intent notif = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        // The notification settings page is opened for this app's package.
        assertEquals("com.lorridex.misrecetas.trial", notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        click("rate");
        assertEquals("market://details?id=com.lorridex.misrecetas.trial",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // rate opens the store page of this app, and quitar opens that of another package.
        click("quitar");
        assertEquals("market://details?id=com.examplecook.misrecetas",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void compactingPurgesTheRowsMarkedDeleted() {
        // Opened through the shared DatabaseManager, and closed again at the end.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // One row marked deleted and one live row in each table, with all other columns left null.
        for (String table : new String[] {"Categorias", "Recetas", "OtrasFotos"}) {
            for (String isDel : new String[] {"true", "false"}) {
                ContentValues row = new ContentValues();
                row.put("isDel", isDel);
                db.insert(table, null, row);
            }
        }
        openSettings();
        click("opciones");
        click("compDbase");
        // Compacting asks only for a confirmation.
        confirm(0);

        for (String table : new String[] {"Categorias", "Recetas", "OtrasFotos"}) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, table, "isDel = 'true'"));
            assertEquals(1, DatabaseUtils.queryNumEntries(db, table, "isDel = 'false'"));
        }
        DatabaseManager.getInstance().closeDatabase();
        // Compacting also sets isSincro.
        assertTrue(prefs.getBoolean("isSincro", false));
    }

    @Test
    public void forgettingTheDropboxCredentials() {
        linkDropbox();
        openSettings();
        click("opciones");
        click("delDrop");
        // After the confirmation, the whole dropbox-credentials file is empty.
        confirm(0);
        assertTrue(activity.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void autoBackupOnSetsItsAlarmAndShowsTheNextRun() {
        linkDropbox();
        openSettings();
        // The first click opens the backup screen, and the second toggles its autoBackup switch.
        click("autoBackup");
        click("autoBackup");

        assertTrue(prefs.getBoolean("autoBackup", false));
        String next = prefs.getString("fechaBackup", "") + " " + prefs.getString("horaBackup", "");
        // 5326589 is ReceiverBackupTest.BACKUP. The alarm, rounded to the minute, equals the
        // stored next run.
        assertEquals(next, alarm(5326589, ReceiverBackup.class));
        // No autoHora is set, so the time is 02:00.
        assertTrue(next.endsWith(" 02:00"));
        assertEquals(" - " + next, summary("autoProximo"));

        click("autoBackup");
        assertFalse(prefs.getBoolean("autoBackup", true));
        // Switching the backup off cancels its alarm.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void syncOnSetsItsAlarmAndOffCancelsIt() {
        linkDropbox();
        openSettings();
        click("sincroniza");
        // sincroniza opens the sync screen, where autoSincro is the switch.
        click("autoSincro");

        assertTrue(prefs.getBoolean("autoSincro", false));
        String next = prefs.getString("fechaSincro", "") + " " + prefs.getString("horaSincro", "");
        assertEquals(next, alarm(5429836, ReceiverSincroniza.class));
        long wait = alarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The first sync is set within a minute of now.
        assertTrue(wait > 0 && wait <= 60_000);
        assertEquals(" - " + next, summary("sincroProximo"));

        click("autoSincro");
        assertFalse(prefs.getBoolean("autoSincro", true));
        assertTrue(alarms().isEmpty());
        // With sync off, the summary shows the summarySincroProximo text instead of a time.
        assertEquals(" - " + activity.getString(R.string.summarySincroProximo), summary("sincroProximo"));
    }

    @Test
    public void syncFrequencyIsStoredAndReArmsTheAlarm() {
        linkDropbox();
        openSettings();
        click("sincroniza");
        click("autoSincro");
        click("sincroFreq");
        // Rd4 stores "5", whose name is entry 4 of sincroFreqNom.
        confirm(R.id.Rd4);

        assertEquals("5", prefs.getString("sincroFreq", null));
        assertEquals(" - " + activity.getResources().getStringArray(R.array.sincroFreqNom)[4], summary("sincroFreq"));
        // Exactly one sync alarm is still set after the change.
        alarm(5429836, ReceiverSincroniza.class);
    }

    @Test
    public void syncNowSetsTheAlarmTwoMinutesAhead() {
        linkDropbox();
        openSettings();
        click("sincroniza");
        click("sincroNow");
        confirm(0);

        String next = prefs.getString("fechaSincro", "") + " " + prefs.getString("horaSincro", "");
        assertEquals(next, alarm(5429836, ReceiverSincroniza.class));
        long wait = alarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The alarm is set on the whole minute two minutes on, so it falls 60 to 120 s away. For
        // example, at 10:00:40 it is set for 10:02:00, 80 s later.
        assertTrue(wait > 60_000 && wait <= 120_000);
    }

    @Test
    public void syncWithoutDropboxAsksForTheAccountAndSetsNothing() {
        openSettings();
        click("sincroniza");
        click("autoSincro");

        // Without a token the switch stays off.
        assertFalse(prefs.getBoolean("autoSincro", false));
        assertTrue(alarms().isEmpty());
        Intent started;
        // Skips started Intents that have no component until the first explicit one, which must be
        // Dropbox's login activity.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        assertEquals("com.dropbox.core.android.AuthActivity", started.getComponent().getClassName());
    }

    @Test
    public void backReturnsToTheSettingsRootOrLeavesTheAppAndSyncs() {
        linkDropbox();
        openSettings();
        click("sincroniza");
        // isSincroExit makes leaving the app start a sync.
        click("isSincroExit");
        assertTrue(prefs.getBoolean("isSincroExit", false));
        // From a sub-screen, Back returns to the root MainSettingsFragment.
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof MainSettingsFragment);

        // With botAtras "1", Back from settings leaves the app. The credentials are cleared, so
        // the receiver this starts finds no token.
        prefs.edit().putString("botAtras", "1").commit();
        activity.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit().clear().commit();
        click("opciones");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The activity is taken through its full teardown before the broadcasts are read.
        controller.pause().stop().destroy();
        // The first broadcast sent is the explicit one to ReceiverSincroniza.
        Intent sync = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(ReceiverSincroniza.class.getName(), sync.getComponent().getClassName());
    }
}
