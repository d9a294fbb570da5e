/*
 * Shows a near-full-screen grid of other apps, loaded as a JSON array either from the bundled
 * asset or, when the launching intent sets OFFLINE to false, from a URL decrypted with a key
 * assembled from the application object. The list is fetched on a background task, parsed on the
 * main thread into moreAppsList, and the adapter sharing that list is then notified. Tapping an
 * item opens its playstore link when the network is up. The activity closes only through its two
 * buttons, which report different result codes to the caller.
 */
package com.syrilor.kidsmathlearning

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import androidx.appcompat.app.AppCompatActivity
import android.os.AsyncTask
import moreapps.MoreApplicationImgItm
import app.billing.MoreAppsAdapter
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONException

class MoreApplicationsDialogue : AppCompatActivity(), AdapterView.OnItemClickListener {

    companion object Crypto {
        /**
         * Uses the UTF-8 bytes of seed directly as the AES key, so the seed must encode to a valid
         * AES key length or init throws. Every failure, including bad Base64 or padding, yields
         * null instead of an exception.
         */
        fun decrypt(seed: String, encrypted: String?): String? {
            return try {
                val keyb: ByteArray = seed.toByteArray(charset("UTF-8"))
                val skeySpec = SecretKeySpec(keyb, "AES")
                val cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.DECRYPT_MODE, skeySpec)
                val decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))
                String(decrypted, Charsets.UTF_8)
            } catch (ex: Exception) {
                null
            }
        }
    }

    private lateinit var appObject: MainTTSApplication
    private lateinit var moreAppsGridView: GridView
    private lateinit var moreAppsAdapter: MoreAppsAdapter
    private lateinit var exitButton: Button
    private lateinit var cancelButton: Button

    private var encryptedUrl = "sHkPlLLiGfSPY7C1Z0wknsxCYdaDPXwYHNlieVGc4TvkDW8QjyjA9tfrzQquJvK9kNVgQYKtDjtUftOrurY+aQ==";
	private var url: String? = "";

    /**
     * Owned by this activity but also held by moreAppsAdapter, so items added here appear once the
     * adapter is notified.
     */
    private val moreAppsList = ArrayList<MoreApplicationImgItm>()

	private var offline = true // Read the bundled list instead of downloading it
    private var fallbackData = "" // Returned when loading the list fails

    /**
     * Ignores the back key so the result is always set by one of the two buttons.
     */
    override fun onBackPressed() = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.moreapplications_main)

		appObject = applicationContext as MainTTSApplication

        // The order of the sixteen labels matters: a different concatenation gives different key
        // bytes and decrypt returns null.
        var crypto = appObject.tenthLabel + appObject.sixthLabel + appObject.ninthLabel +
            appObject.eleventhLabel + appObject.eighthLabel + appObject.secondLabel +
            appObject.fourteenthLabel + appObject.thirdLabel + appObject.fourthLabel +
            appObject.sixteenthLabel + appObject.seventhLabel + appObject.twelfthLabel +
            appObject.fifthLabel + appObject.thirteenthLabel + appObject.firstLabel +
            appObject.fifteenthLabel

		url = decrypt(crypto, encryptedUrl);

		// Defaults to the bundled list when the extra is absent.
		offline = intent.getBooleanExtra("OFFLINE", true)

        moreAppsGridView = findViewById(R.id.MoreAppsGV)
        moreAppsAdapter = MoreAppsAdapter(this, R.layout.moreapplications_items, moreAppsList)
        moreAppsGridView.adapter = moreAppsAdapter;
        moreAppsGridView.onItemClickListener = this

        exitButton = findViewById(R.id.btnExit)
        exitButton.setOnClickListener {
            val resultIntent = Intent()
            // The caller tells exit (555) from cancel (556) by the result code alone; the intents
            // carry no extras.
            setResult(555, resultIntent)
            finish();
        }

        cancelButton = findViewById(R.id.btnCancel)
        cancelButton.setOnClickListener {
            val resultIntent = Intent()
            setResult(556, resultIntent)
            finish()
        }

        val height = this.resources.displayMetrics.heightPixels;
        val width = this.resources.displayMetrics.widthPixels;
        // For example, a 1080x1920 display gives a 1026x1728 window.
        this.window.setLayout((width * .95).toInt(), (height * .90).toInt());

        loadMoreApps(url)

    }

	private fun loadMoreApps(address: String?) {
		class LoadMoreAppsTask : AsyncTask<Void?, Void?, String?>() {

			/**
			 * A null address, as after a failed decrypt, makes URL throw and the fallback is
			 * returned.
			 */
			override fun doInBackground(vararg params: Void?): String? {
				var url: URL
				var response = ""
				if (!offline) {
					try {
						url = URL(address);
						var conn = url.openConnection() as HttpURLConnection;
						try {
							var reader = BufferedReader(InputStreamReader(conn.inputStream));
							reader.use {
								var output = StringBuilder();
								var line: String?;
								// Lines are joined without separators, which JSON parsing
								// tolerates.
								while ((reader.readLine().also { line = it }) != null) {
									output.append(line);
								}
								response = output.toString().trim();
							}
						} finally {
							conn.disconnect()
						}
					} catch (ex: Exception) {
						return fallbackData;
					}
				}
				else {
					response = readOfflineJson()
				}
				return response
			}

			/**
			 * Runs on the main thread, so touching moreAppsList and the views is allowed here.
			 */
			override fun onPostExecute(result: String?) {
				if (result != null) {
					if (result.isNotEmpty()) {
						try {
							var jsonArray = JSONArray(result)
							for (i in 0 until jsonArray.length()) {
								val mai = MoreApplicationImgItm()
								val jsonObject = jsonArray.getJSONObject(i)
								// Strips every backslash, including escape slashes left in image
								// URLs.
								mai.img = jsonObject.getString("img").replace("\\", "")
								mai.title = jsonObject.getString("title")
								mai.playstore = jsonObject.getString("playstore");
								mai.offline = offline;
								moreAppsList.add(mai)
							}

						} catch (e: JSONException) {
							e.printStackTrace()
						}
						moreAppsAdapter.notifyDataSetChanged()
						moreAppsGridView.invalidateViews();
					}
				}
			}
		}
		val loadMoreAppsTask = LoadMoreAppsTask()
		loadMoreAppsTask.execute()
	}

    fun readOfflineJson(): String {
        try {
            val inputStream = assets.open("offline_moreapps.json")
            // The buffer is sized from available() and filled by a single read.
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()
            return String(buffer, Charsets.UTF_8)
        } catch (ex: IOException) {
            ex.printStackTrace()
            return fallbackData
        }
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
        // Without a connection, no link is opened and a non-cancelable alert is shown instead.
        if (appObject.isNetworkAvailable()) {
            val mai = moreAppsGridView.adapter.getItem(i) as MoreApplicationImgItm
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(mai.playstore)
            // Logs one event per tap, named after the item title.
            appObject.logEvent("AP_" + mai.title, "DONE", 1);
            startActivity(intent)
        }
        else {
            var builder: AlertDialog.Builder =  AlertDialog.Builder(this);
            builder.setTitle("No Internet!")
            builder.setIcon(R.drawable.nointernet)
            builder.setMessage("You are not connected to internet.")
            builder.setPositiveButton("OK", null)
            builder.setCancelable(false)
            val alert: AlertDialog = builder.create()
            alert.show()
        }
    }

}
