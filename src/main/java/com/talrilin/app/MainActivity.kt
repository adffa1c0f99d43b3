/*
 * Runs a two-station internet radio player in one screen, keeping a per-station song history in
 * shared preferences. A MediaPlayer plays the chosen stream, while a single-thread scheduler
 * separately opens the same URL every 20 seconds to read the in-stream title. Titles pass from
 * readStreamTitle through onStreamTitle to the UI thread, where they update the views and the
 * history. switchStation, togglePlayback and stopPolling share the player, flags and scheduler, so
 * a station change must release the player and stop polling before the new station is loaded.
 */
package com.talrilin.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Native radio player for two stations.
 * Streams via MediaPlayer and reads the ICY stream-title metadata
 * to show the song currently playing and build a history / shareable link.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var playButton: Button
    private lateinit var shareButton: Button
    private lateinit var statusText: TextView
    private lateinit var trackTitle: TextView
    private lateinit var trackArtist: TextView
    private lateinit var historyList: LinearLayout
    private lateinit var stationArt: ImageView

    /**
     * Null until the first play, and again after a station switch, a playback error or onDestroy;
     * a null player makes the next play tap build a fresh one.
     */
    private var player: MediaPlayer? = null

    // The two stations. Each has its own stream, art, history, and share link.
    data class Station(
        val id: String,
        val name: String,
        val tagline: String,
        val streamUrl: String,
        val live365Url: String,
        val artRes: Int,
        val shareText: String
    )

    /**
     * Assigned in onCreate before any history or view work, because historyKey and every render
     * read it.
     */
    private lateinit var station: Station
    /**
     * Newest entry first, capped at 10, persisted as one newline-joined string under this
     * station's key.
     */
    private val history = mutableListOf<String>()
    /**
     * Holds the last shown "title — artist" string; null means no title has arrived yet for this
     * station, so the next one is shown but not logged.
     */
    private var currentTrack: String? = null
    private var isPlaying = false
    /**
     * isPlaying tracks pause state, while isPrepared says the current player can be resumed with
     * start() rather than rebuilt.
     */
    private var isPrepared = false

    private var scheduler: ScheduledExecutorService? = null
    /**
     * Volatile because the scheduler thread reads it while the UI thread clears it in stopPolling.
     */
    @Volatile private var polling = false

    companion object {
        const val PREFS = "lobo_prefs"
        const val WEBSITE_URL = "https://prairiewave.example"

        /**
         * Order matters: the Stations dialog maps the tapped index straight into this list, and
         * index 0 is the fallback station.
         */
        val STATIONS = listOf(
            Station(
                id = "mustang",
                name = "Mustang Dallas",
                tagline = "Your Country Star 24/7",
                streamUrl = "https://streaming.live365.com/a87622",
                live365Url = "https://live365.com/station/Mustang-Dallas-a87622",
                artRes = R.drawable.station_art,
                shareText = "I'm listening to Mustang Dallas — Your Country Star 24/7! " +
                    "Listen live: https://live365.com/station/Mustang-Dallas-a87622"
            ),
            Station(
                id = "tejano",
                name = "Tejano Ritmo",
                tagline = "¡Puro Tejano! — las 24 horas",
                streamUrl = "https://streaming.live365.com/a15973",
                live365Url = "https://live365.com/station/Tejano-Ritmo-a15973",
                artRes = R.drawable.station_art_tejano,
                shareText = "Estoy escuchando Tejano Ritmo — ¡Puro Tejano! las 24 horas. " +
                    "Escucha en vivo: https://live365.com/station/Tejano-Ritmo-a15973"
            )
        )
    }

    /** Per-station key so each station keeps its own history. */
    private fun historyKey(): String = "history_" + station.id

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        playButton = findViewById(R.id.playButton)
        shareButton = findViewById(R.id.shareButton)
        statusText = findViewById(R.id.statusText)
        trackTitle = findViewById(R.id.trackTitle)
        trackArtist = findViewById(R.id.trackArtist)
        historyList = findViewById(R.id.historyList)
        stationArt = findViewById(R.id.stationArt)

        // Load the last station the viewer chose.
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val lastId = prefs.getString("last_station", "mustang")
        // An unknown or missing saved id falls back to the first station.
        station = STATIONS.firstOrNull { it.id == lastId } ?: STATIONS[0]

        // History must be loaded before renderHistory draws it.
        loadHistory()
        applyStationFace()
        renderHistory()

        playButton.setOnClickListener { togglePlayback() }
        shareButton.setOnClickListener { shareStation() }
        findViewById<Button>(R.id.tabPlayer).setOnClickListener {
            Toast.makeText(this, "You are on the Player", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.tabStations).setOnClickListener { showStations() }
        findViewById<Button>(R.id.tabSettings).setOnClickListener { showSettings() }
    }

    /** Pull this station's history from device storage. */
    private fun loadHistory() {
        // Cleared first so a station switch never mixes two stations' lists.
        history.clear()
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        var raw = prefs.getString(historyKey(), "")
        // When this station's own key is empty and its id is "mustang", the list is read from the
        // plain "history" key instead.
        if (raw.isNullOrEmpty() && station.id == "mustang") {
            raw = prefs.getString("history", "")
        }
        if (!raw.isNullOrEmpty()) {
            // Blank lines are dropped, so an empty stored string yields an empty list.
            history.addAll(raw.split("\n").filter { it.isNotBlank() })
        }
    }

    /** Paint the current station's art + names on screen. */
    private fun applyStationFace() {
        stationArt.setImageResource(station.artRes)
        stationArt.contentDescription = station.name
        trackTitle.text = station.name
        trackArtist.text = station.tagline
        // While playing, the status line keeps its "Now playing" text.
        if (!isPlaying) statusText.text = getString(R.string.tap_to_play)
    }

    /** Switch to another station: stop, reset, and paint it in. */
    private fun switchStation(next: Station) {
        // Picking the current station is a no-op, so playback continues uninterrupted.
        if (next.id == station.id) return
        // Captured before the reset below clears isPlaying, so playback can resume on the new
        // station.
        val wasPlaying = isPlaying
        stopPolling()
        // The old player is released before the reference is dropped, so its native resources are
        // not left open.
        player?.release()
        player = null
        isPrepared = false
        isPlaying = false
        currentTrack = null

        station = next
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit().putString("last_station", station.id).apply()

        loadHistory()
        applyStationFace()
        renderHistory()
        playButton.text = getString(R.string.play)

        // With player now null, togglePlayback builds a new player for the new station's stream.
        if (wasPlaying) togglePlayback()
    }

    /** "Stations" tab — the viewer chooses which station to listen to. */
    private fun showStations() {
        val labels = STATIONS.map { s ->
            val mark = if (s.id == station.id) "● " else "○ "
            mark + s.name
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Choose Your Station")
            .setItems(labels) { _, which -> switchStation(STATIONS[which]) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Toggle between playing the live stream and paused. */
    private fun togglePlayback() {
        // When playing, the player is paused rather than released, so the next tap resumes through
        // the isPrepared branch.
        if (isPlaying) {
            player?.pause()
            isPlaying = false
            stopPolling()
            playButton.text = getString(R.string.play)
            statusText.text = getString(R.string.paused)
            return
        }

        if (player == null) {
            statusText.text = "Connecting..."
            // The button stays disabled until preparation succeeds or fails, which blocks a second
            // tap from building another player.
            playButton.isEnabled = false
            player = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build()
                )
                setDataSource(station.streamUrl)
                // Runs once buffering completes; only then does playback start and polling begin.
                setOnPreparedListener {
                    isPrepared = true
                    start()
                    this@MainActivity.isPlaying = true
                    runOnUiThread {
                        playButton.text = getString(R.string.pause)
                        statusText.text = "Now playing — ${station.name} live"
                        playButton.isEnabled = true
                    }
                    startPolling()
                }
                // Returning true marks the error as handled, so no completion callback follows.
                setOnErrorListener { failed, _, _ ->
                    runOnUiThread {
                        statusText.text = "Connection failed — tap PLAY to retry"
                        playButton.text = getString(R.string.play)
                        playButton.isEnabled = true
                    }
                    isPrepared = false
                    this@MainActivity.isPlaying = false
                    stopPolling()
                    // Drop the failed player so the next tap builds a fresh one.
                    if (player === failed) player = null
                    failed.release()
                    true
                }
                // Preparing asynchronously keeps the network connect off the UI thread; the two
                // listeners above take over from here.
                prepareAsync()
            }
        } else if (isPrepared) {
            player?.start()
            isPlaying = true
            playButton.text = getString(R.string.pause)
            statusText.text = "Now playing — ${station.name} live"
            startPolling()
        }
    }

    // ---- Metadata polling ----

    private fun startPolling() {
        // Guards against a second scheduler when play is resumed while polling is already on.
        if (polling) return
        polling = true
        // A new executor is created each time because stopPolling shuts the previous one down for
        // good.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        // The first poll runs after 1 second, then each next poll starts 20 seconds after the
        // previous one ends.
        scheduler?.scheduleWithFixedDelay({
            if (!polling) return@scheduleWithFixedDelay
            // A fetch already under way is not interrupted by a station switch, so its title
            // carries the station it was polled for.
            val polled = station
            fetchStreamTitle()?.let { onStreamTitle(it, polled) }
        }, 1, 20, TimeUnit.SECONDS)
    }

    private fun stopPolling() {
        polling = false
        // shutdownNow also interrupts a fetch in progress; the polling flag stops any task that
        // still runs.
        scheduler?.shutdownNow()
        scheduler = null
    }

    /** Open the stream as a plain ICY connection and read one StreamTitle value. */
    private fun fetchStreamTitle(): String? {
        var conn: HttpURLConnection? = null
        return try {
            // A second connection, separate from the MediaPlayer's, used only to read metadata.
            conn = URL(station.streamUrl).openConnection() as HttpURLConnection
            // Asks the server to interleave metadata blocks into the audio bytes.
            conn.setRequestProperty("Icy-MetaData", "1")
            // Connect and read timeouts are in milliseconds; any timeout or I/O error makes this
            // return null.
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.connect()
            readStreamTitle(conn)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Walk the ICY byte stream: skip audio, then parse one metadata block. */
    private fun readStreamTitle(conn: HttpURLConnection): String? {
        // Without a metadata interval header the stream carries no titles, so nothing is read.
        val metaInt = conn.getHeaderField("icy-metaint")?.toIntOrNull() ?: return null
        val stream = BufferedInputStream(conn.inputStream)

        var remaining = metaInt
        val buf = ByteArray(8192)
        // Discards exactly metaInt audio bytes in chunks of up to 8192; for example, with an
        // interval of 16000 this makes reads of 8192 and then 7808.
        while (remaining > 0) {
            val read = stream.read(buf, 0, minOf(buf.size, remaining))
            if (read == -1) return null
            remaining -= read
        }

        val lenByte = stream.read()
        // A length byte of 0 means no metadata in this block, and -1 means the stream ended.
        if (lenByte <= 0) return null
        // The block length is the byte times 16; for example, a byte of 3 gives 48 bytes.
        val metaLen = lenByte * 16
        val metaBuf = ByteArray(metaLen)
        var got = 0
        while (got < metaLen) {
            val r = stream.read(metaBuf, got, metaLen - got)
            // On an early end of stream, only the bytes received so far are parsed.
            if (r == -1) break
            got += r
        }
        val meta = String(metaBuf, 0, got, Charsets.UTF_8)
        // Format: StreamTitle='Artist - Title';StreamUrl='';
        val start = meta.indexOf("StreamTitle='")
        if (start == -1) return null
        val s = start + "StreamTitle='".length
        // The title ends at the first quote followed by a semicolon, so a title containing that
        // pair is cut short there.
        val end = meta.indexOf("';", s)
        if (end == -1) return null
        return meta.substring(s, end).trim().ifBlank { null }
    }

    /** Handle a StreamTitle like "Artist - Song". */
    private fun onStreamTitle(raw: String, polled: Station) {
        // The split happens only at the first " - "; for example, "A - B - C" gives artist "A" and
        // title "B - C".
        val parts = raw.split(" - ", limit = 2)
        val (artist, title) = if (parts.size == 2) {
            parts[0].trim() to parts[1].trim()
        } else {
            // Without a separator, the station name is used as the artist and the whole string as
            // the title.
            station.name to raw
        }
        // For example, "Artist - Song" becomes "Song — Artist", which is also the form stored in
        // history.
        val display = "$title — $artist"
        // The history and the views are read and changed only on the UI thread, including these
        // comparisons; a title polled for a station the viewer has since left is dropped.
        runOnUiThread {
            if (polled !== station || display == currentTrack) return@runOnUiThread
            val prev = currentTrack
            // Only log a *different*, real track (not the very first one).
            if (prev != null && prev != display) {
                // Removing first moves a repeated track to the top instead of listing it twice.
                history.remove(display)
                history.add(0, display)
                // Trims the oldest entries so at most 10 remain, both in memory and on disk.
                while (history.size > 10) history.removeAt(history.size - 1)
                getSharedPreferences(PREFS, MODE_PRIVATE)
                    .edit()
                    .putString(historyKey(), history.joinToString("\n"))
                    .apply()
                renderHistory()
            }
            currentTrack = display
            trackTitle.text = title
            trackArtist.text = artist
        }
    }

    private fun renderHistory() {
        // Rebuilt from scratch each time, so the list on screen always mirrors the history list
        // exactly.
        historyList.removeAllViews()
        if (history.isEmpty()) {
            val empty = TextView(this).apply {
                text = "Songs will appear here as they play."
                setTextColor(Color.parseColor("#F5F5DC"))
                textSize = 15f
            }
            historyList.addView(empty)
            return
        }
        for (item in history) {
            val tv = TextView(this).apply {
                text = item
                setTextColor(Color.parseColor("#F5F5DC"))
                textSize = 16f
                setPadding(0, 10, 0, 10)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            historyList.addView(tv)
        }
    }

    private fun shareStation() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, station.shareText)
        }
        // The chooser lets the viewer pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, "Share ${station.name}"))
    }

    /** A simple Settings tab with useful links. */
    private fun showSettings() {
        // The order of these labels must match the index cases in the when below.
        val options = arrayOf(
            "Visit prairiewave.example",
            "Open ${station.name} on Live365",
            "About this app"
        )
        AlertDialog.Builder(this)
            .setTitle("Settings")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL)))
                    1 -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(station.live365Url)))
                    2 -> AlertDialog.Builder(this)
                        .setTitle("Prairie Wave")
                        .setMessage(
                            "Mustang Dallas · Tejano Ritmo\n" +
                            "Prairie Wave Network — Dallas, Texas.\nVersion 2.0"
                        )
                        .setPositiveButton("OK", null)
                        .show()
                }
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling stops before the player is released, so no scheduled fetch outlives the
        // activity.
        stopPolling()
        player?.release()
        player = null
    }
}
