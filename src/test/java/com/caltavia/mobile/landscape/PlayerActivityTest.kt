package com.caltavia.mobile.landscape

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caltavia.mobile.landscape.data.AppDatabase
import com.caltavia.mobile.landscape.ui.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import stubs.Backend
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val backend = Backend.start(Files.createTempDirectory("media").toFile())

    @Before
    fun clean() {
        ShadowLog.stream = System.out
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }
    }

    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /** Runs the main looper and the clock, 100 ms a step, until the text shows. */
    private fun runUntil(text: String, seconds: Int = 30) {
        repeat(seconds * 10) { step ->
            if (shows(text)) return println("⏱ '$text' after ${step * 100} ms")
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        fail("'$text' did not show")
    }

    @Test
    fun bootVideoThenPairingCode() {
        ActivityScenario.launch(PlayerActivity::class.java)
        runUntil("YOUR PAIRING CODE")
        runUntil("Expires in: 58s")
    }
}
