package com.dalvilia.iptv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The stubs/ provider, started once for the whole test run; url is its base address. */
object Provider {
    val url: String by lazy {
        val p = ProcessBuilder("python3", "stubs/provider.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); p.waitFor(5, TimeUnit.SECONDS) })
        p.inputStream.bufferedReader().readLine().substringAfter("on ")
    }
}

val ctx: Context get() = RuntimeEnvironment.getApplication()

/** Saves an account as Setup does and forgets what Repo cached for the previous one. */
fun login(user: String = "demo", pass: String = user, m3u: Boolean = false) {
    Prefs.setWelcomeSeen(ctx, true)
    if (m3u) Prefs.save(ctx, "m3u", "${Provider.url}/playlist/$user/$pass.m3u", "", "", "", false)
    else Prefs.save(ctx, "xtream", "", Provider.url, user, pass, false)
    Repo.clear()
}

/** Runs the main looper until [done] holds, so Bg work on other threads can come back; [tick] moves the clock on. */
fun waitFor(what: String, tick: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick)); Thread.sleep(10)
    }
}

fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(cls, intent ?: Intent(ctx, cls)).setup().get()

/** Starts the activity the given one launched last, with its intent. */
fun next(from: Activity): Activity {
    val i = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started from $from")
    @Suppress("UNCHECKED_CAST")
    return start(Class.forName(i.component!!.className) as Class<Activity>, i)
}

fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The row view at [i], scrolled into place and laid out. */
fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
    return (findViewHolderForAdapterPosition(i) ?: throw AssertionError("no row $i of ${adapter?.itemCount} h=$height kids=$childCount w=$width")).itemView
}

/** Clicks the category row whose key is [key] in a CatAdapter list. */
fun RecyclerView.pick(key: String) {
    val i = (adapter as CatAdapter).items.indexOfFirst { it.key == key }
    row(i).performClick(); idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** This view and all views under it. */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
fun View.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
