/*
 * Calls the screen's server-and-plugin install with the config's localResourcesDbUrl, as a
 * parameterless callback.
 */
package com.obravik.deploymenttool

internal class InstallServerAndPluginAction(
    private val screen: MainScreen,
    private val config: MainScreen.DownloadConfig
) : () -> Unit {
    override fun invoke() {
        screen.installServerAndPlugin(config.localResourcesDbUrl)
    }
}
