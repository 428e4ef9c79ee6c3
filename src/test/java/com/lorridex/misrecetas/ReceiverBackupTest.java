/*
 * Drives the automatic backup and its fallback alarm by broadcasting the Intents their alarms
 * carry. The tests run against a seeded recipe database, photo files in the app's Pictures folder
 * and the Dropbox files the rule exposes. setUp seeds one category, a live recipe, a recipe marked
 * deleted and one extra photo, writes a photo file for each, and stores a token so the receivers
 * find a linked account. Each test waits through await for the preference the receiver writes when
 * its work ends. It then checks the uploaded records and photos, the notification posted and the
 * next alarm as read from Robolectric's AlarmManager shadow. The static helpers are also used by
 * the boot and sync tests.
 */
package com.lorridex.misrecetas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorridex.misrecetas.trial.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import lorridex.registroserializable.RegistroSerializable;
import standin.dropbox.DropboxStandInRule;
import testsupport.TestSupport;

/** The automatic backup's alarms: ReceiverBackup and ReceiverBackupSos, sent the Intents their alarms carry. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverBackupTest {

    /**
     * Request codes of the alarms' PendingIntents; alarm() finds an alarm by comparing its
     * operation's request code with one of these. SYNC has the same value as
     * ReceiverSincronizaTest.SYNC.
     */
    static final int BACKUP = 5326589, BACKUP_SOS = 53265890, SYNC = 5429836;

    /**
     * A new rule for each test. dropbox.file maps a Dropbox path such as /backup/database.bak to a
     * File the test can create or inspect, and dropbox.space limits the room left.
     */
    @Rule
    public final DropboxStandInRule dropbox = new DropboxStandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receivers read their settings here (autoHora, autoFreq, notifBackup) and write their
     * results here (fechaBackup, horaBackup, fecAviBackup).
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File pictures;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabaseManager();
        SQLiteDatabase db = TestSupport.db();
        TestSupport.insertCategory(db, "c1", 1, "Postres", 5, false);
        // r1 is live, with "false" in its last column, and r2 is marked deleted, with "true". The
        // first test expects r1 among the uploaded records and neither r2's record nor its photo.
        db.execSQL("INSERT INTO Recetas VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"c1", "r1", "Flan",
                "Huevos", "Al baño maría", "20240101000000", "", "", "3", "2", "false"});
        db.execSQL("INSERT INTO Recetas VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"c1", "r2", "Vieja",
                "", "", "20240101000000", "", "", "1", "1", "true"});
        // Extra photo f1 of recipe r1; its file is written below under its code.
        db.execSQL("INSERT INTO OtrasFotos VALUES (?,?,?,?,?,?)", new Object[]{"r1", "f1", "Emplatado", 1,
                "20240101000000", "false"});
        db.close();
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Photo files are named by the recipe or photo code alone, and each holds "foto " plus
        // that code, so an upload can be compared byte for byte.
        for (String code : new String[]{"r1", "f1", "r2"}) {
            Files.write(new File(pictures, code).toPath(), ("foto " + code).getBytes(StandardCharsets.UTF_8));
        }
        // Without this token the receivers do nothing, as
        // withoutATokenTheBackupAndSyncAlarmsDoNothing checks.
        signIn(app);
    }

    static void signIn(Context context) {
        // Stores the token under CLK1 in the dropbox-credentials file, as RecipeUtils.unmapString
        // turns it out. commit writes synchronously, so the receiver reads it at once.
        context.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit()
                .putString("CLK1", RecipeUtils.unmapString("sl.token-de-prueba")).commit();
    }

    /** Runs the main looper until the receiver's task has finished (its AsyncTask works on another thread). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms, about 15 seconds. Each round runs what has been posted to the
        // main thread, then sleeps to give the background thread time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The condition is read again, so a timeout fails with this message before any later
        // assertion runs on a half-finished state.
        assertTrue("the receiver's task did not finish", done.getAsBoolean());
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent has this request code, or null when
     * there is none. Tests assertNull on it to prove an alarm was not set.
     */
    static ScheduledAlarm alarm(Context context, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
        }
        return null;
    }

    /** The alarm is set for the minute of the stored "dd/MM/yyyy" date and "HH:mm" time, for the receiver. */
    static void assertAlarmAt(Context context, int requestCode, Class<?> receiver, String fecha, String hora) throws Exception {
        ScheduledAlarm a = alarm(context, requestCode);
        // Parsed in the default time zone, the same one that Calendar.getInstance uses in the
        // tests.
        long at = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).parse(fecha + " " + hora).getTime();
        // The stored strings carry only minutes, so the alarm must fall within a second of that
        // minute's start. For example, 03:30 matches an alarm at 03:30:00 and not one at 03:30:20.
        assertTrue(Math.abs(a.getTriggerAtMs() - at) < 1000);
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        // The saved Intent's component names the receiver that the alarm will wake.
        assertEquals(receiver.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Locale.US keeps digits and separators the same whatever the device locale.
     */
    static String fmt(String pattern, Calendar c) {
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /**
     * Reads serialized RegistroSerializable objects until the stream ends. Each one is tagged with
     * its string 01 plus its code, which is string 02 for "[CAT]" and string 03 otherwise. For
     * example, a record with "[REC]" and code "r1" gives "[REC]r1".
     */
    static List<String> records(File file) throws Exception {
        List<String> tags = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            while (true) {
                RegistroSerializable r = (RegistroSerializable) in.readObject();
                tags.add(r.getReg_string_01() + (r.getReg_string_01().equals("[CAT]") ? r.getReg_string_02() : r.getReg_string_03()));
            }
        } catch (EOFException end) {
            return tags;
        }
    }

    /**
     * Requiring exactly one notification also catches duplicate or stray ones.
     */
    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void backupReplacesTheDropboxBackupNotifiesAndSetsTheNextDailyRun() throws Exception {
        // An earlier backup is there, with a photo since changed and one since removed.
        File old = dropbox.file("/backup/img/viejo");
        // mkdirs also creates /backup, and it must return true, which proves the folder was not
        // there before.
        assertTrue(old.getParentFile().mkdirs());
        Files.write(old.toPath(), new byte[]{1});
        // r1 starts with stale contents, so the check below proves the upload overwrote it.
        Files.write(dropbox.file("/backup/img/r1").toPath(), new byte[]{2});
        // autoHora sets the time of the next daily run.
        prefs.edit().putString("autoHora", "03:30").commit();

        app.sendBroadcast(new Intent(app, ReceiverBackup.class));
        // fecAviBackup is written when a run ends, whether it succeeds or fails, so it marks
        // completion.
        await(() -> prefs.contains("fecAviBackup"));

        // Only live rows are uploaded, and r2 is left out; the order is category, recipe, extra
        // photo.
        assertEquals(List.of("[CAT]c1", "[REC]r1", "[OTR]f1"), records(dropbox.file("/backup/database.bak")));
        assertArrayEquals("foto r1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dropbox.file("/backup/img/r1").toPath()));
        assertArrayEquals("foto f1".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dropbox.file("/backup/img/f1").toPath()));
        // r2's photo is not uploaded, and viejo, which was in the earlier backup but is not local,
        // is deleted.
        assertFalse(dropbox.file("/backup/img/r2").exists());
        assertFalse(old.exists());

        Notification n = onlyNotification();
        assertEquals("misrecetas.backup.completed", n.getChannelId());
        assertEquals(app.getString(R.string.txtBackFinalOk), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The default frequency is daily, so the next run is tomorrow at autoHora. For example, a
        // run on the 14th with autoHora 03:30 stores the 15th as fechaBackup and 03:30 as
        // horaBackup.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(fmt("dd/MM/yyyy", tomorrow), prefs.getString("fechaBackup", ""));
        assertEquals("03:30", prefs.getString("horaBackup", ""));
        assertAlarmAt(app, BACKUP, ReceiverBackup.class, fmt("dd/MM/yyyy", tomorrow), "03:30");
        // A finished run leaves no SOS alarm set.
        assertNull(alarm(app, BACKUP_SOS));
        // fecAviBackup holds today's date as yyyyMMdd.
        assertEquals(fmt("yyyyMMdd", Calendar.getInstance()), prefs.getString("fecAviBackup", ""));
    }

    @Test
    public void weeklyBackupWithNotificationsOffPostsNothing() throws Exception {
        // With autoFreq "2" the next run is seven days on, per the assertion below; notifBackup
        // false keeps the notification from being posted.
        prefs.edit().putString("autoFreq", "2").putBoolean("notifBackup", false).commit();

        app.sendBroadcast(new Intent(app, ReceiverBackup.class));
        await(() -> prefs.contains("fecAviBackup"));

        assertTrue(dropbox.file("/backup/database.bak").exists());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_MONTH, 7);
        // No autoHora is stored, so the time is 02:00.
        assertAlarmAt(app, BACKUP, ReceiverBackup.class, fmt("dd/MM/yyyy", week), "02:00");
    }

    @Test
    public void failedExportKeepsTheDropboxBackupAndRetriesIn15Minutes() throws Exception {
        // An earlier backup holding the single byte 7, which is checked unchanged afterwards.
        assertTrue(dropbox.file("/backup").mkdirs());
        Files.write(dropbox.file("/backup/database.bak").toPath(), new byte[]{7});
        assertTrue(new File(app.getCacheDir(), "database.bak").mkdirs()); // the export can't write its file
        // Taken before the broadcast, so the retry delay is measured from a moment before the
        // receiver runs.
        long start = System.currentTimeMillis();

        app.sendBroadcast(new Intent(app, ReceiverBackup.class));
        await(() -> prefs.contains("fecAviBackup"));

        // After a failed export, the earlier Dropbox backup is left as it was.
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(dropbox.file("/backup/database.bak").toPath()));
        assertEquals(app.getString(R.string.txtBackFinalErr),
                String.valueOf(onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        long retry = alarm(app, BACKUP).getTriggerAtMs() - start;
        // The retry is set on a whole minute about 15 minutes on, so measured from start it falls
        // in (14, 15] minutes. For example, a start at 10:00:40 gives an alarm at 10:15:00, 14 min
        // 20 s later.
        assertTrue(retry > 14 * 60000 && retry <= 15 * 60000);
        assertNull(alarm(app, BACKUP_SOS));
    }

    @Test
    public void backupWithAPhotoPastTheSpaceLeftNotifiesTheDropboxErrorAndRetriesIn15Minutes() throws Exception {
        // r1's photo does not fit in the space left; f1's, sent after it, does
        Files.write(new File(pictures, "r1").toPath(), new byte[65536]);
        dropbox.space(32768);
        long start = System.currentTimeMillis();

        app.sendBroadcast(new Intent(app, ReceiverBackup.class));
        await(() -> prefs.contains("fecAviBackup"));

        // The upload goes on after r1 fails, so f1 still arrives.
        assertTrue(dropbox.file("/backup/img/f1").exists());
        // A Dropbox failure posts txtDropboxErr, which is not the export failure text
        // txtBackFinalErr.
        assertEquals(app.getString(R.string.txtDropboxErr),
                String.valueOf(onlyNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        long retry = alarm(app, BACKUP).getTriggerAtMs() - start;
        assertTrue(retry > 14 * 60000 && retry <= 15 * 60000);
    }

    @Test
    public void sosAlarmMovesTheBackup30MinutesOn() throws Exception {
        app.sendBroadcast(new Intent(app, ReceiverBackupSos.class));
        // No await is needed, because this receiver's work is done once the main looper idles.
        ShadowLooper.idleMainLooper();

        Calendar later = Calendar.getInstance();
        // The next backup is now plus 30 minutes. Near midnight the stored date moves to the next
        // day.
        later.add(Calendar.MINUTE, 30);
        assertEquals(fmt("dd/MM/yyyy", later), prefs.getString("fechaBackup", ""));
        assertEquals(fmt("HH:mm", later), prefs.getString("horaBackup", ""));
        // The alarm is checked against the stored strings, so it matches the next run that the app
        // shows.
        assertAlarmAt(app, BACKUP, ReceiverBackup.class, prefs.getString("fechaBackup", ""), prefs.getString("horaBackup", ""));
    }

    @Test
    public void withoutATokenTheBackupAndSyncAlarmsDoNothing() throws Exception {
        // Clearing the file removes CLK1, so neither receiver finds a token.
        app.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit().clear().commit();

        app.sendBroadcast(new Intent(app, ReceiverBackup.class));
        // The sync receiver is checked in the same state, against its own completion preference,
        // textoUltimo.
        app.sendBroadcast(new Intent(app, ReceiverSincroniza.class));
        // No completion marker is expected, so there is nothing to await. Ten fixed rounds of
        // idling and sleeping give any stray task time to run before the absence checks.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertFalse(prefs.contains("fecAviBackup"));
        assertFalse(prefs.contains("textoUltimo"));
        // Neither Dropbox folder exists, so nothing was uploaded.
        assertFalse(dropbox.file("/backup").exists());
        assertFalse(dropbox.file("/syncro").exists());
    }
}
