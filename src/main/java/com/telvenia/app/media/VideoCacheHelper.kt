/*
 * Keeps downloaded wall videos in the app's cache folder, one file per URL, so a prepared video
 * plays from local storage. The oldest files go once the folder passes its size limit.
 */
package com.telvenia.app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.URL
import java.security.MessageDigest

object VideoCacheHelper {
    private const val TAG = "VideoCacheHelper"
    private const val PREFIX = "video_"
    private const val SUFFIX = ".cache"

    @Volatile
    private var maxCacheBytes = 2048L * 1024 * 1024

    fun setMaxCacheMb(mb: Int) {
        maxCacheBytes = mb.coerceAtLeast(0) * 1024L * 1024L
    }

    @JvmStatic
    fun isCacheFile(file: File): Boolean =
        file.isFile && file.name.startsWith(PREFIX) && file.name.endsWith(SUFFIX)

    fun getCachedUriIfExists(context: Context, url: String): String? {
        val file = cacheFile(context, url)
        if (!file.isFile || file.length() == 0L) return null
        file.setLastModified(System.currentTimeMillis())
        return Uri.fromFile(file).toString()
    }

    /**
     * Blocking download; call it off the main thread. Gives back the original URL when the URL is
     * not http(s) or the download fails, so playback can still stream it.
     */
    fun getOrDownloadVideo(context: Context, url: String): String {
        getCachedUriIfExists(context, url)?.let { return it }
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return url
        val file = cacheFile(context, url)
        val part = File(file.parentFile, file.name + ".part")
        return try {
            URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
            if (!part.renameTo(file)) throw IllegalStateException("rename failed")
            evict(file.parentFile!!, file)
            Uri.fromFile(file).toString()
        } catch (e: Exception) {
            Log.w(TAG, "Video download failed, streaming instead: $url", e)
            part.delete()
            url
        }
    }

    fun clearAll(context: Context): Int =
        cacheDir(context).listFiles(VideoCacheFileFilter())?.count { it.delete() } ?: 0

    /**
     * Deletes the least recently used files until the folder fits the limit; the file just
     * written stays.
     */
    private fun evict(dir: File, keep: File) {
        val files = dir.listFiles(VideoCacheFileFilter())?.sortedBy { it.lastModified() } ?: return
        var total = files.sumOf { it.length() }
        for (file in files) {
            if (total <= maxCacheBytes) break
            if (file == keep) continue
            val size = file.length()
            if (file.delete()) total -= size
        }
    }

    private fun cacheDir(context: Context) = File(context.cacheDir, "video_cache").apply { mkdirs() }

    private fun cacheFile(context: Context, url: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(cacheDir(context), PREFIX + hash + SUFFIX)
    }
}
