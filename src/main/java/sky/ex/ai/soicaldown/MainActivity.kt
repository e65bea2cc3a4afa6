/*
 * Fetches a media file whose link is taken from the clipboard. A button tap copies the clipboard
 * text into the input field, then sends a GET request with that link as a query parameter, off the
 * main thread. The JSON reply decides the next step: a "sucess" value of 0 shows an error dialog,
 * and any other value hands the "igurl" link to the system DownloadManager, which saves it into
 * the public Downloads folder. A progress dialog that cannot be cancelled stays up until the reply
 * or a failure is handled on the UI thread. Banner and interstitial ads load in onCreate, and each
 * download start shows an interstitial or asks for a new one.
 */
package sky.ex.ai.soicaldown

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only acts when the
     * returned code equals it.
     */
    private val STORGE_CODE = 1000
    var urlDownload = ""
    /**
     * Replaced by a new instance whenever an ad closes or is found unloaded when a download
     * starts.
     */
    private var mInterstitialAd: InterstitialAd? = null


    /**
     * Download-complete receiver; it is lateinit, so every unregister is guarded by isInitialized
     * for the time before the first successful reply.
     */
    lateinit var reciver: BroadcastReceiver
    lateinit var mAdView: AdView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Starts the ads SDK with an empty completion callback before the banner and interstitial
        // requests below.
        MobileAds.initialize(
            this
        ) { }
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // The instance must exist before loadInterstitial, which dereferences it with !!.
        mInterstitialAd = newInterstitialAd()
        loadInterstitial()


        // On every path that starts a download, the field is first overwritten with the clipboard
        // text, so anything typed there is replaced.
        findViewById<Button>(R.id.DownloadBut).setOnClickListener {
            val editText = findViewById<EditText>(R.id.editText)
            // Runtime permission checks exist only from API 23 (M); older versions were granted
            // the permission at install and go straight to the download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Written as "not denied", so a granted permission passes; otherwise the system
                // prompt is shown and the download resumes in onRequestPermissionsResult.
                if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
                    if (editText.text.toString() == "") {
                        editText.text.clear()
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // With no clipboard text, Kotlin's toString on the null value yields the
                        // string "null", and that string is then sent as the link.
                        editText.setText(clipboard.text.toString())
                        // StartDwonload reads the link back from the field, so setText has to
                        // happen first.
                        StartDwonload()
                        Toast.makeText(
                            applicationContext, resources.getText(R.string.textcopy),
                            Toast.LENGTH_SHORT
                        ).show()

                    } else {
                        val clipboard =
                            getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        editText.setText(clipboard.text.toString())
                        StartDwonload()
                        Toast.makeText(
                            applicationContext, resources.getText(R.string.textcopy),
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                } else {
                    // The answer arrives later in onRequestPermissionsResult with STORGE_CODE;
                    // nothing is downloaded in this tap.
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        STORGE_CODE
                    )
                }
            } else {
                // Below API 23 the same clipboard-then-download steps run with no permission
                // check.
                if (editText.text.toString() == "") {
                    editText.text.clear()
                    val clipboard =
                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    editText.setText(clipboard.text.toString())
                    StartDwonload()
                    Toast.makeText(
                        applicationContext, resources.getText(R.string.textcopy),
                        Toast.LENGTH_SHORT
                    ).show()

                } else {
                    val clipboard =
                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    editText.setText(clipboard.text.toString())
                    StartDwonload()
                    Toast.makeText(
                        applicationContext, resources.getText(R.string.textcopy),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }


    /**
     * Sends the field's text to the lookup endpoint and, on a usable reply, queues the file with
     * DownloadManager. Network work runs on OkHttp's thread, and each UI change is posted back
     * with runOnUiThread.
     */
    private fun StartDwonload() {
        // Runs on every call: shows a ready interstitial or starts loading a new one.
        showInterstitial()
        val dialog = ProgressDialog(this)
        dialog.setMessage(resources.getText(R.string.loading))
        // The user cannot close it, so each outcome below (failure, error reply, download, parse
        // error) dismisses it itself.
        dialog.setCancelable(false)
        dialog.show()
        val editTextData: EditText = findViewById(R.id.editText)
        val url = editTextData.text.toString()

        // A new client per call; connect and write give up after 10 s and read after 30 s, and a
        // timeout reaches onFailure as SocketTimeoutException.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // The base URL can be replaced by the "api.url" system property. The link is URL-encoded
        // into igurl so its own ? and & do not split the query, e.g. "a?b=1&c" becomes
        // "a%3Fb%3D1%26c".
        val request = Request.Builder()
            .url("${System.getProperty("api.url", "https://instagram-facebook-media-downloader.p.rapidapi.com/api")}?igurl=${URLEncoder.encode(url, "UTF-8")}")
            .get()
            .addHeader(
                "x-rapidapi-host",
                "instagram-facebook-media-downloader.p.rapidapi.com"
            )
            .addHeader(
                "x-rapidapi-key",
                "YOUR_RAPIDAPI_KEY"
            )
            .build()
        // enqueue returns at once; both callbacks run on a background thread, which is why each
        // one posts its dialog work to the UI thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                this@MainActivity.runOnUiThread {
                    dialog.dismiss()
                    // Only timeouts get an alert, titled with the exception message; other I/O
                    // errors just close the progress dialog.
                    when (e) {
                        is SocketTimeoutException -> {
                            AlertDialog.Builder(this@MainActivity).setTitle(e.message.toString()).show()
                        }
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                System.out.print(response)

                System.out.print(url)
                // The body is read here on the callback thread, because reading it may still use
                // the network; only the resulting string goes to the UI thread.
                val body = response.body()?.string()
                System.out.print(body)
                this@MainActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            // A null or non-JSON body throws JSONException here, which jumps to
                            // the catch, where the dialog is dismissed too.
                            val json = JSONObject(body)
                            println("Request Successful!!")
                            println(json)
                            // getInt throws JSONException when the key is missing or not numeric,
                            // which skips to the catch with no download.
                            val sucess = json.getInt("sucess")
                            // Only 0 counts as failure; any other integer, such as 1 or -1, takes
                            // the download branch.
                            if (sucess == 0) {
                                val build = AlertDialog.Builder(this@MainActivity)

                                build.setTitle(resources.getText(R.string.ErrorsetTitle))
                                build.setMessage(resources.getText(R.string.ErrorsetMessage))
                                build.setPositiveButton(resources.getText(R.string.ErrorYes),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                            dialogInterface?.dismiss()
                                        }
                                    })
                                build.show()

                            } else {
                                // get throws when "igurl" is absent; otherwise its value, as a
                                // string, becomes the download URI.
                                val requestFile = json.get("igurl").toString()
                                val request = DownloadManager.Request(Uri.parse(requestFile))
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                                request.setTitle(resources.getText(R.string.Download))
                                request.setDescription(resources.getText(R.string.DownloadDec))
                                request.allowScanningByMediaScanner()
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                // The file name is the current time in milliseconds plus ".mp4",
                                // whatever the media type. Downloads started in different
                                // milliseconds get different names.
                                request.setDestinationInExternalPublicDir(
                                    Environment.DIRECTORY_DOWNLOADS,
                                    System.currentTimeMillis().toString() + ".mp4"
                                )
                                Toast.makeText(
                                    applicationContext, resources.getText(R.string.downoading),
                                    Toast.LENGTH_LONG
                                ).show()
                                val filter = IntentFilter()
                                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                                // Unregistering the old receiver first keeps exactly one
                                // registered, however many downloads are started.
                                if (::reciver.isInitialized) unregisterReceiver(reciver)
                                reciver = object : BroadcastReceiver() {
                                    // The download ID in the intent is not read, so this toast
                                    // appears for any completion broadcast the receiver gets.
                                    override fun onReceive(context: Context?, intent: Intent?) {
                                        Toast.makeText(
                                            applicationContext,
                                            resources.getText(R.string.DownDone),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                                // Each successful response replaces the previous receiver, and
                                // onDestroy unregisters the latest one.
                                registerReceiver(reciver, filter)
                                val manager =
                                    getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                // The returned download ID is not kept. The transfer runs in the
                                // system download service, so it continues after this activity
                                // goes away.
                                manager.enqueue(request)
                            }

                            // Reached after either branch, so the progress dialog closes for both
                            // an error reply and a queued download.
                            dialog.dismiss()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            // Unparseable replies only log the stack trace; the user sees the
                            // dialog close with no message.
                            dialog.dismiss()
                        }
                    }
                })
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the latest receiver is registered at any time, so one unregister is enough.
        if (::reciver.isInitialized) unregisterReceiver(reciver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            STORGE_CODE -> {
                // An empty result array means the request was interrupted, and it is handled as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses whatever the field holds now; the clipboard copy in the tap handler did
                    // not run on this path.
                    StartDwonload()
                } else {
                    Toast.makeText(
                        this,
                        resources.getText(R.string.PERMISSION_DENIED), Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }


    /**
     * Builds an interstitial for the configured ad unit. Only onAdClosed does anything: it swaps
     * in a freshly loading ad for the next show.
     */
    private fun newInterstitialAd(): InterstitialAd {
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdClosed() {
                tryToLoadAdOnceAgain()
            }
        }
        return interstitialAd
    }

    private fun loadInterstitial() {
        val adRequest = AdRequest.Builder().build()
        // The !! relies on mInterstitialAd being set just before each call, as onCreate and
        // tryToLoadAdOnceAgain both do.
        mInterstitialAd!!.loadAd(adRequest)
    }

    private fun showInterstitial() {
        // When no ad has loaded yet, nothing is shown and the download goes ahead without waiting.
        if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
            mInterstitialAd!!.show()
        } else {
            // Ads will be requested for the next show call if ads have failed to load
            tryToLoadAdOnceAgain()
        }
    }


    /**
     * Drops the current instance, even one still loading, and starts loading a new one. It is
     * called after an ad closes and when a show finds nothing ready.
     */
    private fun tryToLoadAdOnceAgain() {
        mInterstitialAd = newInterstitialAd()
        loadInterstitial()
    }
}
