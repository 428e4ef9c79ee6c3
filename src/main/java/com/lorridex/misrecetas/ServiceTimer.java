/*
 * Shows a running countdown as an ongoing notification that a background thread refreshes about
 * once a second. Each tick recomputes the remaining time and progress from the end and total times
 * in default shared preferences, then reposts notification id 1. The loop ends once onDestroy
 * clears the running flag.
 */
package com.lorridex.misrecetas;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.lorridex.misrecetas.trial.R;

public class ServiceTimer extends Service {
	/**
	 * Set on the main thread and read by TimerThread; volatile makes the change visible to the
	 * loop.
	 */
	private volatile boolean running;
	private long startTime;
	private String remainingText;
	private String totalMinutesText;
	private int remainingPercent;


	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	private void updateRemaining() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceTimer.this);
		final long millisEnd = prefs.getLong("alarmaFin", 0);
		final long millisTot = prefs.getLong("alarmaTot", 0);
		long millisRemaining = millisEnd - System.currentTimeMillis();

		millisRemaining = millisRemaining >= 0 ? millisRemaining : 0;

		// Example: a total of 600000 ms with 150000 left gives 100*150000/600000 = 25, so 75
		// percent done. The division is on longs, so a stored total of 0 throws
		// ArithmeticException.
		remainingPercent = 100 - Math.round(100 * millisRemaining / millisTot);
		// Integer division truncates: 125400 ms gives 125 s, then 2 min and 5 s, shown as "02:05
		// "; 100 minutes or more show three digits.
		final int tot_secs = Math.round(millisRemaining / 1000);
		final int tot_min = tot_secs / 60;

		final String min = Integer.toString(tot_min);
		final String sec = Integer.toString(tot_secs - tot_min * 60);

		final String esMin = min.length() == 1 ? "0" + min : min;
		final String esSec = sec.length() == 1 ? "0" + sec : sec;

		remainingText = esMin + ":" + esSec + " ";
		totalMinutesText =  Integer.toString(Math.round(millisTot / 60000));
	}


	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Reset on every start, even while the thread already runs, and used as the notification's
		// shown time.
		startTime = System.currentTimeMillis();

		// A start while the countdown runs keeps its one thread.
		if (!running) {
			running = true;
			new TimerThread().start();
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
	}

	class TimerThread extends Thread {

		@Override
		public void run() {
			try {

				while (running) {
					updateRemaining();

					final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (nm != null) {
						final NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), "misrecetas.temporizador.initiated");

						final String textoRestante = getString(R.string.restante) + " " + remainingText;
						final String textoEstablecida = getString(R.string.alarmaEstablecida) + " " + totalMinutesText + " " + getText(R.string.minutos);
						nb.setContentTitle(textoRestante);
						nb.setContentText(textoEstablecida);
						nb.setPriority(NotificationCompat.PRIORITY_HIGH);
						nb.setAutoCancel(false);
						nb.setOngoing(true);
						nb.setShowWhen(true);

						nb.setWhen(startTime);

						nb.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_notif_crono_large_on));

						nb.setSmallIcon(R.mipmap.ic_notif_crono_on);

						nb.setProgress(100, remainingPercent, false);

						final Intent i = new Intent(getApplicationContext(), ActivityTemporizador.class);
						nb.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

						nm.notify(1, nb.build());
					}

					// running is checked only after the sleep, so the loop can take up to a second
					// to stop.
					Thread.sleep(1000);
				}

			} catch (final InterruptedException e) {
			}
		}

	}
}
