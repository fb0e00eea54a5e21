// Stand-in for the download server behind MainScreen.CONFIG_URL (https://downloads.example/...),
// which can't be had here: a small HTTP server on 127.0.0.1 at a free port, started by the tests
// and Launch. It serves the download configuration as JSON, with every URL pointing back at
// downloads.example, and the files it names (small placeholder payloads); any other path answers
// 404. Phone routes the app's requests for downloads.example to it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

object DownloadServerStub {
    const val HOST = "downloads.example"
    const val CONFIG_PATH = "/other/AndroidDeploymentTools/download.json"
    private const val BASE = "https://$HOST"

    /** The configuration's fields, served as one JSON object at CONFIG_PATH. */
    val config = ConcurrentHashMap<String, String>()

    /** The payload served at each path. */
    val files = ConcurrentHashMap<String, ByteArray>()

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                val body = if (path == CONFIG_PATH) {
                    config.entries.joinToString(",", "{", "}") { "\"${it.key}\":\"${it.value}\"" }.toByteArray()
                } else {
                    files[path]
                }
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                exchange.responseBody.use { if (body != null) it.write(body) }
            }
            start()
        }
    }

    val port: Int get() = server.address.port

    /** Starts the server if needed and lays out the configuration and files afresh. */
    fun start() {
        config.clear()
        files.clear()
        serve("localResourcesDbUrl", "/files/quokka.db")
        serve("localResourcesDbJpUrl", "/files/quokka_jp.db")
        serve("localResourcesQuokkaPackageUrl", "/files/quokka.zip")
        serve("localResourcesUbuntuUrl", "/files/ubuntu.zip", repeat = 8192)
        serve("localServerAppUrl", "/files/local_server.apk")
        serve("anydeskApkUrl", "/files/anydesk.apk")
        serve("anydeskPluginAd1Url", "/files/anydesk_plugin_ad1.apk")
        serve("anydeskPluginAospUrl", "/files/anydesk_plugin_aosp.apk")
        serve("gboardApkUrl", "/files/gboard.apk")
        serve("fileManagerApkUrl", "/files/file_manager.apk")
        serve("rustdeskApkUrl", "/files/rustdesk.apk")
        config["rustdeskApkFileName"] = "rustdesk-1.4.apk"
        config["downloadSiteUrl"] = "$BASE/"
        port
    }

    /** Serves a payload of its own at path and names its URL under field in the configuration. */
    fun serve(field: String, path: String, repeat: Int = 1) {
        files[path] = "payload of $path\n".repeat(repeat).toByteArray()
        config[field] = BASE + path
    }
}
