/*
 * Holds a row's title and status views and passes taps and context-menu requests to the screen's
 * listeners, together with the row's adapter position, so the screen decides what happens.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * One row of the episode list. A tap opens the episode; a long press opens the row's context
 * menu, which the screen fills for the row's position.
 */
public class EpisodeViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    final TextView titleView;
    final TextView statusView;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextMenuListener contextMenuListener;

    public EpisodeViewHolder(View itemView, EpisodeClickListener clickListener,
                             EpisodeContextMenuListener contextMenuListener) {
        super(itemView);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        // The row layout must contain title_text and status_text. These views are kept in
        // package-private fields for the adapter to fill.
        titleView = (TextView) itemView.findViewById(R.id.title_text);
        statusView = (TextView) itemView.findViewById(R.id.status_text);
        itemView.setOnClickListener(this);
        itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition can return RecyclerView.NO_POSITION while the list is being updated,
        // and the listener receives that value unchecked.
        clickListener.onEpisodeClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The listener is asked each time the menu opens, so the entries match the row's position
        // at that moment.
        contextMenuListener.populateContextMenu(menu, getAdapterPosition());
    }
}
