/*
 * The preferences are the only shared state: startTimer writes alarmaFin and alarmaTot, stopTimer
 * sets alarmaFin to 0, and showRemaining works out the display from alarmaFin alone. That is why
 * the countdown stays right after the screen is left and opened again. The tick reposts itself
 * every second on the main thread while time remains, and onPause removes it.
 */
package com.lorridex.misrecetas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.lorridex.misrecetas.trial.R;

import java.util.Locale;

/**
 * The kitchen timer: choose the minutes, start, stop. Start stores the end time "alarmaFin" and
 * the length "alarmaTot" (ms) in the default preferences, where ServiceTimer reads them, starts
 * ServiceTimer (the countdown notification) and sets the alarm that runs ReceiverTemporizador at
 * the end. Stop cancels both. While the screen is shown it counts down the time left.
 */
public class ActivityTemporizador extends AppCompatActivity {

    private NumberPicker pickMinutos;
    private TextView txtRestante;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::showRemaining;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temporizador);
        setTitle(R.string.titDrawer4);
        pickMinutos = findViewById(R.id.PickMinutos);
        pickMinutos.setMinValue(1);
        pickMinutos.setMaxValue(180);
        pickMinutos.setWrapSelectorWheel(false);
        pickMinutos.setValue(5);
        txtRestante = findViewById(R.id.TxtRestante);
        findViewById(R.id.BtnIniciar).setOnClickListener(v -> startTimer());
        findViewById(R.id.BtnParar).setOnClickListener(v -> stopTimer());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming recomputes from the stored end time, so time spent away from the screen is
        // counted.
        showRemaining();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the per-second updates while the screen is hidden; onResume starts them again.
        handler.removeCallbacks(tick);
    }

    private PendingIntent alarmIntent() {
        // The same request code and explicit intent give a matching PendingIntent each time, so
        // cancel in stopTimer finds the alarm set in startTimer; newer Android versions require a
        // mutability flag.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, ReceiverTemporizador.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startTimer() {
        // The long literal makes the product a long. Example: 5 minutes gives 300000 ms.
        long total = pickMinutos.getValue() * 60000L;
        long fin = System.currentTimeMillis() + total;
        // commit: the service's first pass must already see the new values.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("alarmaFin", fin).putLong("alarmaTot", total).commit();
        startService(new Intent(this, ServiceTimer.class));
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // From Android 12 exact alarms need the user's permission; without it the inexact call is
        // used, which may fire later than fin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fin, alarmIntent());
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fin, alarmIntent());
        }
        showRemaining();
    }

    private void stopTimer() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent());
        stopService(new Intent(this, ServiceTimer.class));
        // alarmaTot is kept: ServiceTimer divides by it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("alarmaFin", 0).apply();
        // Notification 1 is removed here as well as stopping the service.
        NotificationManagerCompat.from(this).cancel(1);
        showRemaining();
    }

    private void showRemaining() {
        // Removing first keeps at most one pending tick, however often this is called.
        handler.removeCallbacks(tick);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Adding 999 before dividing rounds up, so 1 ms left shows 00:01 and 00:00 appears only
        // once the time is up; a past or zero alarmaFin gives 0. Example: 61500 ms left gives
        // (61500 + 999) / 1000 = 62, shown as 01:02.
        long segundos = Math.max(0, (prefs.getLong("alarmaFin", 0) - System.currentTimeMillis() + 999) / 1000);
        // Minutes are not capped at 59: 180 minutes shows 180:00.
        txtRestante.setText(String.format(Locale.US, "%02d:%02d", segundos / 60, segundos % 60));
        if (segundos > 0) {
            // A tick is posted only while time remains, so the display stops at 00:00.
            handler.postDelayed(tick, 1000);
        }
    }
}
