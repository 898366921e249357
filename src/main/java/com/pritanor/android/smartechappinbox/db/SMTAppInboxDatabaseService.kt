/*
 * Opens the SQLite inbox table through one process-wide helper and serves the inbox screen's two
 * needs: listing the messages of one type that are not deleted, and changing a message's status by
 * trid. The first caller's application context is kept for the life of the process. Statuses are
 * stored as plain ints and are turned into their text form only when rows are read back into
 * payloads.
 */
package com.pritanor.android.smartechappinbox.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechappinbox.network.model.SMTInboxMessageData
import com.pritanor.android.smartechappinbox.network.model.SMTPayload
import com.pritanor.android.smartechappinbox.utility.SMTInboxMessageStatus
import com.pritanor.android.smartechappinbox.utility.SMTInboxUtility
import java.lang.ref.WeakReference

/**
 * The inbox store. Messages are written to the table inbox by the core SDK; status is an
 * SMTInboxMessageStatus value and type an SMTInboxMessageType value.
 */
class SMTAppInboxDatabaseService private constructor(context: Context) :
    SQLiteOpenHelper(context, "smt_app_inbox.db", null, 1) {

    companion object {
        /**
         * Volatile so that a thread seeing a non-null instance outside the lock also sees it fully
         * built. getInstance checks it once without locking and again inside the lock, so only one
         * helper is ever created.
         */
        @Volatile
        private var instance: SMTAppInboxDatabaseService? = null

        fun getInstance(context: WeakReference<Context>): SMTAppInboxDatabaseService =
            instance ?: synchronized(SMTAppInboxDatabaseService::class.java) {
                // The reference must hold a context when the first instance is made; later calls
                // ignore the context they pass.
                instance ?: SMTAppInboxDatabaseService(context.get()!!.applicationContext).also { instance = it }
            }
    }

    /**
     * trid is UNIQUE, so a second insert with the same trid fails instead of adding a duplicate
     * row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE inbox (id INTEGER PRIMARY KEY AUTOINCREMENT, trid TEXT UNIQUE NOT NULL, " +
                "type INTEGER NOT NULL, status INTEGER NOT NULL, title TEXT, body TEXT, category TEXT, audio_url TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun updateInboxMessageStatus(trid: String, status: Int) {
        // A trid with no row changes nothing and raises no error, and the status int is written as
        // given, with no range check.
        writableDatabase.execSQL("UPDATE inbox SET status = ? WHERE trid = ?", arrayOf<Any>(status, trid))
    }

    /** The messages of a type that are not deleted, the newest stored first; null when the read fails. */
    fun getAllInboxMessages(type: Int): ArrayList<SMTInboxMessageData>? = try {
        // status < 4 (DELETED) keeps DELIVERED, VIEWED and READ, and also any unknown value below
        // 4 such as 0. ORDER BY id DESC lists the latest insert first, so t3 comes before t1 when
        // t1 was inserted first.
        readableDatabase.rawQuery(
            "SELECT trid, title, body, category, audio_url, status FROM inbox WHERE type = ? AND status < ? ORDER BY id DESC",
            arrayOf(type.toString(), SMTInboxMessageStatus.DELETED.value.toString())
        ).use { c ->
            ArrayList<SMTInboxMessageData>().apply {
                while (c.moveToNext()) {
                    // The indexes follow the SELECT's column order (0 trid, 1 title, 2 body, 3
                    // category, 4 audio_url, 5 status). A status int that matches no enum value
                    // becomes a null status text.
                    add(SMTInboxMessageData(SMTPayload(c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), SMTInboxUtility.getInboxStatusStringFromInt(c.getInt(5)))))
                }
            }
        }
    } catch (e: Exception) {
        // Any failure, including opening the database, yields null rather than an empty list, so
        // callers can tell a failed read from an empty inbox.
        SMTLogger.printStackTrace(e)
        null
    }
}
