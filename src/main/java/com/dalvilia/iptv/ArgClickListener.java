/*
 * One click listener class reused across many screens. kind picks which static handler receives
 * the owner, the extra argument and the clicked view. owner and arg are cast on each click
 * according to kind, so a listener built with a kind that does not match its objects fails with
 * ClassCastException only when clicked, not when created.
 */
package com.dalvilia.iptv;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

public final class ArgClickListener implements View.OnClickListener {
    /**
     * Values 0 to 9 select a named handler; any other value falls through to the welcome screen.
     */
    public final int kind;
    public final Object owner;
    public final Object arg;

    public ArgClickListener(Object owner, int kind, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AppearanceActivity.onThemeClick((AppearanceActivity) owner, (String) arg, view);
                break;
            case 1:
                CatAdapter.onItemClick((CatAdapter) owner, (CatItem) arg, view);
                break;
            case 2:
                ChannelAdapter.handleClick((ChannelAdapter) owner, (ChannelAdapter.VH) arg, view);
                break;
            case 3:
                EpisodeAdapter.onCardClick((EpisodeAdapter) owner, (EpisodeAdapter.VH) arg, view);
                break;
            case 4:
                EpisodesActivity.onSeasonClick((EpisodesActivity) owner, (RecyclerView.ViewHolder) arg, view);
                break;
            case 5:
                // The order is reversed here: owner is the Function0 and arg is the PlayerActivity.
                PlayerActivity.onBarButtonClick((kotlin.jvm.functions.Function0) owner, (PlayerActivity) arg, view);
                break;
            case 6:
                PosterAdapter.dispatchClick((PosterAdapter) owner, (PosterAdapter.VH) arg, view);
                break;
            case 7:
                SeasonAdapter.onItemClick((SeasonAdapter) owner, (SeasonAdapter.VH) arg, view);
                break;
            case 8:
                SettingsActivity.onSettingsItemClick((SettingsActivity) owner, (Intent) arg, view);
                break;
            case 9:
                SetupActivity.fromLinkClick((SetupActivity) owner, (EditText) arg, view);
                break;
            default:
                // The default also catches out-of-range kinds, which then expect a WelcomeActivity
                // owner and a CheckBox arg.
                WelcomeActivity.onContinueClick((WelcomeActivity) owner, (CheckBox) arg, view);
        }
    }
}
