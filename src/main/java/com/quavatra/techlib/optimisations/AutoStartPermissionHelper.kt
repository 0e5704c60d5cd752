package com.quavatra.techlib.optimisations

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.quavatra.techlib.utils.AppUtils
import com.quavatra.techlib.utils.AppsEnum

/** Finds the phone maker's auto-start settings screen and asks the user to allow the app there. */
class AutoStartPermissionHelper {

    private val TAG = "TL_AutoStartPermissionHelper"

    /** The makers' auto-start screens, as package and activity. */
    private val autoStartScreens = listOf(
        // Xiaomi
        "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        // Huawei, Honor
        "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        // Oppo
        "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to "com.oppo.safe.permission.startup.StartupAppListActivity",
        // Vivo
        "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        // Letv
        "com.letv.android.letvsafe" to "com.letv.android.letvsafe.AutobootManageActivity",
        // Asus
        "com.asus.mobilemanager" to "com.asus.mobilemanager.autostart.AutoStartActivity",
        // OnePlus
        "com.oneplus.security" to "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
    )

    private fun findAutoStartIntent(context: Context): Intent? = autoStartScreens
        .map { (pkg, cls) -> Intent().setComponent(ComponentName(pkg, cls)) }
        .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }

    fun isAutoStartPermissionAvailable(context: Context): Boolean = findAutoStartIntent(context) != null

    /**
     * Shows PermissionDialogView, whose button opens the auto-start screen. cancelable: the user
     * asked for it (true) and may close it; the automatic flow (false) waits for the button.
     */
    fun showAutoStartPermissionDialog(context: Context, cancelable: Boolean, app: AppsEnum) {
        val intent = findAutoStartIntent(context) ?: return
        AppUtils.writeLog(TAG, "->showAutoStartPermissionDialog() ${intent.component}")
        AlertDialog.Builder(context)
            .setTitle("Otomatik Başlatma İzni")
            .setView(PermissionDialogView(context, app))
            .setCancelable(cancelable)
            .setPositiveButton("Ayarlara git") { _, _ -> context.startActivity(intent) }
            .also { if (cancelable) it.setNegativeButton("Vazgeç", null) }
            .show()
    }

    /** Shows the dialog where the phone has an auto-start screen; does nothing elsewhere. */
    fun getAutoStartPermission(context: Context, app: AppsEnum) {
        if (isAutoStartPermissionAvailable(context)) showAutoStartPermissionDialog(context, false, app)
    }
}
