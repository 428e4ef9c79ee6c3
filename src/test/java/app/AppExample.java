/*
 * Runs the app DAOs, the rate limiter and the async task once each in a Robolectric application
 * and prints the results instead of asserting them. The spec-1 WorkSpec row must be inserted
 * first, because the name and progress rows refer to it. Progress is read back through
 * WorkManager's own DAO.
 */
package app;

import androidx.work.Data;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dao.PreferenceDaoImpl;
import app.dao.PreferenceEntity;
import app.dao.WorkNameDaoImpl;
import app.dao.WorkNameEntity;
import app.dao.WorkProgressDaoImpl;
import app.dao.WorkProgressEntity;
import app.throttle.AbstractRunnableTask;
import app.throttle.RateLimiter;

/**
 * Example of the package app/: runs each job once and prints what it got. Not a test (surefire's
 * default patterns skip it); run it with: mvn -B -q test -Dtest=AppExample
 * The RoomDatabase handed to the DAOs is WorkManager's own in-memory WorkDatabase, which has the
 * Preference, WorkName and WorkProgress tables their SQL names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        // With Runnable::run as the executor, queries run on the calling thread; true asks for the
        // in-memory test database.
        WorkDatabase db = WorkDatabase.create(RuntimeEnvironment.getApplication(), Runnable::run, true);
        // WorkName and WorkProgress rows need this spec to exist.
        db.workSpecDao().insertWorkSpec(new WorkSpec("spec-1", "demo.Worker"));

        PreferenceDaoImpl preferences = new PreferenceDaoImpl(db);
        PreferenceEntity preference = new PreferenceEntity();
        preference.key = "last_cleanup";
        preference.longValue = 1700000000L;
        preferences.insertPreference(preference);
        // Reads back the long stored under the key, expected to print 1700000000.
        System.out.println("preference last_cleanup = " + preferences.getLongValue("last_cleanup"));

        WorkNameDaoImpl names = new WorkNameDaoImpl(db);
        for (String name : new String[] {"sync", "backup"}) {
            WorkNameEntity workName = new WorkNameEntity();
            workName.name = name;
            workName.workSpecId = "spec-1";
            names.insertWorkName(workName);
        }
        // Both names were inserted for spec-1, so both should be listed.
        System.out.println("names of spec-1 = " + names.getWorkNamesBySpecId("spec-1"));

        WorkProgressDaoImpl progress = new WorkProgressDaoImpl(db);
        WorkProgressEntity entry = new WorkProgressEntity();
        entry.workSpecId = "spec-1";
        entry.progress = new Data.Builder().putInt("percent", 25).build();
        progress.insertProgress(entry);
        // Read through WorkManager's DAO rather than the one being run, so the printed value
        // doesn't depend on the code shown.
        System.out.println("progress stored = " + db.workProgressDao().getProgressForWorkSpecId("spec-1"));
        entry.progress = new Data.Builder().putInt("percent", 100).build();
        // Same workSpecId again; DaoTest shows this replaces the earlier row, so 100 is printed.
        progress.insertProgress(entry);
        System.out.println("progress replaced = " + db.workProgressDao().getProgressForWorkSpecId("spec-1"));
        progress.deleteByWorkSpecId("spec-1");
        System.out.println("progress after delete = " + db.workProgressDao().getProgressForWorkSpecId("spec-1"));
        // Inserted again so that deleteAll has a row to remove.
        progress.insertProgress(entry);
        progress.deleteAll();
        System.out.println("progress after deleteAll = " + db.workProgressDao().getProgressForWorkSpecId("spec-1"));
        db.close();

        // ThrottleTest waits 2100 ms for the second acquisition to be allowed, while this waits
        // 2000.
        RateLimiter limiter = new RateLimiter(2);
        System.out.println("rate limiter: first = " + limiter.tryAcquire() + ", at once = " + limiter.tryAcquire());
        Thread.sleep(2000);
        System.out.println("rate limiter: after 2 s = " + limiter.tryAcquire());

        AbstractRunnableTask task = new AbstractRunnableTask() {
            @Override
            public void runTask() {
                System.out.println("task ran on thread " + Thread.currentThread().getName());
            }
        };
        // get() blocks until runTask finishes, so the task's line prints before the caller's.
        task.runAsync().get();
        System.out.println("runAsync called from thread " + Thread.currentThread().getName());
    }
}
