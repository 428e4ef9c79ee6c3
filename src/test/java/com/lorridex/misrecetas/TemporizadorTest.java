package com.lorridex.misrecetas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorridex.misrecetas.trial.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import testsupport.TestSupport;


@RunWith(RobolectricTestRunner.class)
public class TemporizadorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        TestSupport.resetDatabaseManager();
    }

    private ActivityTemporizador openFromDrawer() {
        ActivityPrincipal main = Robolectric.buildActivity(ActivityPrincipal.class).setup().get();
        ListView drawer = main.findViewById(R.id.LstDrawer);
        shadowOf(drawer).clickFirstItemContainingText(app.getString(R.string.titDrawer4));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTemporizador.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityTemporizador.class, started).setup().get();
    }

    private TextView restante(ActivityTemporizador timer) {
        return timer.findViewById(R.id.TxtRestante);
    }

    /** The countdown thread posts notification 1 about once a second (real time). */
    private Notification waitForTitle(String regex) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Notification n = shadowOf(nm).getNotification(1);
            if (n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).matches(regex)) return n;
            Thread.sleep(100);
        }
        fail("no notification titled " + regex);
        return null;
    }

    @Test
    public void drawerOpensTimerThatStartsAndStops() {
        ActivityTemporizador timer = openFromDrawer();
        ((NumberPicker) timer.findViewById(R.id.PickMinutos)).setValue(10);
        long now = System.currentTimeMillis();
        timer.findViewById(R.id.BtnIniciar).performClick();

        assertEquals(600000, prefs.getLong("alarmaTot", 0));
        long fin = prefs.getLong("alarmaFin", 0);
        assertTrue(fin >= now + 600000 && fin < now + 605000);
        assertEquals(ServiceTimer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(fin, alarm.getTriggerAtMs());
        assertEquals(ReceiverTemporizador.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("10:00", restante(timer).getText().toString());

        timer.findViewById(R.id.BtnParar).performClick();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(ServiceTimer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, prefs.getLong("alarmaFin", -1));
        assertEquals("00:00", restante(timer).getText().toString());
    }

    @Test
    public void minutesBelowTheRangeStopAtOneMinute() {
        ActivityTemporizador timer = openFromDrawer();
        ((NumberPicker) timer.findViewById(R.id.PickMinutos)).setValue(0);
        timer.findViewById(R.id.BtnIniciar).performClick();

        assertEquals(60000, prefs.getLong("alarmaTot", 0));
    }

    @Test
    public void countsDownAndEndsWithFinishedNotification() throws Exception {
        ActivityTemporizador timer = Robolectric.buildActivity(ActivityTemporizador.class).setup().get();
        ((NumberPicker) timer.findViewById(R.id.PickMinutos)).setValue(2);
        timer.findViewById(R.id.BtnIniciar).performClick();
        ServiceController<ServiceTimer> service = Robolectric.buildService(ServiceTimer.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            Notification n = waitForTitle(app.getString(R.string.restante) + " 01:5\\d ");
            assertEquals("misrecetas.temporizador.initiated", n.getChannelId());
            assertEquals(app.getString(R.string.alarmaEstablecida) + " 2 " + app.getString(R.string.minutos),
                    String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

            // 90 s on: the end is 90 s nearer
            prefs.edit().putLong("alarmaFin", prefs.getLong("alarmaFin", 0) - 90000).commit();
            n = waitForTitle(app.getString(R.string.restante) + " 00:2\\d ");
            int progress = n.extras.getInt(Notification.EXTRA_PROGRESS);
            assertTrue(progress >= 75 && progress <= 80);
        } finally {
            service.destroy();
        }
        Thread.sleep(1200); // the countdown thread sees the stop on its next pass

        ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification fin = shadowOf(nm).getNotification(1);
        assertEquals("misrecetas.temporizador.completed", fin.getChannelId());
        assertEquals(app.getString(R.string.alarmaFinalizada),
                String.valueOf(fin.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertNotNull(nm.getNotificationChannel("misrecetas.temporizador.completed").getSound());
        assertEquals(ServiceTimer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
