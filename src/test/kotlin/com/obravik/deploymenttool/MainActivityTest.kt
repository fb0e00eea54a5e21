/*
 * Checks the first screen after a launch with all permissions and the network granted: the toolbar
 * title, every job button's label, the language button's default label and the startup lines in
 * the log. Job labels are compared with getString, so they follow the current resources. The
 * language label is compared literally.
 */
package com.obravik.deploymenttool

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsToolbarButtonsAndLog() {
        Phone.prepare()
        val activity = Phone.launch().get()
        assertEquals(activity.getString(R.string.main_screen_label), activity.supportActionBar!!.title.toString())
        mapOf(
            R.id.button_download_local_resources to R.string.download_local_server_resources,
            R.id.button_download_local_app to R.string.download_local_server_app,
            R.id.button_download_gboard to R.string.download_gboard,
            R.id.button_download_anydesk to R.string.download_anydesk,
            R.id.button_download_file_manager to R.string.download_file_manager,
            R.id.button_download_rustdesk to R.string.download_rustdesk,
            R.id.button_open_download_site to R.string.open_download_site,
            R.id.button_install_server_and_plugin to R.string.install_server_and_plugin,
            R.id.button_install_server_and_plugin_jp to R.string.install_server_and_plugin_jp,
            R.id.button_db_backup to R.string.db_backup
        ).forEach { (button, text) ->
            assertEquals(activity.getString(text), activity.requireViewById<Button>(button).text.toString())
        }
        // No app locale is set yet, so the button names the system choice in English under
        // Robolectric's default locale.
        assertEquals("Language: System", activity.requireViewById<Button>(R.id.button_switch_language).text.toString())
        val log = Phone.log(activity)
        assertTrue(log, "App ready" in log && "Storage permission: granted" in log && "Install unknown apps permission: granted" in log)
    }
}
