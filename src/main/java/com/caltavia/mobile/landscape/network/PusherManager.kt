/*
 * Keeps the app's realtime Pusher links in one process-wide object. A shared client starts
 * connecting on first use and carries the public pairing and screen channels. A second client
 * carries the private user channel; it is rebuilt on every connectToUserChannel call and
 * authorized with a bearer token. Each connectTo method unsubscribes the channel it held before,
 * subscribes the new name and binds handlers that parse event data as JSON for the caller's
 * callback. The nullable fields are the state these methods share, and disconnect clears them all
 * before closing the shared client.
 */
package com.caltavia.mobile.landscape.network

import android.util.Log
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionState
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpAuthorizer
import org.json.JSONObject

object PusherManager {
    private const val TAG = "PusherManager"
    private const val APP_KEY = "YOUR_PUSHER_APP_KEY"
    private const val CLUSTER = "mt1"

    // The system properties `pusher.host` and `pusher.port` point both clients at another server, without TLS.
    private val HOST: String? = System.getProperty("pusher.host")

    /**
     * local() is applied last, so when a host property is present it overrides the TLS flag set on
     * the line before.
     */
    private val options = PusherOptions()
        .setCluster(CLUSTER)
        .setUseTLS(true)
        .local()

    private val pusher = Pusher(APP_KEY, options)
    private var pairingChannel: Channel? = null
    private var pairingWait: ConnectionEventListener? = null
    private var screenChannel: Channel? = null
    private var userPusher: Pusher? = null
    private var userChannel: PrivateChannel? = null

    /**
     * Runs on first access to PusherManager, so the shared client begins connecting then; this
     * ALL-states listener only logs transitions and errors.
     */
    init {
        // Déclaration explicite de toutes les surcharges requises
        pusher.connection.bind(ConnectionState.ALL, object : ConnectionEventListener {

            override fun onConnectionStateChange(change: ConnectionStateChange) {
                Log.d(TAG, "📡 Pusher state: ${change.previousState} → ${change.currentState}")
            }

            override fun onError(message: String?, code: String?, e: Exception?) {
                Log.e(TAG, "❌ Pusher connection error: $message (code: $code)", e)
            }
        })
        pusher.connect()
    }

    /**
     * apply returns the same options, so chaining continues unchanged when no host is set; the
     * port falls back to 80 when pusher.port is absent.
     */
    private fun PusherOptions.local() = apply {
        HOST?.let { setHost(it).setWsPort(Integer.getInteger("pusher.port", 80)).setUseTLS(false) }
    }

