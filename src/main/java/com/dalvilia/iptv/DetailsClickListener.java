/*
 * Routes clicks on the details screen's buttons to static DetailsActivity handlers, one per kind.
 * Each handler gets the same activity and the clicked view.
 */
package com.dalvilia.iptv;

import android.view.View;

public final class DetailsClickListener implements View.OnClickListener {
    public final int kind;
    public final DetailsActivity activity;

    public DetailsClickListener(DetailsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DetailsActivity.toggleFavClick(activity, view);
                break;
            case 1:
                DetailsActivity.playClick(activity, view);
                break;
            case 2:
                DetailsActivity.playMovieResume(activity, view);
                break;
            case 3:
                DetailsActivity.openEpisodesClick(activity, view);
                break;
            // Any kind other than 0 to 3, including 4, reaches the trailer handler.
            default:
                DetailsActivity.openTrailerClick(activity, view);
        }
    }
}
