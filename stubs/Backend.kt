// Stand-in for the backend (HTTP, with the dashboard's calls for curl) and the Pusher service (WebSocket),
// for the tests and the start command, on 127.0.0.1 only.
package stubs

import com.sun.net.httpserver.HttpServer
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Backend {
    private val secret = UUID.randomUUID().toString()
    private val ids = AtomicInteger(100)
    private val codes = ConcurrentHashMap<String, Long>()
    private val screens = ConcurrentHashMap<Int, JSONObject>()
    private val playlists = ConcurrentHashMap<Int, JSONArray>()
    val channels = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    var mediaDir = File("media")
    var codeSeconds = 60
    var refuseCodes = false
    lateinit var baseUrl: String

    private val pusher = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val started = CountDownLatch(1)
        override fun onStart() = started.countDown()
        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            channels.remove(conn)
        }

        // This stub accepts any connection whatever its path, and its connection_established event
        // carries only socket_id. Pusher itself checks the app key in the connection path and also
        // sends an activity timeout.
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.setAttachment("${ids.incrementAndGet()}.${(1000..9999).random()}")
            channels[conn] = ConcurrentHashMap.newKeySet()
            conn.send(message("pusher:connection_established", null, JSONObject().put("socket_id", conn.getAttachment<String>())))
        }

        override fun onMessage(conn: WebSocket, text: String) {
            val json = JSONObject(text)
            val data = json.optJSONObject("data") ?: JSONObject()
            val channel = data.optString("channel")
            when (json.getString("event")) {
                "pusher:ping" -> conn.send(message("pusher:pong", null, JSONObject()))
                "pusher:unsubscribe" -> channels[conn]?.remove(channel)
                // A private channel needs the signature that PusherAuth/auth gave for this socket.
                "pusher:subscribe" -> if (!channel.startsWith("private-") || data.optString("auth") == sign(conn.getAttachment(), channel)) {
                    channels[conn]?.add(channel)
                    conn.send(message("pusher_internal:subscription_succeeded", channel, JSONObject()))
                }
            }
        }
    }

    /** Starts both servers once (HTTP on the system property `port`, else any), and points the app at them. */
    @Synchronized
    fun start(media: File) = apply {
        mediaDir = media
        if (::baseUrl.isInitialized) return@apply
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", Integer.getInteger("port", 0)), 0)
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val query = (exchange.requestURI.rawQuery ?: body).split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val (status, answer) = try {
                route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/'), query, token, body)
            } catch (e: Exception) {
                400 to e.toString()
            }
            val bytes = if (answer is File) answer.readBytes() else answer.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        pusher.start()
        pusher.started.await()
        baseUrl = "http://127.0.0.1:${http.address.port}"
        System.setProperty("api.base", baseUrl)
        System.setProperty("pusher.host", "127.0.0.1")
        System.setProperty("pusher.port", pusher.port.toString())
        println("🧪 Stand-in backend at $baseUrl, Pusher at 127.0.0.1:${pusher.port}, media from $media")
    }

    private fun route(method: String, path: List<String>, query: Map<String, String>, token: String?, body: String): Pair<Int, Any> {
        val caller = screens.values.firstOrNull { it.getString("token") == token }
        val screen = path.getOrNull(2)?.toIntOrNull()?.let { screens[it] }
        return when {
            path == listOf("api", "pairing-code") -> if (refuseCodes) 503 to "No codes now" else {
                codes.values.removeIf { it < System.currentTimeMillis() }
                val code = generateSequence { (100000..999999).random().toString() }.first { !codes.containsKey(it) }
                codes[code] = System.currentTimeMillis() + codeSeconds * 1000L
                200 to JSONObject().put("code", code).put("expires_in", codeSeconds)
            }
            path == listOf("dashboard", "pair") -> {
                val code = query.getValue("code")
                if ((codes.remove(code) ?: 0) < System.currentTimeMillis()) return 404 to "Unknown or expired code"
                val created = JSONObject().put("id", ids.incrementAndGet()).put("name", query["name"] ?: "Screen")
                    .put("user_id", ids.incrementAndGet()).put("token", UUID.randomUUID().toString())
                screens[created.getInt("id")] = created
                trigger("pairing-$code", "screen-paired", JSONObject().put("screen", created)
                    .put("user_id", created.get("user_id")).put("token", created.get("token")))
                200 to created
            }
            path[0] == "dashboard" -> if (screen == null) 404 to "No such screen" else dashboard(method, screen, body)
            caller == null -> 401 to "Unknown token"
            path == listOf("PusherAuth", "auth") -> {
                val channel = query.getValue("channel_name")
                if (channel != "private-user-${caller.get("user_id")}") 403 to "Not your channel"
                else 200 to JSONObject().put("auth", sign(query.getValue("socket_id"), channel))
            }
            path[0] == "media" -> File(mediaDir, path[1]).let { if (it.isFile) 200 to it else 404 to "No file" }
            screen != caller -> 403 to "Not your screen"
            path.size == 3 -> 200 to screen
            else -> {
                val items = playlists[screen.getInt("id")] ?: JSONArray()
                200 to JSONObject().put("items", items).put("message", if (items.length() == 0) "No playlist assigned" else null)
            }
        }
    }

    /** DELETE /dashboard/screens/ID, or POST a playlist to /dashboard/screens/ID/playlist: [{title, type, file, duration}]. */
    private fun dashboard(method: String, screen: JSONObject, body: String): Pair<Int, Any> {
        val id = screen.getInt("id")
        if (method == "DELETE") {
            screens.remove(id)
            playlists.remove(id)
            trigger("screen-$id", "screen-deleted", JSONObject().put("screen_id", id))
            return 200 to "Deleted"
        }
        val items = JSONArray(body)
        for (i in 0 until items.length()) items.getJSONObject(i).put("id", ids.incrementAndGet())
            .put("url", "$baseUrl/media/${items.getJSONObject(i).getString("file")}")
        playlists[id] = items
        trigger("private-user-${screen.get("user_id")}", "new-content", JSONObject().put("message", "New content"))
        return 200 to items
    }

    private fun trigger(channel: String, event: String, data: JSONObject) {
        println("🧪 $event on $channel")
        channels.filterValues { channel in it }.keys.forEach { it.send(message(event, channel, data)) }
    }

    private fun message(event: String, channel: String?, data: JSONObject) =
        JSONObject().put("event", event).put("channel", channel).put("data", data.toString()).toString()

    private fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return "YOUR_PUSHER_APP_KEY:" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
