/*
 * Logs each ubuntu.zip progress percentage on the UI as step three of three.
 */
package com.obravik.deploymenttool

internal class DownloadProgressLogger(private val screen: MainScreen) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        screen.appendLogOnUi("[3/3] ubuntu.zip download progress: $progress%")
    }
}
