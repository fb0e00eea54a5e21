/*
 * Builds a simulated phone for each test and drives MainActivity on it. prepare must run first: it
 * wipes storage, lays out the stub's content again, installs the https routing once per JVM, and
 * sets permissions and network through Robolectric shadows. launch then builds the activity and
 * waits for the configuration result. press and the other waits idle the main looper between
 * checks, so posted work runs while the test thread polls. startedIntents drains Robolectric's
 * record of started activities as strings.
 */
package com.obravik.deploymenttool

import android.app.AppOpsManager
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
import stubs.DownloadServerStub
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException

/**
 * The phone's and the user's part, for the tests and Launch: storage, network (reaching the
 * download server stub) and what Settings answers, then starting MainActivity, pressing its buttons
 * and reading its log.
 */
object Phone {
    /** The phone's primary external storage; the app saves into its ziifiles folder. */
    val storage = File("target/phone-storage").absoluteFile

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call. This flag keeps later prepare calls from calling it again.
     */
    private var routed = false

    fun prepare(allFilesAccess: Boolean = true, installUnknownApps: Boolean = true, internet: Boolean = true) {
        // Wiping storage keeps files left by an earlier test from counting as already downloaded.
        storage.deleteRecursively()
        DownloadServerStub.start()
        if (!routed) routeToStub()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.addExternalDir(storage.path)
        allowAllFilesAccess(allFilesAccess)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(installUnknownApps)
        connectInternet(internet)
    }

    /** Whether the active network reaches the internet. */
    fun connectInternet(connected: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // A new capabilities object has no internet capability, so passing false leaves it empty
        // and the app sees no internet.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** What the user chooses in Settings for the app's all files access. */
    fun allowAllFilesAccess(allowed: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        // MODE_ERRORED stands for a refusal of the all-files-access app op; MODE_ALLOWED stands
        // for a grant.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            "android:manage_external_storage", app.applicationInfo.uid, app.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )
    }

    /** The phone's network: https requests for downloads.example reach the stub, other hosts none. */
    private fun routeToStub() {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    // Any other host fails as an unresolvable name would.
                    if (url.host != DownloadServerStub.HOST) throw UnknownHostException(url.host)
                    // url.file keeps the path and query. For example, /files/quokka.zip is
                    // requested from the same path on the stub's loopback port.
                    return URL("http", "127.0.0.1", DownloadServerStub.port, url.file).openConnection()
                }
            }
        }
        routed = true
    }

    /** Starts MainActivity and waits until the download configuration has loaded or failed. */
    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { waitForConfig(it.get()) }

    fun waitForConfig(activity: MainActivity) = waitUntil {
        // Failure and no network end the wait too. Otherwise a failed load would hang for the full
        // 20 seconds and then time out.
        log(activity).let { "configuration loaded" in it || "Failed to load" in it || "No network" in it }
    }

    fun log(activity: MainActivity): String =
        activity.requireViewById<TextView>(R.id.text_log_output).text.toString()

    /** Clicks the view and waits until the task it started, if any, has ended. */
    fun press(activity: MainActivity, id: Int) {
        activity.requireViewById<Button>(id).performClick()
        waitForTasks(activity)
    }

    /** Waits until every button is enabled again, that is, no task runs. */
    fun waitForTasks(activity: MainActivity) {
        // All buttons share the parent of the db backup button, so every child of that parent is
        // checked, not only the button that was pressed.
        val screen = activity.requireViewById<Button>(R.id.button_db_backup).parent as ViewGroup
        // The condition is met at once when a press starts no task. A task that never re-enables
        // its buttons ends in the time-out.
        waitUntil { (0 until screen.childCount).all { screen.getChildAt(it).isEnabled } }
    }

    /** The intents the app started since the last call, oldest first. */
    fun startedIntents(): List<String> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
            .asReversed() // Robolectric hands back the most recent first.
            .map { "${it.action} ${it.data ?: ""} ${it.type ?: ""}".trim() }

    /** Applies the app's chosen locale and recreates the activity, as the system does. */
    fun followAppLocale(controller: ActivityController<MainActivity>): MainActivity {
        val locales = AppCompatDelegate.getApplicationLocales()
        // An empty locale list means the system locale, mapped to en-US. Otherwise only the
        // language of the first locale becomes the qualifier, so ja gives "+ja".
        RuntimeEnvironment.setQualifiers(if (locales.isEmpty) "+en-rUS" else "+" + locales[0]!!.language)
        // recreate yields a new activity instance, and the code waits until its log shows the
        // configuration result before returning it.
        return controller.recreate().get().also { waitForConfig(it) }
    }

    fun waitUntil(condition: () -> Boolean) {
        // Polling stops after 20 seconds; check then throws IllegalStateException with "timed
        // out".
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Idling runs every task queued on the main looper before the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
