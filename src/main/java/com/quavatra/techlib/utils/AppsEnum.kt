/*
 * Enumerates app identifiers as plain constants with no data or behavior.
 */
package com.quavatra.techlib.utils

/** Tanımlı uygulamalar. */
enum class AppsEnum{
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    VIU, TECHPASS, WORKTABLE, OKYANUS_PUSULAM, OKYANUS_AVANTAJ,
    DIGITAL_AYNA, ERA_INTRANET
}
