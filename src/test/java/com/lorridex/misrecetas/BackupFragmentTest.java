/*
 * Drives BackupFragment's four buttons through the real activity: backup and restore to the SD
 * folder, and backup and restore through the Dropbox client. DropboxStandInRule maps remote paths
 * to local files via file(), and limits space via space(). setUp seeds one live and one deleted
 * category, one live and one deleted recipe, one photo row, and a picture file per code. It then
 * signs in and opens the backup screen from the drawer. Each test presses a button through
 * click(), which waits for the closing dialog, then checks the dialog's texts and the rows or
 * files left behind.
 */
package com.lorridex.misrecetas;

import static com.lorridex.misrecetas.ReceiverBackupTest.records;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.dropbox.DropboxStandIn;
import standin.dropbox.DropboxStandInRule;
import testsupport.TestSupport;

/** BackupFragment's four jobs, from the drawer, signed in to the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {

    /**
     * A new rule instance wraps every test, so remote files written by one test are set up again
     * by the next through file().
     */
    @Rule
    public final DropboxStandInRule dropbox = new DropboxStandInRule();

    /**
     * The same application the activity runs in, so external and cache directories resolve to the
     * folders the fragment uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File pictures;
    private ActivityPrincipal activity;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetDatabaseManager();
        SQLiteDatabase db = TestSupport.db();
        TestSupport.insertCategory(db, "c1", 1, "Postres", 5, false);
        TestSupport.insertCategory(db, "c2", 2, "Borrada", 3, true);
        // The values fill all eleven Recetas columns in table order. The last is isDel as the text
        // "false" or "true", the same strings liveRows filters on.
        db.execSQL("INSERT INTO Recetas VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"c1", "r1", "Flan",
                "Huevos, leche", "Al baño maría", "20240101000000", "Rico", "Con caramelo", "3", "2", "false"});
        // r2 is marked deleted: neither its row nor its picture may reach a backup (checked at 209
        // and 264).
        db.execSQL("INSERT INTO Recetas VALUES (?,?,?,?,?,?,?,?,?,?,?)", new Object[]{"c1", "r2", "Vieja",
                "", "", "20240101000000", "", "", "1", "1", "true"});
        // The photo row f1 belongs to recipe r1, so it counts as live.
        db.execSQL("INSERT INTO OtrasFotos VALUES (?,?,?,?,?,?)", new Object[]{"r1", "f1", "Emplatado", 1,
                "20240101000000", "false"});
        db.close();
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Each picture file is named by its code and holds "foto <code>", so a restore can be
        // compared byte for byte; r2 gets a file although its recipe is deleted.
        for (String code : new String[]{"r1", "f1", "r2"}) {
            Files.write(new File(pictures, code).toPath(), ("foto " + code).getBytes(StandardCharsets.UTF_8));
        }
        // Signed in: the token stored as the app stores the one Dropbox's sign-in hands back.
        ReceiverBackupTest.signIn(app);

        activity = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        ListView drawer = activity.findViewById(R.id.LstDrawer);
        ListAdapter rows = drawer.getAdapter();
        // The row is found by its label rather than its index. getView builds a fresh row view
        // each time, used both to read the label and as the clicked view.
        for (int i = 0; i < rows.getCount(); i++) {
            TextView label = rows.getView(i, null, drawer).findViewById(R.id.TxtTitulo);
            if (label.getText().toString().equals(activity.getString(R.string.titDrawer3))) {
                drawer.performItemClick(rows.getView(i, null, drawer), i, i);
            }
        }
        // Runs the fragment transaction the drawer click queued, so the backup buttons exist
        // before any test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdBackupWritesTheLiveRowsAndTheirImages() throws Exception {
        AlertDialog done = click(R.id.BtnBackupSd);

        assertDialog(done, R.string.titBackup, R.string.txtBackFinalOk);
        File backup = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "backup");
        // records lists the record tags in file order, categories then recipes then other photos;
        // the deleted c2 and r2 are left out.
        assertEquals(List.of("[CAT]c1", "[REC]r1", "[OTR]f1"), records(new File(backup, "database.bak")));
        assertArrayEquals(picture("r1"), Files.readAllBytes(new File(backup, "img/r1").toPath()));
        assertArrayEquals(picture("f1"), Files.readAllBytes(new File(backup, "img/f1").toPath()));
    }

    @Test
    public void sdRestoreIntoAnEmptiedDatabaseGivesTheSameRowsAndFiles() throws Exception {
        List<String> before = liveRows();
        click(R.id.BtnBackupSd);
        dismiss();
        // Every row is deleted, including the ones marked deleted, so whatever reappears can only
        // come from the backup.
        emptyDatabaseAndPictures();

        AlertDialog done = click(R.id.BtnRestoreSd);

        assertDialog(done, R.string.titRestore, R.string.txtRestFinalOk);
        assertEquals(before, liveRows());
        assertArrayEquals("foto r1".getBytes(StandardCharsets.UTF_8), picture("r1"));
        assertArrayEquals("foto f1".getBytes(StandardCharsets.UTF_8), picture("f1"));
    }

    @Test
    public void sdRestoreWithNoBackupShowsTheRestoreError() throws Exception {
        AlertDialog done = click(R.id.BtnRestoreSd);

        assertDialog(done, R.string.titRestore, R.string.txtRestFinalErr);
        // Three live rows are c1, r1 and f1 from setUp, so a failed restore left the database
        // untouched.
        assertEquals(3, liveRows().size());
    }

    @Test
    public void restoreOfAnUnreadableBackupShowsTheRestoreError() throws Exception {
        byte[] notABackup = "no es una copia".getBytes(StandardCharsets.UTF_8);
        File sd = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "backup/database.bak");
        File remote = dropbox.file("/backup/database.bak");
        // The same non-backup bytes go to the SD path and the remote path, so both restore buttons
        // meet an unreadable file.
        for (File backup : new File[]{sd, remote}) {
            backup.getParentFile().mkdirs();
            Files.write(backup.toPath(), notABackup);
        }

        assertDialog(click(R.id.BtnRestoreSd), R.string.titRestore, R.string.txtRestFinalErr);
        // Closes the first dialog so click's search for a showing dialog cannot return it again
        // for the second button.
        dismiss();
        assertDialog(click(R.id.BtnRestore), R.string.titRestore, R.string.txtRestFinalErr);
    }

    @Test
    public void dropboxBackupReplacesTheBackupFolder() throws Exception {
        File stale = dropbox.file("/backup/img/viejo");
        // mkdirs must return true, which proves the remote backup folder did not exist before this
        // test.
        assertTrue(stale.getParentFile().mkdirs());
        Files.write(stale.toPath(), new byte[]{1});

        AlertDialog done = click(R.id.BtnBackup);

        assertDialog(done, R.string.titBackup, R.string.txtBackFinalOk);
        assertEquals(List.of("[CAT]c1", "[REC]r1", "[OTR]f1"), records(dropbox.file("/backup/database.bak")));
        assertArrayEquals(picture("r1"), Files.readAllBytes(dropbox.file("/backup/img/r1").toPath()));
        assertArrayEquals(picture("f1"), Files.readAllBytes(dropbox.file("/backup/img/f1").toPath()));
        assertFalse(dropbox.file("/backup/img/r2").exists());
        // The stale file disappears although the backup never names it, so the whole remote folder
        // is replaced rather than merged.
        assertFalse(stale.exists());
    }

    @Test
    public void dropboxBackupWhoseExportFailsKeepsTheBackupInDropbox() throws Exception {
        File remote = dropbox.file("/backup/database.bak");
        assertTrue(remote.getParentFile().mkdirs());
        Files.write(remote.toPath(), new byte[]{7});
        // The local export cannot write its file
        assertTrue(new File(app.getCacheDir(), "database.bak").mkdirs());

        AlertDialog done = click(R.id.BtnBackup);

        assertDialog(done, R.string.titBackup, R.string.txtBackFinalErr);
        // The remote file keeps its single byte 7, so a failed local export leaves the earlier
        // Dropbox backup untouched.
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(remote.toPath()));
    }

    @Test
    public void dropboxRestoreIntoAnEmptiedDatabaseGivesTheSameRowsAndFiles() throws Exception {
        List<String> before = liveRows();
        click(R.id.BtnBackup);
        dismiss();
        emptyDatabaseAndPictures();

        AlertDialog done = click(R.id.BtnRestore);

        assertDialog(done, R.string.titRestore, R.string.txtRestFinalOk);
        assertEquals(before, liveRows());
        assertArrayEquals("foto r1".getBytes(StandardCharsets.UTF_8), picture("r1"));
        assertArrayEquals("foto f1".getBytes(StandardCharsets.UTF_8), picture("f1"));
    }

    @Test
    public void dropboxBackupWithAPhotoPastTheSpaceLeftShowsTheDropboxError() throws Exception {
        // r1's photo does not fit in the space left; f1's, sent after it, does
        Files.write(new File(pictures, "r1").toPath(), new byte[65536]);
        // 65536 bytes against 32768 of space: r1's upload fails. f1's picture, seven bytes of
        // text, still fits, so the backup carries on past the failure (306) and ends with the
        // Dropbox error.
        dropbox.space(32768);

        AlertDialog done = click(R.id.BtnBackup);

        assertDialog(done, R.string.titBackup, R.string.txtDropboxErr);
        assertTrue(dropbox.file("/backup/img/f1").exists());
    }

    @Test
    public void dropboxRestoreKeepsAPhotoThatIsNotInTheBackup() throws Exception {
        click(R.id.BtnBackup);
        dismiss();
        // With f1's remote photo gone, the restore must neither fail nor delete the local copy
        // that the backup would have replaced.
        assertTrue(dropbox.file("/backup/img/f1").delete());

        AlertDialog done = click(R.id.BtnRestore);

        assertDialog(done, R.string.titRestore, R.string.txtRestFinalOk);
        assertArrayEquals("foto f1".getBytes(StandardCharsets.UTF_8), picture("f1"));
    }

    @Test
    public void dropboxRestoreWhenDropboxAnswersAServerErrorShowsTheDropboxError() throws Exception {
        // Port 0 lets the system pick a free port. Every request gets status 500 with no body
        // (length -1).
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        // Each host in DropboxStandIn.HOSTS is pointed at the failing server through a system
        // property named after it.
        for (String host : DropboxStandIn.HOSTS) {
            System.setProperty("standin.https." + host, "http://localhost:" + failing.getAddress().getPort());
        }

        AlertDialog done = click(R.id.BtnRestore);
        // Stopped only after click has returned, since click waits until the task has shown its
        // dialog.
        failing.stop(0);

        assertDialog(done, R.string.titRestore, R.string.txtDropboxErr);
    }

    @Test
    public void dropboxRestoreWithNoBackupThereShowsTheRestoreError() throws Exception {
        AlertDialog done = click(R.id.BtnRestore);

        assertDialog(done, R.string.titRestore, R.string.txtRestFinalErr);
        assertEquals(3, liveRows().size());
    }

    @Test
    public void dropboxBackupWithDropboxUnreachableShowsTheDropboxError() throws Exception {
        for (String host : DropboxStandIn.HOSTS) {
            // Port 1 on localhost is expected to have no listener, so every connection is refused.
            System.setProperty("standin.https." + host, "http://localhost:1");
        }

        AlertDialog done = click(R.id.BtnBackup);

        assertDialog(done, R.string.titBackup, R.string.txtDropboxErr);
    }

    // ---- helpers

    /** Clicks a button of the screen and waits for the task's closing dialog. */
    private AlertDialog click(int button) throws InterruptedException {
        // performClick returns true only when the button has a click listener, so a missing
        // handler fails here.
        assertTrue(activity.findViewById(button).performClick());
        // The task runs off the main thread: up to 1000 passes of idling and a 10 ms sleep, about
        // ten seconds, before giving up.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog with a TxtMensaje view counts, so other dialogs seen while the
            // task runs are passed over.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.TxtMensaje) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is never reached.
        fail("the task did not end in its dialog");
        return null;
    }

    private void dismiss() {
        // Taps the OK button of the latest dialog, then idles so its dismissal runs before the
        // next step.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.FabOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDialog(AlertDialog dialog, int title, int message) {
        assertEquals(activity.getString(title), ((TextView) dialog.findViewById(R.id.TitDialog)).getText().toString());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.TxtMensaje)).getText().toString());
    }

    private byte[] picture(String code) throws IOException {
        return Files.readAllBytes(new File(pictures, code).toPath());
    }

    /** Every column but the timestamps (a restore stamps its own) of the rows not marked deleted. */
    private static List<String> liveRows() {
        // Each row becomes its column values joined with '|'. A NULL column reads as null from the
        // cursor and is appended as the text "null".
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = TestSupport.db();
        for (String sql : new String[]{
                "SELECT codcat, posicion, categoria, icono FROM Categorias WHERE isDel='false'",
                "SELECT codcat, codrec, titulo, ingredientes, elaboracion, comentario, variaciones, estrellas, dificultad"
                        + " FROM Recetas WHERE isDel='false'",
                "SELECT codrec, codfot, titulo, posicion FROM OtrasFotos WHERE isDel='false'"}) {
            try (Cursor c = db.rawQuery(sql, null)) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.append(c.getString(i)).append('|');
                    }
                    rows.add(row.toString());
                }
            }
        }
        // Closes the connection this helper opened; the fragment under test opens its own.
        db.close();
        return rows;
    }

    private void emptyDatabaseAndPictures() {
        SQLiteDatabase db = TestSupport.db();
        for (String table : new String[]{"Categorias", "Recetas", "OtrasFotos"}) {
            db.execSQL("DELETE FROM " + table);
        }
        db.close();
        // pictures holds files written in setUp, so listFiles is not null here. A delete that
        // fails stops the test rather than leaving a file for the restore to find.
        for (File picture : pictures.listFiles()) {
            assertTrue(picture.delete());
        }
    }
}
