/*
 * Shared Robolectric helpers: clearing the module's singletons between tests, draining the main
 * looper, opening the example inbox activity, reading a stored status, and a broker that captures
 * published events.
 */
package com.pritanor.android.smartechappinbox

import android.content.Intent
import android.os.Looper
import com.pritanor.android.event.SMTEventRecorderModel
import com.pritanor.android.module.IMessageBroker
import com.pritanor.android.smartechappinbox.db.SMTAppInboxDatabaseService
import com.pritanor.android.smartechappinbox.example.ExampleInboxActivity
import com.pritanor.android.smartechappinbox.helpers.SMTAppInboxEventRecorder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** The process-wide instances keep the first test's application: each test starts without them. */
fun resetSingletons() {
    for ((type, field) in listOf(SMTAppInboxEventRecorder::class.java to "recorderInstance",
        SMTAppInboxDatabaseService::class.java to "instance")) {
        // The static fields are cleared by reflection using their names, so renaming
        // recorderInstance or instance breaks every test's setup.
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}

/**
 * Runs posted main-thread work, such as async media preparation and local broadcasts, before
 * assertions.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * setup() takes the activity through to resumed, and idle then lets the work it posted finish.
 */
fun openInbox(intent: Intent = Intent()): ExampleInboxActivity =
    Robolectric.buildActivity(ExampleInboxActivity::class.java, intent).setup().get().also { idle() }

/**
 * The trid must already be stored, because the first row is read directly.
 */
fun storedStatus(trid: String): Int =
    SMTAppInboxDatabaseService.getInstance(WeakReference(RuntimeEnvironment.getApplication())).readableDatabase
        .rawQuery("SELECT status FROM inbox WHERE trid = ?", arrayOf(trid)).use { it.moveToFirst(); it.getInt(0) }

/** A host's broker that keeps what it is handed; set on the recorder that the screen uses. */
class RecordingBroker : IMessageBroker {
    val events = ArrayList<SMTEventRecorderModel>()

    override fun publishEvent(eventName: String, eventRecorderModel: SMTEventRecorderModel) {
        events.add(eventRecorderModel)
    }

    /**
     * Returns the broker itself, so a test can install and keep it in one expression. Call it
     * after resetSingletons so it is set on the recorder the test then uses.
     */
    fun install() = apply { SMTAppInboxEventRecorder.getInstance(RuntimeEnvironment.getApplication()).setMessageBroker(this) }
}
