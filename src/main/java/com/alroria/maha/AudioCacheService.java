/*
 * Keeps an in-memory audio cache map and answers every CacheStore call by forwarding it to that
 * map. It drives three helper services through intents: FileDownloader fetches audio files,
 * AudioCacheSaver writes the map to a file, and AudioCacheLoader reads one back. Their results
 * come back as broadcasts to locally registered receivers, which update the map and re-announce
 * them under AudioCache actions. Switching cache files is a save-then-load chain: selectFile parks
 * the new name, saves the current file, and the saver receiver starts the parked load when the
 * save ends. The map, loadedFile, pendingLoadFile and the loading and saving fields are shared by
 * the service and its receivers, and onCreate must register those receivers before any result can
 * arrive.
 */
package com.alroria.maha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to the cache field while it is null-checked; with no cache it
 * returns a fallback (empty item, empty string, -1, NONE or false) or does nothing. The cache is
 * null after onDestroy.
 */
public class AudioCacheService extends Service implements CacheStore
{
    /**
     * Holds the listener given to setListener; it is not handed to the cache, which gets a
     * ServiceCacheListener in onCreate and a LoadedCacheListener after each load.
     */
    CacheListener listener;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * service.
     */
    private final Handler handler;
    /**
     * Name of a cache file to load once the save of loadedFile started by selectFile has ended;
     * empty when nothing waits.
     */
    String pendingLoadFile;
    /**
     * Name of the file whose contents are in cache; it is set only when the loader reports LOADED,
     * so a cancelled or failed load keeps the previous name.
     */
    String loadedFile;
    CacheStore cache;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set when a load or save is started; cleared by the receivers, in onCreate and in onDestroy.
     */
    boolean loading;
    boolean saving;
    /**
     * Name of the load or save in flight, or empty. loadCache and saveCache refuse a request whose
     * name equals it, and the receivers act only on broadcasts carrying the same name, so a result
     * for another file is dropped.
     */
    String loadingFile;
    String savingFile;

