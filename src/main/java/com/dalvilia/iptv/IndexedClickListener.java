/*
 * Click listener for handlers that need only one object. kind picks the static method, and target
 * is cast to that method's expected type on each click.
 */
package com.dalvilia.iptv;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class IndexedClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public IndexedClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AppearanceActivity.onSaveClick((AppearanceActivity) target, view);
                break;
            case 1:
                LiveActivity.onViewModeClick((LiveActivity) target, view);
                break;
            case 2:
                PlayerActivity.onPlayerViewClick((PlayerActivity) target, view);
                break;
            case 3:
                SettingsActivity.onQualityButtonClick((SettingsActivity) target, view);
                break;
            default:
                // Every kind other than 0 to 3 lands here and needs an AlertDialog target. A mismatched
                // target fails with ClassCastException at click time.
                SetupActivity.dismissPhoneDialog((AlertDialog) target, view);
                break;
        }
    }
}
