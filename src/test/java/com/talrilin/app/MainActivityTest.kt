/*
 * Checks MainActivity under Robolectric: what launch shows, play and pause, recovery after a
 * player error, metadata polling, per-station history, the three tabs, sharing and teardown. Each
 * test calls launch, which clears and seeds the shared preferences before building the activity.
 * Tests that need polling first start a StreamStandIn with serve, then tap PLAY. Every MediaPlayer
 * Robolectric creates is recorded in players by the listener set in setUp, so tests can count and
 * inspect them. tap and chooseInDialog idle the main looper after each click, and awaitTrack runs
 * the looper in real time until a poll shows the expected title.
 */
package com.talrilin.app

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import stubs.StreamStandIn
import stubs.historyRows
import stubs.registerStations
import stubs.runLooperUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Null while no activity runs; close resets it, so a second launch in one test, or tearDown,
     * does not destroy the same activity twice.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Set only by serve, so it stays null in tests that never call it.
     */
    private var standIn: StreamStandIn? = null
    /**
     * Filled in creation order, so players[1] is the player built by a retry or a station switch.
     */
    private val players = mutableListOf<MediaPlayer>()
    /**
     * Throws before launch and after close, because controller is then null.
     */
    private val activity get() = controller!!.get()
    /**
     * The same file MainActivity reads, so launch can seed it and tests can read back what the
     * activity saved.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    /**
     * The tests rely on Mustang Dallas being first and Tejano Ritmo second, the order the station
     * dialog is checked in.
     */
    private val mustang = MainActivity.STATIONS[0]
    private val tejano = MainActivity.STATIONS[1]

    @Before
    fun setUp() {
        // Gives both stream URLs media info, so Robolectric's player can prepare them; this must
        // happen before any activity builds a player.
        registerStations()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    }

    @After
    fun tearDown() {
        // The activity goes first, releasing its player and stopping its polls before the server
        // they reach is stopped.
        close()
        standIn?.close()
    }

    private fun launch(vararg saved: Pair<String, String>): MainActivity {
        // Lets one test launch several times with different saved preferences.
        close()
        // commit writes synchronously, so the preferences are on disk before setup reads them. The
        // saved pairs go in after clear, so each launch sees only its own keys.
        prefs.edit().clear().apply { saved.forEach { putString(it.first, it.second) } }.commit()
        // setup() drives the activity through create, start and resume and makes it visible, so
        // its views are bound on return.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    private fun close() {
        // Does nothing when no activity is running.
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    private fun serve(vararg titles: String) {
        // Titles are served only under the mount a87622, one per metadata connection and wrapping
        // round; any other mount gets 404.
        standIn = StreamStandIn(mapOf("a87622" to titles.toList()))
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun tap(id: Int) {
        // idle runs only work that is due now; a delayed poll still needs runLooperUntil.
        activity.findViewById<Button>(id).performClick()
        shadowOf(activity.mainLooper).idle()
    }

    /** Pausing and playing again starts a new poll 1 s later, so a test need not wait 20 s for the next one. */
    private fun replay() {
        tap(R.id.playButton)
        tap(R.id.playButton)
    }

    private fun awaitTrack(title: String, artist: String) {
        // Fails with a message naming the title if no poll shows it within runLooperUntil's
        // default 5 seconds; the artist is checked only after that.
        assertTrue("no poll showed $title", runLooperUntil { text(R.id.trackTitle) == title })
        assertEquals(artist, text(R.id.trackArtist))
    }

    private fun dialogItems() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() }

    private fun chooseInDialog(tab: Int, item: Int) {
        tap(tab)
        // The idle lets the item's click handler finish before the test looks at the screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun launchShowsTheSavedStationOrMustangDallas() {
        launch()
        assertEquals(listOf(mustang.name, mustang.tagline), listOf(text(R.id.trackTitle), text(R.id.trackArtist)))
        assertEquals("Tap PLAY to listen live", text(R.id.statusText))
        assertEquals("PLAY", text(R.id.playButton))
        // An empty history shows one placeholder row, which historyRows reads like any other row.
        assertEquals(listOf("Songs will appear here as they play."), activity.historyRows())

        // History is kept per station under history_<id> as newline-separated rows.
        launch("last_station" to "tejano", "history_tejano" to "Uno — Ana\nDos — Beto")
        assertEquals(tejano.name, text(R.id.trackTitle))
        assertEquals(listOf("Uno — Ana", "Dos — Beto"), activity.historyRows())

        // A saved station id that matches no station falls back to the first one, Mustang Dallas.
        launch("last_station" to "gone")
        assertEquals(mustang.name, text(R.id.trackTitle))
    }

    @Test
    fun playPausesAndResumesTheSamePlayer() {
        launch()
        tap(R.id.playButton)
        assertEquals("Now playing — Mustang Dallas live", text(R.id.statusText))
        assertEquals("PAUSE", text(R.id.playButton))
        tap(R.id.playButton)
        assertEquals("Paused", text(R.id.statusText))
        assertEquals("PLAY", text(R.id.playButton))
        tap(R.id.playButton)
        assertEquals("Now playing — Mustang Dallas live", text(R.id.statusText))
        // Pausing and resuming reuse one player; no second MediaPlayer is created.
        assertEquals(1, players.size)
        assertTrue(players[0].isPlaying)
    }

    @Test
    fun playerErrorStopsPollingAndEnablesRetryWithANewPlayer() {
        serve("A - One")
        launch()
        // The click is made without idling, so the disabled button is seen before any queued work
        // runs.
        activity.findViewById<Button>(R.id.playButton).performClick()
        assertFalse(activity.findViewById<Button>(R.id.playButton).isEnabled)
        shadowOf(players[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        assertEquals("Connection failed — tap PLAY to retry", text(R.id.statusText))
        assertTrue(activity.findViewById<Button>(R.id.playButton).isEnabled)
        tap(R.id.playButton)
        assertEquals(2, players.size)
        assertEquals("Now playing — Mustang Dallas live", text(R.id.statusText))
        shadowOf(players[1]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        assertEquals("PLAY", text(R.id.playButton))
        assertFalse(runLooperUntil(3) { text(R.id.trackTitle) != mustang.name })
    }

    @Test
    fun pollShowsArtistAndTitleOfTheStream() {
        serve("Dusty Rhodes - Two Lane Heart")
        launch()
        tap(R.id.playButton)
        awaitTrack("Two Lane Heart", "Dusty Rhodes")
    }

    @Test
    fun streamTitleSplitsOnTheFirstSeparatorAndSkipsBlanks() {
        // Trace: the blank title is skipped and the station name stays. "A - B - C" splits at the
        // first " - " into artist A and title "B - C". "Lone Song" has no separator, so the
        // station name stands in as artist.
        serve(" ", "A - B - C", "Lone Song")
        launch()
        tap(R.id.playButton)
        assertFalse(runLooperUntil(3) { text(R.id.trackTitle) != mustang.name })
        replay()
        awaitTrack("B - C", "A")
        replay()
        awaitTrack("Lone Song", mustang.name)
        // Only the third track is logged, since the first track shown is never logged; rows read
        // "title — artist".
        assertEquals(listOf("Lone Song — Mustang Dallas"), activity.historyRows())
    }

    @Test
    fun historyLogsEachNewTrackAfterTheFirst() {
        serve("A - One", "B - Two")
        launch()
        tap(R.id.playButton)
        awaitTrack("One", "A")
        // The first track shown after PLAY is not logged.
        assertEquals(listOf("Songs will appear here as they play."), activity.historyRows())
        replay()
        awaitTrack("Two", "B")
        assertEquals(listOf("Two — B"), activity.historyRows())
        // Saved at once under the station's own key; a single row has no newline.
        assertEquals("Two — B", prefs.getString("history_mustang", null))
    }

    @Test
    fun historyMovesRepeatsToTheTopAndKeepsTen() {
        val songs = (1..9).map { "Song $it — X" }
        serve("A - One", "B - Two", "C - Three")
        launch("history_mustang" to (songs.take(5) + "Two — B" + songs.drop(5)).joinToString("\n"))
        tap(R.id.playButton)
        awaitTrack("One", "A")
        replay()
        awaitTrack("Two", "B")
        replay()
        awaitTrack("Three", "C")
        // Trace: the seed holds ten rows, with Two — B sixth. One is not logged. Two moves to the
        // top instead of being duplicated. Three goes above it, and the list is cut to ten, which
        // drops Song 9.
        assertEquals(listOf("Three — C", "Two — B") + songs.take(8), activity.historyRows())
    }

    @Test
    fun onlyMustangDallasReadsTheOldSharedHistory() {
        // The older shared key history is read only when the current station is Mustang Dallas.
        launch("history" to "Old — Song")
        assertEquals(listOf("Old — Song"), activity.historyRows())
        launch("history" to "Old — Song", "last_station" to "tejano")
        assertEquals(listOf("Songs will appear here as they play."), activity.historyRows())
    }

    @Test
    fun stationsTabSwitchesToTheChosenStation() {
        launch("history_tejano" to "Uno — Ana")
        chooseInDialog(R.id.tabStations, 1)
        // The items were built while Mustang Dallas was current, so it carries the filled dot.
        assertEquals(listOf("● Mustang Dallas", "○ Tejano Ritmo"), dialogItems())
        assertEquals(listOf(tejano.name, tejano.tagline), listOf(text(R.id.trackTitle), text(R.id.trackArtist)))
        val art = activity.findViewById<ImageView>(R.id.stationArt).drawable
        assertEquals(R.drawable.station_art_tejano, shadowOf(art).createdFromResId)
        assertEquals("tejano", prefs.getString("last_station", null))
        assertEquals(listOf("Uno — Ana"), activity.historyRows())
        assertEquals("Tap PLAY to listen live", text(R.id.statusText))
        // Switching stations while stopped builds no player.
        assertTrue(players.isEmpty())
    }

    @Test
    fun stationsTabKeepsOrRestartsAPlayingStream() {
        launch()
        tap(R.id.playButton)
        // Choosing the station that is already playing keeps its player running.
        chooseInDialog(R.id.tabStations, 0)
        assertEquals(1, players.size)
        assertTrue(players[0].isPlaying)
        chooseInDialog(R.id.tabStations, 1)
        // A different station releases the old player and starts a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        assertEquals(2, players.size)
        assertEquals("Now playing — Tejano Ritmo live", text(R.id.statusText))
    }

    @Test
    fun shareOffersTheStationsShareText() {
        launch()
        tap(R.id.shareButton)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share Mustang Dallas", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the ACTION_SEND intent that carries the station's share text.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", mustang.shareText), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun settingsTabOpensTheWebsiteTheStationPageAndAbout() {
        launch("last_station" to "tejano")
        for ((item, url) in listOf(0 to MainActivity.WEBSITE_URL, 1 to tejano.live365Url)) {
            chooseInDialog(R.id.tabSettings, item)
            // nextStartedActivity consumes each started intent, so each pass sees its own
            // ACTION_VIEW intent.
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(view.action, view.dataString))
        }
        assertEquals(listOf("Visit prairiewave.example", "Open Tejano Ritmo on Live365", "About this app"), dialogItems())
        // Item 2 opens a dialog instead of starting an activity.
        chooseInDialog(R.id.tabSettings, 2)
        assertEquals("Prairie Wave", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun playerTabSaysWhereYouAre() {
        launch()
        tap(R.id.tabPlayer)
        assertEquals("You are on the Player", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun closingReleasesThePlayerAndStopsPolling() {
        serve("A - One")
        launch()
        tap(R.id.playButton)
        // Kept before close, since activity throws once controller is null.
        val title = activity.findViewById<TextView>(R.id.trackTitle)
        close()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
        // The view outlives its activity; no later poll may change it.
        assertFalse(runLooperUntil(3) { title.text != mustang.name })
    }
}
