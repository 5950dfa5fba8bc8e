/*
 * Click handler shared by two screens: kind 0 forwards the click and its target to
 * AppearanceActivity.runAction, and any other kind to HomeActivity.runAction.
 */
package com.dalvilia.iptv;

import android.view.View;

public final class AppearanceHomeClickListener implements View.OnClickListener {
    public final int kind;
    public final kotlin.jvm.functions.Function0 target;

    public AppearanceHomeClickListener(kotlin.jvm.functions.Function0 target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                AppearanceActivity.runAction(target, view);
                break;
            // There is no range check, so every non-zero kind lands here.
            default:
                HomeActivity.runAction(target, view);
        }
    }
}
