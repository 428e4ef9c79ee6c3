/*
 * Broadcasts ACTION_BOOT_COMPLETED and checks which automatic alarms come back: both backup and
 * sync when both are switched on in the default preferences, and none when neither is. The
 * expected times are computed from a Calendar taken just before the broadcast. The alarms are
 * matched through ReceiverBackupTest's request codes and assertAlarmAt.
 */
package com.lorridex.misrecetas;

import static com.lorridex.misrecetas.ReceiverBackupTest.assertAlarmAt;
import static com.lorridex.misrecetas.ReceiverBackupTest.fmt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReceiverBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void bootRearmsTheBackupAndSyncAlarmsThatAreOn() throws Exception {
        // With sincroFreq "1", the sync alarm is placed 15 minutes on, per the assertion below.
        prefs.edit().putBoolean("autoBackup", true).putString("autoHora", "06:15")
                .putBoolean("autoSincro", true).putString("sincroFreq", "1").commit();
        Calendar now = Calendar.getInstance();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        Calendar backupDay = (Calendar) now.clone();
        // Compares minutes since midnight with 375 for 06:15. At 06:10 (370) the backup runs
        // today, and at 06:20 (380) it moves to tomorrow; at exactly 06:15 this expects today.
        if (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) > 6 * 60 + 15) {
            backupDay.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(fmt("dd/MM/yyyy", backupDay), prefs.getString("fechaBackup", ""));
        assertEquals("06:15", prefs.getString("horaBackup", ""));
        assertAlarmAt(app, ReceiverBackupTest.BACKUP, ReceiverBackup.class, fmt("dd/MM/yyyy", backupDay), "06:15");
        Calendar sync = (Calendar) now.clone();
        // The sync runs now plus 15 minutes, so late in the evening its date is the next day.
        sync.add(Calendar.MINUTE, 15);
        assertEquals(fmt("HH:mm", sync), prefs.getString("horaSincro", ""));
        assertAlarmAt(app, ReceiverBackupTest.SYNC, ReceiverSincroniza.class, fmt("dd/MM/yyyy", sync), fmt("HH:mm", sync));
    }

    @Test
    public void bootWithBothOffSetsNoAlarm() {
        // With fresh preferences, autoBackup and autoSincro are both unset.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
