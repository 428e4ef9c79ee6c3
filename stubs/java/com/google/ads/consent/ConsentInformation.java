// Stand-in for ConsentInformation of Google's ad consent library (com.google.android.ads.consent,
// not on Maven Central; its consent service is not served here). It keeps only the members the app
// calls: getInstance and reset, which forgets the consent stored on the device.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;
    private final Context context;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    /** Forgets the stored consent (the library's prefs file), so it is asked again. */
    public void reset() {
        context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
