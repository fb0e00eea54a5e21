/*
 * Fetches a JSON list of download URLs, then downloads server resources and APKs into a folder
 * under external storage and hands the APKs to the system installer. On view creation it chains
 * the storage and install-unknown-apps permission prompts, then loads the config on a worker
 * thread into a volatile field that every task reads. Each button passes its task through a
 * storage-permission gate, which either runs it at once or holds it until a settings or permission
 * result returns. Tasks run on their own threads under a per-key guard, log through the main
 * thread, and skip files whose recorded URL still matches.
 */
package com.obravik.deploymenttool

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import com.obravik.deploymenttool.databinding.FragmentMainScreenBinding
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class MainScreen : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; code running off the main thread
     * checks this field before touching views, while the binding getter below throws when it is
     * null.
     */
    private var _binding: FragmentMainScreenBinding? = null
    /**
     * Deferred task set by ensureStoragePermissionThen; both permission launchers run it at most
     * once on a grant and always reset it to null, so a later result cannot repeat it.
     */
    private var pendingActionAfterPermission: (() -> Unit)? = null
    /**
     * APKs waiting on the install-unknown-apps grant; installApk fills it, only the first entry
     * opens the settings screen, and installPermissionLauncher drains the whole list in one pass.
     */
    private val pendingInstallApkFiles = mutableListOf<File>()
    /**
     * Keys of tasks now running in runGuarded. It is synchronized because keys are added on the
     * main thread and removed on worker threads. Set.add returning false is how a second press of
     * a running task is detected.
     */
    private val activeDownloads = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Parsed form of the remote JSON. Every field is required, because fetchDownloadConfig reads
     * each one with getString and a single missing key fails the whole parse. rustdeskApkFileName
     * is used as a file name, not a URL.
     */
    internal data class DownloadConfig(
        val localResourcesDbUrl: String,
        val localResourcesDbJpUrl: String,
        val localResourcesUbuntuUrl: String,
        val localResourcesQuokkaPackageUrl: String,
        val localServerAppUrl: String,
        val anydeskApkUrl: String,
        val anydeskPluginAd1Url: String,
        val anydeskPluginAospUrl: String,
        val gboardApkUrl: String,
        val fileManagerApkUrl: String,
        val rustdeskApkUrl: String,
        val rustdeskApkFileName: String,
        val downloadSiteUrl: String
    )

    /**
     * Written by the config thread and read from the main thread and task threads; volatile makes
     * the finished object visible to them without locking. Null means the fetch has not finished
     * or has failed.
     */
    @Volatile
    private var downloadConfig: DownloadConfig? = null

    /**
     * Result of the all-files-access settings screen opened for a button action. The result code
     * is ignored and the permission is checked again directly; the deferred action runs only if
     * access now exists.
     */
    private val manageStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (hasStoragePermission()) {
            appendLog("Storage permission granted")
            pendingActionAfterPermission?.invoke()
        } else {
            appendLog("Storage permission denied, action cancelled")
        }
        pendingActionAfterPermission = null
    }

    /**
     * Grant-or-cancel handling for the runtime read/write request on devices below Android 11. The
     * per-permission result map is ignored in favour of hasStoragePermission, which requires both
     * permissions.
     */
    private val legacyStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (hasStoragePermission()) {
            appendLog("Storage permission granted")
            pendingActionAfterPermission?.invoke()
        } else {
            appendLog("Storage permission denied, action cancelled")
        }
        pendingActionAfterPermission = null
    }

    /**
     * Startup variant: logs the outcome but runs no deferred action, then continues the startup
     * chain by checking the install permission whatever the storage answer was.
     */
    private val startupStorageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (hasStoragePermission()) {
            appendLog("Storage permission: granted")
        } else {
            appendLog("Storage permission: denied")
        }
        requestInstallPermissionIfNeeded()
    }

    /**
     * Counterpart of startupStorageLauncher for the legacy runtime request, with the same
     * continuation into the install-permission step.
     */
    private val startupLegacyStorageLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        if (hasStoragePermission()) {
            appendLog("Storage permission: granted")
        } else {
            appendLog("Storage permission: denied")
        }
        requestInstallPermissionIfNeeded()
    }

    private val installPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The queue is copied and cleared before the grant is checked, so it is empty afterwards
        // whether the APKs are installed or dropped. Example: with three queued APKs and a grant,
        // three installer intents start in queue order; a denial logs once and discards all three.
        val apkFiles = pendingInstallApkFiles.toList()
        pendingInstallApkFiles.clear()
        if (apkFiles.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            requireContext().packageManager.canRequestPackageInstalls()) {
            appendLog("Install permission granted")
            apkFiles.forEach { launchInstallIntent(it) }
        } else {
            appendLog("Install permission denied, installation cancelled")
        }
    }

    /**
     * Startup-only result: it logs the current state and nothing else, because no APK is waiting
     * at this point.
     */
    private val startupInstallLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            requireContext().packageManager.canRequestPackageInstalls()) {
            appendLog("Install unknown apps permission: granted")
        } else {
            appendLog("Install unknown apps permission: denied")
        }
    }

    /**
     * Throws if read outside the view's lifetime, so only main-thread code that runs while the
     * view exists uses it directly.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMainScreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Startup order: first log line, then the permission chain, then the config fetch. The
        // fetch does not wait for the permission screens; it needs only the network.
        appendLog("App ready")

        // Request permissions on startup
        checkStartupPermissions()

        // Fetch download configuration
        fetchDownloadConfig()

        // Each download button goes through ensureStoragePermissionThen, so its task runs now when
        // storage access exists, or later from a permission result.
        binding.buttonDownloadLocalResources.setOnClickListener {
            ensureStoragePermissionThen(DownloadLocalServerResourcesAction(this))
        }

        binding.buttonDownloadLocalApp.setOnClickListener {
            ensureStoragePermissionThen(DownloadLocalServerAppAction(this))
        }

        binding.buttonDownloadGboard.setOnClickListener {
            ensureStoragePermissionThen(DownloadAndInstallGboardAction(this))
        }

        binding.buttonDownloadAnydesk.setOnClickListener {
            ensureStoragePermissionThen(DownloadAndInstallAnydeskAction(this))
        }

        binding.buttonDownloadFileManager.setOnClickListener {
            ensureStoragePermissionThen(DownloadAndInstallFileManagerAction(this))
        }

        binding.buttonDownloadRustdesk.setOnClickListener {
            ensureStoragePermissionThen(DownloadAndInstallRustdeskAction(this))
        }

        binding.buttonOpenDownloadSite.setOnClickListener {
            // The volatile config is read once into a local, so the null check and the use see the
            // same object.
            val config = downloadConfig
            if (config == null) {
                appendLog("Download config not loaded yet, please wait...")
                return@setOnClickListener
            }
            appendLog("Opening download site in browser...")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(config.downloadSiteUrl))
            startActivity(intent)
        }

        binding.buttonInstallServerAndPlugin.setOnClickListener {
            // The action receives the config object as it stands at click time rather than reading
            // the field later.
            val config = downloadConfig
            if (config == null) {
                appendLog("Download config not loaded yet, please wait...")
                return@setOnClickListener
            }
            ensureStoragePermissionThen(InstallServerAndPluginAction(this, config))
        }

        // Same gating as the button above, with the Jp action class.
        binding.buttonInstallServerAndPluginJp.setOnClickListener {
            val config = downloadConfig
            if (config == null) {
                appendLog("Download config not loaded yet, please wait...")
                return@setOnClickListener
            }
            ensureStoragePermissionThen(InstallServerAndPluginJpAction(this, config))
        }

        binding.buttonDbBackup.setOnClickListener {
            appendLog("Opening DB backup page in browser...")
            // Opens a page served on the device's own loopback interface. No config is needed, so
            // this button works before the fetch has finished.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/Status/BackupDbAndLog"))
            startActivity(intent)
        }

        // The label is set from the current app locale here; cycleLanguage never changes it
        // itself, because changing the application locales recreates the activity and this setup
        // runs again.
        updateLanguageButtonLabel()
        binding.buttonSwitchLanguage.setOnClickListener {
            cycleLanguage()
        }
    }

    /**
     * Main thread only: it reads and rewrites the whole log text, and throws through binding if
     * the view is gone. Each line gets an HH:mm:ss stamp, and a newline is added only when text
     * already exists. The scroll is posted so that it runs after the new text has been laid out.
     */
    private fun appendLog(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val logLine = "[$time] $message"
        val current = binding.textLogOutput.text.toString()
        binding.textLogOutput.text = if (current.isBlank()) logLine else "$current\n$logLine"
        binding.logScroll.post {
            binding.logScroll.fullScroll(View.FOCUS_DOWN)
        }
    }

    private companion object {
        /**
         * Single fixed source of the config JSON read by fetchDownloadConfig.
         */
        const val CONFIG_URL = "https://downloads.example/other/AndroidDeploymentTools/download.json"

        data class LocaleEntry(val tag: String, val label: String)

        /**
         * List order defines the language cycle. The first entry stands for no app-specific locale
         * and is also the fallback whenever the current tag matches no entry.
         */
        val SUPPORTED_LOCALES = listOf(
            LocaleEntry("", "Language: System"),
            LocaleEntry("en", "Language: English"),
            LocaleEntry("zh", "语言: 中文"),
            LocaleEntry("ja", "言語: 日本語")
        )
    }

    /**
     * Falls back to the first entry when the stored tags match none; for example, a multi-locale
     * list such as "en,ja" shows the system label.
     */
    private fun updateLanguageButtonLabel() {
        val currentTag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val current = SUPPORTED_LOCALES.firstOrNull { it.tag == currentTag } ?: SUPPORTED_LOCALES.first()
        binding.buttonSwitchLanguage.text = current.label
    }

    /**
     * Moves to the entry after the current one, wrapping around. Example: "ja" is index 3, (3+1)%4
     * = 0, so the system entry is chosen and an empty locale list is set. An unknown tag gives
     * index -1, which is mapped to 0, so the next choice is "en".
     */
    private fun cycleLanguage() {
        val currentTag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        val currentIndex = SUPPORTED_LOCALES.indexOfFirst { it.tag == currentTag }.takeIf { it >= 0 } ?: 0
        val next = SUPPORTED_LOCALES[(currentIndex + 1) % SUPPORTED_LOCALES.size]
        val locales = if (next.tag.isEmpty()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(next.tag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /**
     * Runs the action at once when access already exists; otherwise it stores the action and opens
     * the request that fits the OS level. Only one action is held, so a second click before the
     * result replaces the first.
     */
    private fun ensureStoragePermissionThen(action: () -> Unit) {
        if (hasStoragePermission()) {
            action()
            return
        }

        pendingActionAfterPermission = action
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            appendLog("Requesting Android 11+ all files access permission")
            requestManageAllFilesPermission()
        } else {
            appendLog("Requesting Android 10 and below storage permissions")
            legacyStoragePermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
        }
    }

    /**
     * From Android 11 only the all-files-access grant counts. Before that both runtime permissions
     * must be granted, and either one alone returns false.
     */
    private fun hasStoragePermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            val hasRead = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            val hasWrite = ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            hasRead && hasWrite
        }
    }

    /**
     * Tries the per-app settings page first; if launching it throws, the general all-files list
     * opens instead. Both report to the same launcher, so the deferred action is handled the same
     * way either way.
     */
    private fun requestManageAllFilesPermission() {
        val appContext = requireContext()
        val appSpecificIntent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${appContext.packageName}")
        )
        val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)

        try {
            manageStoragePermissionLauncher.launch(appSpecificIntent)
        } catch (e: Exception) {
            manageStoragePermissionLauncher.launch(fallbackIntent)
        }
    }

    /**
     * Startup chain: when storage is already granted, the install check runs now; otherwise it
     * runs from the startup launchers after the user answers, so two system screens are never
     * opened together.
     */
    private fun checkStartupPermissions() {
        if (hasStoragePermission()) {
            appendLog("Storage permission: granted")
            requestInstallPermissionIfNeeded()
        } else {
            appendLog("Requesting storage permission...")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val appContext = requireContext()
                val appSpecificIntent = Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:${appContext.packageName}")
                )
                val fallbackIntent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                try {
                    startupStorageLauncher.launch(appSpecificIntent)
                } catch (e: Exception) {
                    startupStorageLauncher.launch(fallbackIntent)
                }
            } else {
                startupLegacyStorageLauncher.launch(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            }
        }
    }

    /**
     * Below Android 8 nothing is asked or logged, because the per-app install-unknown-apps grant
     * and canRequestPackageInstalls start at that level.
     */
    private fun requestInstallPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (requireContext().packageManager.canRequestPackageInstalls()) {
                appendLog("Install unknown apps permission: granted")
            } else {
                appendLog("Requesting install unknown apps permission...")
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${requireContext().packageName}")
                )
                startupInstallLauncher.launch(intent)
            }
        }
    }

    /**
     * A file counts as current only when it exists and the URL recorded under its name equals the
     * URL now configured. The key is the bare file name, so same-named files in different folders
     * share one record. A detached fragment returns false, which leads to a download.
     */
    private fun isFileUpToDate(file: File, url: String): Boolean {
        if (!file.exists()) return false
        val prefs = context?.getSharedPreferences("download_urls", Context.MODE_PRIVATE) ?: return false
        return prefs.getString(file.name, null) == url
    }

    /**
     * Called only after the download and move succeed. A throw earlier leaves the old record in
     * place, so the next run sees a URL mismatch or a missing file and downloads again.
     */
    private fun markFileDownloaded(file: File, url: String) {
        val prefs = context?.getSharedPreferences("download_urls", Context.MODE_PRIVATE) ?: return
        prefs.edit().putString(file.name, url).apply()
    }

    /**
     * Returns false when detached, when there is no active network, or when that network lacks the
     * internet capability. It does not check that the server can actually be reached.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Called only from onViewCreated, on a plain thread. Any failure, such as no network, a
     * non-2xx status, a timeout or a missing JSON key, is logged and leaves downloadConfig null.
     * Every config-dependent button then just logs that the config is not loaded.
     */
    private fun fetchDownloadConfig() {
        Thread {
            try {
                if (!isNetworkAvailable()) {
                    appendLogOnUi("No network connection, please confirm Android is connected to the internet")
                    return@Thread
                }

                appendLogOnUi("Loading download configuration...")
                val connection = URL(CONFIG_URL).openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.requestMethod = "GET"
                connection.connect()

                val responseCode = connection.responseCode
                // Any status outside 200–299 aborts before the body is read, and the catch below
                // logs the code.
                if (responseCode !in 200..299) {
                    connection.disconnect()
                    throw IllegalStateException("HTTP error code: $responseCode")
                }

                // The whole body is read into memory; use closes the reader and its stream even if
                // reading throws.
                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()

                val json = JSONObject(responseText)
                // The object is fully built before the single assignment, so readers see either
                // null or a complete config, never a partial one.
                downloadConfig = DownloadConfig(
                    localResourcesDbUrl = json.getString("localResourcesDbUrl"),
                    localResourcesDbJpUrl = json.getString("localResourcesDbJpUrl"),
                    localResourcesUbuntuUrl = json.getString("localResourcesUbuntuUrl"),
                    localResourcesQuokkaPackageUrl = json.getString("localResourcesQuokkaPackageUrl"),
                    localServerAppUrl = json.getString("localServerAppUrl"),
                    anydeskApkUrl = json.getString("anydeskApkUrl"),
                    anydeskPluginAd1Url = json.getString("anydeskPluginAd1Url"),
                    anydeskPluginAospUrl = json.getString("anydeskPluginAospUrl"),
                    gboardApkUrl = json.getString("gboardApkUrl"),
                    fileManagerApkUrl = json.getString("fileManagerApkUrl"),
                    rustdeskApkUrl = json.getString("rustdeskApkUrl"),
                    rustdeskApkFileName = json.getString("rustdeskApkFileName"),
                    downloadSiteUrl = json.getString("downloadSiteUrl")
                )

                appendLogOnUi("Download configuration loaded successfully")
            } catch (e: Exception) {
                appendLogOnUi("Failed to load download config: ${e.message}")
            }
        }.start()
    }

    /** Run a download task guarded against re-entrancy; disables the button while running. */
    private fun runGuarded(taskKey: String, button: View, block: () -> Unit) {
        // Set.add is the atomic check-and-claim. Example: two fast clicks add "local_app" once,
        // and the second click logs and returns. Different keys run in parallel. The key is
        // released in finally, so a throwing block still frees the task and re-enables its button,
        // the latter only if the view still exists.
        if (!activeDownloads.add(taskKey)) {
            appendLog("Task already in progress: $taskKey")
            return
        }
        // The button reference is taken on the calling thread when the task starts; enabling and
        // disabling are posted to the main thread.
        activity?.runOnUiThread { button.isEnabled = false }
        Thread {
            try {
                block()
            } finally {
                activeDownloads.remove(taskKey)
                activity?.runOnUiThread { if (_binding != null) button.isEnabled = true }
            }
        }.start()
    }

    /**
     * Refreshes three resources in a fixed order, skipping each one whose recorded URL matches.
     * Config and network are checked inside the worker, so the log explains why nothing was done.
     * The database and both zips are downloaded under temporary names and moved over their targets
     * only after the transfer ends, so a failed transfer leaves the previous copy in place.
     */
    internal fun downloadLocalServerResources() = runGuarded("local_resources", binding.buttonDownloadLocalResources) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("Start: ${getString(R.string.download_local_server_resources)}")

        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            val dbDir = File(ziiFilesDir, "db")

            // mkdirs is tried only when the folder is missing, so a false result there means
            // creation failed and the task stops with the path in the log.
            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }
            if (!dbDir.exists() && !dbDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${dbDir.absolutePath}")
            }

            val quokkaDbFile = File(dbDir, "quokka.db")
            if (isFileUpToDate(quokkaDbFile, config.localResourcesDbUrl)) {
                appendLogOnUi("[1/3] File up to date, skip: ${quokkaDbFile.name}")
            } else {
                appendLogOnUi("[1/3] New version found: ${quokkaDbFile.name}, downloading...")
                // Downloading under a separate name keeps the current database intact until the
                // new file is complete.
                val tempDb = File(dbDir, "ziipos_go_init.db")
                appendLogOnUi("[1/3] Downloading database file...")
                downloadFile(config.localResourcesDbUrl, tempDb)
                // The old file is removed before the rename because renaming onto an existing file
                // can fail. If the rename still fails, copying and then deleting the temporary
                // file gives the same end state; the delete result is not checked.
                quokkaDbFile.delete()
                if (!tempDb.renameTo(quokkaDbFile)) {
                    copyFile(tempDb, quokkaDbFile)
                    tempDb.delete()
                }
                markFileDownloaded(quokkaDbFile, config.localResourcesDbUrl)
                appendLogOnUi("[1/3] Done: ${quokkaDbFile.name}")
            }

            val quokkaZipFile = File(ziiFilesDir, "quokka.zip")
            if (isFileUpToDate(quokkaZipFile, config.localResourcesQuokkaPackageUrl)) {
                appendLogOnUi("[2/3] File up to date, skip: ${quokkaZipFile.name}")
            } else {
                appendLogOnUi("[2/3] New version found: ${quokkaZipFile.name}, downloading...")
                val tempQuokkaZip = File(ziiFilesDir, "quokka_download.zip")
                appendLogOnUi("[2/3] Downloading quokka package...")
                downloadFile(config.localResourcesQuokkaPackageUrl, tempQuokkaZip)
                // Unlike the database step, this replacement aborts the task when the old zip
                // cannot be deleted.
                replaceFileWithRename(tempQuokkaZip, quokkaZipFile)
                markFileDownloaded(quokkaZipFile, config.localResourcesQuokkaPackageUrl)
                appendLogOnUi("[2/3] Done: ${quokkaZipFile.name}")
            }

            val ubuntuZipFile = File(ziiFilesDir, "ubuntu.zip")
            if (isFileUpToDate(ubuntuZipFile, config.localResourcesUbuntuUrl)) {
                appendLogOnUi("[3/3] File up to date, skip: ${ubuntuZipFile.name}")
            } else {
                appendLogOnUi("[3/3] New version found: ${ubuntuZipFile.name}, downloading...")
                val tempUbuntuZip = File(ziiFilesDir, "ubuntu_download.zip")
                appendLogOnUi("[3/3] Downloading ubuntu package (large file, please wait)...")
                // Only this file reports progress; the DownloadProgressLogger instance is the
                // callback that receives threshold percentages from downloadFileWithProgress.
                downloadFileWithProgress(config.localResourcesUbuntuUrl, tempUbuntuZip, DownloadProgressLogger(this))
                replaceFileWithRename(tempUbuntuZip, ubuntuZipFile)
                markFileDownloaded(ubuntuZipFile, config.localResourcesUbuntuUrl)
                appendLogOnUi("[3/3] Done: ${ubuntuZipFile.name}")
            }

            appendLogOnUi("All local server resources ready (3/3)")
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Single-APK task: the file is refreshed if its URL changed, then handed to the installer even
     * when the download was skipped, so pressing again reinstalls the existing copy.
     */
    internal fun downloadLocalServerApp() = runGuarded("local_app", binding.buttonDownloadLocalApp) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("Start: ${getString(R.string.download_local_server_app)}")

        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }

            val apkFile = File(ziiFilesDir, "ZiiPOSGoServer.apk")
            if (isFileUpToDate(apkFile, config.localServerAppUrl)) {
                appendLogOnUi("File up to date, skip: ${apkFile.name}")
            } else {
                appendLogOnUi("New version found: ${apkFile.name}, downloading...")
                // APKs are written straight to their final name, so the old file goes first. If
                // the download then fails, the file is missing or partial and the record still
                // holds the old URL, so the next run downloads again.
                apkFile.delete()
                appendLogOnUi("Downloading ZiiPOSGoServer APK...")
                downloadFile(config.localServerAppUrl, apkFile)
                markFileDownloaded(apkFile, config.localServerAppUrl)
                appendLogOnUi("Done: ${apkFile.absolutePath}")
            }

            appendLogOnUi("Launching APK installer...")
            // installApk is posted to the main thread because it may launch an activity-result
            // launcher and write to the log view.
            activity?.runOnUiThread { installApk(apkFile) }
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Refreshes three APKs one after another; any throw stops the rest, and then nothing is
     * installed. Once all three are ready, three separate installer posts run in order.
     */
    internal fun downloadAndInstallAnydesk() = runGuarded("anydesk", binding.buttonDownloadAnydesk) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("Start: ${getString(R.string.download_anydesk)}")

        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }

            val anydeskApk = File(ziiFilesDir, "anydesk.apk")
            if (isFileUpToDate(anydeskApk, config.anydeskApkUrl)) {
                appendLogOnUi("[1/3] File up to date, skip: ${anydeskApk.name}")
            } else {
                appendLogOnUi("[1/3] New version found: ${anydeskApk.name}, downloading...")
                anydeskApk.delete()
                appendLogOnUi("[1/3] Downloading AnyDesk APK...")
                downloadFile(config.anydeskApkUrl, anydeskApk)
                markFileDownloaded(anydeskApk, config.anydeskApkUrl)
                appendLogOnUi("[1/3] Done: ${anydeskApk.name}")
            }

            val anydeskPluginAd1Apk = File(ziiFilesDir, "anydesk-plugin-ad1.apk")
            if (isFileUpToDate(anydeskPluginAd1Apk, config.anydeskPluginAd1Url)) {
                appendLogOnUi("[2/3] File up to date, skip: ${anydeskPluginAd1Apk.name}")
            } else {
                appendLogOnUi("[2/3] New version found: ${anydeskPluginAd1Apk.name}, downloading...")
                anydeskPluginAd1Apk.delete()
                appendLogOnUi("[2/3] Downloading AnyDesk AD1 plugin...")
                downloadFile(config.anydeskPluginAd1Url, anydeskPluginAd1Apk)
                markFileDownloaded(anydeskPluginAd1Apk, config.anydeskPluginAd1Url)
                appendLogOnUi("[2/3] Done: ${anydeskPluginAd1Apk.name}")
            }

            val anydeskPluginAospApk = File(ziiFilesDir, "anydesk-plugin-aosp.apk")
            if (isFileUpToDate(anydeskPluginAospApk, config.anydeskPluginAospUrl)) {
                appendLogOnUi("[3/3] File up to date, skip: ${anydeskPluginAospApk.name}")
            } else {
                appendLogOnUi("[3/3] New version found: ${anydeskPluginAospApk.name}, downloading...")
                anydeskPluginAospApk.delete()
                appendLogOnUi("[3/3] Downloading AnyDesk AOSP plugin...")
                downloadFile(config.anydeskPluginAospUrl, anydeskPluginAospApk)
                markFileDownloaded(anydeskPluginAospApk, config.anydeskPluginAospUrl)
                appendLogOnUi("[3/3] Done: ${anydeskPluginAospApk.name}")
            }

            appendLogOnUi("All AnyDesk files ready (3/3), launching installers...")
            activity?.runOnUiThread { installApk(anydeskApk) }
            activity?.runOnUiThread { installApk(anydeskPluginAd1Apk) }
            activity?.runOnUiThread { installApk(anydeskPluginAospApk) }
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Same flow as downloadLocalServerApp, with its own guard key, file name and URL.
     */
    internal fun downloadAndInstallGboard() = runGuarded("gboard", binding.buttonDownloadGboard) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("Start: ${getString(R.string.download_gboard)}")

        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }

            val apkFile = File(ziiFilesDir, "Gboard.apk")
            if (isFileUpToDate(apkFile, config.gboardApkUrl)) {
                appendLogOnUi("File up to date, skip: ${apkFile.name}")
            } else {
                appendLogOnUi("New version found: ${apkFile.name}, downloading...")
                apkFile.delete()
                appendLogOnUi("Downloading Gboard APK...")
                downloadFile(config.gboardApkUrl, apkFile)
                markFileDownloaded(apkFile, config.gboardApkUrl)
                appendLogOnUi("Done: ${apkFile.absolutePath}")
            }

            appendLogOnUi("Launching APK installer...")
            activity?.runOnUiThread { installApk(apkFile) }
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Same single-APK flow, using the file-manager URL and its own guard key.
     */
    internal fun downloadAndInstallFileManager() = runGuarded("file_manager", binding.buttonDownloadFileManager) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("Start: ${getString(R.string.download_file_manager)}")

        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }

            val apkFile = File(ziiFilesDir, "AmazeFileManager.apk")
            if (isFileUpToDate(apkFile, config.fileManagerApkUrl)) {
                appendLogOnUi("File up to date, skip: ${apkFile.name}")
            } else {
                appendLogOnUi("New version found: ${apkFile.name}, downloading...")
                apkFile.delete()
                appendLogOnUi("Downloading Amaze File Manager APK...")
                downloadFile(config.fileManagerApkUrl, apkFile)
                markFileDownloaded(apkFile, config.fileManagerApkUrl)
                appendLogOnUi("Done: ${apkFile.absolutePath}")
            }

            appendLogOnUi("Launching APK installer...")
            activity?.runOnUiThread { installApk(apkFile) }
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Same single-APK flow, except that the file name comes from the config, so a new name in the
     * JSON stores and records the file under that name.
     */
    internal fun downloadAndInstallRustdesk() = runGuarded("rustdesk", binding.buttonDownloadRustdesk) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("Start: ${getString(R.string.download_rustdesk)}")

        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }

            val apkFile = File(ziiFilesDir, config.rustdeskApkFileName)
            if (isFileUpToDate(apkFile, config.rustdeskApkUrl)) {
                appendLogOnUi("File up to date, skip: ${apkFile.name}")
            } else {
                appendLogOnUi("New version found: ${apkFile.name}, downloading...")
                apkFile.delete()
                appendLogOnUi("Downloading RustDesk APK...")
                downloadFile(config.rustdeskApkUrl, apkFile)
                markFileDownloaded(apkFile, config.rustdeskApkUrl)
                appendLogOnUi("Done: ${apkFile.absolutePath}")
            }

            appendLogOnUi("Launching APK installer...")
            activity?.runOnUiThread { installApk(apkFile) }
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * Full setup in one task: the three resources, then every APK, then the installs. dbUrl
     * replaces the config's database URL for the first file only; all other URLs come from
     * downloadConfig.
     */
    internal fun installServerAndPlugin(dbUrl: String) = runGuarded("install_all", binding.buttonInstallServerAndPlugin) run@{
        val config = downloadConfig
        if (config == null) {
            appendLogOnUi("Download config not loaded yet, please wait...")
            return@run
        }
        if (!isNetworkAvailable()) {
            appendLogOnUi("No network connection, please confirm Android is connected to the internet")
            return@run
        }

        appendLogOnUi("=== Install Server & plugin: start ===")
        try {
            val storageRoot = Environment.getExternalStorageDirectory()
            val ziiFilesDir = File(storageRoot, "ziifiles")
            val dbDir = File(ziiFilesDir, "db")

            if (!ziiFilesDir.exists() && !ziiFilesDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${ziiFilesDir.absolutePath}")
            }
            if (!dbDir.exists() && !dbDir.mkdirs()) {
                throw IllegalStateException("Failed to create folder: ${dbDir.absolutePath}")
            }

            // Collects APKs in download order. Files skipped as current are added too, so every
            // APK is installed on each run.
            val apksToInstall = mutableListOf<File>()

            appendLogOnUi("--- [Step 1/5] Download Local Server resources ---")
            val quokkaDbFile = File(dbDir, "quokka.db")
            // The record holds the URL actually used, so alternating between two dbUrl values
            // downloads the database each time the value changes.
            if (isFileUpToDate(quokkaDbFile, dbUrl)) {
                appendLogOnUi("  [1/3] DB up to date, skip: ${quokkaDbFile.name}")
            } else {
                appendLogOnUi("  [1/3] New version found: ${quokkaDbFile.name}, downloading...")
                val tempDb = File(dbDir, "ziipos_go_init.db")
                appendLogOnUi("  [1/3] Downloading database file...")
                downloadFile(dbUrl, tempDb)
                quokkaDbFile.delete()
                if (!tempDb.renameTo(quokkaDbFile)) {
                    copyFile(tempDb, quokkaDbFile)
                    tempDb.delete()
                }
                markFileDownloaded(quokkaDbFile, dbUrl)
                appendLogOnUi("  [1/3] Done: ${quokkaDbFile.name}")
            }

            val quokkaZipFile = File(ziiFilesDir, "quokka.zip")
            if (isFileUpToDate(quokkaZipFile, config.localResourcesQuokkaPackageUrl)) {
                appendLogOnUi("  [2/3] File up to date, skip: ${quokkaZipFile.name}")
            } else {
                appendLogOnUi("  [2/3] New version found: ${quokkaZipFile.name}, downloading...")
                val tempQuokkaZip = File(ziiFilesDir, "quokka_download.zip")
                appendLogOnUi("  [2/3] Downloading quokka package...")
                downloadFile(config.localResourcesQuokkaPackageUrl, tempQuokkaZip)
                replaceFileWithRename(tempQuokkaZip, quokkaZipFile)
                markFileDownloaded(quokkaZipFile, config.localResourcesQuokkaPackageUrl)
                appendLogOnUi("  [2/3] Done: ${quokkaZipFile.name}")
            }

            val ubuntuZipFile = File(ziiFilesDir, "ubuntu.zip")
            if (isFileUpToDate(ubuntuZipFile, config.localResourcesUbuntuUrl)) {
                appendLogOnUi("  [3/3] File up to date, skip: ${ubuntuZipFile.name}")
            } else {
                appendLogOnUi("  [3/3] New version found: ${ubuntuZipFile.name}, downloading...")
                val tempUbuntuZip = File(ziiFilesDir, "ubuntu_download.zip")
                appendLogOnUi("  [3/3] Downloading ubuntu package (large file, please wait)...")
                // Here the large zip is fetched without progress output, unlike in
                // downloadLocalServerResources.
                downloadFile(config.localResourcesUbuntuUrl, tempUbuntuZip)
                replaceFileWithRename(tempUbuntuZip, ubuntuZipFile)
                markFileDownloaded(ubuntuZipFile, config.localResourcesUbuntuUrl)
                appendLogOnUi("  [3/3] Done: ${ubuntuZipFile.name}")
            }

            appendLogOnUi("--- [Step 2/5] Download Local Server app ---")
            val localServerApkFile = File(ziiFilesDir, "ZiiPOSGoServer.apk")
            if (isFileUpToDate(localServerApkFile, config.localServerAppUrl)) {
                appendLogOnUi("  File up to date, skip: ${localServerApkFile.name}")
            } else {
                appendLogOnUi("  New version found: ${localServerApkFile.name}, downloading...")
                localServerApkFile.delete()
                appendLogOnUi("  Downloading ZiiPOSGoServer APK...")
                downloadFile(config.localServerAppUrl, localServerApkFile)
                markFileDownloaded(localServerApkFile, config.localServerAppUrl)
                appendLogOnUi("  Done: ${localServerApkFile.name}")
            }
            apksToInstall.add(localServerApkFile)

            appendLogOnUi("--- [Step 3/5] Download AnyDesk & plugins ---")
            val anydeskApk = File(ziiFilesDir, "anydesk.apk")
            if (isFileUpToDate(anydeskApk, config.anydeskApkUrl)) {
                appendLogOnUi("  [1/3] File up to date, skip: ${anydeskApk.name}")
            } else {
                appendLogOnUi("  [1/3] New version found: ${anydeskApk.name}, downloading...")
                anydeskApk.delete()
                appendLogOnUi("  [1/3] Downloading AnyDesk APK...")
                downloadFile(config.anydeskApkUrl, anydeskApk)
                markFileDownloaded(anydeskApk, config.anydeskApkUrl)
                appendLogOnUi("  [1/3] Done: ${anydeskApk.name}")
            }
            apksToInstall.add(anydeskApk)

            val anydeskPluginAd1Apk = File(ziiFilesDir, "anydesk-plugin-ad1.apk")
            if (isFileUpToDate(anydeskPluginAd1Apk, config.anydeskPluginAd1Url)) {
                appendLogOnUi("  [2/3] File up to date, skip: ${anydeskPluginAd1Apk.name}")
            } else {
                appendLogOnUi("  [2/3] New version found: ${anydeskPluginAd1Apk.name}, downloading...")
                anydeskPluginAd1Apk.delete()
                appendLogOnUi("  [2/3] Downloading AnyDesk AD1 plugin...")
                downloadFile(config.anydeskPluginAd1Url, anydeskPluginAd1Apk)
                markFileDownloaded(anydeskPluginAd1Apk, config.anydeskPluginAd1Url)
                appendLogOnUi("  [2/3] Done: ${anydeskPluginAd1Apk.name}")
            }
            apksToInstall.add(anydeskPluginAd1Apk)

            val anydeskPluginAospApk = File(ziiFilesDir, "anydesk-plugin-aosp.apk")
            if (isFileUpToDate(anydeskPluginAospApk, config.anydeskPluginAospUrl)) {
                appendLogOnUi("  [3/3] File up to date, skip: ${anydeskPluginAospApk.name}")
            } else {
                appendLogOnUi("  [3/3] New version found: ${anydeskPluginAospApk.name}, downloading...")
                anydeskPluginAospApk.delete()
                appendLogOnUi("  [3/3] Downloading AnyDesk AOSP plugin...")
                downloadFile(config.anydeskPluginAospUrl, anydeskPluginAospApk)
                markFileDownloaded(anydeskPluginAospApk, config.anydeskPluginAospUrl)
                appendLogOnUi("  [3/3] Done: ${anydeskPluginAospApk.name}")
            }
            apksToInstall.add(anydeskPluginAospApk)

            appendLogOnUi("--- [Step 4/5] Download RustDesk ---")
            val rustdeskApkFile = File(ziiFilesDir, config.rustdeskApkFileName)
            if (isFileUpToDate(rustdeskApkFile, config.rustdeskApkUrl)) {
                appendLogOnUi("  File up to date, skip: ${rustdeskApkFile.name}")
            } else {
                appendLogOnUi("  New version found: ${rustdeskApkFile.name}, downloading...")
                rustdeskApkFile.delete()
                appendLogOnUi("  Downloading RustDesk APK...")
                downloadFile(config.rustdeskApkUrl, rustdeskApkFile)
                markFileDownloaded(rustdeskApkFile, config.rustdeskApkUrl)
                appendLogOnUi("  Done: ${rustdeskApkFile.name}")
            }
            apksToInstall.add(rustdeskApkFile)

            appendLogOnUi("--- [Step 5/5] Download File Manager ---")
            val fileManagerApkFile = File(ziiFilesDir, "AmazeFileManager.apk")
            if (isFileUpToDate(fileManagerApkFile, config.fileManagerApkUrl)) {
                appendLogOnUi("  File up to date, skip: ${fileManagerApkFile.name}")
            } else {
                appendLogOnUi("  New version found: ${fileManagerApkFile.name}, downloading...")
                fileManagerApkFile.delete()
                appendLogOnUi("  Downloading Amaze File Manager APK...")
                downloadFile(config.fileManagerApkUrl, fileManagerApkFile)
                markFileDownloaded(fileManagerApkFile, config.fileManagerApkUrl)
                appendLogOnUi("  Done: ${fileManagerApkFile.name}")
            }
            apksToInstall.add(fileManagerApkFile)

            appendLogOnUi("=== All downloads complete, installing ${apksToInstall.size} APKs ===")
            // Posted in reverse order, so the file-manager APK reaches installApk first and the
            // server APK last. Without the install grant, the first post opens the settings screen
            // and the other five join pendingInstallApkFiles.
            apksToInstall.reversed().forEach { apk ->
                activity?.runOnUiThread {
                    installApk(apk)
                }
            }
        } catch (e: Exception) {
            appendLogOnUi("Failed: ${e.message ?: "unknown error"}")
        }
    }

    /**
     * On Android 8 and above without the grant, the file is queued and only the first queued file
     * opens the settings screen. Later calls before the result return early and are installed in
     * the same batch. Example: six posts in a row give one settings screen and a queue of six.
     */
    private fun installApk(apkFile: File) {
        val appContext = requireContext()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()) {
            pendingInstallApkFiles.add(apkFile)
            if (pendingInstallApkFiles.size > 1) return
            appendLog("Requesting 'install unknown apps' permission...")
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${appContext.packageName}")
            )
            installPermissionLauncher.launch(intent)
            return
        }

        launchInstallIntent(apkFile)
    }

    /**
     * The file is exposed through this app's FileProvider authority, which throws if the
     * provider's configured paths do not cover the folder. The read-URI flag lets the installer
     * open the file, and NEW_TASK starts it in its own task.
     */
    private fun launchInstallIntent(apkFile: File) {
        val appContext = requireContext()
        val uri = FileProvider.getUriForFile(
            appContext,
            "${appContext.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        appendLog("Opening system installer for ${apkFile.name}")
        startActivity(intent)
    }

    /**
     * Plain download with no progress callback.
     */
    private fun downloadFile(url: String, outputFile: File) {
        downloadFileWithProgress(url, outputFile, null)
    }

    private fun downloadFileWithProgress(
        url: String,
        outputFile: File,
        onProgress: ((Int) -> Unit)?
    ) {
        // Connecting may take 15 s, while the read timeout of 60 s allows longer stalls between
        // chunks of large bodies.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.requestMethod = "GET"
        connection.connect()

        val responseCode = connection.responseCode
        if (responseCode !in 200..299) {
            connection.disconnect()
            throw IllegalStateException("HTTP error code: $responseCode")
        }

        // contentLength is -1 when the server sends no length or the length exceeds the Int range;
        // such bodies are copied without progress.
        val totalBytes = connection.contentLength.toLong()

        // Opening FileOutputStream truncates any existing output file, so every call writes the
        // file from zero.
        connection.inputStream.use { input ->
            FileOutputStream(outputFile).use { output ->
                // Progress is reported only at fixed thresholds, and only when a
                // callback is given and the content length is known.
                if (onProgress == null || totalBytes <= 0) {
                    input.copyTo(output)
                } else {
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    val thresholds = intArrayOf(25, 50, 75, 90, 100)
                    var downloaded = 0L
                    var lastReported = 0
                    var read = input.read(buffer)
                    while (read != -1) {
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Integer percent of bytes so far. Example: with totalBytes 1000, 300
                        // bytes gives 30 and fires 25; 800 bytes gives 80 and fires 50 and 75 in
                        // the same pass. 999 bytes still gives 99, so 100 fires only once every
                        // byte has arrived.
                        val percent = (downloaded * 100 / totalBytes).toInt()
                        for (t in thresholds) {
                            // Each threshold fires at most once and in ascending order, because
                            // lastReported only grows.
                            if (percent >= t && lastReported < t) {
                                onProgress(t)
                                lastReported = t
                            }
                        }
                        read = input.read(buffer)
                    }
                }
            }
        }
        // Reached only after use has closed both streams; a throw above skips it.
        connection.disconnect()
    }

    /**
     * outputStream replaces any content already in target. It is used where renameTo returns
     * false, for example when source and target are on different file systems.
     */
    private fun copyFile(source: File, target: File) {
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * Unlike the database replacement, a target that exists but cannot be deleted aborts the task
     * before the downloaded file is moved.
     */
    private fun replaceFileWithRename(downloadedFile: File, targetFile: File) {
        if (targetFile.exists() && !targetFile.delete()) {
            throw IllegalStateException("Failed to replace existing file: ${targetFile.absolutePath}")
        }

        // renameTo reports failure by returning false rather than throwing, so the copy path then
        // produces the same target and removes the downloaded file.
        if (!downloadedFile.renameTo(targetFile)) {
            copyFile(downloadedFile, targetFile)
            downloadedFile.delete()
        }
    }

    /**
     * Callable from worker threads: the append is posted to the main thread, and it is dropped
     * when the fragment is detached or the view is already destroyed when the post runs.
     */
    internal fun appendLogOnUi(message: String) {
        activity?.runOnUiThread {
            if (_binding != null) appendLog(message)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The pending action and APK queue are dropped with the view, so a permission result
        // arriving later finds nothing to run and logs a cancellation or denial.
        pendingActionAfterPermission = null
        pendingInstallApkFiles.clear()
        // Cleared last, so posted appends and button re-enables from running tasks see null and
        // skip the view.
        _binding = null
    }
}
