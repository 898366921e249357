// Stand-in for the core SDK (not part of this module): the events that a module hands to the core.
package com.pritanor.android

enum class SMTModuleEventConstants {
    SMTMODULE_RECORD_EVENT
}
