// The start: the host's part that Android plays on a phone, and no more. It serves both stations
// from the stand-in, builds the real MainActivity through Robolectric as Android would, taps PLAY,
// waits for the first metadata poll and prints what the screen then shows. It asserts nothing.
// Run it with: mvn test -Dtest=StartApp
package stubs

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.talrilin.app.MainActivity
import com.talrilin.app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The host's player knows both station streams as live media that prepares at once. */
fun registerStations() = MainActivity.STATIONS.forEach {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.streamUrl), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
}

/** The rows that the activity's history list shows. */
fun MainActivity.historyRows(): List<String> {
    val list = findViewById<LinearLayout>(R.id.historyList)
    return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
}

/** Runs the main looper, as Android's would, until [done] holds or [seconds] pass. */
fun runLooperUntil(seconds: Int = 5, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // Unlike Android's looper, which dispatches each message as it arrives, this one runs only
        // every 50 ms and checks done once more at the deadline, so the result is that last check.
        if (done() || System.currentTimeMillis() > end) return done()
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val titles = mapOf(
            "a87622" to listOf("Dusty Rhodes - Midnight on the Trinity", "Lacey Gray - Two Lane Heart"),
            "a15973" to listOf("Los Hermanos Vega - Corazón de Nopal", "Marisol Ruiz - Baila Conmigo")
        )
        StreamStandIn(titles).use {
            registerStations()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            try {
                val activity = controller.get()
                val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
                activity.findViewById<Button>(R.id.playButton).performClick()
                val name = text(R.id.trackTitle)
                runLooperUntil(10) { text(R.id.trackTitle) != name }
                println("Status:  " + text(R.id.statusText))
                println("Title:   " + text(R.id.trackTitle))
                println("Artist:  " + text(R.id.trackArtist))
                println("Button:  " + text(R.id.playButton))
                activity.historyRows().forEach { println("History: $it") }
            } finally {
                controller.destroy()
            }
        }
    }
}
