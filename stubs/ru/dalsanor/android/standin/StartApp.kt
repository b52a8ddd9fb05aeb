// Stand-in for the phone's launcher: Robolectric hosts the app here. Starts the API stand-in, launches the app's
// launcher activity from the manifest, follows it to the next screen and prints what each screen shows.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package ru.dalsanor.android.standin

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun launch() {
        LocustApiStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val activity = Robolectric.buildActivity(
                Class.forName(intent.component!!.className).asSubclass(Activity::class.java),
                intent,
            ).setup().get()
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            Thread.sleep(Duration.ofSeconds(2).toMillis())
            ShadowLooper.idleMainLooper()
            println("== ${activity.javaClass.simpleName}: ${visibleTexts(activity.window.decorView).joinToString(" | ")}")
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
