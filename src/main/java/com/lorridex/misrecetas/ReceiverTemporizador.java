/*
 * Turns the timer's completion broadcast into a finished-alarm notification with sound, light and
 * a tap target of ActivityTemporizador, then stops ServiceTimer.
 */
package com.lorridex.misrecetas;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.lorridex.misrecetas.trial.R;

public class ReceiverTemporizador extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no notification manager nothing happens, and ServiceTimer is not stopped either.
		if (nm != null) {
			final NotificationCompat.Builder nb = new NotificationCompat.Builder(context,"misrecetas.temporizador.completed");
			nb.setAutoCancel(true);
			nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.mipmap.ic_notif_crono_large_off));
			nb.setSmallIcon(R.mipmap.ic_notif_crono_off);
			nb.setContentTitle(context.getResources().getString(R.string.app_name));
			nb.setContentText(context.getResources().getString(R.string.alarmaFinalizada));

			final Resources res = context.getResources();
			nb.setSound(new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(res.getResourcePackageName(R.raw.al_despertador))
					.appendPath(res.getResourceTypeName(R.raw.al_despertador)).appendPath(res.getResourceEntryName(R.raw.al_despertador)).build());

			// Green light, 200 ms on and 2000 ms off.
			nb.setLights(Color.GREEN, 200, 2000);

			nb.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ActivityTemporizador.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			// Id 1 is the id ServiceTimer posts its countdown under, so this notice replaces that
			// one.
			nm.notify(1, nb.build());

			// This runs ServiceTimer's onDestroy, which clears the flag that ends its
			// once-a-second loop.
			context.stopService(new Intent(context, ServiceTimer.class));
		}
	}
}
