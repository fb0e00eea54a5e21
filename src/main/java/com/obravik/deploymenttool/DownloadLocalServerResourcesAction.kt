/*
 * Wraps the screen's local server resources download call as a parameterless callback.
 */
package com.obravik.deploymenttool

internal class DownloadLocalServerResourcesAction(private val screen: MainScreen) : () -> Unit {
    override fun invoke() {
        screen.downloadLocalServerResources()
    }
}
