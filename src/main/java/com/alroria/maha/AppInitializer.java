/*
 * Offers a static initialize hook taking an Activity, with an empty body; the private constructor
 * means the class is never instantiated.
 */
package com.alroria.maha;

import android.app.Activity;

/**
 * Plain stand-in for the app-wide start-up an outside service did from the launcher screens.
 * The code shows no effect of it, so it does nothing.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    static void initialize(Activity activity) {
    }
}
