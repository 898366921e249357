/*
 * Wraps a single MediaPlayer that is rebuilt for each new audio URL and prepared asynchronously.
 * play, pause, seek and stop all act on that player and report each change through tell. The
 * prepared flag gates everything that needs a ready player. stopPlayer clears the flag in the same
 * step as releasing the player, so the flag and the player never disagree.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService.Companion.AUDIO_ERROR
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService.Companion.AUDIO_PLAYING
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService.Companion.AUDIO_PROGRESS
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService.Companion.AUDIO_STOPPED
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData

/**
 * Plays one audio message at a time and tells its state as a local broadcast AUDIO_ACTION: the
 * status code as the int extra "Action", the message as "Notification", and with AUDIO_PLAYING and
 * AUDIO_PROGRESS the duration and position in milliseconds.
 */
class SMTMediaPlayer(private val context: Context) {
    internal var mediaPlayer: MediaPlayer? = null
    private var message: SMTInboxMessageData? = null
    /**
     * Set only in the prepared callback and cleared only by stopPlayer. Until it is set, resume,
     * seek and the duration and position extras are all skipped.
     */
    private var prepared = false

    fun play(data: SMTInboxMessageData) {
        // A message without an audio URL is ignored entirely.
        val url = data.smtPayload.audioUrl ?: return
        val player = mediaPlayer
        // When the URL matches the current message's, the existing player is resumed instead of
        // reloaded. While it is still preparing, nothing happens here, because the prepared
        // callback will start it.
        if (player != null && message?.smtPayload?.audioUrl == url) {
            if (prepared) {
                player.start()
                tell(AUDIO_PLAYING)
            }
            return
        }
        // Any other URL releases the old player first, so at most one player exists at a time.
        stopPlayer()
        message = data
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener {
                prepared = true
                it.start()
                tell(AUDIO_PLAYING)
            }
            setOnCompletionListener { tell(AUDIO_STOPPED) }
            // AUDIO_ERROR is sent before the release, while the player and its prepared flag are
            // still set. Returning true marks the error as handled, so MediaPlayer does not follow
            // it with a completion callback.
            setOnErrorListener { _, _, _ ->
                tell(AUDIO_ERROR)
                stopPlayer()
                true
            }
            setDataSource(url)
            prepareAsync()
        }
    }

    /**
     * Only a player that is actually playing is paused and reported. Listeners receive
     * AUDIO_STOPPED for a pause, the same code they get for a stop.
     */
    fun pause(data: SMTInboxMessageData) {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
            tell(AUDIO_STOPPED)
        }
    }

    /** Stops the message's audio and releases the player. */
    fun stop(data: SMTInboxMessageData) {
        // The broadcast goes out before the release, so it can still carry the duration and
        // position.
        tell(AUDIO_STOPPED)
        stopPlayer()
    }

    fun seekAudio(progress: Int) {
        if (prepared) {
            // progress is a position in milliseconds passed straight to seekTo. Before preparation
            // the request is dropped without any broadcast.
            mediaPlayer?.seekTo(progress)
            tell(AUDIO_PROGRESS)
        }
    }

    /** Releases the player. */
    fun stopPlayer() {
        mediaPlayer?.release()
        // message is left set, so a later tell still names the last message.
        mediaPlayer = null
        prepared = false
    }

    private fun tell(status: Int) {
        val intent = Intent(SMTInboxAudioPlayerService.AUDIO_ACTION)
            .putExtra("Action", status)
            .putExtra("Notification", message)
        // Duration and position are read only from a prepared player. For example, a 60000 ms clip
        // seeked to 5000 reports 60000 and 5000.
        mediaPlayer?.takeIf { prepared }?.let {
            intent.putExtra(SMTInboxAudioPlayerService.AUDIO_MAX_DURATION, it.duration)
                .putExtra(SMTInboxAudioPlayerService.AUDIO_PROGRESS_RATE, it.currentPosition)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
