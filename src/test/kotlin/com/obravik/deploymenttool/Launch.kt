/*
 * Runs the app on demand and asserts nothing. Button names from the press property are resolved to
 * view ids, pressed in turn, and the run ends by printing what happened.
 */
package com.obravik.deploymenttool

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's start command: `mvn -q test -Dtest=Launch -Dpress=button_a,button_b`. Prepares the
 * phone (see Phone), starts MainActivity, presses the buttons named by their view ids in turn, then
 * prints the log, every intent the app started and the files under ziifiles.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        Phone.prepare()
        val controller = Phone.launch()
        var activity = controller.get()
        val app = RuntimeEnvironment.getApplication()
        // orEmpty and the blank filter make an unset property or stray commas press nothing.
        System.getProperty("press").orEmpty().split(',').filter { it.isNotBlank() }.forEach { name ->
            val id = app.resources.getIdentifier(name.trim(), "id", app.packageName)
            // getIdentifier returns 0 for an unknown name, and require then fails the run with
            // that name.
            require(id != 0) { "no view id $name" }
            Phone.press(activity, id)
            // The language button recreates the activity, so later presses and the final log must
            // use the new instance.
            if (id == R.id.button_switch_language) {
                activity = Phone.followAppLocale(controller)
                println("Language button: " + activity.requireViewById<Button>(id).text)
            }
        }
        println("== Log\n" + Phone.log(activity))
        println("== Intents started")
        Phone.startedIntents().forEach(::println)
        println("== Files under ziifiles")
        val root = Phone.storage.resolve("ziifiles")
        root.walk().filter { it.isFile }.sorted().forEach {
            // Only the first line of each file is printed; first() throws if a file is empty.
            println("${it.relativeTo(root)} (${it.length()} bytes): ${it.useLines { lines -> lines.first() }}")
        }
    }
}
