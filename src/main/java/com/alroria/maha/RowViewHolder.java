/*
 * Caches a row's child views, looked up once when the row is inflated, for the adapter to reuse.
 */
package com.alroria.maha;

import android.widget.ImageView;
import android.widget.TextView;

final class RowViewHolder {
    ImageView playMarker = null;
    TextView titleView = null;
    TextView descriptionView = null;
    TextView dateView = null;
    TextView statusView = null;
}
