/*
 * Drives SMTInboxAudioPlayerService in two ways. The first test sends it start commands directly
 * and checks the underlying MediaPlayer's state after each one. The second runs end to end from a
 * row's audio button in the example inbox. ShadowMediaPlayer serves the test URL as a 60000 ms
 * source, so preparation succeeds without a network.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Intent
import android.media.MediaPlayer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.example.storeMessage
import com.pritanor.android.smartechappinbox.idle
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.network.model.SMTPayload
import com.pritanor.android.smartechappinbox.openInbox
import com.pritanor.android.smartechappinbox.resetSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SMTInboxAudioPlayerServiceTest {
    private val url = "https://example.com/voice.mp3"

    @Before
    fun setUp() {
        resetSingletons()
        // Without registered media info the shadow player cannot prepare this URL, so the same URL
        // string must be used in every message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60000, 0))
    }

    /**
     * The command travels as the "Action" int and the message as "Notification", the same extras
     * the adapter sends.
     */
    private fun command(action: Int, message: SMTInboxMessageData? = null) =
        Intent().putExtra("Action", action).putExtra("Notification", message)

    @Test
    fun commandsPlayPauseSeekAndStopTheMessagesAudio() {
        val message = SMTInboxMessageData(SMTPayload("t1", "Voice", null, null, url, "viewed"))
        val controller = Robolectric.buildService(SMTInboxAudioPlayerService::class.java).create()
        // Each command uses a new start id, as separate startService calls would.
        controller.withIntent(command(SMTInboxAudioPlayerService.PLAY, message)).startCommand(0, 1)
        // Preparation is async, so idling is what lets the prepared callback start playback.
        idle()
        // mediaPlayer is internal, which lets this test in the same module reach the real player
        // behind the service.
        val player: MediaPlayer = controller.get().mSMTMediaPlayer!!.mediaPlayer!!
        assertTrue(player.isPlaying)
        // Playing leaves the payload's trid unchanged.
        assertEquals("t1", message.smtPayload.trid)

        controller.withIntent(command(SMTInboxAudioPlayerService.PAUSE, message)).startCommand(0, 2)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)

        // SEEK carries its target position in "Progress", in milliseconds, and no message.
        controller.withIntent(Intent().putExtra("Action", SMTInboxAudioPlayerService.SEEK).putExtra("Progress", 5000))
            .startCommand(0, 3)
        assertEquals(5000, player.currentPosition)

        controller.withIntent(command(SMTInboxAudioPlayerService.STOP, message)).startCommand(0, 4)
        // END is the shadow's state after release, which STOP reaches through stopPlayer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        // Beyond releasing the player, STOP also ends the service itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun anAudioRowsControlPlaysItsMessageAndThenOffersPause() {
        storeMessage(RuntimeEnvironment.getApplication(), "t1", "Voice", audioUrl = url)
        val activity = openInbox()
        val button = activity.findViewById<RecyclerView>(R.id.notifications_list).getChildAt(0)
            .findViewById<TextView>(R.id.btnAudio)
        button.performClick()
        // The button only starts the service. nextStartedService hands back that intent so the
        // test can run the service with it.
        val started = shadowOf(activity).nextStartedService
        assertEquals(SMTInboxAudioPlayerService.PLAY, started.getIntExtra("Action", 0))
        Robolectric.buildService(SMTInboxAudioPlayerService::class.java, started).create().startCommand(0, 1)
        // After idling, the AUDIO_PLAYING broadcast has reached the adapter's receiver and rebound
        // the row with the pause label.
        idle()
        val row = activity.findViewById<RecyclerView>(R.id.notifications_list).getChildAt(0)
        // This is the text of R.string.inbox_pause as resolved in the test run.
        assertEquals("Pause", row.findViewById<TextView>(R.id.btnAudio).text)
    }
}
