/*
 * A blocking HTTP client built on HttpURLConnection. request reads a JSON body from baseUrl plus a
 * path, and download streams any URL into a file. Both go through open, which adds the bearer
 * token and turns any status outside 2xx into an IOException. ScreenRepository calls them on
 * Dispatchers.IO.
 */
package com.caltavia.mobile.landscape.network

import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The backend's HTTP calls. The system property `api.base` points it at another server. */
object ApiService {
    private const val TAG = "ApiService"
    /**
     * This is read once, when the object is first used, so the property has to be set before then.
     */
    val baseUrl: String = System.getProperty("api.base", "https://app.example")

    /** {"code": "123456", "expires_in": seconds} */
    fun requestPairingCode(): JSONObject = request("POST", "/api/pairing-code")

    fun getScreen(screenId: Int, token: String): JSONObject = request("GET", "/api/screens/$screenId", token)

    /** {"items": [{"id", "title", "type", "url", "duration"}], "message"?} */
    fun getPlaylist(screenId: Int, token: String): JSONObject =
        request("GET", "/api/screens/$screenId/playlist", token)

    fun download(url: String, token: String, file: File) {
        Log.d(TAG, "⬇️ Downloading $url → $file")
        // Creates the media folder on the first download; a file that already exists is
        // overwritten.
        file.parentFile?.mkdirs()
        open("GET", url, token).inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    private fun request(method: String, path: String, token: String? = null): JSONObject =
        JSONObject(open(method, baseUrl + path, token).inputStream.bufferedReader().use { it.readText() })

    private fun open(method: String, url: String, token: String?): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // Reading responseCode sends the request, so an error status throws before any body is
        // read.
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $method $url")
        return connection
    }
}
