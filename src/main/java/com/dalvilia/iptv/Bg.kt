package com.dalvilia.iptv

import android.app.Activity

/** Runs work off the UI thread and hands its Result back on the UI thread while the activity lives. */
object Bg {
    fun <T> run(a: Activity, work: () -> T, done: (Result<T>) -> Unit) {
        Thread(DeferredTask(work, a, done, 1)).start()
    }

    @JvmStatic
    fun runTask(work: () -> Any?, a: Activity, done: (Any?) -> Unit) {
        val r = runCatching { work() }
        a.runOnUiThread(DeferredTask(a, done, r, 2))
    }

    @JvmStatic
    fun deliverResult(a: Activity, done: (Any?) -> Unit, r: Any?) {
        if (!a.isFinishing && !a.isDestroyed) done(r)
    }
}
