package com.obravik.deploymenttool

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * The phone's and the user's part, for the tests and Launch: storage, network and what Settings
 * answers, then starting MainActivity, pressing its buttons and reading its log.
 */
object Phone {
    /** The phone's primary external storage; the app saves into its ziifiles folder. */
    val storage = File("target/phone-storage").absoluteFile

    fun prepare(allFilesAccess: Boolean = true, installUnknownApps: Boolean = true, internet: Boolean = true) {
        storage.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        val app = RuntimeEnvironment.getApplication()
        if (allFilesAccess) shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(installUnknownApps)
        if (internet) {
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
    }

    /** Starts MainActivity and waits until the download configuration has loaded or failed. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { waitForConfig(it.get()) }

    fun waitForConfig(activity: MainActivity) = waitUntil {
        log(activity).let { "configuration loaded" in it || "Failed to load" in it || "No network" in it }
    }

    fun log(activity: MainActivity): String =
        activity.requireViewById<TextView>(R.id.text_log_output).text.toString()

    /** Clicks the view and waits until every button is enabled again, that is, no task runs. */
    fun press(activity: MainActivity, id: Int) {
        activity.requireViewById<Button>(id).performClick()
        val screen = activity.requireViewById<Button>(id).parent as ViewGroup
        waitUntil { (0 until screen.childCount).all { screen.getChildAt(it).isEnabled } }
    }

    /** Applies the app's chosen locale and recreates the activity, as the system does. */
    fun followAppLocale(controller: ActivityController<MainActivity>): MainActivity {
        val locales = AppCompatDelegate.getApplicationLocales()
        RuntimeEnvironment.setQualifiers(if (locales.isEmpty) "+en-rUS" else "+" + locales[0]!!.language)
        return controller.recreate().get().also { waitForConfig(it) }
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