    @Override
    public final CacheItem getItem( String from )
    {
        return cache != null ? cache.getItem(from) : CacheItem.empty( );
    }

    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory(  ) : "" ;
    }

    /**
     * Starts with a fresh map so the forwarding methods work even before onCreate; onCreate keeps
     * this instance and replaces only a null or EMPTY cache.
     */
    public AudioCacheService()
    {
        super();
        loadedFile = "";
        pendingLoadFile = "";
        cache = new AudioCacheMap( );
        handler = new Handler();
    }

    @Override
    public final void setListener( CacheListener l )
    {
        listener = l;
    }

    @Override
    public final void setProgress( String from, int progress )
    {
        if ( cache != null )
            cache.setProgress( from, progress );
    }

    @Override
    public final void setItemStatus( String path, int progress, CacheState status )
    {
        if ( cache != null )
            cache.setItemStatus( path, progress, status );
    }

    @Override
    public final void setStatus( String from, CacheState newStatus )
    {
        if ( cache != null )
            cache.setStatus( from, newStatus );
    }

    @Override
    public final void setTargetPath( String from, String to )
    {
        if ( cache != null )
            cache.setTargetPath( from, to );
    }

    /**
     * Re-announces a finished download to the app, carrying the source uri, the local path and the
     * autoplay flag passed through from requestDownload.
     */
    final void broadcastDownloaded( String from, String to, boolean autoPlay )
    {
        Intent intent = new Intent( );
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FROM_URI", from );
        intent.putExtra( "com.alroria.maha.extra.TO_PATH", to );
        intent.putExtra( "com.alroria.maha.extra.AUTOPLAY", autoPlay );
        sendBroadcast( intent );
    }

    @Override
    public final void setCached( String from, boolean cached )
    {
        if ( cache != null )
            cache.setCached( from, cached );
    }

    /**
     * Returns true when the file is already cached on disk, after broadcasting ALREADY_IN_CACHE,
     * or when a download was handed to FileDownloader. Returns false for a null or empty uri, a
     * null cache, or no network connection; in that last case the item's status is left untouched.
     */
    public final boolean requestDownload( String fromUri, boolean overwrite, boolean autoPlay )
    {
        boolean retval = false;
        Intent intent;
        String toPath;
        if ( cache != null && fromUri != null && fromUri.length() > 0 )
        {
            // toPath stays non-null only when overwrite is false, the map marks the uri cached and
            // the file at getPath exists. With overwrite true, the short-circuit skips getPath
            // entirely. Example: the uri is marked cached but its file was deleted, so exists() is
            // false, toPath becomes null and a new download follows.
            if ( overwrite || !cache.isCached( fromUri ) || !( new File( toPath = cache.getPath( fromUri ) ) ).exists() )
            {
                toPath = null;
            }
            if ( toPath != null )
            {
                // already cached.
                cache.setStatus( fromUri, CacheState.READY );
                // On a cache hit nothing is downloaded. The status becomes READY and listeners
                // learn the local path from this broadcast.
                intent = new Intent();
                intent.setAction( "com.alroria.maha.AudioCache.broadcast.ALREADY_IN_CACHE" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.alroria.maha.extra.FROM_URI", fromUri );
                intent.putExtra( "com.alroria.maha.extra.TO_PATH", toPath );
                intent.putExtra( "com.alroria.maha.extra.AUTOPLAY", autoPlay );
                sendBroadcast( intent );
                return true;
            }
            if ( NetworkChecker.isConnected( this ) )
            {
                // The status stays QUEUED until the downloader's DOWNLOADING broadcast moves it on
                // in FileDownloaderReceiver.
                cache.setStatus( fromUri, CacheState.QUEUED );
                String path = cache.getCacheDirectory();
                File cacheDirectory = new File( path );
                // Creates the cache directory and its parents so the downloader has somewhere to
                // write.
                cacheDirectory.mkdirs( );
                // The map records the temp path as the item's target, while the downloader gets
                // the final path from getPath as TO_PATH.
                toPath = cache.getTempPath( fromUri );
                cache.setTargetPath( fromUri, toPath );
                intent = new Intent( this, FileDownloader.class );
                intent.putExtra( "com.alroria.maha.extra.FROM_URI", fromUri );
                intent.putExtra( "com.alroria.maha.extra.TO_PATH", cache.getPath( fromUri ) );
                intent.putExtra( "com.alroria.maha.extra.ACCEPT_HEADER", "audio/*" );
                intent.putExtra( "com.alroria.maha.extra.AUTOPLAY", autoPlay );
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides, above, whether an existing cached copy is reused.
                intent.putExtra( "com.alroria.maha.extra.OVERWRITE", false );
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Lists text/html as a type the downloader is told not to accept for this audio
                // request.
                unacceptableMimeTypes.add( "text/html" );
                intent.putStringArrayListExtra( "com.alroria.maha.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
                startService( intent );
                retval = true;
            }
        }
        return retval;
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage and broadcastFileError. This variant
     * sends an empty FILE extra, so receivers cannot tell which item failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FILE", "" );
        sendBroadcast( intent );
    }

    final void broadcastStatusChange( String from, CacheState newStatus )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is sent as the enum constant's name, so receivers need CacheState.valueOf to
        // turn it back into a value.
        intent.putExtra( "com.alroria.maha.extra.STATUS", newStatus.name(  ) );
        intent.putExtra( "com.alroria.maha.extra.FILE", from );
        sendBroadcast( intent );
    }

    final void broadcastDownloading( String from, String to )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FROM_URI", from );
        intent.putExtra( "com.alroria.maha.extra.TO_PATH", to );
        sendBroadcast( intent );
    }

    @Override
    public final boolean contains( String from )
    {
        return cache != null && cache.contains( from );
    }

    final void broadcastDeleted( String from, String path )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FROM_URI", from );
        intent.putExtra( "com.alroria.maha.extra.TO_PATH", path );
        sendBroadcast( intent );
    }

    @Override
    public final boolean isCached( String from )
    {
        return cache != null && cache.isCached( from );
    }

    @Override
    public final int getProgress( String from )
    {
        // -1 stands for no progress when there is no cache.
        return cache != null ? cache.getProgress( from ) : -1;
    }

    final void broadcastErrorMessage( String from, String message )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.ERROR_MESSAGE", message );
        intent.putExtra( "com.alroria.maha.extra.FILE", from );
        sendBroadcast( intent );
    }

    @Override
    public final CacheState getStatus( String from )
    {
        return cache != null ? cache.getStatus( from ) : CacheState.NONE;
    }

    @Override
    public final String getPath( String from )
    {
        return cache != null ? cache.getPath( from ) : "";
    }

    @Override
    public final String getFileName( String from )
    {
        return cache != null ? cache.getFileName( from ) : "";
    }

    @Override
    public final String getTempPath( String from )
    {
        return cache != null ? cache.getTempPath( from ) : "";
    }

    /**
     * Starts AudioCacheSaver with the whole map and the target name. It is skipped for a null or
     * empty name, a null cache, or when a save under the same name is already in flight. The cast
     * requires cache to be an AudioCacheMap.
     */
    final void saveCache( String filename )
    {
        if ( filename != null && filename.length() > 0 && cache != null && !filename.equals( savingFile ) )
        {
            Intent intent = new Intent( this, AudioCacheSaver.class );
            intent.putExtra( "com.alroria.maha.extra.AUDIO_CACHE", ( AudioCacheMap ) cache );
            intent.putExtra( "com.alroria.maha.extra.FILENAME", filename );
            saving = true;
            // savingFile is set before startService so the saver receiver can match the completion
            // broadcast to this request.
            savingFile = filename;
            startService( intent );
        }
    }

    /**
     * Starts AudioCacheLoader for the named file under the same guards as saveCache. The loaded
     * map arrives later through AudioCacheLoaderReceiver, which swaps it into cache.
     */
    final void loadCache( String filename )
    {
        if ( filename != null && filename.length() > 0 && cache != null && !filename.equals( loadingFile ) )
        {
            Intent intent = new Intent( this, AudioCacheLoader.class );
            intent.putExtra( "com.alroria.maha.extra.FILENAME", filename );
            loading = true;
            loadingFile = filename;
            startService( intent );
            // A parked request for this same file is now under way, so it is dropped to keep the
            // saver receiver from starting it a second time.
            if ( filename.equals( pendingLoadFile ) )
            {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * With nothing loaded, the file is loaded at once. A different file is parked in
     * pendingLoadFile while the current one is saved, and the saver receiver loads it however the
     * save ends. Selecting the file already loaded clears any parked request. Example: loadedFile
     * "a", selectFile("b") sets pending "b" and calls saveCache("a"); SAVED for "a" then calls
     * loadCache("b").
     */
    public final void selectFile( String filename )
    {
        if ( filename != null && filename.length() > 0 )
        {
            if (loadedFile == null || loadedFile.length() == 0 )
            {
                loadCache(filename);
            }
            else
            {
                if ( !filename.equals( loadedFile ) )
                {
                    pendingLoadFile= filename;
                    saveCache( loadedFile );
                }
                else
                {
                    pendingLoadFile= "";
                }
            }
        }
    }

    /**
     * Only an item whose status is DOWNLOADING gets a CANCEL intent to FileDownloader; QUEUED and
     * every other status are left alone. The status itself changes only when the downloader's
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload( String from )
    {
        if ( cache != null && from != null && from.length() > 0 )
        {
            CacheState status = cache.getStatus( from );
            if ( status != CacheState.QUEUED )
            {
                if ( status == CacheState.DOWNLOADING )
                {
                    Intent intent = new Intent("com.alroria.maha.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra( "com.alroria.maha.extra.FROM_URI", from );
                    startService( intent );
                }
            }
        }
    }

    /**
     * Needs a network connection; without one nothing is removed and false is returned. It returns
     * true whenever the uri is marked cached, even if its path turns out empty and nothing
     * happens.
     */
    public final boolean removeCachedFile( String from )
    {
        boolean retval = false;
        if ( cache != null && from != null && from.length() > 0 && NetworkChecker.isConnected( this ) )
        {
            if ( cache.isCached( from ) )
            {
                retval = true;
                final String path = cache.getPath( from );
                if ( path != null && path.length() > 0 )
                {
                    File file = new File( path );
                    if ( file.exists() )
                    {
                        // Deletion runs asynchronously in FileDeleteTask, and its result goes to a
                        // DeleteResultHandler built with this service, the uri and the path.
                        DeleteResultHandler handler = new DeleteResultHandler( this, from, path );
                        FileDeleteTask task = new FileDeleteTask( handler );
                        task.execute( path );
                    }
                    else
                    {
                        // The file is already gone, so the map is updated at once and the item is
                        // reported READY.
                        cache.setCached( from, false );
                        cache.setStatus( from, CacheState.READY );
                    }
                }
            }
        }
        return retval;
    }

    final void broadcastSaved( String filename  )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FILENAME", filename );
        sendBroadcast( intent );
    }

    final void broadcastLoaded( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FILENAME", filename );
        sendBroadcast( intent );
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return new ServiceBinder( this );
    }

    @Override
    public void onCreate()
    {
        // EMPTY is replaced as well, so the listener below is attached to a map this service owns.
        if ( cache == null || cache == AudioCacheMap.EMPTY )
            cache = new AudioCacheMap(  );
        cache.setListener( new ServiceCacheListener( this ));
        // Each receiver is registered only if it is not yet present, so running onCreate again
        // does not register it twice.
        if ( downloaderReceiver == null )
        {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( "com.alroria.maha.FileDownloader.broadcast.DOWNLOADED" );
            intentFilter.addAction( "com.alroria.maha.FileDownloader.broadcast.DOWNLOADING" );
            intentFilter.addAction( "com.alroria.maha.FileDownloader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.alroria.maha.FileDownloader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver( this );
            if ( downloaderReceiver != null )
            {
                registerAppReceiver( downloaderReceiver, intentFilter );
            }
        }
        if ( saverReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( "com.alroria.maha.AudioCacheSaver.broadcast.SAVED" );
            intentFilter.addAction( "com.alroria.maha.AudioCacheSaver.broadcast.CANCELLED" );
            intentFilter.addAction( "com.alroria.maha.AudioCacheSaver.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver( this );
            if ( saverReceiver != null )
            {
                registerAppReceiver( saverReceiver, intentFilter );
                // The saving state is reset together with the registration, so no old in-flight
                // name can block the first save.
                saving = false;
                savingFile = "";
            }
        }
        if ( loaderReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( "com.alroria.maha.AudioCacheLoader.broadcast.LOADED" );
            intentFilter.addAction( "com.alroria.maha.AudioCacheLoader.broadcast.CANCELLED" );
            intentFilter.addAction( "com.alroria.maha.AudioCacheLoader.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver( this );
            if ( loaderReceiver != null )
            {
                registerAppReceiver( loaderReceiver, intentFilter );
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 (TIRAMISU) and later, the receiver is registered with RECEIVER_NOT_EXPORTED, so
     * only broadcasts from this app reach it. Older versions use the two-argument call, which
     * takes no such flag.
     */
    private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter intentFilter )
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            registerReceiver( receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
        }
        else
        {
            registerReceiver( receiver, intentFilter );
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered and flags cleared before the final save. Clearing savingFile
        // first means saveCache is not skipped because an earlier save used the same name.
        if ( downloaderReceiver != null )
        {
            unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null )
        {
            unregisterReceiver( saverReceiver );
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if ( loaderReceiver != null )
        {
            unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Always save the current cache on close.
        saveCache( loadedFile );
        if ( cache != null )
            cache.setListener( null );
        // From here on, every forwarding method returns its fallback value.
        cache = null;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // An action that matches none of the branches has no effect.
        String action = intent.getAction( );
        if ( action.equals( "com.alroria.maha.AudioCache.action.START" ) )
        {
            // Starting the service needs no further work.
        }
        else if ( action.equals( "com.alroria.maha.AudioCache.action.SAVE_CACHE" ) )
        {
            String filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            // A missing or empty name falls back to the default cache file name, the same one
            // LOAD_CACHE uses.
            if ( filename == null || filename.length( ) == 0 )
                filename = "com.alroria.maha_cache.dat";
            saveCache( filename );
        }
        else if ( action.equals( "com.alroria.maha.AudioCache.action.LOAD_CACHE" ) )
        {
            String filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
            if ( filename == null || filename.length( ) == 0 )
                filename = "com.alroria.maha_cache.dat" ;
            loadCache( filename );
        }
        else if ( action.equals( "com.alroria.maha.AudioCache.action.SET_ITEM" ) )
        {
            // Not implemented
        }
        else if ( action.equals( "com.alroria.maha.AudioCache.action.DOWNLOAD" ) )
        {
            final String uri = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
            if ( uri != null && uri.length() > 0 )
            {
                boolean overwrite = intent.getBooleanExtra( "com.alroria.maha.extra.OVERWRITE", false );
                boolean autoPlay = intent.getBooleanExtra( "com.alroria.maha.extra.AUTOPLAY", false );
                requestDownload( uri, overwrite, autoPlay );
            }
        }
        else if ( action.equals( "com.alroria.maha.AudioCache.action.DELETE" ) )
        {
            final String uri = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
            if ( uri != null && uri.length() > 0 )
            {
                removeCachedFile( uri );
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true; // so onRebind will be called.
    }

    final void broadcastCancelled( String filename )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FILENAME", filename );
        sendBroadcast( intent );
    }

    final void broadcastFileError( String from )
    {
        Intent intent = new Intent();
        intent.setAction( "com.alroria.maha.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.alroria.maha.extra.FILE", from );
        sendBroadcast( intent );
    }

    /**
     * SAVED, CANCELLED and ERROR each clear the saving state and then start any parked load, so a
     * failed save still lets the file switch go ahead. A broadcast naming a file other than
     * savingFile is ignored.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheSaverReceiver( AudioCacheService service )
        {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(  Context context, Intent intent )
        {
            String action = intent.getAction();
            String filename;
            if ("com.alroria.maha.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.alroria.maha.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    // The SAVED broadcast goes out before savingFile is cleared. pendingLoadFile
                    // is cleared after loadCache, which already clears it when the names match.
                    service.broadcastSaved( filename );
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            }
            else if ( "com.alroria.maha.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
            {
                filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
                if ( filename != null && filename.equals( service.savingFile ) )
                {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
                    {
                        service.loadCache( service.pendingLoadFile );
                        service.pendingLoadFile = "";
                    }
                }
            }
            else if ( "com.alroria.maha.AudioCacheSaver.broadcast.ERROR".equals( action ) )
            {
                filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
                if ( filename != null && filename.equals( service.savingFile ) )
                {
                    // broadcastError sends an empty FILE extra, so the failed file name is not
                    // passed on.
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if ( service.pendingLoadFile != null && service.pendingLoadFile.length() > 0 )
                    {
                        service.loadCache( service.pendingLoadFile );
                        service.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only LOADED changes cache and loadedFile; CANCELLED and ERROR just report the outcome and
     * clear the loading state, keeping the previous map.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver( AudioCacheService service )
        {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(  Context context, Intent intent )
        {
            String action = intent.getAction();
            String filename;
            if ( "com.alroria.maha.AudioCacheLoader.broadcast.LOADED".equals( action ) )
            {
                filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
                if ( filename != null && filename.equals( service.loadingFile ) )
                {
                    service.loadedFile = filename;
                    // The map parcelled by the loader replaces the service's map entirely; the
                    // cast assumes the extra is an AudioCacheMap.
                    service.cache = ( AudioCacheMap ) intent.getParcelableExtra( "com.alroria.maha.extra.AUDIO_CACHE" );
                    if ( filename.equals( service.pendingLoadFile ) )
                        service.pendingLoadFile = "";
                    // The new map gets a LoadedCacheListener built from this receiver, not the
                    // ServiceCacheListener that onCreate attached to the previous map.
                    service.cache.setListener( new LoadedCacheListener( this ) );
                    service.broadcastLoaded( filename );
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ( "com.alroria.maha.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
            {
                filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
                if ( filename != null && filename.equals( service.loadingFile ) )
                {
                    service.broadcastCancelled( filename );
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
            else if ( "com.alroria.maha.AudioCacheLoader.broadcast.ERROR".equals( action ) )
            {
                filename = intent.getStringExtra( "com.alroria.maha.extra.FILENAME" );
                if ( filename != null && filename.equals( service.loadingFile ) )
                {
                    service.broadcastError();

                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }

    }

    /**
     * Maps FileDownloader broadcasts onto the item status in the map and re-announces them under
     * AudioCache actions. A uri the map does not contain is ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver
    {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service)
        {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(  Context context, Intent intent )
        {
            String action = intent.getAction( );
            // The action strings are distinct, so although the DOWNLOADED test below starts a
            // separate if, at most one branch runs.
            if ( "com.alroria.maha.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
            {
                String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
                if ( from != null && from.length() > 0 )
                {
                    if ( service.cache.contains( from ) )
                    {
                        String to = intent.getStringExtra("com.alroria.maha.extra.TO_PATH");
                        service.cache.setStatus( from, CacheState.DOWNLOADING );
                        service.broadcastDownloading( from,  to );
                    }
                }
            }
            if ( "com.alroria.maha.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
            {
                String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
                if ( from != null && from.length() > 0 )
                {
                    if ( service.cache.contains( from ) )
                    {
                        String to = intent.getStringExtra("com.alroria.maha.extra.TO_PATH");
                        // The item is marked cached before its status becomes DOWNLOADED, so it
                        // already counts as cached once that status is set.
                        service.cache.setCached( from, true );
                        service.cache.setStatus( from, CacheState.DOWNLOADED );
                        boolean autoPlay = intent.getBooleanExtra( "com.alroria.maha.extra.AUTOPLAY", false );
                        service.broadcastDownloaded( from, to, autoPlay );
                    }
                }
            }
            else if ( "com.alroria.maha.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
                if ( from != null && from.length() > 0 )
                {
                    if ( service.cache.contains( from ) )
                    {
                        // A cancellation only changes the status; no AudioCache broadcast is sent
                        // for it.
                        service.cache.setStatus( from, CacheState.CANCELLED );
                    }
                }
            }
            else if ( "com.alroria.maha.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String from = intent.getStringExtra( "com.alroria.maha.extra.FROM_URI" );
                if ( from != null && from.length() > 0 )
                {
                    if ( service.cache.contains( from ) )
                    {
                        service.cache.setStatus( from,  CacheState.ERROR );
                        String error_message = intent.getStringExtra( "com.alroria.maha.extra.ERROR_MESSAGE" );
                        // With a message, the error broadcast names the uri; without one, the
                        // generic broadcastError sends an empty FILE extra.
                        if ( error_message != null && error_message.length() > 0 )
                        {
                            service.broadcastErrorMessage( from, error_message );
                        }
                        else
                        {
                            service.broadcastError(  );
                        }
                    }
                }
            }
        }
    }

}
