/*
 * Checks a server's version.json for a newer build and, when one is found, guides the user through
 * downloading and installing the APK. checkForUpdate fetches and parses the JSON off the main
 * thread and compares versionCode with the installed one. If the server's code is newer, it posts
 * showUpdateDialog to the main looper; that dialog's button opens showDownloadProgressDialog,
 * which streams the file through downloadApk and hands the saved file to installApk. All network
 * work shares one OkHttpClient, and every UI call made from an OkHttp callback goes through
 * mainHandler. The dialogs need the context to be a live Activity; otherwise the flow stops
 * without showing anything.
 */
package com.telvenia.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

class UpdateManager(private val context: Context) {
    private val TAG = "UpdateManager"
    /**
     * One client serves both the version check and the APK download; the 30 second read timeout
     * applies to each stalled read, not to the whole download.
     */
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    /**
     * OkHttp runs its callbacks on background threads, so dialog, progress and toast updates are
     * posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the version code last offered to the user, so repeated checks that see the same server
     * code show no second dialog for this instance.
     */
    private var lastShownVersionCode = -1
    /**
     * Writes the response to update.apk in the app's external Downloads directory, replacing any
     * earlier file. All three callbacks run on OkHttp's thread, so callers must switch threads
     * before touching views.
     */
    private fun downloadApk(url: String, onProgress: (Int) -> Unit, onComplete: (File) -> Unit, onError: (String) -> Unit) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Download failed", e)
                onError(e.message ?: "Bilinmeyen hata")
            }
            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                // A non-2xx status ends the download here, with the code as the error text; for
                // example, a 404 gives "HTTP 404".
                if (!response.isSuccessful) { response.close(); onError("HTTP ${response.code}"); return }
                // This is -1 when the server sends no length, and then no progress is reported.
                val totalBytes = body?.contentLength() ?: -1L
                val apkFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk")
                var outputStream: java.io.FileOutputStream? = null
                try {
                    val inputStream = body?.byteStream()
                    outputStream = java.io.FileOutputStream(apkFile)
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalRead = 0L
                    while (inputStream?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                        outputStream.write(buffer, 0, bytesRead)
                        totalRead += bytesRead
                        // The percent comes from the bytes read so far; for example, 4,096,000 of
                        // 8,192,000 bytes gives 50. The multiply is done in Long, so large files
                        // do not overflow.
                        if (totalBytes > 0) { onProgress(((totalRead * 100) / totalBytes).toInt()) }
                    }
                    // The file is closed before onComplete, so the installer sees the whole file;
                    // the finally block closes it again and also covers the error path.
                    outputStream.flush(); outputStream.close(); inputStream?.close()
                    Log.i(TAG, "Download complete: ${apkFile.absolutePath}")
                    onComplete(apkFile)
                } catch (e: Exception) { Log.e(TAG, "Error saving APK", e); onError(e.message ?: "Kaydetme hatası") }
                finally { outputStream?.close(); response.close() }
            }
        })
    }
    /**
     * Opens the system package installer on a content URI from the app's FileProvider.
     * getUriForFile throws if the provider's configured paths do not include the external
     * Downloads folder, and that exception is only logged.
     */
    private fun installApk(apkFile: File) {
        try {
            if (!apkFile.exists()) { Log.e(TAG, "Install failed: File not found"); return }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            // The read grant lets the installer open the content URI, and NEW_TASK is needed
            // because the context might not be an Activity.
            val intent = Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(intent)
            Log.i(TAG, "Install intent started")
        } catch (e: Exception) { Log.e(TAG, "Error installing APK", e) }
    }
    /**
     * Shows a non-cancellable progress dialog while downloading. On success the dialog closes and
     * installation starts; on failure it closes and a toast shows the error.
     */
    private fun showDownloadProgressDialog(url: String) {
        try {
            val activity = context as? Activity ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(64, 32, 64, 16) }
            // The horizontal style gives a determinate bar, and max 100 matches the percent values
            // from downloadApk.
            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = 0; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
            val progressText = TextView(context).apply { text = "İndiriliyor... 0%"; textAlignment = View.TEXT_ALIGNMENT_CENTER; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 12 } }
            layout.addView(progressBar); layout.addView(progressText)
            val dialog = AlertDialog.Builder(context).setTitle("Güncelleme İndiriliyor").setView(layout).setCancelable(false).create()
            dialog.show()
            // Each callback is posted to the main thread because downloadApk invokes it from
            // OkHttp's thread.
            downloadApk(url, { progress -> mainHandler.post { progressBar.setProgress(progress); progressText.setText("İndiriliyor... $progress%") } }, { apkFile -> mainHandler.post { dialog.dismiss(); installApk(apkFile) } }, { error -> mainHandler.post { dialog.dismiss(); Toast.makeText(context, "İndirme hatası: $error", Toast.LENGTH_LONG).show() } })
        } catch (e: Exception) { Log.e(TAG, "Error showing progress dialog", e) }
    }
    /**
     * With forceUpdate set, no second button is added; because the dialog is not cancellable,
     * starting the download is then the only way to close it. Blank notes are replaced by a
     * default line.
     */
    private fun showUpdateDialog(version: String, vCode: Int, notes: String, url: String, forceUpdate: Boolean = false) {
        try {
            val activity = context as? Activity ?: return
            if (activity.isFinishing || activity.isDestroyed) return
            val displayNotes = if (notes.isBlank()) "Yeni sürüm mevcut." else notes
            val builder = AlertDialog.Builder(context).setTitle("🔄  Güncelleme Mevcut — v$version ($vCode)").setMessage("$displayNotes\n\nGüncellemeyi şimdi indirip yüklemek ister misiniz?").setCancelable(false).setPositiveButton("Şimdi Güncelle") { _, _ -> showDownloadProgressDialog(url) }
            if (!forceUpdate) { builder.setNegativeButton("Sonra") { d, _ -> d.dismiss() } }
            builder.show()
        } catch (e: Exception) { Log.e(TAG, "Error showing update dialog", e) }
    }
    /**
     * Returns at once, and the check runs asynchronously. Network failures, non-2xx responses and
     * parse errors are only logged, so the user sees nothing.
     */
    fun checkForUpdate(serverUrl: String) {
        val versionUrl = "$serverUrl/version.json"
        Log.d(TAG, "Checking for update at: $versionUrl")
        val request = Request.Builder().url(versionUrl).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { Log.e(TAG, "Update check failed", e) }
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (!response.isSuccessful) { Log.e(TAG, "Update check failed: ${response.code}"); response.close(); return }
                    // string() reads the whole body and closes it.
                    val bodyString = response.body?.string() ?: return
                    val json = JSONObject(bodyString)
                    val vCode = json.optInt("versionCode", 0)
                    val vName = json.optString("versionName", "")
                    val downloadUrl = json.optString("url")
                    val notes = json.optString("releaseNotes", "")
                    val forceUpdate = json.optBoolean("forceUpdate", false)
                    val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    // On API 28 and later, longVersionCode is truncated to Int; older devices use
                    // the deprecated versionCode.
                    val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { packageInfo.longVersionCode.toInt() } else { @Suppress("DEPRECATION") packageInfo.versionCode }
                    Log.i(TAG, "Version Check: Server=$vCode, App=$currentVersionCode")
                    // For example, if the server reports 42, the app is 41 and nothing was offered
                    // yet, the dialog is shown and 42 is recorded; a later check that still sees
                    // 42 shows nothing.
                    if (vCode > currentVersionCode && vCode != lastShownVersionCode) {
                        lastShownVersionCode = vCode
                        // Any value starting with "http" counts as absolute. Otherwise it is
                        // appended to serverUrl with no separator added, so server "S" and url
                        // "/files/app.apk" give "S/files/app.apk".
                        val fullUrl = if (downloadUrl.startsWith("http")) downloadUrl else "$serverUrl$downloadUrl"
                        mainHandler.post { showUpdateDialog(vName, vCode, notes, fullUrl, forceUpdate) }
                    } else { Log.i(TAG, "App is up to date.") }
                } catch (e: Exception) { Log.e(TAG, "Error parsing update info", e) }
            }
        })
    }
}