    /**
     * Subscribe to pairing channel, ensuring the WebSocket connection is ready first.
     */
    fun connectToPairingChannel(code: String, onPaired: (JSONObject) -> Unit) {
        val channelName = "pairing-$code"
        Log.d(TAG, "📡 Subscribing to pairing channel: $channelName")

        // Dropping the old channel and any still-pending connect listener keeps a second call with
        // a new code from also subscribing the previous code once the socket connects.
        pairingChannel?.let { pusher.unsubscribe(it.name) }
        pairingWait?.let { pusher.connection.unbind(ConnectionState.CONNECTED, it) }

        // Vérifie si déjà connecté
        if (pusher.connection.state == ConnectionState.CONNECTED) {
            Log.d(TAG, "✅ Already connected → subscribing immediately to $channelName")
            pairingChannel = pusher.subscribe(channelName)
            bindPairingEvent(onPaired)
        } else {
            Log.d(TAG, "⏳ Waiting for Pusher to connect...")
            pusher.connect()
            pusher.connection.bind(ConnectionState.CONNECTED, object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                    // Once only: on a reconnect, Pusher subscribes the channel again by itself.
                    pusher.connection.unbind(ConnectionState.CONNECTED, this)
                    Log.d(TAG, "✅ Connected → subscribing to $channelName")
                    pairingChannel = pusher.subscribe(channelName)
                    bindPairingEvent(onPaired)
                }

                override fun onError(message: String?, code: String?, e: Exception?) {
                    Log.e(TAG, "❌ Pusher connection error during wait: $message (code: $code)", e)
                }
            }.also { pairingWait = it })
        }
    }

    /**
     * Binds on whatever pairingChannel holds at call time; the payload is parsed into a JSON
     * object before onPaired receives it.
     */
    private fun bindPairingEvent(onPaired: (JSONObject) -> Unit) {
        pairingChannel?.bind("screen-paired") { event: PusherEvent ->
            Log.d(TAG, "🎯 Pairing event: ${event.data}")
            onPaired(JSONObject(event.data))
        }
    }


    fun connectToUserChannel(
        userId: Int,
        jwt: String,
        onNewContent: (JSONObject) -> Unit,
        onPlaylistUpdated: ((JSONObject) -> Unit)? = null
    ) {
        // For example, userId 42 gives private-user-42; the private- prefix is what makes Pusher
        // consult the authorizer before subscribing.
        val channelName = "private-user-$userId"
        Log.d(TAG, "📡 Subscribing to user channel: $channelName")

        // The whole previous user client is torn down, because a new client carrying the new JWT
        // is built below.
        userChannel?.let {
            userPusher?.unsubscribe(it.name)
            userPusher?.disconnect()
        }

        // Authorization posts to ApiService.baseUrl followed by /PusherAuth/auth with the JWT as a
        // bearer header; a rejection surfaces in onAuthenticationFailure below.
        val authorizer = HttpAuthorizer("${ApiService.baseUrl}/PusherAuth/auth")
        authorizer.setHeaders(mapOf("Authorization" to "Bearer $jwt"))

        val options = PusherOptions()
            .setCluster(CLUSTER)
            .setAuthorizer(authorizer)
            .local()

        // subscribePrivate is called right after connect(); Pusher holds the subscription until
        // the socket is connected.
        userPusher = Pusher(APP_KEY, options).apply { connect() }
        val channel = userPusher?.subscribePrivate(channelName)
        if (channel == null) {
            Log.e(TAG, "❌ Failed to subscribe to $channelName")
            return
        }

        userChannel = channel

        // === new-content ===
        channel.bind("new-content", object : PrivateChannelEventListener {
            override fun onEvent(event: PusherEvent?) {
                val data = event?.data ?: return
                Log.d(TAG, "🆕 New content: $data")
                val json = JSONObject(data)

                // 🔥 Détection du message de rechargement de playlist
                val message = json.optString("message", "")
                // Routing: a message containing "Reload your playlist" in any letter case goes to
                // onPlaylistUpdated and is dropped if that is null. Anything else goes to
                // onNewContent, including a missing message field, which yields "".
                if (message.contains("Reload your playlist", ignoreCase = true)) {
                    Log.d(TAG, "🔁 Triggering playlist reload...")
                    onPlaylistUpdated?.invoke(json)
                } else {
                    onNewContent(json)
                }
            }

            override fun onSubscriptionSucceeded(channelName: String?) {
                Log.d(TAG, "✅ Subscribed to $channelName")
            }

            override fun onAuthenticationFailure(message: String?, e: Exception?) {
                Log.e(TAG, "❌ Auth failure on $channelName: $message", e)
            }
        })

        // === playlist (facultatif) ===
        onPlaylistUpdated?.let {
            channel.bind("playlist_updated", object : PrivateChannelEventListener {
                override fun onEvent(event: PusherEvent?) {
                    val data = event?.data ?: return
                    Log.d(TAG, "🎧 Playlist updated: $data")
                    onPlaylistUpdated(JSONObject(data))
                }

                override fun onSubscriptionSucceeded(channelName: String?) {
                    Log.d(TAG, "✅ Subscribed to $channelName for playlist updates")
                }

                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    Log.e(TAG, "❌ Auth failure on $channelName playlist: $message", e)
                }
            })
        }
    }


    /**
     * Order: unsubscribe each channel on its own client, clear the references so later connect
     * calls start fresh, then disconnect the shared client. An exception skips the remaining steps
     * and is only logged.
     */
    fun disconnect() {
        try {
            pairingChannel?.let { pusher.unsubscribe(it.name) }
            screenChannel?.let { pusher.unsubscribe(it.name) }
            userChannel?.let { userPusher?.unsubscribe(it.name) }
            userPusher?.disconnect()

            pairingChannel = null
            screenChannel = null
            userChannel = null
            userPusher = null

            Log.d(TAG, "🛑 All channels unsubscribed")
            pusher.disconnect()
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error disconnecting Pusher", e)
        }
    }


    fun connectToScreenChannel(screenId: Int, onScreenDeleted: (() -> Unit)? = null) {
        val channelName = "screen-$screenId"
        Log.d(TAG, "📺 Subscribing to screen channel: $channelName")

        // Only one screen channel is held at a time; like pairing, it is subscribed on the shared
        // client without waiting for CONNECTED.
        screenChannel?.let { pusher.unsubscribe(it.name) }

        val channel = pusher.subscribe(channelName)
        screenChannel = channel

        channel?.bind("screen-deleted") { event: PusherEvent ->
            Log.d(TAG, "🗑️ Screen deleted event: ${event.data}")
            // Parse errors are caught here, so onScreenDeleted is not called for malformed data;
            // optInt logs 0 when screen_id is missing.
            try {
                val data = JSONObject(event.data)
                val message = data.optString("message", "")
                Log.i(TAG, "Screen ${data.optInt("screen_id")} deleted: $message")
                onScreenDeleted?.invoke()
            } catch (e: Exception) {
                Log.e(TAG, "❌ Error parsing screen-deleted event", e)
            }
        }
    }

}
