/*
 * Drives the two-way sync receiver and its fallback alarm. setUp seeds a category, two live
 * recipes and one extra photo with local photo files, links a token, and stores a scheduled sync
 * at 01/06/2024 12:00. The main test writes a remote database.syn of serialized records and a
 * sincroflag.txt stamped later than the local rows. It then checks that the newer remote rows and
 * photos are merged in, that the merged set and a new flag are uploaded, and that the next run is
 * set an hour on. Completion is awaited through textoUltimo, the result text the receiver stores.
 */
package com.lorridex.misrecetas;

import static com.lorridex.misrecetas.ReceiverBackupTest.alarm;
import static com.lorridex.misrecetas.ReceiverBackupTest.assertAlarmAt;
import static com.lorridex.misrecetas.ReceiverBackupTest.await;
import static com.lorridex.misrecetas.ReceiverBackupTest.fmt;
import static com.lorridex.misrecetas.ReceiverBackupTest.records;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import lorridex.registroserializable.RegistroSerializable;
import standin.dropbox.DropboxStandInRule;
import testsupport.TestSupport;

/** The automatic two-way sync: ReceiverSincroniza and ReceiverSincronizaSos, sent the Intents their alarms carry. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverSincronizaTest {

    /**
     * Request codes by which the sync alarms are found; SYNC equals ReceiverBackupTest.SYNC.
     */
    static final int SYNC = 5429836, SYNC_SOS = 54298360;

    @Rule
    public final DropboxStandInRule dropbox = new DropboxStandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File pictures;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabaseManager();
        SQLiteDatabase db = TestSupport.db();
        // Category c1 at position 1, stamped 20240101000000; the remote copy is stamped later and
        // renames it.
        db.execSQL("INSERT INTO Categorias VALUES ('c1', 1, 'Postres', '20240101000000', 5, 'false')");
        db.execSQL("INSERT INTO Recetas VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"c1", "r1", "Flan",
                "Huevos", "Al baño maría", "20240101000000", "", "", "3", "2", "false"});
        // r5 exists only here, so the merge must keep it and upload it along with its photo.
        db.execSQL("INSERT INTO Recetas VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"c1", "r5", "Natillas",
                "Leche", "Remover", "20240301000000", "", "", "2", "1", "false"});
        // f1 sits at position 4; after the sync the OtrasFotos check expects position 1.
        db.execSQL("INSERT INTO OtrasFotos VALUES (?,?,?,?,?,?)", new Object[]{"r1", "f1", "Emplatado", 4,
                "20240101000000", "false"});
        db.close();
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        write(new File(pictures, "r1"), "foto r1");
        write(new File(pictures, "r5"), "foto r5");
        ReceiverBackupTest.signIn(app);
        // The scheduled sync time; after a run it is stored as fechaUltimo and horaUltimo.
        prefs.edit().putString("fechaSincro", "01/06/2024").putString("horaSincro", "12:00").commit();
    }

    private static void write(File f, String text) throws Exception {
        // Creates folders such as /syncro/img first. The result is ignored, because they may
        // already exist.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A record as the other device writes it: strings 01.. then the two ints. */
    private static RegistroSerializable rec(int i1, String... s) throws Exception {
        // Fills the string fields in order by reflection, so the k-th string goes to
        // setReg_string_0k and i1 goes to int 01. For example, rec(1, "[CAT]", "c1", ...) sets
        // string 01 to [CAT] and string 02 to c1. A setter that is not there throws
        // NoSuchMethodException.
        RegistroSerializable r = new RegistroSerializable();
        for (int i = 0; i < s.length; i++) {
            RegistroSerializable.class.getMethod(String.format("setReg_string_%02d", i + 1), String.class).invoke(r, s[i]);
        }
        r.setReg_int_01(i1);
        return r;
    }

    /**
     * Returns column 0 of every row of the query, closing the cursor and then the database.
     */
    private static List<String> column(String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = TestSupport.db();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        db.close();
        return rows;
    }

    @Test
    public void syncMergesTheNewerRemoteDataThenUploadsTheLocalOnes() throws Exception {
        // Another device synced later: c1 renamed, c2 and r3 (with photo) added, r1 changed (with photo), r4 deleted.
        write(dropbox.file("/syncro/sincroflag.txt"), "20240601120000");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dropbox.file("/syncro/database.syn")))) {
            out.writeObject(rec(1, "[CAT]", "c1", "Dulces", "20240601120000", "false"));
            out.writeObject(rec(1, "[CAT]", "c2", "Sopas", "20240601120000", "false"));
            out.writeObject(rec(0, "[REC]", "c1", "r1", "Flan de huevo", "Huevos", "Horno", "20240601120000", "", "", "3", "2", "false"));
            out.writeObject(rec(0, "[REC]", "c2", "r3", "Caldo", "Agua", "Hervir", "20240601120000", "", "", "1", "1", "false"));
            // r4 arrives already marked deleted, and it is not among the local recipes after the
            // merge.
            out.writeObject(rec(0, "[REC]", "c2", "r4", "Borrada", "", "", "20240601120000", "", "", "1", "1", "true"));
        }
        write(dropbox.file("/syncro/img/r1"), "remota r1");
        write(dropbox.file("/syncro/img/r3"), "remota r3");
        // Taken before the broadcast to measure the next run's delay.
        long start = System.currentTimeMillis();

        app.sendBroadcast(new Intent(app, ReceiverSincroniza.class));
        await(() -> prefs.contains("textoUltimo"));

        // c1 took the remote name, and c2 was added at position 2.
        assertEquals(List.of("Dulces|1", "Sopas|2"), column("SELECT categoria || '|' || posicion FROM Categorias ORDER BY posicion"));
        assertEquals(List.of("r1|Flan de huevo", "r3|Caldo", "r5|Natillas"), column("SELECT codrec || '|' || titulo FROM Recetas ORDER BY codrec"));
        assertEquals(List.of("f1|1"), column("SELECT codfot || '|' || posicion FROM OtrasFotos"));
        // Remote photos overwrite local files and add new ones, under the recipe code.
        assertEquals("remota r1", read(new File(pictures, "r1")));
        assertEquals("remota r3", read(new File(pictures, "r3")));

        List<String> sent = records(dropbox.file("/syncro/database.syn"));
        // Sorted so the check does not depend on upload order.
        Collections.sort(sent);
        // r4, deleted, is not sent back, while r5 and f1, which exist only locally, are.
        assertEquals(List.of("[CAT]c1", "[CAT]c2", "[OTR]f1", "[REC]r1", "[REC]r3", "[REC]r5"), sent);
        assertEquals("foto r5", read(dropbox.file("/syncro/img/r5")));
        String flag = prefs.getString("sincroFlag", "");
        // The new flag is a later stamp. Comparing it as a string orders it in time, since the
        // fields have fixed widths.
        assertTrue(flag.compareTo("20240601120000") > 0);
        assertEquals(flag, read(dropbox.file("/syncro/sincroflag.txt")));
        // isSincro must be stored as false, since the default here is true.
        assertFalse(prefs.getBoolean("isSincro", true));

        assertEquals(app.getString(R.string.tituloSincroOk), prefs.getString("textoUltimo", ""));
        // The last run is recorded at the scheduled date and time from setUp, not at the moment
        // the receiver ran.
        assertEquals("01/06/2024", prefs.getString("fechaUltimo", ""));
        assertEquals("12:00", prefs.getString("horaUltimo", ""));
        assertAlarmAt(app, SYNC, ReceiverSincroniza.class, prefs.getString("fechaSincro", ""), prefs.getString("horaSincro", ""));
        long next = alarm(app, SYNC).getTriggerAtMs() - start;
        // With the default frequency the next run is set on a whole minute about an hour on, so it
        // falls in (59, 60] minutes from start.
        assertTrue(next > 59 * 60000 && next <= 60 * 60000);
        assertNull(alarm(app, SYNC_SOS));
    }

    @Test
    public void syncDeletesTheDropboxPhotosWithNoLocalFile() throws Exception {
        // r5's photo was deleted here; f1 never had a local file. Both are still in Dropbox.
        write(dropbox.file("/syncro/img/r5"), "foto r5");
        write(dropbox.file("/syncro/img/f1"), "foto f1");
        // r5's row stays live, but its local file is gone.
        assertTrue(new File(pictures, "r5").delete());

        app.sendBroadcast(new Intent(app, ReceiverSincroniza.class));
        await(() -> prefs.contains("textoUltimo"));

        assertFalse(dropbox.file("/syncro/img/r5").exists());
        assertFalse(dropbox.file("/syncro/img/f1").exists());
        // r1 still has a local file, so its photo is uploaded rather than removed.
        assertEquals("foto r1", read(dropbox.file("/syncro/img/r1")));
        assertEquals(app.getString(R.string.tituloSincroOk), prefs.getString("textoUltimo", ""));
    }

    @Test
    public void sosAlarmMovesTheSync30MinutesOnAndRecordsAnError() throws Exception {
        app.sendBroadcast(new Intent(app, ReceiverSincronizaSos.class));
        // As with the backup SOS receiver, the work is done once the main looper idles.
        ShadowLooper.idleMainLooper();

        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 30);
        assertEquals(fmt("HH:mm", later), prefs.getString("horaSincro", ""));
        assertAlarmAt(app, SYNC, ReceiverSincroniza.class, fmt("dd/MM/yyyy", later), fmt("HH:mm", later));
        // The missed run is recorded as the last one, at its scheduled 01/06/2024 12:00, together
        // with the error text.
        assertEquals("01/06/2024", prefs.getString("fechaUltimo", ""));
        assertEquals("12:00", prefs.getString("horaUltimo", ""));
        assertEquals(app.getString(R.string.tituloSincroError), prefs.getString("textoUltimo", ""));
    }
}
