/*
 * Static helper that sets a drawable resource on an ImageView.
 */
package com.alroria.maha;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads the screens' background images.
 */
final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Shows the drawable resource in the view. The screens drop it again in onDestroy.
     */
    static void loadImage(ImageView view, Resources resources, int drawableId) {
        // Replaces whatever drawable the view showed before.
        view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
