/*
 * Declares only a log tag for the notification package.
 */
package com.quavatra.techlib.notify

object NotificationMgr {
    const val TAG = "TL_NotificationMgr"
}
