/*
 * Drives pairing. At start it checks the database for a stored screen. If there is none, it loops:
 * it requests a code, counts it down once per second, and listens for that code's pairing event,
 * which stores the screen and sets isPaired. The state lives in Compose mutableStateOf fields that
 * the UI reads. pairingJob is the single running loop, and it is cancelled before any restart and
 * on pairing. ScreenViewModel reads localScreen and calls resetPairing when the screen is deleted.
 */
package com.caltavia.mobile.landscape.viewmodel

import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.caltavia.mobile.landscape.data.ScreenRepository
import com.caltavia.mobile.landscape.network.PusherManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PairingViewModel(private val repository: ScreenRepository) : ViewModel() {
    val isPaired = mutableStateOf(false)
    val pairingCode = mutableStateOf<String?>(null)
    val remainingTime = mutableStateOf(0)
    val errorMessage = mutableStateOf<String?>(null)
    /**
     * Eagerly starts collecting when the view model is created, so value follows the database; it
     * is null until the first row arrives.
     */
    val localScreen = repository.localScreen.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private var pairingJob: Job? = null

    init {
        viewModelScope.launch {
            // A screen stored before a restart is used at once, with no new code.
            if (repository.localScreen.first() != null) isPaired.value = true else resetPairing()
        }
    }

    /** Asks for a code, counts it down and asks again at 0, until the `screen-paired` event. */
    fun resetPairing() {
        // Cancelling first means only one loop ever requests codes.
        pairingJob?.cancel()
        errorMessage.value = null
        isPaired.value = false
        pairingCode.value = null
        pairingJob = viewModelScope.launch {
            while (true) {
                val json = try {
                    repository.requestPairingCode()
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Pairing code request failed", e)
                    errorMessage.value = e.message ?: e.toString()
                    // A failure ends the loop. Only another call to resetPairing, such as from
                    // Retry, starts it again.
                    return@launch
                }
                val code = json.getString("code")
                Log.d(TAG, "🔑 Pairing code: $code")
                pairingCode.value = code
                // The event callback goes back into viewModelScope before saving. Each new code
                // subscribes to that code's own channel.
                PusherManager.connectToPairingChannel(code) { event -> viewModelScope.launch { onPaired(event) } }
                // For example, expires_in 2 shows 2, 1 and 0 one second apart. The next code is
                // requested right after 0, with no wait at 0.
                for (seconds in json.getInt("expires_in") downTo 0) {
                    remainingTime.value = seconds
                    if (seconds > 0) delay(1000)
                }
            }
        }
    }

    private suspend fun onPaired(event: org.json.JSONObject) {
        // Cancelling before the save stops the countdown from requesting a new code after pairing.
        // The database write then updates localScreen.
        pairingJob?.cancel()
        repository.savePairedScreen(event)
        isPaired.value = true
        Log.d(TAG, "✅ Paired")
    }

    companion object {
        private const val TAG = "PairingViewModel"
    }
}

class PairingViewModelFactory(private val repository: ScreenRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PairingViewModel(repository) as T
}
