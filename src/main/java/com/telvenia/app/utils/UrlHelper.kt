/*
 * Joins a server base with API endpoints and media paths so that exactly one slash sits at the
 * join. Media paths are also placed under uploads and percent-encoded segment by segment.
 */
package com.telvenia.app.utils

import java.net.URLEncoder

object UrlHelper {

    fun buildApiUrl(serverUrl: String, endpoint: String): String {
        // trimEnd removes every trailing slash; for example, "S//" with "api/x" gives "S/api/x".
        val cleanServer = serverUrl.trimEnd('/')
        val cleanEndpoint = if (!endpoint.startsWith("/")) "/$endpoint" else endpoint
        return "$cleanServer$cleanEndpoint"
    }

    fun buildMediaUrl(serverUrl: String, filePath: String?): String {
        require(!filePath.isNullOrBlank()) { "filePath cannot be null or blank" }
        if (filePath.startsWith("http://", ignoreCase = true) ||
            filePath.startsWith("https://", ignoreCase = true) ||
            filePath.startsWith("file://", ignoreCase = true)
        ) return filePath
        val cleanServer = serverUrl.trimEnd('/')
        val normalized = filePath.replace('\\', '/').trim('/')
        // The check ignores case and matches any first segment beginning with "uploads", so
        // "uploadsX/a" is left as it is.
        val withUploads = if (normalized.lowercase().startsWith("uploads")) normalized else "uploads/$normalized"
        val encodedPath = withUploads.split('/')
            .filter { it.isNotEmpty() }
            .joinToString("/") { segment ->
                try { URLEncoder.encode(segment, "UTF-8").replace("+", "%20") } catch (e: Exception) { segment }
            }
        return "$cleanServer/$encodedPath"
    }
}
