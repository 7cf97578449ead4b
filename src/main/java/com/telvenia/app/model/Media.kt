/*
 * Gson maps one media record from JSON; the path and the name may each come under either of two
 * keys.
 */
package com.telvenia.app.model

import com.google.gson.annotations.SerializedName

data class Media(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val nameValue: String?,
    @SerializedName("filename") val filename: String?,
    @SerializedName("type") val type: String,
    @SerializedName("file_path") val filePathValue: String?,
    @SerializedName("filepath") val filepath: String?,
    @SerializedName("thumbnail_path") val thumbnailPath: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("file_size") val fileSize: Long?
) {
    /**
     * Takes file_path before filepath and turns backslashes into slashes, so "a\b.mp4" becomes
     * "a/b.mp4"; it is null if both are absent.
     */
    val effectiveFilePath: String?
        get() = (filePathValue ?: filepath)?.replace('\\', '/')

    /**
     * Never null: falls back to filename, then to "Unknown".
     */
    val effectiveName: String
        get() = nameValue ?: filename ?: "Unknown"
}
