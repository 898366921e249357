/*
 * Provides a minimal host activity and a store writer for tests, plus a runnable example that
 * fills the inbox and prints what the list shows. The activity hosts SMTInboxFragment with its
 * intent extras as the fragment's arguments. storeMessage inserts straight into the inbox table,
 * so the screen reads the messages through the same query it uses for any stored message.
 */
package com.pritanor.android.smartechappinbox.example

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pritanor.android.smartechappinbox.R
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.openInbox
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageType
import com.pritanor.android.smartechappinbox.views.fragment.SMTInboxFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

/** An app's activity: it shows the inbox, with the activity's extras as the fragment's arguments. */
class ExampleInboxActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to every view created afterwards.
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        // Only on first creation; on recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SMTInboxFragment().apply { arguments = intent.extras })
                .commitNow()
        }
    }
}

/** Writes a message to the store, as the core SDK does when one arrives. */
fun storeMessage(
    context: Context, trid: String, title: String, category: String? = null, audioUrl: String? = null,
    status: Int = SMTInboxMessageStatus.DELIVERED.value
) {
    // The body is derived from the title, so Welcome gives "Body of Welcome". A repeated trid
    // fails the table's UNIQUE constraint.
    SMTAppInboxDatabaseService.getInstance(WeakReference(context)).writableDatabase.execSQL(
        "INSERT INTO inbox (trid, type, status, title, body, category, audio_url) VALUES (?, ?, ?, ?, ?, ?, ?)",
        arrayOf<Any?>(trid, SMTInboxMessageType.INBOX_MESSAGE.value, status, title, "Body of $title", category, audioUrl)
    )
}

/** Run by README's example command: a few stored messages, then what the inbox lists. */
@RunWith(RobolectricTestRunner::class)
class InboxExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Inserted in the order t1, t2, t3, and listed newest first, so t3 prints first.
        storeMessage(context, "t1", "Welcome", "News")
        storeMessage(context, "t2", "Spring sale", "Offers")
        // This is the only message with an audio URL, so only its row shows the audio button.
        storeMessage(context, "t3", "A message from the team", "News", "https://example.com/voice.mp3")
        val activity = openInbox()
        val list = activity.findViewById<RecyclerView>(R.id.notifications_list)
        println("The inbox lists:")
        // childCount counts only the rows laid out on screen, so a long inbox prints just the
        // visible ones.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val audio = row.findViewById<TextView>(R.id.btnAudio)
            // isShown is false for a GONE button, so rows without audio print no label.
            println("- " + row.findViewById<TextView>(R.id.txtTitle).text + ": " + row.findViewById<TextView>(R.id.txtBody).text +
                (if (audio.isShown) " [" + audio.text + "]" else ""))
        }
    }
}
