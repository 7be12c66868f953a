/*
 * A Runnable holding the receiver; its run empties the episode screen's status message.
 */
package com.alroria.maha;

/**
 * Posted by the episode screen's cache receiver after a delete: clears the "deleted" status text.
 */
final class ClearStatusTask implements Runnable
{
    final Podcast14110_Episode_AudioCacheServiceReceiver receiver;

    ClearStatusTask( Podcast14110_Episode_AudioCacheServiceReceiver receiver )
    {
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        // Reaches the screen through the receiver's episode field when it runs, not when it is
        // posted.
        receiver.episode.showStatusMessage( "" );
    }
}
