// Stand-in for the backend and the Pusher service, for the tests and the start command; it listens on
// 127.0.0.1 only. HTTP: the app's calls, PusherAuth/auth, the media files of a folder, and the
// dashboard's calls for curl. WebSocket: the Pusher protocol that pusher-java-client speaks.
package stubs

import com.sun.net.httpserver.HttpExchange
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
    private const val KEY = "YOUR_PUSHER_APP_KEY"
    private val secret = UUID.randomUUID().toString()
    private val ids = AtomicInteger()
    private val codes = ConcurrentHashMap<String, Long>()
    private val screens = ConcurrentHashMap<Int, JSONObject>()
    private val playlists = ConcurrentHashMap<Int, JSONArray>()
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableSet<String>>()
    var mediaDir = File("media")
    var codeSeconds = 60
    var refuseCodes = false
    lateinit var baseUrl: String

    private val pusher = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        val started = CountDownLatch(1)
        override fun onStart() = started.countDown()
        override fun onError(conn: WebSocket?, ex: Exception) = ex.printStackTrace()
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            subscriptions.remove(conn)
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            conn.setAttachment("${ids.incrementAndGet()}.${(Math.random() * 1e6).toInt()}")
            subscriptions[conn] = ConcurrentHashMap.newKeySet()
            val data = JSONObject().put("socket_id", conn.getAttachment<String>()).put("activity_timeout", 120)
            conn.send(message("pusher:connection_established", null, data))
        }

        override fun onMessage(conn: WebSocket, text: String) {
            val json = JSONObject(text)
            val channel = json.optJSONObject("data")?.optString("channel")
            when (json.getString("event")) {
                "pusher:ping" -> conn.send(message("pusher:pong", null, JSONObject()))
                "pusher:unsubscribe" -> subscriptions[conn]?.remove(channel)
                "pusher:subscribe" -> {
                    val auth = json.getJSONObject("data").optString("auth")
                    if (channel!!.startsWith("private-") && auth != sign(conn.getAttachment(), channel)) {
                        conn.send(message("pusher:error", null, JSONObject().put("code", 4009).put("message", "Invalid signature")))
                    } else {
                        subscriptions[conn]?.add(channel)
                        conn.send(message("pusher_internal:subscription_succeeded", channel, JSONObject()))
                    }
                }
            }
        }
    }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            try {
                val (status, body) = route(exchange, exchange.requestURI.path.trim('/').split('/'))
                val bytes = if (body is File) body.readBytes() else body.toString().toByteArray()
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } catch (e: Exception) {
                e.printStackTrace()
                exchange.sendResponseHeaders(500, -1)
            }
            exchange.close()
        }
    }

    /** Starts both servers once, and points the app at them through its system properties. */
    @Synchronized
    fun start(media: File): Backend {
        mediaDir = media
        if (!::baseUrl.isInitialized) {
            http.start()
            pusher.isReuseAddr = true
            pusher.start()
            pusher.started.await()
            baseUrl = "http://127.0.0.1:${http.address.port}"
            System.setProperty("api.base", baseUrl)
            System.setProperty("pusher.host", "127.0.0.1")
            System.setProperty("pusher.port", pusher.port.toString())
            println("🧪 Stand-in backend at $baseUrl, Pusher at ws://127.0.0.1:${pusher.port}, media from $media")
        }
        return this
    }

    /** Open Pusher connections, with the channels that each has joined. */
    fun connections(): Map<WebSocket, Set<String>> = subscriptions

    private fun route(exchange: HttpExchange, path: List<String>): Pair<Int, Any> {
        val body = exchange.requestBody.readBytes().decodeToString()
        val query = (exchange.requestURI.rawQuery ?: body)
            .split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val caller = screens.values.firstOrNull { it.getString("token") == token }
        val screen = path.getOrNull(2)?.toIntOrNull()?.let { screens[it] }
        return when {
            path == listOf("api", "pairing-code") -> if (refuseCodes) 503 to "Codes unavailable" else {
                codes.values.removeIf { it < System.currentTimeMillis() }
                val code = generateSequence { (100000..999999).random().toString() }.first { !codes.containsKey(it) }
                codes[code] = System.currentTimeMillis() + codeSeconds * 1000L
                200 to JSONObject().put("code", code).put("expires_in", codeSeconds)
            }
            path[0] == "dashboard" -> dashboard(exchange.requestMethod, path, query, screen, body)
            caller == null -> 401 to "Unknown token"
            path == listOf("PusherAuth", "auth") -> {
                val channel = query["channel_name"].orEmpty()
                if (channel != "private-user-${caller.getInt("user_id")}") 403 to "Not your channel"
                else 200 to JSONObject().put("auth", sign(query["socket_id"].orEmpty(), channel))
            }
            path[0] == "media" -> File(mediaDir, path[1]).let { if (it.isFile) 200 to it else 404 to "No file" }
            screen != caller -> 403 to "Not your screen"
            path.size == 3 -> 200 to screen
            else -> {
                val items = playlists[screen.getInt("id")] ?: JSONArray()
                200 to JSONObject().put("items", items).apply { if (items.length() == 0) put("message", "No playlist assigned to this screen") }
            }
        }
    }

    private fun dashboard(method: String, path: List<String>, query: Map<String, String>, screen: JSONObject?, body: String): Pair<Int, Any> {
        if (path[1] == "pair") {
            val code = query["code"]
            if ((code?.let(codes::remove) ?: 0) < System.currentTimeMillis()) return 404 to "Unknown or expired code"
            val created = JSONObject().put("id", ids.incrementAndGet()).put("name", query["name"] ?: "Screen $code")
                .put("user_id", ids.incrementAndGet()).put("token", UUID.randomUUID().toString())
            screens[created.getInt("id")] = created
            val event = JSONObject().put("screen", JSONObject().put("id", created.getInt("id")).put("name", created.getString("name")))
                .put("user_id", created.getInt("user_id")).put("token", created.getString("token"))
            trigger("pairing-$code", "screen-paired", event)
            return 200 to created
        }
        if (screen == null) return 404 to "No such screen"
        val id = screen.getInt("id")
        if (method == "DELETE") {
            screens.remove(id)
            playlists.remove(id)
            trigger("screen-$id", "screen-deleted", JSONObject().put("screen_id", id).put("message", "Screen deleted"))
            return 200 to "Deleted"
        }
        // Body: [{"title", "type": "image"|"video", "file": a name in the media folder, "duration": seconds}]
        val given = JSONArray(body)
        val items = JSONArray()
        for (i in 0 until given.length()) {
            val item = given.getJSONObject(i)
            items.put(JSONObject(item.toString()).put("id", ids.incrementAndGet()).put("url", "$baseUrl/media/${item.getString("file")}"))
        }
        playlists[id] = items
        trigger("private-user-${screen.getInt("user_id")}", "new-content", JSONObject().put("message", "New content for ${screen.getString("name")}"))
        return 200 to items
    }

    private fun trigger(channel: String, event: String, data: JSONObject) {
        println("🧪 $event on $channel")
        subscriptions.filterValues { channel in it }.keys.forEach { it.send(message(event, channel, data)) }
    }

    private fun message(event: String, channel: String?, data: JSONObject) =
        JSONObject().put("event", event).put("channel", channel).put("data", data.toString()).toString()

    private fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return KEY + ":" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
