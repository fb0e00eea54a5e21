/*
 * Wraps the screen's file manager download-and-install call as a parameterless callback.
 */
package com.obravik.deploymenttool

internal class DownloadAndInstallFileManagerAction(private val screen: MainScreen) : () -> Unit {
    override fun invoke() {
        screen.downloadAndInstallFileManager()
    }
}
