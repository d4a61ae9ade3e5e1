/*
 * Picks what the kiosk shows: an embedded intro video first, then a loading, error, pairing or
 * player view chosen from ViewModel state. One database and repository are built per composition
 * and shared by both ViewModels. The pairing ViewModel is also handed to the screen ViewModel's
 * factory, so it must be created first. Every value below is read from Compose State or a
 * collected StateFlow, so any change recomposes and picks the branch again.
 */
package com.caltavia.mobile.landscape.ui

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caltavia.mobile.landscape.data.AppDatabase
import com.caltavia.mobile.landscape.data.PlaylistItemUI
import com.caltavia.mobile.landscape.data.ScreenRepository
import com.caltavia.mobile.landscape.network.ApiService
import com.caltavia.mobile.landscape.viewmodel.PairingViewModel
import com.caltavia.mobile.landscape.viewmodel.PairingViewModelFactory
import com.caltavia.mobile.landscape.viewmodel.ScreenViewModel
import com.caltavia.mobile.landscape.viewmodel.ScreenViewModelFactory

@Composable
fun PairingOrPlayerScreen() {
    val context = LocalContext.current
    // remember keeps one database and one repository across recompositions, rather than calling
    // getDatabase and building a new repository on every pass.
    val database = remember { AppDatabase.getDatabase(context) }
    val repository = remember {
        ScreenRepository(
            context,
            ApiService,
            database.screenDao(),
            database.playlistItemDao()
        )
    }

    // ✅ Get ViewModels
    val pairingViewModel: PairingViewModel = viewModel(
        factory = PairingViewModelFactory(repository)
    )

    // This must come after pairingViewModel, which its factory takes as an argument.
    val screenViewModel: ScreenViewModel = viewModel(
        factory = ScreenViewModelFactory(context.applicationContext, repository, pairingViewModel)
    )

    // ✅ Observe ViewModel state
    val paired by pairingViewModel.isPaired
    val code by pairingViewModel.pairingCode
    val remainingTime by pairingViewModel.remainingTime
    val errorMessage by pairingViewModel.errorMessage
    val localScreen by pairingViewModel.localScreen.collectAsState()
    val screenDetails by screenViewModel.screen.collectAsState()
    val playlist by screenViewModel.playlistItems.collectAsState()
    val playlistMessage by screenViewModel.playlistMessage.collectAsState()
    val isLoading by screenViewModel.isLoading.collectAsState()
    val readyToPlay by screenViewModel.readyToPlay.collectAsState()

    // ✅ Add state to show the intro video once
    var introDone by remember { mutableStateOf(false) }

    // ✅ Play the embedded boot video first
    if (!introDone) {
        val uri = "asset:///vypa_boot_video.mp4"
        // The intro is passed as a one-off playlist item with id -1 and the asset URI in two
        // fields.
        PlayerScreen(
            PlaylistItemUI(
                -1,
                "Startup Video",
                "video",
                uri,
                0,
                uri
            ),
            {
                // Flipping this remembered flag recomposes the screen, and the when below takes
                // over.
                introDone = true
                Log.d("PairingOrPlayerScreen", "✅ Intro video finished — proceeding to playback")
            }
        )
        // introDone uses remember, not rememberSaveable, so the intro plays again if the activity
        // is recreated.
        return // Don’t show pairing/playlist until video ends
    }

    // ✅ After video ends → proceed with pairing/playback
    when {
        // Branch order sets priority: loading beats an error, and an error beats pairing, so
        // isLoading true with an errorMessage set still shows LoadingScreen.
        isLoading -> LoadingScreen()
        // The retry lambda is remembered per pairingViewModel, so the same instance is passed on
        // each recomposition.
        errorMessage != null -> ErrorScreen(
            "Unable to Generate Pairing Code",
            remember(pairingViewModel) { { pairingViewModel.resetPairing() } }
        )
        !paired -> PairingScreen(
            code,
            remainingTime
        )
        paired -> {
            // A locally stored screen wins over fetched details; while both are null,
            // LoadingScreen stays up until either flow emits.
            val screen = localScreen ?: screenDetails
            screen?.let {
                PlayerContainer(screenViewModel, it.id)
            } ?: LoadingScreen()
        }
    }
}
