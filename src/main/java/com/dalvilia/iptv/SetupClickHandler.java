/*
 * Click listener that serves two setup choices with one class. It holds the activity and four
 * views captured at construction, and on each click hands them, plus the clicked view, to a static
 * SetupActivity method picked by mode.
 */
package com.dalvilia.iptv;

import android.view.View;

public final class SetupClickHandler implements View.OnClickListener {

    public final SetupActivity activity;
    public final View firstView;
    public final View secondView;
    public final View thirdView;
    public final View fourthView;
    public final int mode; // 0 goes to selectXtream, any other value to selectM3u

    /**
     * Stores references only. The views are not looked up or checked here, so the static handlers
     * receive exactly what the caller passes.
     */
    public SetupClickHandler(SetupActivity activity, View firstView,
                             View secondView, View thirdView,
                             View fourthView, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.fourthView = fourthView;
    }

    @Override
    public void onClick(View view) {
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
