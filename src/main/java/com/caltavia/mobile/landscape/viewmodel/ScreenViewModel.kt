/*
 * Loads a paired screen for playback. load refreshes the screen's name and fetches the playlist
 * into the state flows that PlayerContainer collects. It then joins the screen and user channels,
 * so a deletion sends the app back to pairing and any user event reloads the playlist.
 * loadedScreenId stops a second load and is cleared on deletion. The stored Screen comes from
 * PairingViewModel.localScreen, so both view models share one pairing state.
 */
package com.caltavia.mobile.landscape.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.mobile.landscape.data.PlaylistItemUI
import com.caltavia.mobile.landscape.data.Screen
import com.caltavia.mobile.landscape.data.ScreenRepository
import com.caltavia.mobile.landscape.network.PusherManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ScreenViewModel(
    context: Context,
    private val repository: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModel() {
    val screen = MutableStateFlow<Screen?>(null)
    val playlistItems = MutableStateFlow<List<PlaylistItemUI>>(emptyList())
    val playlistMessage = MutableStateFlow<String?>(null)
    val isLoading = MutableStateFlow(false)
    val readyToPlay = MutableStateFlow(false)
    private var loadedScreenId: Int? = null

    /** Loads the paired screen once, however often PlayerContainer comes back, and joins its channels. */
    fun load(screenId: Int) {
        // If the stored screen has not arrived yet, this returns before loadedScreenId is set, so
        // a later call can still load.
        val stored = pairingViewModel.localScreen.value ?: return
        if (loadedScreenId == screenId) return
        loadedScreenId = screenId
        viewModelScope.launch {
            isLoading.value = true
            // If the refresh fails, the stored copy is used.
            screen.value = try {
                repository.fetchScreen(stored)
            } catch (e: Exception) {
                Log.e(TAG, "❌ Screen details failed", e)
                stored
            }
            // reload takes the stored screen rather than the refreshed one; both carry the same id
            // and token.
            reload(stored)
            isLoading.value = false
            // Channels are joined only after the first playlist arrives, so events sent before
            // this point trigger no reload.
            PusherManager.connectToScreenChannel(screenId) { viewModelScope.launch { onScreenDeleted() } }
            // The same callback is passed for both user-channel events. Each event starts its own
            // reload, so reloads can overlap.
            val reloadPlaylist: (JSONObject) -> Unit = { viewModelScope.launch { reload(stored) } }
            PusherManager.connectToUserChannel(stored.userId, stored.token, reloadPlaylist, reloadPlaylist)
        }
    }

    private suspend fun reload(stored: Screen) {
        val (items, message) = try {
            repository.fetchPlaylist(stored)
        } catch (e: Exception) {
            // The last cached playlist keeps playing when the backend can't be reached.
            Log.e(TAG, "❌ Playlist failed", e)
            // For example, a timeout gives the cached items plus "Unable to load playlist: …".
            // PlayerContainer shows that text only when the cache is also empty.
            repository.cachedPlaylist() to "Unable to load playlist: ${e.message}"
        }
        Log.d(TAG, "🎞️ Playlist: ${items.map { it.title }}")
        playlistItems.value = items
        // A null message from the backend becomes the default text.
        playlistMessage.value = message ?: "No content in this playlist"
        // Set even after a failure, so the loading screen does not come back until the screen is
        // deleted.
        readyToPlay.value = true
    }

    private suspend fun onScreenDeleted() {
        Log.d(TAG, "🗑️ Screen deleted → back to pairing")
        repository.clear()
        // Clearing this lets load run for the next paired screen, even one with the same id.
        loadedScreenId = null
        screen.value = null
        playlistItems.value = emptyList()
        readyToPlay.value = false
        pairingViewModel.resetPairing()
    }

    companion object {
        private const val TAG = "ScreenViewModel"
    }
}

class ScreenViewModelFactory(
    private val context: Context,
    private val repository: ScreenRepository,
    private val pairingViewModel: PairingViewModel
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ScreenViewModel(context, repository, pairingViewModel) as T
}
