/*
 * Routes the episodes screen's jump buttons: kind 0 calls onJumpBackClick and any other kind calls
 * onJumpForwardClick, both with the stored activity and the clicked view.
 */
package com.dalvilia.iptv;

import android.view.View;

public final class EpisodesClickListener implements View.OnClickListener {
    public final int kind;
    public final EpisodesActivity activity;

    public EpisodesClickListener(EpisodesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                EpisodesActivity.onJumpBackClick(activity, view);
                break;
            default:
                EpisodesActivity.onJumpForwardClick(activity, view);
        }
    }
}
