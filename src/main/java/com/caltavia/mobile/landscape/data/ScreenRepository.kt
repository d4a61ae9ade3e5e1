/*
 * Connects the HTTP client to the two DAOs. Pairing events and playlists from the backend are
 * written to the database, network work runs on Dispatchers.IO, and localScreen exposes the stored
 * screen as a Flow. Every call after pairing takes the stored Screen, whose id and token authorise
 * the request.
 */
package com.caltavia.mobile.landscape.data

import android.content.Context
import com.caltavia.mobile.landscape.network.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

class ScreenRepository(
    private val context: Context,
    private val api: ApiService,
    private val screenDao: ScreenDao,
    private val playlistItemDao: PlaylistItemDao
) {
    val localScreen = screenDao.screen()

    suspend fun requestPairingCode(): JSONObject = withContext(Dispatchers.IO) { api.requestPairingCode() }

    /** Stores the screen that a `screen-paired` event carries. */
    suspend fun savePairedScreen(event: JSONObject) {
        val screen = event.getJSONObject("screen")
        // id and name come from the nested screen object, while user_id and token sit at the
        // event's top level. A missing key throws JSONException to the caller.
        screenDao.save(Screen(screen.getInt("id"), screen.getString("name"), event.getInt("user_id"), event.getString("token")))
    }

    suspend fun fetchScreen(screen: Screen): Screen = withContext(Dispatchers.IO) {
        // Only the name is refreshed; id, userId and token stay as they were stored.
        screen.copy(name = api.getScreen(screen.id, screen.token).getString("name"))
    }

    /** Downloads each item's file into app storage and caches the items; gives them with the backend's message. */
    suspend fun fetchPlaylist(screen: Screen): Pair<List<PlaylistItemUI>, String?> = withContext(Dispatchers.IO) {
        val json = api.getPlaylist(screen.id, screen.token)
        val array = json.getJSONArray("items")
        // Items download one after another. If any download or JSON read throws, the whole call
        // fails before the cache below is touched.
        val items = (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            val url = item.getString("url")
            // For example, id 7 with url ending in /logo.png gives filesDir/media/7-logo.png, so
            // two items with the same file name do not overwrite each other.
            val file = File(context.filesDir, "media/${item.getInt("id")}-${url.substringAfterLast('/')}")
            api.download(url, screen.token, file)
            PlaylistItemUI(item.getInt("id"), item.getString("title"), item.getString("type"), url, item.optInt("duration"), file.path)
        }
        // Clearing first drops items that are no longer on the playlist, which REPLACE alone would
        // keep.
        playlistItemDao.clear()
        playlistItemDao.saveAll(items)
        // optString gives an empty string when message is absent, and that becomes null here.
        items to json.optString("message").ifEmpty { null }
    }

    suspend fun cachedPlaylist(): List<PlaylistItemUI> = playlistItemDao.all()

    suspend fun clear() {
        screenDao.clear()
        playlistItemDao.clear()
    }
}
