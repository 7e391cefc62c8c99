/*
 * Binds a Playlist to RecyclerView rows. onCreateViewHolder inflates episode_row and hands each
 * EpisodeViewHolder both listeners. onBindViewHolder fills a row's title, its cache status label
 * and its activated state from the current playlist and cache connection. Either of these can be
 * swapped later through its setter, and each setter redraws every row, so a bind always reads the
 * latest pair. A null playlist counts as an empty list.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The rows of the episode list: each episode's title and the state of its file in the audio
 * cache (downloading, downloaded, playing...). The playlist's current episode is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<EpisodeViewHolder> {

    /**
     * Adds nothing to EpisodeViewHolder.EpisodeClickListener; the view holder receives it as that
     * type.
     */
    public interface ItemClickListener extends EpisodeViewHolder.EpisodeClickListener {
    }

    public interface ItemLongClickListener extends EpisodeViewHolder.EpisodeContextMenuListener {
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private Playlist playlist;
    private CacheConnection cacheConnection;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
                           Playlist playlist, CacheConnection cacheConnection) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.cacheConnection = cacheConnection;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    /**
     * Redraws every row, since the new playlist may differ from the old one in length and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null while no cache service is bound; the rows then show no cache state.
     */
    public void setCacheConnection(CacheConnection cacheConnection) {
        this.cacheConnection = cacheConnection;
        notifyDataSetChanged();
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(context).inflate(R.layout.episode_row, parent, false),
                clickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        // Without a connection the text is set to "" rather than left alone, so a recycled row
        // does not keep the label of the episode it showed before.
        holder.statusView.setText(cacheConnection != null
                ? cacheConnection.getStatus(item.uri).getLabel(context) : "");
        // Set on every bind, true or false, so a recycled row loses the mark of a previous current
        // episode.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}
