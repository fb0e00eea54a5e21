/*
 * Calls the screen's server-and-plugin install with the config's localResourcesDbJpUrl, as a
 * parameterless callback.
 */
package com.obravik.deploymenttool

internal class InstallServerAndPluginJpAction(
    private val screen: MainScreen,
    private val config: MainScreen.DownloadConfig
) : () -> Unit {
    override fun invoke() {
        screen.installServerAndPlugin(config.localResourcesDbJpUrl)
    }
}
