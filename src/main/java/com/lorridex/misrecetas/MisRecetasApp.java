/*
 * Registers the app's three notification channels when the process starts, on API 26 and later,
 * each with a fixed id, a localized name and an importance. Calling createNotificationChannel with
 * an id that already exists only updates its name. The user's choices for that channel are kept,
 * so running this on every launch leaves existing settings as they are.
 */
package com.lorridex.misrecetas;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.lorridex.misrecetas.trial.R;

/**
 * Creates, once per process and before any receiver or service runs, the notification channels
 * the app posts to: the automatic backup's result (ReceiverBackup), the running kitchen timer
 * (ServiceTimer, refreshed every second, so silent) and the finished timer (ReceiverTemporizador,
 * with the raw/al_despertador sound).
 */
public class MisRecetasApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26; older versions post notifications without
        // them, so there is nothing to create.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);

        // The posting code must use these exact id strings; a changed id creates a new channel and
        // leaves the old one in the system settings.
        NotificationChannel backup = new NotificationChannel("misrecetas.backup.completed",
                getString(R.string.canalBackup), NotificationManager.IMPORTANCE_DEFAULT);
        backup.enableLights(true);
        backup.setLightColor(Color.GREEN);
        nm.createNotificationChannel(backup);

        // Low importance: the ongoing timer shows without sound or a heads-up popup.
        nm.createNotificationChannel(new NotificationChannel("misrecetas.temporizador.initiated",
                getString(R.string.canalTemporizador), NotificationManager.IMPORTANCE_LOW));

        NotificationChannel fin = new NotificationChannel("misrecetas.temporizador.completed",
                getString(R.string.canalTemporizadorFin), NotificationManager.IMPORTANCE_HIGH);
        // A resource URI built from the package name, the type raw and the name al_despertador, so
        // the channel can find the sound file inside the app.
        Uri sonido = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(getPackageName()).appendPath("raw").appendPath("al_despertador").build();
        // Sound and lights must be set before createNotificationChannel, because the system
        // ignores later changes to them on an existing channel; USAGE_ALARM plays the sound on the
        // alarm stream.
        fin.setSound(sonido, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        fin.enableLights(true);
        fin.setLightColor(Color.GREEN);
        nm.createNotificationChannel(fin);
    }
}
