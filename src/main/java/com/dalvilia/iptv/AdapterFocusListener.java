/*
 * Focus listener for list adapters. It forwards each focus change, with the gained-or-lost flag
 * hasFocus, to a static handler chosen by kind.
 */
package com.dalvilia.iptv;

import android.view.View;

public final class AdapterFocusListener implements View.OnFocusChangeListener {

    public final int kind;
    public final Object item;
    public final Object owner;

    public AdapterFocusListener(Object item, int kind, Object owner) {
        this.kind = kind;
        this.item = item;
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                CatAdapter.onItemFocusChange((CatItem) item, (CatAdapter) owner, view, hasFocus);
                break;
            case 1:
                // The two objects swap roles between kinds. Here item holds the adapter and owner
                // the view holder, unlike kind 0, where item is the CatItem and owner is the
                // adapter.
                ChannelAdapter.handleFocus((ChannelAdapter) item, (ChannelAdapter.VH) owner, view, hasFocus);
                break;
            default:
                SeasonAdapter.onFocusChange((SeasonAdapter.VH) item, (SeasonAdapter) owner, view, hasFocus);
        }
    }
}
