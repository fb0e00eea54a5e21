/*
 * Checks each download button end to end. A press goes through Phone, which waits until every
 * button is enabled again. The test then compares the file saved under ziifiles byte for byte with
 * the payload DownloadServerStub serves at the configured path, and compares the started intents
 * with the expected installer views. Every test runs on a fresh launch, because start wipes
 * storage and lays out the stub's files again before MainActivity loads its configuration.
 */
package com.obravik.deploymenttool

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DownloadServerStub

/** One test a button's job, against the download server stub. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        Phone.prepare()
        activity = Phone.launch().get()
    }

    /**
     * The saved name and the served path differ, so both are given: /files/quokka.db is saved as
     * db/quokka.db. The file name also serves as the assertion message.
     */
    private fun assertSaved(file: String, path: String) =
        assertArrayEquals(file, DownloadServerStub.files[path], Phone.storage.resolve("ziifiles/$file").readBytes())

    /**
     * This matches the string form Phone.startedIntents builds: the action, the content URI under
     * the app's file provider and the APK MIME type, joined by single spaces.
     */
    private fun installer(file: String) =
        "android.intent.action.VIEW content://com.obravik.deploymenttool.fileprovider/ziifiles/$file application/vnd.android.package-archive"

    /**
     * Order matters, because startedIntents returns the oldest intent first, so the files must be
     * listed in the order their installers should open. The call also drains the recorded intents.
     */
    private fun assertInstallersOpened(vararg files: String) =
        assertEquals(files.map(::installer), Phone.startedIntents())

    @Test
    fun downloadLocalServerResources() {
        Phone.press(activity, R.id.button_download_local_resources)
        assertSaved("db/quokka.db", "/files/quokka.db")
        assertSaved("quokka.zip", "/files/quokka.zip")
        assertSaved("ubuntu.zip", "/files/ubuntu.zip")
        val log = Phone.log(activity)
        // Progress is checked only on the third resource, the one the stub serves with 8192
        // repeats of its line, and every listed step must appear in the log.
        listOf(25, 50, 75, 90, 100).forEach { assertTrue(log, "[3/3] ubuntu.zip download progress: $it%" in log) }
        assertTrue(log, "All local server resources ready (3/3)" in log)

        Phone.press(activity, R.id.button_download_local_resources)
        // A second press over unchanged files must skip all three. substringAfterLast keeps only
        // the log after the latest start, so lines from the first press don't count.
        val again = Phone.log(activity).substringAfterLast("Start:")
        listOf("quokka.db", "quokka.zip", "ubuntu.zip").forEach { assertTrue(again, "File up to date, skip: $it" in again) }
    }

    @Test
    fun downloadLocalServerApp() {
        Phone.press(activity, R.id.button_download_local_app)
        assertSaved("ZiiPOSGoServer.apk", "/files/local_server.apk")
        assertInstallersOpened("ZiiPOSGoServer.apk")
    }

    @Test
    fun downloadAndInstallGboard() {
        Phone.press(activity, R.id.button_download_gboard)
        assertSaved("Gboard.apk", "/files/gboard.apk")
        assertInstallersOpened("Gboard.apk")
    }

    @Test
    fun downloadAndInstallAnydeskWithPlugins() {
        Phone.press(activity, R.id.button_download_anydesk)
        assertSaved("anydesk.apk", "/files/anydesk.apk")
        assertSaved("anydesk-plugin-ad1.apk", "/files/anydesk_plugin_ad1.apk")
        assertSaved("anydesk-plugin-aosp.apk", "/files/anydesk_plugin_aosp.apk")
        assertInstallersOpened("anydesk.apk", "anydesk-plugin-ad1.apk", "anydesk-plugin-aosp.apk")
    }

    @Test
    fun downloadAndInstallFileManager() {
        Phone.press(activity, R.id.button_download_file_manager)
        assertSaved("AmazeFileManager.apk", "/files/file_manager.apk")
        assertInstallersOpened("AmazeFileManager.apk")
    }

    @Test
    fun downloadAndInstallRustdeskUnderTheConfiguredName() {
        Phone.press(activity, R.id.button_download_rustdesk)
        assertSaved("rustdesk-1.4.apk", "/files/rustdesk.apk")
        assertInstallersOpened("rustdesk-1.4.apk")
    }

    /**
     * Both combined install buttons must open these same six installers, in exactly this order.
     */
    private val allSix = arrayOf(
        "AmazeFileManager.apk", "rustdesk-1.4.apk", "anydesk-plugin-aosp.apk",
        "anydesk-plugin-ad1.apk", "anydesk.apk", "ZiiPOSGoServer.apk"
    )

    @Test
    fun installServerAndPlugin() {
        Phone.press(activity, R.id.button_install_server_and_plugin)
        assertSaved("db/quokka.db", "/files/quokka.db")
        assertSaved("quokka.zip", "/files/quokka.zip")
        assertSaved("ubuntu.zip", "/files/ubuntu.zip")
        assertSaved("ZiiPOSGoServer.apk", "/files/local_server.apk")
        assertSaved("anydesk-plugin-aosp.apk", "/files/anydesk_plugin_aosp.apk")
        // The spread operator passes the array as the vararg.
        assertInstallersOpened(*allSix)
    }

    @Test
    fun installServerAndPluginJpTakesTheJpDatabase() {
        Phone.press(activity, R.id.button_install_server_and_plugin_jp)
        // The JP button takes its database from the JP URL but saves it under the same
        // db/quokka.db name.
        assertSaved("db/quokka.db", "/files/quokka_jp.db")
        assertInstallersOpened(*allSix)
    }

    @Test
    fun openDownloadSite() {
        Phone.press(activity, R.id.button_open_download_site)
        // A web link carries no MIME type, so the intent string is only the action and the
        // configured site URL.
        assertEquals(listOf("android.intent.action.VIEW https://downloads.example/"), Phone.startedIntents())
    }

    @Test
    fun dbBackupOpensTheLocalServersPage() {
        Phone.press(activity, R.id.button_db_backup)
        // This address is fixed and does not come from the downloaded configuration.
        assertEquals(listOf("android.intent.action.VIEW http://127.0.0.1:8080/Status/BackupDbAndLog"), Phone.startedIntents())
    }
}
