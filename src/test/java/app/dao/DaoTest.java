/*
 * Robolectric tests of the three DAO implementations. Each test runs on a fresh in-memory
 * WorkDatabase made in setUp and closed in tearDown, and checks results through either the DAO
 * under test or WorkManager's own DAO.
 */
package app.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.work.Data;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DAOs over WorkManager's own in-memory WorkDatabase, whose Preference, WorkName and
 * WorkProgress tables are the ones their SQL names.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private WorkDatabase db;

    @Before
    public void setUp() {
        // A new in-memory database for each test keeps the tests independent of the order they run
        // in.
        db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, true);
        // WorkName and WorkProgress rows point at a WorkSpec row (foreign key).
        db.workSpecDao().insertWorkSpec(new WorkSpec("spec-1", "demo.Worker"));
    }

    @After
    public void tearDown() {
        db.close();
    }

    @Test
    public void storesAndReadsAPreferenceLongValue() {
        PreferenceDaoImpl dao = new PreferenceDaoImpl(db);
        PreferenceEntity p = new PreferenceEntity();
        p.key = "last_run";
        p.longValue = 42L;
        dao.insertPreference(p);
        // Inserting again with the same key; the assertion shows the value is replaced instead of
        // the insert failing or adding a row.
        p.longValue = 43L;
        dao.insertPreference(p);
        assertEquals(Long.valueOf(43L), dao.getLongValue("last_run"));
        // An absent key gives null, not 0.
        assertNull(dao.getLongValue("missing"));
    }

    @Test
    public void linksNamesToAWorkSpecAndListsThem() {
        WorkNameDaoImpl dao = new WorkNameDaoImpl(db);
        // sync is inserted twice, and the expected list holds it once.
        for (String name : new String[] {"sync", "backup", "sync"}) {
            WorkNameEntity n = new WorkNameEntity();
            n.name = name;
            n.workSpecId = "spec-1";
            dao.insertWorkName(n);
        }
        List<String> names = dao.getWorkNamesBySpecId("spec-1");
        // Sorted because the query's order is not what is being checked.
        names.sort(null);
        assertEquals(Arrays.asList("backup", "sync"), names);
        // An unknown spec id gives an empty list, not null.
        assertEquals(0, dao.getWorkNamesBySpecId("spec-2").size());
    }

    @Test
    public void storesReplacesAndDeletesProgress() {
        WorkProgressDaoImpl dao = new WorkProgressDaoImpl(db);
        WorkProgressEntity p = new WorkProgressEntity();
        p.workSpecId = "spec-1";
        p.progress = new Data.Builder().putInt("percent", 10).build();
        dao.insertProgress(p);
        p.progress = new Data.Builder().putInt("percent", 80).build();
        // A second insert for the same spec replaces the first row, so 80 is read back.
        dao.insertProgress(p);
        // The -1 default would show up if the key were missing.
        assertEquals(80, db.workProgressDao().getProgressForWorkSpecId("spec-1").getInt("percent", -1));
        dao.deleteByWorkSpecId("spec-1");
        assertNull(db.workProgressDao().getProgressForWorkSpecId("spec-1"));
        // Inserted again so that deleteAll is checked on a table that is not empty.
        dao.insertProgress(p);
        dao.deleteAll();
        assertNull(db.workProgressDao().getProgressForWorkSpecId("spec-1"));
    }
}
