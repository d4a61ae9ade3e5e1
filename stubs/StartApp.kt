// The start command's host: PlayerActivity under Robolectric beside the stand-in, with the looper and the
// clocks run in real time, printing the screen's text each time it changes. `mvn test -Dtest=StartApp#start`.
package stubs

import com.caltavia.mobile.landscape.PlayerActivityTest
import org.junit.Test

class StartApp : PlayerActivityTest() {
    @Test
    fun start() {
        launch()
        var shown = listOf<String>()
        repeat(10 * Integer.getInteger("seconds", 600)) {
            Thread.sleep(100)
            step()
            if (texts() != shown) println("📺 ${texts().also { shown = it }}")
        }
    }
}
