/*
 * Click listener that serves two setup choices with one class. It holds the activity and four
 * views captured at construction, and on each click hands them, plus the clicked view, to a static
 * SetupActivity method picked by mode.
 */
package com.dalvilia.iptv;

import android.view.View;

public final class SetupClickHandler implements android.view.View.OnClickListener {

    public final SetupActivity activity;
    public final android.view.View firstView;
    public final android.view.View secondView;
    public final android.view.View thirdView;
    public final android.view.View fourthView;
    public final int mode; // 0 goes to selectXtream, any other value to selectM3u

    /**
     * Stores references only. The views are not looked up or checked here, so the static handlers
     * receive exactly what the caller passes.
     */
    public SetupClickHandler(SetupActivity activity, android.view.View firstView,
                             android.view.View secondView, android.view.View thirdView,
                             android.view.View fourthView, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.fourthView = fourthView;
    }

    @Override
    public void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                SetupActivity.selectXtream(activity, firstView, secondView, thirdView, fourthView, view);
                break;
            default:
                SetupActivity.selectM3u(activity, firstView, secondView, thirdView, fourthView, view);
                break;
        }
    }
}
