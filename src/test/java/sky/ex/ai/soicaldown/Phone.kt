/*
 * awaitProgress is shared with MainActivityTest; Phone.run plays one scripted session and prints
 * what a user would see. The system properties permission, clip and text choose whether the
 * storage permission is held before start, granted or denied when asked, and what the clipboard
 * and field hold. After the tap it answers any permission request, waits for the progress dialog,
 * prints toasts, alerts, DownloadManager rows and Ads log lines, then broadcasts download
 * completion.
 */
package sky.ex.ai.soicaldown

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Idles the main looper until the progress dialog closes, 40 s at most; null when none was shown. */
internal fun awaitProgress(): ProgressDialog? {
    // Takes the first progress dialog shown since the last ShadowDialog.reset(), so a caller that
    // taps twice must reset in between or get the earlier, closed one.
    val progress = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().firstOrNull()
    val deadline = System.currentTimeMillis() + 40_000
    // Each round sleeps 50 ms for background work and then runs posted main-thread tasks, so 40 s
    // allows about 800 rounds; a dialog still showing at the deadline is returned as is.
    while (progress != null && progress.isShowing && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return progress
}

/** Starts the app and plays the phone and its user, as the README's run says. Not a test. */
@RunWith(RobolectricTestRunner::class)
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private var toasts = 0

    @Test
    fun run() {
        val permission = System.getProperty("permission", "held")
        if (permission == "held") shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Set after setup(), unlike MainActivityTest, which fills the clipboard before the
        // activity is built.
        app.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("link", System.getProperty("clip", "")))
        val field = activity.findViewById<EditText>(R.id.editText)
        field.setText(System.getProperty("text", ""))

        println("User taps Download")
        activity.findViewById<Button>(R.id.DownloadBut).performClick()
        // Null when the tap asked for nothing, as when the permission was already held.
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null) {
            println("Permission dialog: ${asked.requestedPermissions.joinToString()} (code ${asked.requestCode}), user answers $permission")
            if (permission == "grant") shadowOf(app).grantPermissions(*asked.requestedPermissions)
            // Any value but grant, including held, answers denied.
            val result = if (permission == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        }
        println("Field: ${field.text}")
        printToast()

        // Prints nothing when no progress dialog appeared or it was still open after 40 s.
        if (awaitProgress()?.isShowing == false) println("Progress dialog: closed")
        printToast()
        for (dialog in ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is skipped explicitly.
            if (dialog !is AlertDialog || dialog is ProgressDialog) continue
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text
            println("Alert: title=${shadowOf(dialog).title}, message=${shadowOf(dialog).message}, button=$button")
        }
        val rows = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
        while (rows.moveToNext()) {
            fun column(name: String) = rows.getString(rows.getColumnIndex(name))
            println("DownloadManager request: ${column(DownloadManager.COLUMN_URI)} -> ${column(DownloadManager.COLUMN_LOCAL_URI)}," +
                " title=${column(DownloadManager.COLUMN_TITLE)}, description=${column(DownloadManager.COLUMN_DESCRIPTION)}")
        }
        for (log in ShadowLog.getLogsForTag("Ads")) println("Ads: ${log.msg}")

        println("Phone broadcasts ${DownloadManager.ACTION_DOWNLOAD_COMPLETE}")
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
        printToast()
    }

    private fun printToast() {
        // Only the latest toast is printed, so if two appear between calls the earlier one is not
        // shown.
        if (ShadowToast.shownToastCount() > toasts) println("Toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
    }
}
