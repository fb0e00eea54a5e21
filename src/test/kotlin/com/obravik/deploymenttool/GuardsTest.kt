/*
 * Checks the guards every job passes through: the all-files and install-unknown-apps permissions,
 * one task at a time, lost network, HTTP errors, a configuration that fails to load and a changed
 * file URL. Each permission test starts with the permission off and presses a button. It takes the
 * Settings intent the app started, changes the Robolectric shadow the way the user's answer would,
 * and sends a result back to the activity. Outcomes are read from the on-screen log and from
 * whether the target file or any installer intent appeared.
 */
package com.obravik.deploymenttool

import android.app.Activity
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DownloadServerStub

/** The rules that the jobs rest on: permissions, the task guard, network and server errors. */
@RunWith(RobolectricTestRunner::class)
class GuardsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val gboard get() = Phone.storage.resolve("ziifiles/Gboard.apk")

    /** Presses the button (Gboard unless named) and answers the Settings screen it opens, as the user would. */
    private fun answerSettings(
        activity: MainActivity, expectedAction: String, button: Int = R.id.button_download_gboard, allow: () -> Unit
    ) {
        Phone.press(activity, button)
        // nextStartedActivity takes the intent out of Robolectric's record, so later
        // startedIntents calls no longer see this Settings request.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(expectedAction, request.action)
        allow()
        // RESULT_OK is sent even when the user refused. The app must therefore judge from the
        // permission state itself, which allow() may or may not have changed.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // The waiting action runs only after the result arrives, so the wait has to come after
        // receiveResult.
        Phone.waitForTasks(activity)
    }

    @Test
    fun storagePermissionGrantedRunsTheWaitingAction() {
        Phone.prepare(allFilesAccess = false)
        val activity = Phone.launch().get()
        assertTrue(Phone.log(activity), "Requesting storage permission..." in Phone.log(activity))
        answerSettings(activity, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) {
            Phone.allowAllFilesAccess(true)
        }
        assertTrue(Phone.log(activity), "Storage permission granted" in Phone.log(activity))
        assertTrue(gboard.exists())
    }

    @Test
    fun storagePermissionDeniedCancelsTheAction() {
        Phone.prepare(allFilesAccess = false)
        val activity = Phone.launch().get()
        // An empty lambda is the user leaving Settings without allowing anything.
        answerSettings(activity, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) {}
        assertTrue(Phone.log(activity), "Storage permission denied, action cancelled" in Phone.log(activity))
        assertFalse(gboard.exists())
    }

    @Test
    fun installPermissionGrantedOpensEveryWaitingInstaller() {
        Phone.prepare(installUnknownApps = false)
        val activity = Phone.launch().get()
        assertTrue("Requesting install unknown apps permission..." in Phone.log(activity))
        // Drains the intents started so far, so the final comparison counts only what happens
        // after this point.
        Phone.startedIntents()
        answerSettings(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, R.id.button_download_anydesk) {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        }
        assertTrue(Phone.log(activity), "Install permission granted" in Phone.log(activity))
        // All three APKs waited on one grant and must open in order once it comes. Each intent
        // string is cut down to its file name.
        assertEquals(listOf("anydesk.apk", "anydesk-plugin-ad1.apk", "anydesk-plugin-aosp.apk"),
            Phone.startedIntents().map { it.substringAfter("ziifiles/").substringBefore(' ') })
    }

    @Test
    fun installPermissionDeniedCancelsTheInstallation() {
        Phone.prepare(installUnknownApps = false)
        val activity = Phone.launch().get()
        Phone.startedIntents()
        answerSettings(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {}
        assertTrue(Phone.log(activity), "Install permission denied, installation cancelled" in Phone.log(activity))
        assertEquals(emptyList<String>(), Phone.startedIntents())
    }

    @Test
    fun secondPressWhileATaskRunsIsRefused() {
        Phone.prepare()
        val activity = Phone.launch().get()
        // performClick is called directly instead of Phone.press, so the second click lands while
        // the first task still runs.
        val button = activity.requireViewById<Button>(R.id.button_download_local_resources)
        button.performClick()
        button.performClick()
        Phone.waitForTasks(activity)
        val log = Phone.log(activity)
        assertTrue(log, "Task already in progress: local_resources" in log)
        // Splitting on a marker gives one piece more than it has occurrences. Two pieces therefore
        // mean exactly one start.
        assertEquals(1, log.split("Start: ").size - 1)
    }

    @Test
    fun noNetworkAtStartLeavesTheConfigurationUnloaded() {
        Phone.prepare(internet = false)
        val activity = Phone.launch().get()
        Phone.press(activity, R.id.button_download_gboard)
        val log = Phone.log(activity)
        // With no network at launch the configuration never loads, so a press reports both
        // messages and downloads nothing.
        assertTrue(log, "No network connection" in log && "Download config not loaded yet" in log)
        assertFalse(gboard.exists())
    }

    @Test
    fun noNetworkStopsAJob() {
        Phone.prepare()
        val activity = Phone.launch().get()
        // Here the network drops only after the configuration has loaded, so it is the job itself
        // that has to notice.
        Phone.connectInternet(false)
        Phone.press(activity, R.id.button_download_gboard)
        assertTrue(Phone.log(activity), "No network connection" in Phone.log(activity))
        assertFalse(gboard.exists())
    }

    @Test
    fun httpErrorFailsTheJob() {
        Phone.prepare()
        // The configuration still names this path, but the stub now answers 404 for it.
        DownloadServerStub.files.remove("/files/gboard.apk")
        val activity = Phone.launch().get()
        Phone.press(activity, R.id.button_download_gboard)
        assertTrue(Phone.log(activity), "Failed: HTTP error code: 404" in Phone.log(activity))
        assertEquals(emptyList<String>(), Phone.startedIntents())
    }

    @Test
    fun configurationThatFailsToLoadStopsEveryButton() {
        Phone.prepare()
        // Without this field the configuration load fails, as the log assertion below expects.
        DownloadServerStub.config.remove("downloadSiteUrl")
        val activity = Phone.launch().get()
        listOf(
            R.id.button_open_download_site, R.id.button_install_server_and_plugin,
            R.id.button_install_server_and_plugin_jp, R.id.button_download_gboard
        ).forEach { Phone.press(activity, it) }
        val log = Phone.log(activity)
        assertTrue(log, "Failed to load download config" in log)
        // Each of the four presses must log the not-loaded message once and start nothing.
        assertEquals(4, log.split("Download config not loaded yet, please wait...").size - 1)
        assertEquals(emptyList<String>(), Phone.startedIntents())
    }

    @Test
    fun changedUrlDownloadsTheFileAgain() {
        Phone.prepare()
        // The first launch downloads the original payload. serve then points the same field at a
        // new path with different content.
        Phone.press(Phone.launch().get(), R.id.button_download_gboard)
        DownloadServerStub.serve("gboardApkUrl", "/files/gboard_v2.apk")
        val activity = Phone.launch().get()
        Phone.press(activity, R.id.button_download_gboard)
        // Unlike an unchanged file, which is skipped, a file whose URL changed is downloaded again
        // and overwrites the old one.
        assertTrue(Phone.log(activity), "New version found: Gboard.apk" in Phone.log(activity))
        assertEquals(DownloadServerStub.files["/files/gboard_v2.apk"]!!.decodeToString(), gboard.readText())
    }
}
