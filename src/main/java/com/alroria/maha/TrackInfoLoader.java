package com.alroria.maha;

/**
 * A running track-info fetch (StreamInfoTask, AssetInfoTask or RemoteInfoTask). The activities
 * keep it so that closing a dialog or the activity can stop it; AsyncTask.cancel implements it.
 */
interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
