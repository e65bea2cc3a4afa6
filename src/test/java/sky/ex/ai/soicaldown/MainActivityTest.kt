package sky.ex.ai.soicaldown

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Lazy so the activity is built only on first use, after start() has set api.url and the
     * clipboard and after open() has decided on the permission.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private val activity get() = controller.get()

    @Before
    fun start() {
        server.start()
        System.setProperty("api.url", server.url("/api").toString())
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "http://post/1"))
    }

    @After
    fun stop() = server.shutdown()

    /**
     * With held false the storage permission stays ungranted, so the tap goes down the
     * permission-request path; any grant has to come before setup().
     */
    private fun open(held: Boolean = true) {
        if (held) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        controller.setup()
    }

    private fun field() = activity.findViewById<EditText>(R.id.editText)

    private fun tap(typed: String) {
        field().setText(typed)
        activity.findViewById<Button>(R.id.DownloadBut).performClick()
    }

    /**
     * Reads the private field by reflection on every call, so after a tap it returns whatever
     * instance the activity holds then; renaming that field breaks these tests.
     */
    private fun interstitial() = MainActivity::class.java.getDeclaredField("mInterstitialAd")
        .apply { isAccessible = true }.get(activity) as InterstitialAd

    private fun text(id: Int) = app.getString(id)

    @Test
    fun opensWithFieldButtonBannerAndLoadedInterstitial() {
        open()
        assertNotNull(field())
        assertEquals(text(R.string.Download), activity.findViewById<Button>(R.id.DownloadBut).text.toString())
        assertNotNull(activity.findViewById<AdView>(R.id.adView))
        assertTrue(interstitial().isLoaded)
        assertEquals(text(R.string.interstitial_ad_unit_id), interstitial().adUnitId)
    }

    @Test
    fun downloadsTheAnsweredLinkFromTheClipboardLink() {
        repeat(2) { server.enqueue(MockResponse().setBody("""{"sucess":1,"igurl":"http://cdn/v.mp4"}""")) }
        open()
        tap("typed")
        // The typed text is expected to give way to the clipboard link, which is also what goes
        // out as igurl; the permission test instead expects the typed text to be sent.
        assertEquals("http://post/1", field().text.toString())
        assertEquals(text(R.string.textcopy), ShadowToast.getTextOfLatestToast())
        assertEquals("http://post/1", server.takeRequest().requestUrl.queryParameter("igurl"))
        // The !! fails the test when no progress dialog was shown at all.
        assertFalse(awaitProgress()!!.isShowing)
        assertEquals(text(R.string.downoading), ShadowToast.getTextOfLatestToast())
        val rows = app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
        assertEquals(1, rows.count)
        rows.moveToFirst()
        fun column(name: String) = rows.getString(rows.getColumnIndex(name))
        assertEquals("http://cdn/v.mp4", column(DownloadManager.COLUMN_URI))
        // Expects a file named by digits in a Download folder, such as .../Download/123.mp4.
        assertTrue(column(DownloadManager.COLUMN_LOCAL_URI).matches(Regex(".*/Download/\\d+\\.mp4")))
        assertEquals(text(R.string.Download), column(DownloadManager.COLUMN_TITLE))
        assertEquals(text(R.string.DownloadDec), column(DownloadManager.COLUMN_DESCRIPTION))

        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // The completion broadcast reaches the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(text(R.string.DownDone), ShadowToast.getTextOfLatestToast())

        // Forgets the first, already closed progress dialog so awaitProgress finds the one opened
        // by the second tap.
        ShadowDialog.reset()
        tap("")
        awaitProgress()
        // Still one receiver after two downloads, and destroy() must remove it.
        assertEquals(1, shadowOf(app).registeredReceivers.size)
        controller.destroy()
        assertEquals(0, shadowOf(app).registeredReceivers.size)
    }

    @Test
    fun nothingToDownloadShowsTheErrorAlert() {
        server.enqueue(MockResponse().setBody("""{"sucess":0}"""))
        open()
        tap("")
        assertFalse(awaitProgress()!!.isShowing)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(text(R.string.ErrorsetTitle), shadowOf(alert).title.toString())
        assertEquals(text(R.string.ErrorsetMessage), shadowOf(alert).message.toString())
        val yes = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(text(R.string.ErrorYes), yes.text.toString())
        yes.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(alert.isShowing)
        assertEquals(0, app.getSystemService(DownloadManager::class.java).query(DownloadManager.Query()).count)

        server.enqueue(MockResponse().setBody("Bad Gateway"))
        ShadowDialog.reset()
        tap("")
        assertFalse(awaitProgress()!!.isShowing)
    }

    @Test
    fun withoutPermissionAsksForItAndOnlyAGrantDownloadsTheField() {
        open(held = false)
        tap("http://typed")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertEquals(1000, asked.requestCode)
        // Both a denial and an empty result array, which Android delivers when the request is
        // interrupted, must give the denial toast.
        for (answer in listOf(intArrayOf(PERMISSION_DENIED), intArrayOf())) {
            ShadowToast.reset()
            activity.onRequestPermissionsResult(1000, asked.requestedPermissions, answer)
            assertEquals(text(R.string.PERMISSION_DENIED), ShadowToast.getTextOfLatestToast())
        }
        // No request reaches the server before a grant.
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setBody("""{"sucess":0}"""))
        activity.onRequestPermissionsResult(1000, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals("http://typed", server.takeRequest().requestUrl.queryParameter("igurl"))
        awaitProgress()
    }

    @Test
    fun aTimeoutShowsItsMessageAndARefusedConnectionOnlyClosesTheProgress() {
        // NO_RESPONSE accepts the connection but never answers, so the read times out;
        // awaitProgress waits up to 40 s for that.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        open()
        tap("")
        assertFalse(awaitProgress()!!.isShowing)
        // OkHttp's read timeout says "timeout" or, from the socket itself, "Read timed out".
        val title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
        assertTrue(title, title == "timeout" || title == "Read timed out")

        // Shutting the server down early makes the next connection fail; only the progress dialog
        // may have been shown, no alert.
        server.shutdown()
        ShadowDialog.reset()
        tap("")
        assertFalse(awaitProgress()!!.isShowing)
        assertTrue(ShadowDialog.getShownDialogs().single() is ProgressDialog)
    }

    @Test
    fun aTapShowsTheLoadedInterstitialAndLoadsAFreshOne() {
        server.enqueue(MockResponse().setBody("""{"sucess":0}"""))
        open()
        val shown = interstitial()
        tap("")
        // The stub's show() clears isLoaded, so false here proves the tap showed the ad.
        assertFalse(shown.isLoaded)
        // A new instance replaced the shown one, and the stub loads it at once.
        assertNotSame(shown, interstitial())
        assertTrue(interstitial().isLoaded)
        awaitProgress()
    }
}
