/*
 * Starts the app's launcher activity the way the home screen would and prints what it shows, as a
 * manual run rather than an assertion. It resolves the launcher component through the package
 * manager and builds it with Robolectric through its full lifecycle. It then walks the decor view
 * tree and prints each visible text.
 */
package com.ixsaren.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The start command's runner, not a test (surefire runs it only when named: -Dtest=AppStart):
 * starts the stand-in server, lets Robolectric create IxsarenApp, opens the launcher activity as
 * Android resolves it, and prints what the screen shows.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        launcher.setClassName(component.packageName, component.name)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(component.name) as Class<android.app.Activity>, launcher)
            .setup().get()
        println("Stand-in server: ${server.baseUrl()}")
        println("Screen: ${activity.javaClass.simpleName} (${activity.title})")
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // A hidden parent hides its children too, so the walk stops here for the whole subtree.
        if (!view.isShown) return
        if (view is TextView) {
            // An empty field prints its hint inside brackets, and a field with neither text nor
            // hint is skipped.
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "[$it]" }.orEmpty() }
            if (text.isNotBlank()) println("  ${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
