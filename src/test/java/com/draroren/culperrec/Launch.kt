/*
 * Opens the app under Robolectric through SystemHost, grants every requested permission and prints
 * what the screen shows. The helpers below, shared by other tests, read the screen's views in
 * layout order and click buttons by label.
 */
package com.draroren.culperrec

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.draroren.culperrec.stubs.SystemDialogs
import com.draroren.culperrec.stubs.SystemHost
import com.draroren.culperrec.ui.MainActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: opens the app under Robolectric, as a device and its user do, and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = SystemHost(RuntimeEnvironment.getApplication()).launch().get()
        SystemDialogs.answerPermissions(activity, true)
        screenTexts(activity).forEach { println(it) }
    }
}

fun screenViews(activity: MainActivity): List<View> {
    // The content view's first child is the activity's vertical LinearLayout; its direct children
    // are the screen's views.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until root.childCount).map { root.getChildAt(it) }
}

/** The texts the screen shows, buttons' labels included, top to bottom. */
fun screenTexts(activity: MainActivity): List<String> =
    screenViews(activity).mapNotNull { (it as? TextView)?.text?.toString() }

fun click(activity: MainActivity, host: SystemHost, label: String) {
    // first throws NoSuchElementException when no button has the label; settle then delivers the
    // intents that the click sent.
    screenViews(activity).first { it is Button && it.text == label }.performClick()
    host.settle()
}
