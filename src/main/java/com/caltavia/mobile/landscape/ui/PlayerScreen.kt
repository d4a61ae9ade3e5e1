/*
 * Compose screens for playback. PlayerContainer asks ScreenViewModel to load once per screen id,
 * collects its state flows, and chooses the loading screen, a message, or the player. PlayerScreen
 * shows one item and calls back when it is done. The turn counter in PlayerContainer is the only
 * playback position: each callback moves it on by one, and the key around PlayerScreen rebuilds
 * the player for the new turn.
 */
package com.caltavia.mobile.landscape.ui

import android.graphics.BitmapFactory
import android.util.Log
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.caltavia.mobile.landscape.data.PlaylistItemUI
import com.caltavia.mobile.landscape.viewmodel.ScreenViewModel
import kotlinx.coroutines.delay

/** Plays one item: an image for its duration in seconds, a video to its end (or its error), then onFinished. */
@Composable
fun PlayerScreen(item: PlaylistItemUI, onFinished: () -> Unit) {
    // Giving the title as the content description lets tests and accessibility find the current
    // item even while a video is playing.
    val modifier = Modifier.fillMaxSize().background(Color.Black).semantics { contentDescription = item.title }
    if (item.type == "image") {
        // decodeFile gives null for a missing or unreadable file. The item then shows as a black
        // box but still moves on after its duration.
        val bitmap = remember(item) { BitmapFactory.decodeFile(item.localPath)?.asImageBitmap() }
        LaunchedEffect(item) {
            // For example, a duration of 5 waits 5000 ms. A duration of 0, which fetchPlaylist
            // stores when the backend omits it, moves on at once.
            delay(item.duration * 1000L)
            onFinished()
        }
        bitmap?.let { Image(it, item.title, modifier, contentScale = ContentScale.Fit) } ?: Box(modifier)
        return
    }
    // Every type other than image, not only video, is handed to ExoPlayer.
    val context = LocalContext.current
    // The player is remembered with item as its key, so a new item builds a new player and the
    // DisposableEffect below releases the old one.
    val player = remember(item) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // A playback error also calls onFinished, so a broken file skips to the next item
                // instead of stopping the loop.
                if (state == Player.STATE_ENDED) onFinished()
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.e("PlayerScreen", "❌ Cannot play ${item.title}", error)
                onFinished()
            }
        })
        // An empty localPath falls back to streaming the remote url.
        player.setMediaItem(MediaItem.fromUri(item.localPath.ifEmpty { item.url }))
        player.prepare()
        player.play()
        // Releasing here frees the decoder when the item changes or the screen leaves composition.
        onDispose { player.release() }
    }
    AndroidView({ SurfaceView(it).apply { player.setVideoSurfaceView(this) } }, modifier)
}

/** Loads the screen's playlist and plays its items in turn, looping. */
@Composable
fun PlayerContainer(screenViewModel: ScreenViewModel, screenId: Int) {
    // Keyed on screenId, so recomposition does not call load again; load also ignores an id it has
    // already loaded.
    LaunchedEffect(screenId) { screenViewModel.load(screenId) }
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()
    val items by screenViewModel.playlistItems.collectAsState()
    val message by screenViewModel.playlistMessage.collectAsState()
    // turn is never reset, and the modulo below maps it onto whatever list is current. For
    // example, with two items, turns 0, 1 and 2 play items 0, 1 and 0.
    var turn by remember { mutableIntStateOf(0) }
    when {
        !readyToPlay -> LoadingScreen()
        // An empty list shows the backend's message, or the default text that ScreenViewModel puts
        // in its place.
        items.isEmpty() -> Box(Modifier.fillMaxSize().background(Color.Black), Alignment.Center) {
            Text(message.orEmpty(), color = Color.White, fontSize = 24.sp, fontFamily = arial)
        }
        // A new playlist restarts at the same turn; the same item played again starts afresh.
        else -> key(items, turn) { PlayerScreen(items[turn % items.size]) { turn++ } }
    }
}

@Composable
fun LoadingScreen() {
    Box(Modifier.fillMaxSize().background(Color(0xFF0047FF)), Alignment.Center) {
        CircularProgressIndicator(color = Color.White)
    }
}

@Composable
fun ErrorScreen(title: String, onRetry: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0047FF)),
        Arrangement.Center,
        Alignment.CenterHorizontally
    ) {
        Text(title, color = Color.White, fontSize = 26.sp, fontFamily = franklinGothic)
        Button(onRetry) { Text("Retry", fontFamily = arial) }
    }
}
