/*
 * RecyclerView adapter that shows a channel list as rows, tiles or compact rows depending on mode.
 * It marks favourites and reports clicks, long presses and focus gains as adapter positions
 * through three callbacks. submit replaces the whole list, while setMode and setFavs only store
 * values that take effect on rows as they are next bound.
 */
package com.dalvilia.iptv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {
    private final Function1 onClick;
    private final Function1 onLong;
    private final Function1 onFocus;
    private List<Channel> items;
    private Set<String> favs;
    private String mode;

    /**
     * Holds the four child views, looked up once per inflated row so that binding does not search
     * the layout again.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        private final TextView num;
        private final ImageView logo;
        private final TextView name;
        private final View fav;

        public VH(View v) {
            super(v);
            num = v.findViewById(R.id.num);
            logo = v.findViewById(R.id.logo);
            name = v.findViewById(R.id.name);
            fav = v.findViewById(R.id.fav);
        }

        public final View getFav() {
            return fav;
        }

        public final ImageView getLogo() {
            return logo;
        }

        public final TextView getName() {
            return name;
        }

        public final TextView getNum() {
            return num;
        }
    }

    public ChannelAdapter(Function1<? super Integer, ?> onClick, Function1<? super Integer, ?> onLong, Function1<? super Integer, ?> onFocus) {
        this.onClick = onClick;
        this.onLong = onLong;
        this.onFocus = onFocus;
        this.items = CollectionsKt.emptyList();
        this.favs = SetsKt.emptySet();
        this.mode = "list";
    }

    static void handleClick(ChannelAdapter adapter, VH h, View v) {
        // The position is read when the event fires, not captured at bind time, so it follows
        // later moves. RecyclerView reports NO_POSITION (-1) for a holder that is no longer bound.
        adapter.onClick.invoke(h.getBindingAdapterPosition());
    }

    static void handleFocus(ChannelAdapter adapter, VH h, View v, boolean hasFocus) {
        // Losing focus is ignored, so the callback fires once each time a row gains focus.
        if (hasFocus) {
            adapter.onFocus.invoke(h.getBindingAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        Channel channel = this.items.get(position);
        holder.getNum().setText(String.valueOf(position + 1));
        holder.getName().setText(channel.getName());
        // Favourites are keyed by stream URL. The marker of a non-favourite is GONE and takes no
        // space.
        holder.getFav().setVisibility(this.favs.contains(channel.getUrl()) ? View.VISIBLE : View.GONE);
        // Compact rows skip logo loading entirely.
        if (!Objects.equals(this.mode, "compact")) {
            Img.INSTANCE.load(holder.getLogo(), channel.getLogo(), 0);
        }
        // Listeners are reassigned on every bind because holders are recycled across positions.
        holder.itemView.setOnClickListener(view -> handleClick(this, holder, view));
        holder.itemView.setOnLongClickListener(view -> {
            this.onLong.invoke(holder.getBindingAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows.
            return true;
        });
        holder.itemView.setOnFocusChangeListener((view, hasFocus) -> handleFocus(this, holder, view, hasFocus));
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the tile layout, 2 the compact layout, and anything else the
        // standard row.
        return new VH(LayoutInflater.from(parent.getContext()).inflate(viewType != 1 ? viewType != 2 ? R.layout.item_channel : R.layout.item_channel_compact : R.layout.item_channel_tile, parent, false));
    }

    public final Set<String> getFavs() {
        return this.favs;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any mode other than "grid" or "compact", including the default "list", maps to type 0.
        return Objects.equals(this.mode, "grid") ? 1 : Objects.equals(this.mode, "compact") ? 2 : 0;
    }

    public final List<Channel> getItems() {
        return this.items;
    }

    public final String getMode() {
        return this.mode;
    }

    public final void setFavs(Set<String> favs) {
        this.favs = favs;
    }

    public final void setMode(String mode) {
        this.mode = mode;
    }

    public final void submit(List<Channel> list) {
        this.items = list;
        // The given list is stored as is and every row is rebound, with no diff animation.
        notifyDataSetChanged();
    }
}
