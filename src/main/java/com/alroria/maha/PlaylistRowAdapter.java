/*
 * Supplies rows for a playlist list view, filling each row with a title, a
 * duration-and-description line, a current-track marker, a relative date and a cache status. The
 * data comes from the playlist and an optional cache store. Rows are recycled through a holder
 * kept in the row's tag, so child views are looked up once per inflated row. Swapping either
 * source triggers a full redraw, and a null playlist yields zero rows.
 */
package com.alroria.maha;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistRowAdapter extends BaseAdapter {
    /**
     * Every row uses this one layout, which is why getViewTypeCount reports a single type.
     */
    private final int rowLayoutId;
    private LayoutInflater inflater;
    /**
     * May be null; getCount then returns zero and getView returns rows without filling them.
     */
    private Playlist playlist = null;
    /**
     * Null is allowed; rows then get an empty status instead of cache progress.
     */
    private CacheStore cacheStore = null;
    /**
     * When true, descriptions are converted from HTML to plain text; it starts false and no method
     * here changes it.
     */
    private boolean showHtml = false;

    public PlaylistRowAdapter(Context context, Playlist playlist, CacheStore cacheStore) {
        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        rowLayoutId = R.layout.podcast_list_row_podcast14110;
    }

    /**
     * Replaces the data source and tells the list to redraw every visible row.
     */
    public final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public final void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        int result = 0;
        if (playlist != null) {
            result = playlist.size();
        }
        return result;
    }

    @Override
    public final Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        // The position itself serves as the id; no per-item identity is involved.
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final View getView(int position, View existingView, ViewGroup parent) {
        RowViewHolder holder = null;
        View row = existingView;

        // A fresh row has its child views looked up once and cached in a holder stored as the
        // row's tag; a recycled row reuses that holder.
        if (row == null) {
            row = inflater.inflate(rowLayoutId, parent, false);

            if (row != null) {
                holder = new RowViewHolder();
                holder.titleView = (TextView) row.findViewById(R.id.title);
                holder.descriptionView = (TextView) row.findViewById(R.id.description);
                holder.playMarker = (ImageView) row.findViewById(R.id.play_marker);
                holder.statusView = (TextView) row.findViewById(R.id.status);
                holder.dateView = (TextView) row.findViewById(R.id.date);
                row.setTag(holder);
            }
        } else {
            holder = (RowViewHolder) row.getTag();
        }

        // Each child view is checked for null separately, so a layout missing one of these ids
        // still fills the others.
        if ((playlist != null) && (holder != null)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                if (holder.titleView != null) {
                    holder.titleView.setText(item.getTitle());
                }

                if (holder.descriptionView != null) {
                    String duration = "";
                    String descr = "";

                    // A zero or negative duration leaves the duration part empty; if the duration
                    // formats as "3:05" and the description is "News", the line reads "3:05 -
                    // News", and without a duration only "News" remains.
                    if (item.getDuration() > 0) {
                        duration = TimeFormat.formatDuration(item.getDuration());
                    }

                    if (item.getDescription() != null) {
                        if (showHtml) {
                            descr = Html.fromHtml(item.getDescription()).toString();
                        } else {
                            descr = item.getDescription();
                        }
                    }

                    // The capacity covers both parts plus the three-character separator.
                    StringBuilder sb = new StringBuilder((duration.length() + descr.length() + 3));
                    sb.append(duration);

                    if (descr.length() > 0) {
                        if (duration.length() > 0) {
                            sb.append(" - ");
                        }

                        sb.append(descr);
                    }

                    holder.descriptionView.setText(sb);
                }

                if (holder.playMarker != null) {
                    // Only the current row shows the marker: a stopped player gets the
                    // current-track icon, a paused one the paused icon, and any other state the
                    // playing icon. INVISIBLE rather than GONE keeps the marker's space, so rows
                    // stay aligned.
                    if (playlist.isCurrent(position)) {
                        if (playlist.getPlaybackState() == PlaybackState.Stopped) {
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        } else if (playlist.getPlaybackState() == PlaybackState.Paused) {
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        } else {
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        }

                        holder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }

                if (holder.dateView != null) {
                    holder.dateView.setText(item.getDate());
                }

                // When the date parses, the raw text set above is replaced by a relative span
                // rounded to whole minutes, using the abbreviated form. An unparsable
                // date keeps its raw text.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date date = DateParser.parse(item.getDate());
                    Date now = new Date();

                    if (date != null) {
                        // Rounds to whole minutes relative to now and uses the platform's
                        // abbreviated, locale-dependent wording.
                        holder.dateView.setText(DateUtils.getRelativeTimeSpanString(
                            date.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE
                        ).toString());
                    } else {
                        holder.dateView.setText(item.getDate());
                    }
                }

                // The status depends on the cache state for the item's URI. Paused and stopped
                // entries with a saved position show that position, adding a percentage when the
                // duration is known. READY, ERROR and CANCELLED show nothing, and any other state
                // shows its own label.
                if (holder.statusView != null && cacheStore != null) {
                    CacheState cacheSt = cacheStore.getStatus(item.getUri());

                    if (cacheSt == CacheState.PAUSED) {
                        Context statusCtx = holder.statusView.getContext();
                        // The progress goes to formatPercent divided by 1000 against the item
                        // duration; for example, progress 90000 with duration 180 passes 90 and
                        // 180.
                        int pausedPosition = cacheStore.getProgress(item.getUri());

                        // A paused entry with no saved position falls back to the state's own
                        // label.
                        if (pausedPosition > 0) {
                            int duration = item.getDuration();

                            if (duration > 0) {
                                holder.statusView.setText(
                                    statusCtx.getString(
                                        R.string.paused_at_x_with_percent,
                                        TimeFormat.formatTime(pausedPosition),
                                        TimeFormat.formatPercent((pausedPosition / 1000), duration)
                                    )
                                );
                            } else {
                                holder.statusView.setText(
                                    statusCtx.getString(
                                        R.string.paused_at_x,
                                        TimeFormat.formatTime(pausedPosition)
                                    )
                                );
                            }
                        } else {
                            holder.statusView.setText(cacheSt.getLabel(statusCtx));
                        }
                    } else if (cacheSt == CacheState.STOPPED) {
                        Context statusCtx = holder.statusView.getContext();
                        int stoppedPosition = cacheStore.getProgress(item.getUri());

                        // Stopped entries reuse the paused strings when a position was saved, but
                        // show nothing, not a label, when none was.
                        if (stoppedPosition > 0) {
                            int duration = item.getDuration();

                            if (duration > 0) {
                                holder.statusView.setText(
                                    statusCtx.getString(
                                        R.string.paused_at_x_with_percent,
                                        TimeFormat.formatTime(stoppedPosition),
                                        TimeFormat.formatPercent((stoppedPosition / 1000), duration)
                                    )
                                );
                            } else {
                                holder.statusView.setText(
                                    statusCtx.getString(
                                        R.string.paused_at_x,
                                        TimeFormat.formatTime(stoppedPosition)
                                    )
                                );
                            }
                        } else {
                            holder.statusView.setText("");
                        }
                    } else if (cacheSt == CacheState.READY || cacheSt == CacheState.ERROR || cacheSt == CacheState.CANCELLED) {
                        holder.statusView.setText("");
                    } else {
                        holder.statusView.setText(cacheSt.getLabel(holder.statusView.getContext()));
                    }
                } else if (holder.statusView != null) {
                    holder.statusView.setText("");
                }
            } else {
                // A null item shows an error title such as "Error: item 4 is null"; the marker,
                // date and status of a recycled row keep their earlier values.
                if (holder.titleView != null) {
                    StringBuilder sb = new StringBuilder("Error: item ");
                    sb.append(position);
                    sb.append(" is null");
                    holder.titleView.setText(sb.toString());
                }

                if (holder.descriptionView != null) {
                    holder.descriptionView.setText("");
                }
            }
        }

        return row;
    }
}
