/*
 * Runs as a started Android service that turns play, pause, stop and seek commands, sent as intent
 * extras, into calls on an SMTMediaPlayer. Each intent carries an int "Action". PLAY, PAUSE and
 * STOP also need the message as a "Notification" parcelable, and SEEK needs an int "Progress".
 * Before delegating, play, pause and stop set the message payload status to "clicked", and stop
 * also ends the service. onStartCommand and onHandleIntent share the same dispatch, but
 * onHandleIntent first makes sure the player exists.
 */
package com.pritanor.android.smartechappinbox.helpers

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData

class SMTInboxAudioPlayerService : Service() {
    /**
     * Created in onCreate, or lazily in onHandleIntent if that runs first.
     */
    var mSMTMediaPlayer: SMTMediaPlayer? = null

    companion object {
        const val AUDIO_ACTION = "AudioAction"

        /**
         * The values 0 to 3 are status codes and 4 to 7 are the command codes read from the
         * "Action" extra.
         */
        const val AUDIO_PLAYING = 1
        const val AUDIO_STOPPED = 0
        const val AUDIO_ERROR = 2
        const val AUDIO_PROGRESS = 3
        const val PLAY = 4
        const val PAUSE = 5
        const val STOP = 6
        const val SEEK = 7

        /**
         * Extra keys, kept beside the status codes.
         */
        const val AUDIO_MAX_DURATION = "AudioMaxDuration"
        const val AUDIO_PROGRESS_RATE = "AudioProgressRate"
    }

    private fun play(data: SMTInboxMessageData) {
        data.smtPayload.status = "clicked"
        mSMTMediaPlayer?.play(data)
    }

    private fun pause(data: SMTInboxMessageData) {
        data.smtPayload.status = "clicked"
        mSMTMediaPlayer?.pause(data)
    }

    private fun seekAudio(progress: Int) {
        mSMTMediaPlayer?.seekAudio(progress)
    }

    /**
     * Stopping the audio also stops this service, so a later command starts it again.
     */
    private fun stop(data: SMTInboxMessageData) {
        data.smtPayload.status = "clicked"
        mSMTMediaPlayer?.stop(data)
        stopPlayerService()
    }

    /**
     * Returns null, so the service cannot be bound and is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        if (mSMTMediaPlayer == null) {
            mSMTMediaPlayer = SMTMediaPlayer(this)
        }
    }

    /**
     * Releases the player when the service is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSMTMediaPlayer?.stopPlayer()
        stopSelf()
    }

    private fun stopPlayerService() {
        stopSelf()
    }

    /**
     * Creates the player first if needed, so it still works when called before onCreate has set it
     * up.
     */
    fun onHandleIntent(intent: Intent?) {
        if (mSMTMediaPlayer == null) {
            mSMTMediaPlayer = SMTMediaPlayer(this)
        }

        intent?.let { myIntent ->
            val action = myIntent.getIntExtra("Action", 0)

            // A missing "Action" reads as 0, which matches no branch, so the intent is ignored.
            when (action) {
                PLAY -> {
                    // The type-safe getParcelableExtra exists only from API 33. Older devices use
                    // the untyped call with a safe cast, which gives null for a wrong type.
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        myIntent.getParcelableExtra(
                            "Notification",
                            SMTInboxMessageData::class.java
                        )
                    } else {
                        myIntent.getParcelableExtra<Parcelable>("Notification") as? SMTInboxMessageData
                    }
                    // PLAY, PAUSE and STOP require a "Notification" extra of type
                    // SMTInboxMessageData, or the non-null assertion throws.
                    play(data!!)
                }
                PAUSE -> {
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        myIntent.getParcelableExtra(
                            "Notification",
                            SMTInboxMessageData::class.java
                        )
                    } else {
                        myIntent.getParcelableExtra<Parcelable>("Notification") as? SMTInboxMessageData
                    }
                    pause(data!!)
                }
                STOP -> {
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        myIntent.getParcelableExtra(
                            "Notification",
                            SMTInboxMessageData::class.java
                        )
                    } else {
                        myIntent.getParcelableExtra<Parcelable>("Notification") as? SMTInboxMessageData
                    }
                    stop(data!!)
                }
                SEEK -> {
                    // A missing "Progress" extra seeks to 0.
                    seekAudio(myIntent.getIntExtra("Progress", 0))
                }
            }
        }
    }

    /**
     * Entry point for startService. It dispatches on the "Action" extra and, unlike
     * onHandleIntent, relies on onCreate having built the player.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // The intent can be null when the system restarts a sticky service; then nothing is
        // dispatched.
        intent?.let { myIntent ->
            val action = myIntent.getIntExtra("Action", 0)

            when (action) {
                PLAY -> {
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        myIntent.getParcelableExtra(
                            "Notification",
                            SMTInboxMessageData::class.java
                        )
                    } else {
                        myIntent.getParcelableExtra<Parcelable>("Notification") as? SMTInboxMessageData
                    }
                    play(data!!)
                }
                PAUSE -> {
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        myIntent.getParcelableExtra(
                            "Notification",
                            SMTInboxMessageData::class.java
                        )
                    } else {
                        myIntent.getParcelableExtra<Parcelable>("Notification") as? SMTInboxMessageData
                    }
                    pause(data!!)
                }
                STOP -> {
                    val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        myIntent.getParcelableExtra(
                            "Notification",
                            SMTInboxMessageData::class.java
                        )
                    } else {
                        myIntent.getParcelableExtra<Parcelable>("Notification") as? SMTInboxMessageData
                    }
                    stop(data!!)
                }
                SEEK -> {
                    seekAudio(myIntent.getIntExtra("Progress", 0))
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which can
        // deliver a null intent here.
        return START_STICKY
    }
}
