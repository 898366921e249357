/*
 * Binds inbox messages to rows and keeps their audio buttons in step with the player. A tap starts
 * SMTInboxAudioPlayerService with a PLAY or PAUSE command, and the player's local broadcasts set
 * which trid is playing and redraw the whole list. setMessages replaces the list wholesale, while
 * status updates and removals change it in place. The receiver is registered only while the
 * RecyclerView is attached to a window.
 */
package com.pritanor.android.smartechappinbox.views.adapter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.helpers.SMTInboxAudioPlayerService
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData

/**
 * The inbox rows: title and body, and for an audio message a play/pause control that sends its
 * command to SMTInboxAudioPlayerService and shows what the player tells.
 */
class SMTInboxNotificationAdapter(private val context: Context) :
    RecyclerView.Adapter<SMTInboxNotificationAdapter.MessageViewHolder>() {

    var notificationList = ArrayList<SMTInboxMessageData>()
        /**
         * Callers can read the list but can replace it only through setMessages.
         */
        private set
    val listSize: Int
        get() = notificationList.size
    /**
     * The trid the player last reported as playing, or null when nothing plays; each row compares
     * its own trid with it.
     */
    private var playingTrid: String? = null

    private val audioReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // AUDIO_PROGRESS and other codes fall to else and return early, so seeking does not
            // redraw every row. A playing broadcast without a message clears the playing trid.
            when (intent.getIntExtra("Action", 0)) {
                SMTInboxAudioPlayerService.AUDIO_PLAYING -> playingTrid =
                    intent.getParcelableExtra<SMTInboxMessageData>("Notification")?.smtPayload?.trid
                SMTInboxAudioPlayerService.AUDIO_STOPPED, SMTInboxAudioPlayerService.AUDIO_ERROR -> playingTrid = null
                else -> return
            }
            notifyDataSetChanged()
        }
    }

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtTitle)
        val body: TextView = view.findViewById(R.id.txtBody)
        val audio: Button = view.findViewById(R.id.btnAudio)
    }

    fun setMessages(messages: ArrayList<SMTInboxMessageData>) {
        // The given list is copied, so the caller's later changes to it do not reach the rows. No
        // change is announced here.
        notificationList = ArrayList(messages)
    }

    /** Null for a position outside the list. */
    fun getItemFromPosition(position: Int): SMTInboxMessageData? = notificationList.getOrNull(position)

    fun updateItemStatus(position: Int, status: String) {
        getItemFromPosition(position)?.let {
            it.smtPayload.status = status
            // Only this row is redrawn. The status is changed on the payload object the row holds.
            notifyItemChanged(position)
        }
    }

    fun removeItemAtPosition(position: Int) {
        // Positions outside the list, such as -1 for a row that is gone, are ignored.
        if (position in notificationList.indices) {
            notificationList.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    override fun getItemCount() = notificationList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MessageViewHolder(LayoutInflater.from(context).inflate(R.layout.smt_inbox_row, parent, false))

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = notificationList[position]
        val payload = message.smtPayload
        holder.title.text = payload.title
        holder.body.text = payload.body
        holder.audio.visibility = if (payload.audioUrl == null) View.GONE else View.VISIBLE
        // The label and the command are fixed at bind time: a tap on the playing row sends PAUSE,
        // any other row sends PLAY. The next player broadcast rebinds every row.
        val playing = payload.trid == playingTrid
        holder.audio.setText(if (playing) R.string.inbox_pause else R.string.inbox_play)
        holder.audio.setOnClickListener {
            context.startService(
                Intent(context, SMTInboxAudioPlayerService::class.java)
                    .putExtra("Action", if (playing) SMTInboxAudioPlayerService.PAUSE else SMTInboxAudioPlayerService.PLAY)
                    .putExtra("Notification", message)
            )
        }
    }

    /** The player's state is listened to while the list is on screen. */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val broadcasts = LocalBroadcastManager.getInstance(context)
        // Registration follows later window attaches and detaches of the list, keeping the
        // register and unregister calls paired. This method itself only adds the listener.
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) =
                broadcasts.registerReceiver(audioReceiver, IntentFilter(SMTInboxAudioPlayerService.AUDIO_ACTION))

            override fun onViewDetachedFromWindow(view: View) = broadcasts.unregisterReceiver(audioReceiver)
        })
    }
}
