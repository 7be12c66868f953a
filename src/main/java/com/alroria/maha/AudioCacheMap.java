/*
 * Keeps one CacheItem per URI string in the order URIs were first set, and tells one optional
 * CacheListener whenever a status is set. File paths are derived from the URI alone under a fixed
 * folder on external storage. Any instance, even a fresh one, therefore computes the same path for
 * the same URI, and this is how AudioService looks for cached copies.
 */
package com.alroria.maha;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache held by AudioCacheService: a CacheItem per URI. Setters create the entry they
 * name; getters of an unknown URI answer as for an empty entry. It travels in intents to
 * AudioCacheSaver and back from AudioCacheLoader, which store it with writeTo / readFrom; a parcel
 * carries the same bytes.
 */
public final class AudioCacheMap implements CacheStore, Parcelable
{
    /** The sentinel AudioCacheService.onCreate replaces by a fresh map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so writeTo stores entries, and readFrom restores them, in the order
     * they were first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Set once in the constructor from the external storage root; every path below is built from
     * it.
     */
    private final String cacheDirectory;
    /**
     * Only one listener is held: setting another replaces it, and null silences notifications.
     */
    private CacheListener listener;

    public AudioCacheMap()
    {
        cacheDirectory = new File( Environment.getExternalStorageDirectory(), "Android/data/com.alroria.maha/cache" ).getPath();
    }

    /**
     * Creates and stores the entry on first use. Every setter goes through here, so any set call
     * adds the URI and contains() turns true for it.
     */
    private CacheItem obtain( String from )
    {
        CacheItem item = items.get( from );
        if ( item == null )
        {
            item = new CacheItem();
            items.put( from, item );
        }
        return item;
    }

    private void notifyStatus( String from, CacheState newStatus )
    {
        if ( listener != null )
            listener.onStatusChange( from, newStatus );
    }

    @Override
    public CacheItem getItem( String from )
    {
        CacheItem item = items.get( from );
        // An unknown URI gets CacheItem.empty() without storing it, so reading never adds an
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory()
    {
        return cacheDirectory;
    }

    @Override
    public void setListener( CacheListener l )
    {
        listener = l;
    }

    @Override
    public void setProgress( String from, int progress )
    {
        // Progress changes are not reported to the listener; only status changes are.
        obtain( from ).progress = progress;
    }

    @Override
    public void setItemStatus( String path, int progress, CacheState status )
    {
        CacheItem item = obtain( path );
        item.progress = progress;
        item.status = status;
        // The listener is called after both fields are set, so it sees the new progress too.
        notifyStatus( path, status );
    }

    @Override
    public void setStatus( String from, CacheState newStatus )
    {
        obtain( from ).status = newStatus;
        notifyStatus( from, newStatus );
    }

    @Override
    public void setTargetPath( String from, String to )
    {
        obtain( from ).targetPath = to;
    }

    @Override
    public void setCached( String from, boolean cached )
    {
        obtain( from ).cached = cached;
    }

    @Override
    public boolean contains( String from )
    {
        // This differs from the getters, which answer an unknown URI like an empty entry.
        return items.containsKey( from );
    }

    @Override
    public boolean isCached( String from )
    {
        return getItem( from ).cached;
    }

    @Override
    public int getProgress( String from )
    {
        return getItem( from ).progress;
    }

    @Override
    public CacheState getStatus( String from )
    {
        return getItem( from ).status;
    }

    @Override
    public String getPath( String from )
    {
        return new File( cacheDirectory, getFileName( from ) ).getPath();
    }

    /**
     * The URI's hash (so equal names from different places do not meet) and its last path
     * segment, e.g. "1a2b3c4d_episode1.mp3".
     */
    @Override
    public String getFileName( String from )
    {
        String name = Uri.parse( from ).getLastPathSegment();
        if ( name == null )
            name = "";
        // %08x pads the hash to eight lowercase hex digits; a negative hash prints as its unsigned
        // value. Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so the segment "ep 1(a).mp3" turns into "ep_1_a_.mp3".
        return String.format( Locale.US, "%08x_%s", from.hashCode(), name.replaceAll( "[^A-Za-z0-9._-]", "_" ) );
    }

    /**
     * Where a download is written until it is complete; HttpDownloader then renames it to getPath.
     */
    @Override
    public String getTempPath( String from )
    {
        return getPath( from ) + ".tmp";
    }

    /**
     * Cache file layout: the entry count, then per entry its URI, status name, progress, cached
     * flag and target path.
     */
    final void writeTo( DataOutputStream out ) throws IOException
    {
        // The count comes first so readFrom knows how many entries follow.
        out.writeInt( items.size() );
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            CacheItem item = entry.getValue();
            out.writeUTF( entry.getKey() );
            // The status is stored by its constant name and read back with valueOf, so renaming a
            // CacheState constant makes older files unreadable.
            out.writeUTF( item.status.name() );
            out.writeInt( item.progress );
            out.writeBoolean( item.cached );
            // A null target path is written as "", and readFrom gives it back as "", not null.
            out.writeUTF( item.targetPath != null ? item.targetPath : "" );
        }
    }

    static AudioCacheMap readFrom( DataInputStream in ) throws IOException
    {
        // The new map has no listener, so a map loaded from a file or a parcel must have one set
        // again.
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for ( int i = 0; i < count; i++ )
        {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheState.valueOf( in.readUTF() );
            item.progress = in.readInt();
            item.cached = in.readBoolean();
            item.targetPath = in.readUTF();
            // If a URI appears twice, its later entry replaces the earlier one.
            map.items.put( uri, item );
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * A parcel carries the bytes of the cache file layout.
     */
    @Override
    public void writeToParcel( Parcel out, int flags )
    {
        // Writing to an in-memory stream is not expected to fail; any IOException is rethrown
        // unchecked rather than leaving a partial parcel.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            writeTo( new DataOutputStream( bytes ) );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( e );
        }
        out.writeByteArray( bytes.toByteArray() );
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel( Parcel in )
        {
            try
            {
                // The byte array is decoded exactly as a cache file would be, so the parcel and
                // the file layout can never drift apart.
                return readFrom( new DataInputStream( new ByteArrayInputStream( in.createByteArray() ) ) );
            }
            catch ( IOException e )
            {
                throw new IllegalStateException( e );
            }
        }

        @Override
        public AudioCacheMap[] newArray( int size )
        {
            return new AudioCacheMap[size];
        }
    };
}
