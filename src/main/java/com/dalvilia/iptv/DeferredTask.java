/*
 * Runnable that defers one of three static calls, picked by mode, and carries their arguments in
 * three untyped slots that run casts to what each call needs. A slot of the wrong type fails with
 * ClassCastException only when the task runs.
 */
package com.dalvilia.iptv;

import android.app.Activity;
import android.widget.TextView;

public final class DeferredTask implements Runnable {

    public final Object payload;
    public final Object host;
    public final Object extra;
    public final int mode; // 0 applies a parsed result, 1 runs a task, any other value delivers a result

    public DeferredTask(Object payload, Object host, Object extra, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.host = host;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                SetupActivity.applyResult((CredParser.Result) payload, (SetupActivity) host, (TextView) extra);
                break;
            case 1:
                Bg.runTask((kotlin.jvm.functions.Function0) payload, (Activity) host, (kotlin.jvm.functions.Function1) extra);
                break;
            default:
                // Here the slots shift: payload is the Activity and host is the Function1, while
                // extra is passed on uncast.
                Bg.deliverResult((Activity) payload, (kotlin.jvm.functions.Function1) host, extra);
                break;
        }
    }
}
